/*
 * Runs one ActivityInsServiceHelper operation over a list of task ids, with one call per task, and
 * folds every per-task result into a single OperationResult.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.List;
import java.util.function.Function;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 活动任务批量处理：每个任务单独处理，不能处理的任务记为一条错误（pk 为任务 id）
 */
public class ActivityInsBatchOperateHelper {

    public static OperationResult batchConsentTask(List<Long> taskIdList, Long userId, String auditMessage) {
        return batch(taskIdList, id -> ActivityInsServiceHelper.consent(id, userId, auditMessage));
    }

    public static OperationResult batchRejectTask(List<Long> taskIdList, Long userId, String auditMessage) {
        return batch(taskIdList, id -> ActivityInsServiceHelper.reject(id, userId, auditMessage));
    }

    public static OperationResult batchTerminateTask(List<Long> taskIdList, Long userId, String auditMessage) {
        return batch(taskIdList, id -> ActivityInsServiceHelper.terminate(id, userId, auditMessage));
    }

    public static OperationResult batchAssignTask(List<Long> taskIdList, List<Long> destHandlerIdList,
        String auditMessage) {
        // Every task receives the same handler list.
        return batch(taskIdList, id -> ActivityInsServiceHelper.assignTask(id, destHandlerIdList, auditMessage));
    }

    public static OperationResult batchTransferTask(List<Long> taskIdList, Long destHandlerId, String auditMessage) {
        return batch(taskIdList, id -> ActivityInsServiceHelper.transferTask(id, destHandlerId, auditMessage));
    }

    private static OperationResult batch(List<Long> taskIdList, Function<Long, OperationResult> handler) {
        OperationResult result = new OperationResult();
        // Success ids and error infos are copied in task order; the combined result succeeds only
        // when no task reported an error, so an empty list succeeds with no ids.
        for (Long taskId : taskIdList) {
            // Exceptions thrown for one task, such as the KDException raised when a status save or
            // workflow call fails, are not caught here and end the whole batch.
            OperationResult one = handler.apply(taskId);
            result.getSuccessPkIds().addAll(one.getSuccessPkIds());
            one.getAllErrorInfo().forEach(result::addErrorInfo);
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }
}
