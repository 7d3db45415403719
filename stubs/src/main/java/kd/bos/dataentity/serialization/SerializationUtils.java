/*
 * Stand-in for the Cosmic platform class kd.bos.dataentity.serialization.SerializationUtils:
 * JSON through fastjson. Holds only the members this project calls.
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
