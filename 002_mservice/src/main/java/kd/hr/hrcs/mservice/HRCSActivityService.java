/*
 * Wraps the task operations inherited from the activity target service so that their failures are
 * written to the database. Each public operation packs its own name and arguments into an array,
 * wraps the parent call in a Supplier, and hands both to processIfHasExceptionAndSaveParam. On
 * success, every error entry in the returned OperationResult becomes an "hrcs_activityexception"
 * record. On a thrown exception, one such record is written and the exception is rethrown, and
 * each record is linked to the serialized arguments through an "hrcs_activityerrparam" row. The
 * OperationContext of the current thread decides whether a thrown exception is recorded or passed
 * straight through: an app id of "hrcs_activity" makes the recording path throw instead of saving.
 */
package kd.hr.hrcs.mservice;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.mservice.api.IHRCSActivityService;

public class HRCSActivityService extends HRCSActivityTargetService implements IHRCSActivityService {

    private static final Log LOGGER = LogFactory.getLog(HRCSActivityService.class);
    /**
     * Created eagerly and returned by getInstance to every caller.
     */
    private static final HRCSActivityService INSTANCE = new HRCSActivityService();
    /**
     * These codes are written to the exceptiontype field of exception records and compared with
     * the code of a caught KDException's ErrorCode.
     */
    private static final String EXCEPTION_TYPE_NOTIFY = "2";//业务方通知中台失败
    private static final String EXCEPTION_TYPE_SEND_MQ = "2";//发送MQ失败
    private static final String EXCEPTION_TYPE_INVOKE_MP = "3";//业务方调用中台失败
    private static final String EXCEPTION_TYPE_INVOKE_WF = "4";//中台调用工作流失败
    private static final String EXCEPTION_TYPE_UPDATE_STATUS = "5";//中台修改中台状态失败

    public static IHRCSActivityService getInstance() {
        return INSTANCE;
    }

    /**
     * Builds one exception record of type "3" and saves it only when save is true. With save false
     * it returns the unsaved object, which processOperationResult collects for one batch save.
     * With save true and an OperationContext whose app id is "hrcs_activity", it throws a
     * RuntimeException with no message before building anything. With save false, the context
     * check is skipped, so records are always built.
     */
    private DynamicObject saveException(Long userId, Long activityInsId, String exceptionStackMessage, boolean save) {
        //这里判断OperationContext不为null则说明是业务方调用的，若为null则说明是工作流调用的
        LOGGER.info("OperationContext is {}", OperationContext.get());
        OperationContext operationContext = OperationContext.get();
        if (save && null != operationContext && HRStringUtils.equals("hrcs_activity", operationContext.getAppId())) {
            //业务方调用直接丢出异常（操作结果中的错误不是异常，照常记录并返回结果）
            throw new RuntimeException();
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityexception");
        DynamicObject exceptionItem = serviceHelper.generateEmptyDynamicObject();
        // A null userId falls back to the current request user; transferTask passes null, so its
        // records name the current user as creator.
        exceptionItem.set("creator", null == userId ? RequestContext.get().getCurrUserId() : userId);
        exceptionItem.set("createtime", new Date());
        exceptionItem.set("activityins", activityInsId);
        exceptionItem.set("exceptiontype", EXCEPTION_TYPE_INVOKE_MP);
        exceptionItem.set("exceptionstackmessage", exceptionStackMessage);
        // Every new record starts with result "0".
        exceptionItem.set("result", "0");
        if (save) {
            serviceHelper.saveOne(exceptionItem);
        }
        //返回对象为了生成关联的历史自定义参数字段表
        return exceptionItem;
    }

    /**
     * Same as the overload above, except that the caller picks the exception type and the context
     * check runs whether or not save is true.
     */
    private DynamicObject saveException(Long userId, Long activityInsId, String exceptionStackMessage, boolean save, String exceptionType) {
        //这里判断OperationContext不为null则说明是业务方调用的，若为null则说明是工作流调用的
        LOGGER.info("OperationContext is {}", OperationContext.get());
        OperationContext operationContext = OperationContext.get();
        if (null != operationContext && HRStringUtils.equals("hrcs_activity", operationContext.getAppId())) {
            //业务方调用直接丢出异常
            throw new RuntimeException();
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityexception");
        DynamicObject exceptionItem = serviceHelper.generateEmptyDynamicObject();
        exceptionItem.set("creator", null == userId ? RequestContext.get().getCurrUserId() : userId);
        exceptionItem.set("createtime", new Date());
        exceptionItem.set("activityins", activityInsId);
        exceptionItem.set("exceptiontype", exceptionType);
        exceptionItem.set("exceptionstackmessage", exceptionStackMessage);
        exceptionItem.set("result", "0");
        if (save) {
            serviceHelper.saveOne(exceptionItem);
        }
        //返回对象为了生成关联的历史自定义参数字段表
        return exceptionItem;
    }

    /**
     * Saves all collected records in one call and returns the saved objects, whose ids
     * saveActivityErrParam reads to link the parameter rows.
     */
    private DynamicObject[] saveExceptions(List<DynamicObject> items) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityexception");
        return (DynamicObject[]) serviceHelper.save(items.toArray(new DynamicObject[]{}));
    }

    /**
     * Produces, for example, "TraceId: abc\r\njava.lang.IllegalStateException" when the trace id
     * is "abc" and the exception has a null message, because toString replaces a missing message.
     */
    private String getExceptionStackMessage(Exception exception) {
        String traceId = RequestContext.get().getTraceId();
        String exceptionMessage = exception.getMessage() == null ? exception.toString() : exception.getMessage();
        return "TraceId: " + traceId + "\r\n" + exceptionMessage;
    }

    /**
     * Each error info becomes an unsaved record of type "3", whose activityins is the error's
     * primary key and whose stack message is the error code. All of them are then saved together.
     * A result with no errors yields an empty list.
     */
    private DynamicObject[] processOperationResult(Long userId, OperationResult operationResult) {
        // The cast throws ClassCastException if an error's primary key is not a Long.
        List<DynamicObject> items = operationResult.getAllErrorInfo().stream().map(it ->
                //这里在多选情况下调用是可能导致存了多个自定义参数字段表，这个按照现在保存的规格可能就是多个异常信息合起来作为一个异常信息保存
                saveException(userId, (Long) it.getPkValue(), it.getErrorCode(), false)
        ).collect(Collectors.toList());
        return saveExceptions(items);
    }

    /**
     * Runs the supplier and records result errors without parameter rows. On an exception it
     * writes a stack-message record only when activityInsId is non-null, then rethrows the
     * original exception.
     */
    private OperationResult processIfHasException(Supplier<OperationResult> supplier, Long userId, Long activityInsId) {
        try {
            OperationResult operationResult = supplier.get();
            processOperationResult(userId, operationResult);
            return operationResult;
        } catch (Exception exception) {
            if (null != activityInsId) {
                saveException(userId, activityInsId, getExceptionStackMessage(exception), true);
            }
            // This compiles because Supplier.get declares no checked exceptions, so only unchecked
            // exceptions can reach this precise rethrow.
            throw exception;
        }
    }

    /**
     * Main wrapper used by all public task operations. On success, the result errors are saved and
     * each saved record gets a parameter row holding param. A KDException is either rethrown
     * unchanged or recorded and wrapped, depending on its code. Any other exception is recorded as
     * type "3" with its parameters and rethrown as is.
     */
    private OperationResult processIfHasExceptionAndSaveParam(Supplier<OperationResult> supplier, Long userId, Long activityInsId, Object[] param) {
        LOGGER.info("OperationContext is {}", OperationContext.get());
        try {
            OperationResult operationResult = supplier.get();
            DynamicObject[] exceptions = processOperationResult(userId, operationResult);
            // Parameter rows need the ids of the saved records, so processOperationResult must
            // save before this call.
            saveActivityErrParam(param, exceptions);
            return operationResult;
        } catch (KDException exception) {
            LOGGER.info("OperationContext is {}", OperationContext.get());
            OperationContext operationContext = OperationContext.get();
            // With the "hrcs_activity" app id, the KDException leaves unrecorded and unwrapped.
            if (null != operationContext && HRStringUtils.equals("hrcs_activity", operationContext.getAppId())) {
                //业务方调用直接丢出异常
                throw exception;
            }
            //业务方通知中台失败
            if (EXCEPTION_TYPE_NOTIFY.equals(exception.getErrorCode().getCode())) {
                // For example, a KDException with code "2" is stored as type "2" and rethrown
                // wrapped in a new KDException with code "2", keeping the original as its cause.
                DynamicObject exceptionDy = saveException(userId, activityInsId, getExceptionStackMessage(exception), true, EXCEPTION_TYPE_NOTIFY);
                saveActivityErrParam(param, new DynamicObject[]{exceptionDy});
                throw new KDException(exception, new ErrorCode(EXCEPTION_TYPE_NOTIFY, ResManager.loadKDString("发送MQ失败", "HRCSActivityWorkflowService_6", "hrmp-hrcs-mservice")));
            }
            //中台调用工作流失败
            if (EXCEPTION_TYPE_INVOKE_WF.equals(exception.getErrorCode().getCode())) {
                // Code "4" is stored as type "4" and rethrown with code "4" and the workflow-call
                // message.
                DynamicObject exceptionDy = saveException(userId, activityInsId, getExceptionStackMessage(exception), true, EXCEPTION_TYPE_INVOKE_WF);
                saveActivityErrParam(param, new DynamicObject[]{exceptionDy});
                throw new KDException(exception, new ErrorCode(EXCEPTION_TYPE_INVOKE_WF, ResManager.loadKDString("中台调用工作流失败", "HRCSActivityWorkflowService_10", "hrmp-hrcs-mservice")));
            }
            //中台修改中台的状态时失败
            if (EXCEPTION_TYPE_UPDATE_STATUS.equals(exception.getErrorCode().getCode())) {
                // Code "5" is stored as type "5" and rethrown with code "5" and the status-update
                // message.
                DynamicObject exceptionDy = saveException(userId, activityInsId, getExceptionStackMessage(exception), true, EXCEPTION_TYPE_UPDATE_STATUS);
                saveActivityErrParam(param, new DynamicObject[]{exceptionDy});
                throw new KDException(exception, new ErrorCode(EXCEPTION_TYPE_UPDATE_STATUS, ResManager.loadKDString("中台修改任务状态失败", "HRCSActivityWorkflowService_8", "hrmp-hrcs-mservice")));
            }
            if (EXCEPTION_TYPE_NOTIFY.equals(exception.getErrorCode().getCode())) {
                DynamicObject exceptionDy = saveException(userId, activityInsId, getExceptionStackMessage(exception), true, EXCEPTION_TYPE_NOTIFY);
                saveActivityErrParam(param, new DynamicObject[]{exceptionDy});
                throw new KDException(exception, new ErrorCode(EXCEPTION_TYPE_NOTIFY, ResManager.loadKDString("工作流回调中台失败", "HRCSActivityWorkflowService_9", "hrmp-hrcs-mservice")));
            }
            //业务方调用失败
            DynamicObject exceptionDy = saveException(userId, activityInsId, getExceptionStackMessage(exception), true, EXCEPTION_TYPE_INVOKE_MP);
            saveActivityErrParam(param, new DynamicObject[]{exceptionDy});
            // Any other code, for example "1", falls through to here: it is stored as type "3" and
            // rethrown with code "3" and the caller-invocation message.
            throw new KDException(exception, new ErrorCode(EXCEPTION_TYPE_INVOKE_MP, ResManager.loadKDString("业务方调用中台失败", "HRCSActivityWorkflowService_7", "hrmp-hrcs-mservice")));
        } catch (Exception exception) {
            // Uses the overload without a type, so the record is type "3". With an "hrcs_activity"
            // context, this call throws its own RuntimeException, which replaces the caught one.
            DynamicObject exceptionDy = saveException(userId, activityInsId, getExceptionStackMessage(exception), true);
            saveActivityErrParam(param, new DynamicObject[]{exceptionDy});
            throw exception;
        }
    }

    /**
     * Writes one row per exception record, each holding the whole param array as JSON plus that
     * record's id. Several records from one call therefore repeat the same JSON. An empty array
     * writes nothing.
     */
    private void saveActivityErrParam(Object[] param, DynamicObject[] exceptions) {
        Arrays.stream(exceptions).forEach(exceptionDy -> {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_activityerrparam");
            DynamicObject emptyDynamicObject = helper.generateEmptyDynamicObject();
            emptyDynamicObject.set("param", SerializationUtils.toJsonString(param));
            emptyDynamicObject.set("exceptionid", exceptionDy.getLong("id"));
            helper.saveOne(emptyDynamicObject);
        });
    }

    @Override
    public OperationResult transferTask(Long activityInsId, Long newHandlerId, String auditMessage) {
        // The first element names the operation and the rest are the arguments in call order; this
        // array is what gets serialized into the parameter rows.
        Object[] params = {"transferTask", activityInsId, newHandlerId, auditMessage};
        // A null userId here makes every record's creator the current request user.
        return processIfHasExceptionAndSaveParam(() -> super.transferTask(activityInsId, newHandlerId, auditMessage), null, activityInsId, params);
    }

    @Override
    public OperationResult rejectTask(Long activityInsId, String auditMessage) {
        Object[] params = {"rejectTask", activityInsId, auditMessage};
        return processIfHasExceptionAndSaveParam(() -> super.rejectTask(activityInsId, auditMessage), null, activityInsId, params);
    }

    @Override
    public OperationResult rejectTask(Long activityInsId, Long userId, String auditMessage) {
        Object[] params = {"rejectTask", activityInsId, userId, auditMessage};
        // Here userId is passed through, so it becomes the creator of any record.
        return processIfHasExceptionAndSaveParam(() -> super.rejectTask(activityInsId, userId, auditMessage), userId, activityInsId, params);
    }


    @Override
    public OperationResult rejectTask(Long activityInsId, Long userId, String auditMessage, boolean rejectBackToNode) {
        Object[] params = {"rejectTask", activityInsId, userId, auditMessage, rejectBackToNode};
        return processIfHasExceptionAndSaveParam(() -> super.rejectTask(activityInsId, userId, auditMessage, rejectBackToNode), userId, activityInsId, params);
    }

    @Override
    public OperationResult consentTask(Long activityInsId, String auditMessage) {
        Object[] params = {"consentTask", activityInsId, auditMessage};
        return processIfHasExceptionAndSaveParam(() -> super.consentTask(activityInsId, auditMessage), null, activityInsId, params);
    }

    @Override
    public OperationResult consentTask(Long activityInsId, Long userId, String auditMessage) {
        Object[] params = {"consentTask", activityInsId, userId, auditMessage};
        return processIfHasExceptionAndSaveParam(() -> super.consentTask(activityInsId, userId, auditMessage), userId, activityInsId, params);
    }

    @Override
    public OperationResult terminateTask(Long activityInsId, String auditMessage) {
        Object[] params = {"terminateTask", activityInsId, auditMessage};
        return processIfHasExceptionAndSaveParam(() -> super.terminateTask(activityInsId, auditMessage), null, activityInsId, params);
    }

    @Override
    public OperationResult terminateTask(Long activityInsId, Long userId, String auditMessage) {
        Object[] params = {"terminateTask", activityInsId, userId, auditMessage};
        return processIfHasExceptionAndSaveParam(() -> super.terminateTask(activityInsId, userId, auditMessage), userId, activityInsId, params);
    }

    @Override
    public OperationResult assignTask(Long activityInsId, List<Long> newHandlerId, String auditMessage) {
        Object[] params = {"assignTask", activityInsId, newHandlerId, auditMessage};
        return processIfHasExceptionAndSaveParam(() -> super.assignTask(activityInsId, newHandlerId, auditMessage), null, activityInsId, params);
    }

    @Override
    public void updateTaskBindBillInfo(Long taskId, Object bindBizBillId, String bindBizNum) {
        try {
            super.updateTaskBindBillInfo(taskId, bindBizBillId, bindBizNum);
        } catch (Exception exception) {
            // An "hrcs_activity" context makes this call throw a RuntimeException in place of the
            // original exception.
            DynamicObject dynamicObject = saveException(null, taskId, getExceptionStackMessage(exception), true);
            Object[] params = {"updateTaskBindBillInfo", taskId, bindBizBillId, bindBizNum};
            saveActivityErrParam(params, new DynamicObject[]{dynamicObject});
            throw exception;
        }
    }

    @Override
    public OperationResult batchConsentTask(List<Long> taskIdList, String auditMessage) {
        Object[] params = {"batchConsentTask", taskIdList, auditMessage};
        // Batch operations pass a null activityInsId, so a record written for a thrown exception
        // has no activityins. Errors in the result still carry their own primary keys.
        return processIfHasExceptionAndSaveParam(() -> super.batchConsentTask(taskIdList, auditMessage), null, null, params);
    }

    @Override
    public OperationResult batchConsentTask(List<Long> taskIdList, Long userId, String auditMessage) {
        Object[] params = {"batchConsentTask", taskIdList, userId, auditMessage};
        // userId is passed as creator; activityInsId stays null because the call covers a list of
        // tasks.
        return processIfHasExceptionAndSaveParam(() -> super.batchConsentTask(taskIdList, userId, auditMessage), userId, null, params);
    }

    @Override
    public OperationResult batchRejectTask(List<Long> taskIdList, String auditMessage) {
        Object[] params = {"batchRejectTask", taskIdList, auditMessage};
        // Same pattern as batchConsentTask: no single task id and the current user as creator.
        return processIfHasExceptionAndSaveParam(() -> super.batchRejectTask(taskIdList, auditMessage), null, null, params);
    }

    @Override
    public OperationResult batchRejectTask(List<Long> taskIdList, Long userId, String auditMessage) {
        Object[] params = {"batchRejectTask", taskIdList, userId, auditMessage};
        return processIfHasExceptionAndSaveParam(() -> super.batchRejectTask(taskIdList, userId, auditMessage), userId, null, params);
    }

    @Override
    public OperationResult batchTerminateTask(List<Long> taskIdList, String auditMessage) {
        Object[] params = {"batchTerminateTask", taskIdList, auditMessage};
        // Same pattern: a null activity id and the current request user as creator.
        return processIfHasExceptionAndSaveParam(() -> super.batchTerminateTask(taskIdList, auditMessage), null, null, params);
    }

    @Override
    public OperationResult batchTerminateTask(List<Long> taskIdList, Long userId, String auditMessage) {
        Object[] params = {"batchTerminateTask", taskIdList, userId, auditMessage};
        return processIfHasExceptionAndSaveParam(() -> super.batchTerminateTask(taskIdList, userId, auditMessage), userId, null, params);
    }

    @Override
    public OperationResult batchAssignTask(List<Long> taskIdList, List<Long> destHandlerIdList, String auditMessage) {
        Object[] params = {"batchAssignTask", taskIdList, destHandlerIdList, auditMessage};
        // Both lists are serialized as they are into the parameter JSON.
        return processIfHasExceptionAndSaveParam(() -> super.batchAssignTask(taskIdList, destHandlerIdList, auditMessage), null, null, params);
    }

    @Override
    public OperationResult batchTransferTask(List<Long> taskIdList, Long destHandlerId, String auditMessage) {
        Object[] params = {"batchTransferTask", taskIdList, destHandlerId, auditMessage};
        // destHandlerId is stored only in the parameter JSON, not on the exception record.
        return processIfHasExceptionAndSaveParam(() -> super.batchTransferTask(taskIdList, destHandlerId, auditMessage), null, null, params);
    }

    @Override
    public OperationResult batchRevocation(List<String> bizBillIds, Long userId) {
        // The stored operation name is "revocation", which differs from the method name; anything
        // that reads the parameter rows sees that value.
        Object[] params = {"revocation", bizBillIds, userId};
        return processIfHasExceptionAndSaveParam(() -> super.batchRevocation(bizBillIds, userId), userId, null, params);
    }

    @Override
    public OperationResult rejectToNode(Long taskId, Long userId, String auditMessage, String nextNodeId, boolean rejectBackToNode) {
        // The stored operation name is "rejectToInnerNode", not the method name.
        Object[] params = {"rejectToInnerNode", taskId, userId, auditMessage, nextNodeId, rejectBackToNode};
        // taskId is not passed as activityInsId, so records from thrown exceptions carry a null
        // activityins.
        return processIfHasExceptionAndSaveParam(() -> super.rejectToNode(taskId, userId, auditMessage, nextNodeId, rejectBackToNode), userId, null, params);
    }

    @Override
    public DynamicObject beforeInvoke(HashMap<String, Object> param) {
        // Delegates directly, without recording any exception.
        return super.beforeInvoke(param);
    }

    @Override
    public DynamicObject afterInvoke(HashMap<String, Object> param) {
        // Delegates directly as well, so failures here leave no exception or parameter rows.
        return super.afterInvoke(param);
    }
}
