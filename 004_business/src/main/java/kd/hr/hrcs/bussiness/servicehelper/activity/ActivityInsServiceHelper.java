/*
 * Creates, queries and moves activity tasks through their states, keeping each change in step with
 * the workflow. New tasks get their handlers, and a status derived from them, from setHandlers.
 * Consent, reject, terminate, transfer and assign all go through handle. It loads the task and
 * refuses ended, abandoned or foreign tasks with an error in the returned result. Otherwise it
 * applies the change, saves it, writes an operation record and, except for assign, completes the
 * workflow task, all in one transaction. Revocation instead marks the applier's open tasks
 * abandoned, without touching status or workflow.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 活动实例（活动任务）：hrcs_activityins
 */
public class ActivityInsServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(ActivityInsServiceHelper.class);

    public static final String ENTITY = "hrcs_activityins";

    // 任务状态
    // 待分配：没有处理人
    public static final String STATUS_NO_HANDLER = "10";
    // 处理中：已有处理人
    public static final String STATUS_HANDLING = "20";
    // 已完成：处理人同意
    public static final String STATUS_CONSENTED = "30";
    // 已驳回：处理人驳回
    public static final String STATUS_REJECTED = "40";
    // 已终止
    public static final String STATUS_TERMINATED = "50";
    // 已挂起
    public static final String STATUS_SUSPENDED = "60";

    /**
     * Unfinished statuses: handle accepts only these, and the pending-task queries filter on them;
     * suspended tasks are left out here but are included by revocation.
     */
    private static final List<String> LIVE_STATUS = Arrays.asList(STATUS_NO_HANDLER, STATUS_HANDLING);

    // 操作类型
    private static final String OP_CONSENT = "consent";
    private static final String OP_REJECT = "reject";
    private static final String OP_TERMINATE = "terminate";
    private static final String OP_TRANSFER = "transfer";
    private static final String OP_ASSIGN = "assign";
    private static final String OP_REVOCATION = "revocation";

    private static final String APP = "hrmp-hrcs-business";

    // 异常类型（与 hrcs_activityexception 的 exceptiontype 一致）：中台调用工作流失败、中台修改任务状态失败
    private static final String ERROR_INVOKE_WF = "4";
    private static final String ERROR_UPDATE_STATUS = "5";

    /**
     * Task status is not passed in: setHandlers derives it, so null or empty participants give 10
     * and any participant gives 20. The creator is the current request user, which may differ from
     * the applier taken from the bill creator. The returned result carries only the new task's
     * primary key as a success id.
     */
    public static OperationResult generateActivityTask(String wfNodeId, Long bizBillCreatorId, String bizBillId,
        String bizNum, String bizKey, String bindBizBillId, String bindBizNum, String bindBizKey,
        String bindinglayoutid, Long wfProDefId, Long wfProInsId, Long wfCurTaskId, String activitySchemeNumber,
        String activitySchemeVersion, Long activityId, Long[] wfNodeParticipantIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        DynamicObject ins = helper.generateEmptyDynamicObject();
        ins.set("wfnode", wfNodeId);
        ins.set("applier", bizBillCreatorId);
        ins.set("bizbillid", bizBillId);
        ins.set("biznum", bizNum);
        ins.set("bizkey", bizKey);
        ins.set("bindbizbillid", bindBizBillId);
        ins.set("bindbiznum", bindBizNum);
        ins.set("bindbizkey", bindBizKey);
        ins.set("bindinglayoutid", bindinglayoutid);
        ins.set("wfprocessdefinitionid", wfProDefId);
        ins.set("wfprocessinsid", wfProInsId);
        ins.set("wfcurtaskid", wfCurTaskId);
        ins.set("schemenumber", activitySchemeNumber);
        ins.set("schemeversion", activitySchemeVersion);
        ins.set("activity", activityId);
        ins.set("isabandon", "0");
        ins.set("creator", RequestContext.get().getCurrUserId());
        ins.set("createtime", new Date());
        List<Long> handlerIds = wfNodeParticipantIds == null ? Collections.emptyList() : Arrays.asList(wfNodeParticipantIds);
        setHandlers(ins, handlerIds);
        helper.saveOne(ins);
        LOGGER.info("Generated activity task [{}] of bill [{}].", ins.getPkValue(), bizBillId);
        OperationResult result = new OperationResult();
        result.setSuccessPkIds(Collections.singletonList(ins.getPkValue()));
        return result;
    }

    /**
     * 用户待处理的任务
     */
    public static DynamicObjectCollection getActivityTasksByUser(Long userId) {
        // A pending task for the user is one the user handles, in a live status and not abandoned;
        // the loaded objects are wrapped in a collection of the task entity type.
        DynamicObject[] tasks = new HRBaseServiceHelper(ENTITY).query(new QFilter[] {
            new QFilter("handlers.fbasedataid", "=", userId), new QFilter("taskstatus", "in", LIVE_STATUS),
            new QFilter("isabandon", "=", "0")});
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(ENTITY), null, Arrays.asList(tasks));
    }

    public static DynamicObjectCollection getActivityTasks(String selectProperties, QFilter filters) {
        return QueryServiceHelper.query(ENTITY, selectProperties, new QFilter[] {filters});
    }

    /**
     * 业务对象的任务；userID 不为空时只查其处理的任务，isQueryAll 为 false 时只查待处理的任务
     */
    public static DynamicObjectCollection getActivityTasks(String selectProperties, String bizKey, Long userID,
        boolean isQueryAll) {
        // Delegates with no bind key, so tasks are not filtered by bindbizkey.
        return getActivityTasks(selectProperties, bizKey, null, userID, isQueryAll);
    }

    public static DynamicObjectCollection getActivityTasks(String selectProperties, String bizKey, String bindBizKey,
        Long userID, boolean isQueryAll) {
        QFilter filter = new QFilter("bizkey", "=", bizKey);
        // Each optional condition is added only when its argument is given; the bizKey condition
        // is always present.
        if (bindBizKey != null) {
            filter.and(new QFilter("bindbizkey", "=", bindBizKey));
        }
        if (userID != null) {
            filter.and(new QFilter("handlers.fbasedataid", "=", userID));
        }
        if (!isQueryAll) {
            filter.and(new QFilter("taskstatus", "in", LIVE_STATUS)).and(new QFilter("isabandon", "=", "0"));
        }
        return getActivityTasks(selectProperties, filter);
    }

    /**
     * 单据某活动最新的任务
     */
    public static DynamicObject getLatestActivityTask(Object bizBillId, Long activityId) {
        DynamicObject[] tasks = new HRBaseServiceHelper(ENTITY).query(null, new QFilter[] {
            new QFilter("bizbillid", "=", bizBillId), new QFilter("activity", "=", activityId)}, "id desc");
        // Sorting by descending id makes the first record the latest one; no matching task gives
        // null.
        return tasks.length == 0 ? null : tasks[0];
    }

    public static DynamicObject getActivityInsById(String selectProperties, Long actId) {
        return new HRBaseServiceHelper(ENTITY).queryOne(selectProperties, actId);
    }

    public static DynamicObject[] getActivityInsByBizId(String selectProperties, String bizBillId) {
        return new HRBaseServiceHelper(ENTITY).query(selectProperties, new QFilter[] {new QFilter("bizbillid", "=", bizBillId)});
    }

    /**
     * 任务所属活动在方案中配置的流程参数
     */
    public static Integer getFlowParam(Long actInsId) {
        DynamicObject ins = getActivityInsById(null, actInsId);
        if (ins == null) {
            return null;
        }
        // The scheme is found by the number, version and activity stored on the task.
        DynamicObject scheme = ActivitySchemeServiceHelper.getByNumberAndVersionAndActivityId(null,
            ins.getString("schemenumber"), ins.getString("schemeversion"), ins.getLong("activity"));
        if (scheme == null) {
            return null;
        }
        DynamicObjectCollection actInfo = scheme.getDynamicObjectCollection("actschemeentry").get(0)
            .getDynamicObjectCollection("actinfo");
        // Only the first actschemeentry row and its first actinfo row are read; a missing task,
        // missing scheme or empty actinfo gives null.
        return actInfo.isEmpty() ? null : actInfo.get(0).getInt("flowparam");
    }

    public static DynamicObject getActivitySchemeByBindBizBillId(Object bindBizBillId) {
        DynamicObject ins = new HRBaseServiceHelper(ENTITY).queryOne("schemenumber,schemeversion",
            new QFilter[] {new QFilter("bindbizbillid", "=", bindBizBillId)});
        // Only the scheme number and version are read from one task bound to that bill; without
        // such a task the result is null.
        return ins == null ? null : ActivitySchemeServiceHelper.getByNumberAndVersion(null,
            ins.getString("schemenumber"), ins.getString("schemeversion"));
    }

    public static void updateTaskBindBillInfo(Long taskId, Object bindBizBillId, String bindBizNum) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        DynamicObject ins = helper.queryOne(taskId);
        if (ins == null) {
            // Only the bind fields change; status, handlers and workflow stay as they are, and no
            // operation record is written.
            throw new IllegalArgumentException(notFound(taskId));
        }
        ins.set("bindbizbillid", bindBizBillId);
        ins.set("bindbiznum", bindBizNum);
        helper.updateOne(ins);
    }

    /**
     * 当前用户是否可以处理该任务：任务处理中、未作废且为处理人之一
     */
    public static boolean validateCanHandleByCurUser(DynamicObject taskInsInfo) {
        return isHandler(taskInsInfo, RequestContext.get().getCurrUserId());
    }

    public static OperationResult consent(Long activityInsId, Long userId, String auditMessage) {
        // The workflow task is completed with decision approve and result consent, and the status
        // becomes 30.
        return handle(activityInsId, userId, OP_CONSENT, auditMessage, true,
            ins -> ins.set("taskstatus", STATUS_CONSENTED), "approve", "consent");
    }

    public static OperationResult reject(Long activityInsId, Long userId, String auditMessage) {
        return reject(activityInsId, userId, auditMessage, false);
    }

    public static OperationResult reject(Long activityInsId, Long userId, String auditMessage, boolean rejectBackToNode) {
        // RejectBackToNode only chooses the decision result passed to the workflow,
        // rejectBackToNode or reject; the status becomes 40 either way.
        return handle(activityInsId, userId, OP_REJECT, auditMessage, true,
            ins -> ins.set("taskstatus", STATUS_REJECTED), "reject", rejectBackToNode ? "rejectBackToNode" : "reject");
    }

    /**
     * 驳回到指定节点
     */
    public static OperationResult rejectToNode(Long activityInsId, Long userId, String auditMessage, String nextNodeId,
        boolean rejectBackToNode) {
        return handle(activityInsId, userId, OP_REJECT, auditMessage, true,
            ins -> ins.set("taskstatus", STATUS_REJECTED), "reject",
            (rejectBackToNode ? "rejectBackToNode:" : "rejectToNode:") + nextNodeId);
    }

    public static OperationResult terminate(Long activityInsId, Long userId, String auditMessage) {
        return handle(activityInsId, userId, OP_TERMINATE, auditMessage, true,
            ins -> ins.set("taskstatus", STATUS_TERMINATED), "terminate", "terminate");
    }

    /**
     * 转交：由当前处理人转给新处理人
     */
    public static OperationResult transferTask(Long activityInsId, Long newHandlerId, String auditMessage) {
        // With no user id, handle uses the current request user, who must be a current handler;
        // the handler list is then replaced by the new handler alone, and setHandlers sets status
        // 20.
        return handle(activityInsId, null, OP_TRANSFER, auditMessage, true,
            ins -> setHandlers(ins, Collections.singletonList(newHandlerId)), "transfer", String.valueOf(newHandlerId));
    }

    /**
     * 分配处理人：未结束的任务均可分配
     */
    public static OperationResult assignTask(Long activityInsId, List<Long> newHandlerId, String auditMessage) {
        // Any operator may assign, and a null decision type means no workflow call. An empty list
        // returns the task to status 10, while an ended or abandoned task is still refused.
        return handle(activityInsId, null, OP_ASSIGN, auditMessage, false, ins -> setHandlers(ins, newHandlerId), null, null);
    }

    /**
     * 撤销单据的活动任务：申请人可撤销未结束的任务，任务作废
     */
    public static void revocation(String bizBillId, Long userId, String auditMessage, OperationResult result) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        // Unlike handle, this query also includes suspended tasks.
        DynamicObject[] tasks = helper.query(new QFilter[] {new QFilter("bizbillid", "=", bizBillId),
            new QFilter("isabandon", "=", "0"),
            new QFilter("taskstatus", "in", Arrays.asList(STATUS_NO_HANDLER, STATUS_HANDLING, STATUS_SUSPENDED))});
        for (DynamicObject task : tasks) {
            // UserId is unboxed for this comparison, so it must not be null; tasks of other
            // applicants get one error each, and the loop carries on.
            if (task.getLong("applier") != userId) {
                addError(result, (Long) task.getPkValue(), ResManager.loadKDString(
                    "只有申请人可以撤销活动任务%s。", "ActivityInsServiceHelper_3", APP, task.getPkValue()));
                continue;
            }
            task.set("isabandon", "1");
            helper.updateOne(task);
            String status = task.getString("taskstatus");
            // Status is untouched, so the record shows the same value before and after; this path
            // opens no transaction and calls no workflow.
            ActivityInsOPRecServiceHelper.save((Long) task.getPkValue(), userId, OP_REVOCATION, auditMessage, status, status);
            result.getSuccessPkIds().add(task.getPkValue());
        }
    }

    private static OperationResult handle(Long activityInsId, Long userId, String opType, String auditMessage,
        boolean handlerOnly, Consumer<DynamicObject> change, String decisionType, String decisionResult) {
        OperationResult result = new OperationResult();
        // Without an explicit user, the current request user is the operator for the handler
        // check, the record and the workflow call.
        Long operatorId = userId == null ? RequestContext.get().getCurrUserId() : userId;
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        // A null id is reported as not found without a query.
        DynamicObject ins = activityInsId == null ? null : helper.queryOne(activityInsId);
        if (ins == null) {
            addError(result, activityInsId, notFound(activityInsId));
            return result;
        }
        // Captured before the change so the record shows the transition, for example 20 before a
        // consent and 30 after.
        String beforeStatus = ins.getString("taskstatus");
        // The ended check comes first, so an ended task gets that message even when the operator
        // is not a handler.
        if (!LIVE_STATUS.contains(beforeStatus) || "1".equals(ins.getString("isabandon"))) {
            addError(result, activityInsId, ResManager.loadKDString("活动任务%s已结束，不能处理。",
                "ActivityInsServiceHelper_1", APP, activityInsId));
            return result;
        }
        if (handlerOnly && !isHandler(ins, operatorId)) {
            addError(result, activityInsId, ResManager.loadKDString("用户%1$s不是活动任务%2$s的当前处理人。",
                "ActivityInsServiceHelper_2", APP, operatorId, activityInsId));
            return result;
        }
        // Saving, the record and the workflow call share one transaction. A failure in either
        // block marks it for rollback and rethrows as KDException, with code 5 for the save or 4
        // for the workflow, so nothing reaches the success list.
        try (TXHandle tx = TX.required()) {
            try {
                change.accept(ins);
                helper.updateOne(ins);
                ActivityInsOPRecServiceHelper.save(activityInsId, operatorId, opType, auditMessage, beforeStatus,
                    ins.getString("taskstatus"));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDException(e, new ErrorCode(ERROR_UPDATE_STATUS,
                    ResManager.loadKDString("中台修改任务状态失败", "ActivityInsServiceHelper_4", APP)));
            }
            if (decisionType != null) {
                try {
                    WorkflowServiceHelper.completeHRActivityTask(ins.getString("bizbillid"), ins.getLong("wfprocessinsid"),
                        ins.getString("wfnode"), operatorId, decisionType, decisionResult, auditMessage);
                } catch (Exception e) {
                    tx.markRollback();
                    throw new KDException(e, new ErrorCode(ERROR_INVOKE_WF,
                        ResManager.loadKDString("中台调用工作流失败", "ActivityInsServiceHelper_5", APP)));
                }
            }
            // Commit is reached only when both steps finished without error.
            tx.commit();
        }
        result.getSuccessPkIds().add(activityInsId);
        return result;
    }

    /**
     * Only a task in status 20 and not abandoned has a handler in this sense, so a task still
     * waiting in status 10 cannot be consented, rejected, terminated or transferred.
     */
    private static boolean isHandler(DynamicObject ins, Long userId) {
        if (userId == null || !STATUS_HANDLING.equals(ins.getString("taskstatus")) || "1".equals(ins.getString("isabandon"))) {
            return false;
        }
        for (DynamicObject handler : ins.getDynamicObjectCollection("handlers")) {
            if (handler.getLong("fbasedataid") == userId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the existing handlers first, so the given list replaces them; the status is derived
     * from the result, 10 when empty and 20 otherwise.
     */
    private static void setHandlers(DynamicObject ins, List<Long> handlerIds) {
        DynamicObjectCollection handlers = ins.getDynamicObjectCollection("handlers");
        handlers.clear();
        for (Long handlerId : handlerIds) {
            handlers.addNew().set("fbasedataid", user(handlerId));
        }
        ins.set("taskstatus", handlers.isEmpty() ? STATUS_NO_HANDLER : STATUS_HANDLING);
    }

    /**
     * If no bos_user record exists for the id, a new object carrying only that id is used, so the
     * handler reference still holds it.
     */
    private static DynamicObject user(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", userId);
        }
        return user;
    }

    /**
     * Each call marks the whole result unsuccessful, with pk identifying the task the message
     * belongs to.
     */
    static void addError(OperationResult result, Object pk, String message) {
        OperateErrorInfo info = new OperateErrorInfo(message, ErrorLevel.Error, pk);
        info.setMessage(message);
        result.addErrorInfo(info);
        result.setSuccess(false);
    }

    private static String notFound(Long activityInsId) {
        return ResManager.loadKDString("活动任务%s不存在。", "ActivityInsServiceHelper_0", APP, activityInsId);
    }
}
