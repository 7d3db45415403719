/*
 * Declares workflow callbacks to the activity service, one for each process event: node notify,
 * error suspend, terminate, activate and suspend. Each callback answers with an OperationResult. A
 * last method checks whether an entity number belongs to an activity bill.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;

/**
 * @Description 工作流回调活动服务 API
 */
public interface IHRCSActivityWorkflowService {

    OperationResult notify(String nodeId, String bizBillId, String bizEntityNumber, Long startUserId, String schemeVerStr, List<Long> approverList, Long wfProDefId, Long wfCurTaskId, Long wfProInsId, Object customParams);

    OperationResult notifyForErrorSuspend(Long processDefId, Long processInsId, String currentNodeId, Long creatorId, String entityNumber, String billId, String billNo, String activityScheme, Long activityId, List<Long> approverList, String exceptionMessage);

    /**
     * The five lifecycle callbacks take processInsId, billId, entityNumber, creatorId in that
     * order; billId and entityNumber are both Strings, so swapping them still compiles.
     */
    OperationResult notifyForTerminate(Long processInsId, String billId, String entityNumber, Long creatorId);

    OperationResult notifyForDisagreeAndTerminate(Long processInsId, String billId, String entityNumber, Long creatorId);

    OperationResult notifyForErrorActivate(Long processInsId, String billId, String entityNumber, Long creatorId);

    OperationResult notifyForManualActivate(Long processInsId, String billId, String entityNumber, Long creatorId);

    OperationResult notifyForManualSuspend(Long processInsId, String billId, String entityNumber, Long creatorId);

    /**
     * Returns a boxed Boolean, so unboxing a null result throws NullPointerException.
     */
    Boolean isActivityBillEntityNumber(String entityNumber);
}
