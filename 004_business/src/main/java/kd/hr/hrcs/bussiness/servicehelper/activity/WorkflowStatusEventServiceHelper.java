/*
 * Tells the business side of a bill type that workflow events happened on some activity instances.
 * It looks up the MQ configuration for the bill in hrcs_activityclientconf and publishes a message
 * to the configured cloud and queue.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum;

/**
 * 工作流状态事件：通过业务单据配置的 MQ（hrcs_activityclientconf）通知业务方
 */
public class WorkflowStatusEventServiceHelper {

    public static void notifyClient(String entityNumber, WorkflowEventEnum event, Set<Long> activityInsIds) {
        DynamicObject[] items = BusinessDataServiceHelper.load("hrcs_activityclientconf", "cloud,queuename",
            new QFilter[] {new QFilter("bizobj.number", "=", entityNumber)});
        // A bill without any MQ configuration fails here, before any message is built.
        if (items.length == 0) {
            throw new KDException(new ErrorCode("2", ResManager.loadKDString("该单据未配置MQ",
                "HRCSActivityWorkflowService_11", "hrmp-hrcs-business")));
        }
        Map<String, Object> message = new HashMap<>(4);
        message.put("bizBillKey", entityNumber);
        message.put("event", event.name());
        // The ids are joined as text in the set's iteration order; for example, {7, 9} may become
        // "7,9". An empty set gives an empty string.
        message.put("instanceIds", activityInsIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        // Only the first configuration row is used. The cloud number and queue name are lowercased
        // with Locale.ROOT, so the result does not depend on the server's locale.
        HRProducerServiceHelper.publishDynamicQueue(
            items[0].getDynamicObject("cloud").getString("number").toLowerCase(Locale.ROOT),
            items[0].getString("queuename").toLowerCase(Locale.ROOT), message);
    }
}
