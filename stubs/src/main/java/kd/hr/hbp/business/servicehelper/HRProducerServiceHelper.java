/*
 * Stand-in for the HR base platform class kd.hr.hbp.business.servicehelper.HRProducerServiceHelper:
 * the message queue is not rebuilt. A published message is kept as a row of entity "mq_message"
 * (region, queue, body = the message as JSON) where a caller reads it.
 * Holds only the members this project calls.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class HRProducerServiceHelper {
    public static final String MESSAGE = "mq_message";

    public static void publishDynamicQueue(String region, String queue, Map<String, Object> message) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(MESSAGE);
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("region", region);
        row.set("queue", queue);
        row.set("body", JSON.toJSONString(message));
        helper.saveOne(row);
    }
}
