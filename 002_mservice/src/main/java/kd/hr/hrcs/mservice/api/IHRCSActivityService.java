/*
 * Declares the HR activity service. It creates tasks tied to a business bill, a bound bill and a
 * workflow instance, acts on them (consent, reject, terminate, transfer, assign, revoke), and
 * reads tasks, their operation records and activity schemes. Schemes are looked up by id, by
 * number and version, by activity, or through the scheme named in a bill's workflow.
 * HRCSActivityServiceTest calls these methods by name through DispatchServiceHelper, so renaming a
 * method or reordering its parameters breaks such callers.
 */
package kd.hr.hrcs.mservice.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 活动微服务 API
 */
public interface IHRCSActivityService {

    /**
     * Parameters in order: creator; business bill id, number and entity key; bound bill id, number
     * and entity key; layout id; workflow definition, process instance and current task ids;
     * scheme number and version; activity id; handlers. The tests read the new task id from
     * getSuccessPkIds.
     */
    OperationResult generateActivityTask(Long bizBillCreatorId, String bizBillId, String bizNum, String bizKey, String bindBizBillId, String bindBizNum, String bindBizKey, String bindinglayoutid, Long wfProDefId, Long wfProInsId, Long wfCurTaskId, String activitySchemeNumber, String activitySchemeVersion, Long activityId, Long[] wfNodeParticipantIds);

    /**
     * Builds the task from values already set on dyObj. In the tests, an empty handler array gives
     * status 10 and the applier set on dyObj is kept.
     */
    OperationResult generateActivityTask(DynamicObject dyObj, Long[] wfNodeParticipantIds);

    DynamicObjectCollection getActivityTasksByUser(Long userId);

    DynamicObjectCollection getActivityTasks(String selectProperties, QFilter filters);

    DynamicObjectCollection getActivityTasks(String selectProperties, String bizKey, Long userID, boolean isQueryAll);

    /**
     * In the tests, a bindBizKey that no task carries yields no rows.
     */
    DynamicObjectCollection getActivityTasks(String selectProperties, String bizKey, String bindBizKey, Long userID, boolean isQueryAll);

    /**
     * Of several tasks for one bill and activity, the tests expect the one created last.
     */
    DynamicObject getLatestActivityTask(Object bizBillId, Long activityId);

    OperationResult transferTask(Long activityInsId, Long newHandlerId, String auditMessage);

    /**
     * Overloads without userId act as the current request user; the tests expect the acting user
     * to be a handler of a task that is still open.
     */
    OperationResult rejectTask(Long activityInsId, String auditMessage);

    OperationResult rejectTask(Long activityInsId, Long userId, String auditMessage);

    /**
     * With rejectBackToNode true, the tests expect the workflow record's result to be
     * rejectBackToNode.
     */
    OperationResult rejectTask(Long activityInsId, Long userId, String auditMessage, boolean rejectBackToNode);

    OperationResult consentTask(Long activityInsId, String auditMessage);

    OperationResult consentTask(Long activityInsId, Long userId, String auditMessage);

    OperationResult terminateTask(Long activityInsId, String auditMessage);

    OperationResult terminateTask(Long activityInsId, Long userId, String auditMessage);

    /**
     * The one-argument form checks the current request user; the tests expect a revoked task to
     * have no current handler.
     */
    boolean isCurrentHandler(Long activityInsId);

    boolean isCurrentHandler(Long activityInsId, Long userId);

    DynamicObject getActivitySchemeByNumberAndVersion(String selectProperties, String number, String version);

    DynamicObject getActivitySchemeByID(String selectProperties, Long schemeID);

    DynamicObject getActivitySchemeByNumberAndVersion(String number, String version);

    DynamicObject getLatestActivitySchemeByNumber(String selectProperties, String number);

    DynamicObject getLatestActivitySchemeByNumber(String number);

    List<DynamicObject> getActivitySchemeDomainParams(Long activitySchemeId, Long activityId);

    OperationResult assignTask(Long activityInsId, List<Long> newHandlerId, String auditMessage);

    void updateTaskBindBillInfo(Long taskId, Object bindBizBillId, String bindBizNum);

    DynamicObject getActivitySchemeByBindBizBillId(Object bindBizBillId);

    OperationResult batchConsentTask(List<Long> taskIdList, String auditMessage);

    OperationResult batchConsentTask(List<Long> taskIdList, Long userId, String auditMessage);

    OperationResult batchRejectTask(List<Long> taskIdList, String auditMessage);

    OperationResult batchRejectTask(List<Long> taskIdList, Long userId, String auditMessage);

    OperationResult batchTerminateTask(List<Long> taskIdList, String auditMessage);

    OperationResult batchTerminateTask(List<Long> taskIdList, Long userId, String auditMessage);

    OperationResult batchAssignTask(List<Long> taskIdList, List<Long> destHandlerIdList, String auditMessage);

    OperationResult batchTransferTask(List<Long> taskIdList, Long destHandlerId, String auditMessage);

    /**
     * Gives the scheme number and version named by the bill's workflow; the tests expect null when
     * the bill's entity has no workflow model.
     */
    Pair<String, String> getSchemeFromWorkflow(DynamicObject bill);

    DynamicObject getByNumberAndVersionAndActivityId(String selectProperties, String number, String version, Long activityId);

    DynamicObjectCollection getActivityInsOPRecByInsId(Long actInsId);

    DynamicObjectCollection getActivityInsOPRecColl(String selectProperties, QFilter filters, String orderBy, int top);

    DynamicObject[] getActivityInsOPRecArr(String selectProperties, QFilter filters, String orderBy, int top);

    List<Long> getActivityInsOPRecIdsByInsId(Long actInsId);

    DynamicObject[] getActivityInsByBizBillId(String selectProperties, String bizBillId);

    DynamicObject getActivityInsById(String selectProperties, Long actId);

    Integer getFlowParam(Long actInsId);

    /**
     * Reports through map keys rather than exceptions: success and data on a match, or an
     * errorCode that differs for a missing workflow, a missing scheme, and a scheme without the
     * workflow's activity.
     */
    Map<String, Object> getActivitySchemeFromWorkflow(DynamicObject bill, String selectProperties);

    /**
     * In the tests, only the applier may revoke a bill's live tasks; each refused task is reported
     * by its id, and revoked tasks get isabandon set to 1.
     */
    OperationResult batchRevocation(List<String> bizBillIds, Long userId);

    /**
     * nextNodeId names the workflow node to return to; the tests pass a null userId and still
     * expect success.
     */
    OperationResult rejectToNode(Long activityInsId, Long userId, String auditMessage, String nextNodeId, boolean rejectBackToNode);

    DynamicObject beforeInvoke(HashMap<String, Object> param);

    DynamicObject afterInvoke(HashMap<String, Object> param);
}
