/*
 * Builds rows of hrcs_activitynodelog, each recording one status change of a workflow node. save
 * writes one row at once. constructNodeLog only appends a new row to the caller's list, and the
 * caller later hands those rows to batchSave as an array. Both paths fill the row through newLog,
 * which stamps the current time.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum;

/**
 * 活动节点日志（流程轨迹）：hrcs_activitynodelog
 */
public class ActivityNodeLogServiceHelper {

    public static final String ENTITY = "hrcs_activitynodelog";

    /**
     * 记录流程节点上的一次状态变化
     */
    public static void save(String beforeStatus, String afterStatus, String event, Long creatorId, Long processInsId,
        String nodeId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        helper.saveOne(newLog(helper, beforeStatus, afterStatus, event, creatorId, processInsId, nodeId));
    }

    /**
     * 构造活动实例的节点日志，加入 nodeLogs
     */
    public static void constructNodeLog(List<DynamicObject> nodeLogs, HRBaseServiceHelper nodeLogServiceHelper,
        DynamicObject activityIns, String afterStatus, WorkflowEventEnum event, Long creatorId, Long processInsId,
        String nodeId) {
        // The before status comes from the instance's taskstatus, so call this before that status
        // is changed to afterStatus. The event is stored as the enum constant's name.
        DynamicObject log = newLog(nodeLogServiceHelper, activityIns.getString("taskstatus"), afterStatus, event.name(),
            creatorId, processInsId, nodeId);
        // Only rows built here are tied to an activity instance; rows from save carry no
        // activityins.
        log.set("activityins", activityIns.getPkValue());
        nodeLogs.add(log);
    }

    public static void batchSave(DynamicObject[] nodeLogs) {
        new HRBaseServiceHelper(ENTITY).save(nodeLogs);
    }

    private static DynamicObject newLog(HRBaseServiceHelper helper, String beforeStatus, String afterStatus,
        String event, Long creatorId, Long processInsId, String nodeId) {
        // The helper is only used as a factory for an empty row, so the caller's helper must be
        // for this log entity.
        DynamicObject log = helper.generateEmptyDynamicObject();
        log.set("beforestatus", beforeStatus);
        log.set("afterstatus", afterStatus);
        log.set("event", event);
        log.set("creator", creatorId);
        log.set("wfprocessinsid", processInsId);
        log.set("wfnode", nodeId);
        log.set("createtime", new Date());
        return log;
    }
}
