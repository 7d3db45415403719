/*
 * Stand-in for the HR base platform class kd.hr.hbp.common.util.DynamicObjectJsonSerializer: a data
 * object as JSON (entries as arrays, references as objects, texts as their text).
 * Holds only the members this project calls.
 */
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectJsonSerializer {

    public static String convertDynamicObjectToJson(DynamicObject object) {
        return JSON.toJSONString(toMap(object));
    }

    private static Map<String, Object> toMap(DynamicObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        object.valueMap().forEach((name, value) -> map.put(name, plain(value)));
        return map;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return toMap((DynamicObject) value);
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(toMap(row));
            }
            return rows;
        }
        return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value;
    }
}
