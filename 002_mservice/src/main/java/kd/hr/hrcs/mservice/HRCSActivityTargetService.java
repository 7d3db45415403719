/*
 * Exposes the HR activity task operations (generating a task, querying tasks and schemes,
 * consenting, rejecting, terminating, transferring, assigning and revoking, singly or in batches)
 * as one service. Most methods log an entry line and hand their arguments straight to the static
 * helpers for activity instances, schemes, operation records and batch operations, so the helpers
 * hold the logic. Two methods read the workflow matched to a bill for its "submit" operation and
 * take the scheme from the process variable "hr_scheme", whose value holds a scheme number and
 * version joined by "$$". The class keeps no mutable state, only static constants.
 */
package kd.hr.hrcs.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsBatchOperateHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsOPRecServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivitySchemeServiceHelper;
import kd.hr.hrcs.mservice.api.IHRCSActivityService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 活动微服务 API
 */
public class HRCSActivityTargetService implements IHRCSActivityService {

  /**
   * Shared by every method to log its entry and, in the batch terminate methods, the elapsed time.
   */
  private static final Log LOGGER = LogFactory.getLog(HRCSActivityTargetService.class);
  /**
   * Element type string that marks the workflow nodes whose first custom parameter holds an
   * activity id; getActivitySchemeFromWorkflow keeps only elements of this type.
   */
  private static final String ACTIVITY_TYPE = "HRActivity";
  // ========================== fields =======================================
  // 返回常量
  private static final String SUCCESS = "success";
  /**
   * Keys of the result map built by getActivitySchemeFromWorkflow: SUCCESS is always set,
   * ERROR_CODE and ERROR_MSG only on failure, and DATA only on success.
   */
  private static final String ERROR_CODE = "errorCode";
  private static final String ERROR_MSG = "errorMsg";
  private static final String DATA = "data";

  /**
   * Error codes placed under ERROR_CODE; each one is also passed as the resource key when the
   * matching message is loaded, so a code and its message text stay paired.
   */
  private static final String ERROR_CODE_WF_NOT_FOUND = "HRCSActivityTargetService_1";
  private static final String ERROR_CODE_SCHEME_NOT_FOUND = "HRCSActivityTargetService_2";
  private static final String ERROR_CODE_ACTIVITY_NOT_FOUND = "HRCSActivityTargetService_3";


  // ========================= consumer api =======================================
  public OperationResult generateActivityTask(Long bizBillCreatorId, String bizBillId,
      String bizNum, String bizKey, String bindBizBillId, String bindBizNum, String bindBizKey,
      String bindinglayoutid, Long wfProDefId, Long wfProInsId, Long wfCurTaskId,
      String activitySchemeNumber, String activitySchemeVersion, Long activityId,
      Long[] wfNodeParticipantIds) {
    LOGGER.info("Enter generateActivityTask.");
    // Passes an empty string as the helper's first argument; all other arguments keep the order of
    // this method's parameters.
    return ActivityInsServiceHelper
        .generateActivityTask("", bizBillCreatorId, bizBillId, bizNum, bizKey, bindBizBillId,
            bindBizNum, bindBizKey, bindinglayoutid, wfProDefId, wfProInsId, wfCurTaskId,
            activitySchemeNumber, activitySchemeVersion, activityId, wfNodeParticipantIds);
  }

  /**
   * Reads every task field from the record's properties ("applier" becomes the creator id,
   * "activity" the activity id, and so on), so dyObj must not be null and must carry these
   * properties.
   */
  public OperationResult generateActivityTask(DynamicObject dyObj, Long[] wfNodeParticipantIds) {
    LOGGER.info("Enter generateActivityTask2.");
    Long bizBillCreatorId = dyObj.getLong("applier");
    String bizBillId = dyObj.getString("bizbillid");
    String bizNum = dyObj.getString("biznum");
    String bizKey = dyObj.getString("bizkey");
    Long wfProDefId = dyObj.getLong("wfprocessdefinitionid");
    Long wfProInsId = dyObj.getLong("wfprocessinsid");
    Long wfCurTaskId = dyObj.getLong("wfcurtaskid");
    String actSchemeNumber = dyObj.getString("schemenumber");
    Long activityId = dyObj.getLong("activity");
    String actSchemeVersion = dyObj.getString("schemeversion");
    String bindBizBillId = dyObj.getString("bindbizbillid");
    String bindBizNum = dyObj.getString("bindbiznum");
    String bindBizKey = dyObj.getString("bindbizkey");
    String bindinglayoutid = dyObj.getString("bindinglayoutid");

    // Routes through the fifteen-argument overload so that both entry points share a single call
    // into the helper.
    return generateActivityTask(bizBillCreatorId, bizBillId, bizNum, bizKey, bindBizBillId,
        bindBizNum, bindBizKey, bindinglayoutid, wfProDefId, wfProInsId, wfCurTaskId,
        actSchemeNumber, actSchemeVersion, activityId, wfNodeParticipantIds);

  }

  public DynamicObjectCollection getActivityTasksByUser(Long userId) {
    LOGGER.info("Enter getActivityTasksByUser.");
    return ActivityInsServiceHelper.getActivityTasksByUser(userId);
  }

  public DynamicObjectCollection getActivityTasks(String selectProperties, QFilter filters) {
    LOGGER.info("Enter getActivityTasks.");
    return ActivityInsServiceHelper.getActivityTasks(selectProperties, filters);
  }

  public DynamicObjectCollection getActivityTasks(String selectProperties, String bizKey,
      Long userID, boolean isQueryAll) {
    LOGGER.info("Enter getActivityTasks2.");
    return ActivityInsServiceHelper.getActivityTasks(selectProperties, bizKey, userID, isQueryAll);
  }

  public DynamicObjectCollection getActivityTasks(String selectProperties, String bizKey,
      String bindBizKey, Long userID, boolean isQueryAll) {
    LOGGER.info("Enter getActivityTasks3.");
    return ActivityInsServiceHelper
        .getActivityTasks(selectProperties, bizKey, bindBizKey, userID, isQueryAll);
  }

  public DynamicObject getLatestActivityTask(Object bizBillId, Long activityId) {
    LOGGER.info("Enter getLatestActivityTask.");
    return ActivityInsServiceHelper.getLatestActivityTask(bizBillId, activityId);
  }

  @Override
  public OperationResult transferTask(Long activityInsId, Long newHandlerId, String auditMessage) {
    LOGGER.info("Enter transferTask.");
    return ActivityInsServiceHelper.transferTask(activityInsId, newHandlerId, auditMessage);
  }

  public OperationResult rejectTask(Long activityInsId, String auditMessage) {
    LOGGER.info("Enter rejectTask.");
    // The overloads without a user id pass null for it; the helper receives the same arguments as
    // in the user-id variant.
    return ActivityInsServiceHelper.reject(activityInsId, null, auditMessage);
  }

  public OperationResult rejectTask(Long activityInsId, Long userId, String auditMessage) {
    LOGGER.info("Enter rejectTask.");
    return ActivityInsServiceHelper.reject(activityInsId, userId, auditMessage);

  }

  public OperationResult rejectTask(Long activityInsId, Long userId, String auditMessage,
      boolean rejectBackToNode) {
    LOGGER.info("Enter rejectTask.");
    return ActivityInsServiceHelper.reject(activityInsId, userId, auditMessage, rejectBackToNode);
  }

  public OperationResult consentTask(Long activityInsId, String auditMessage) {
    LOGGER.info("Enter consentTask.");
    return ActivityInsServiceHelper.consent(activityInsId, null, auditMessage);
  }

  public OperationResult consentTask(Long activityInsId, Long userId, String auditMessage) {
    LOGGER.info("Enter consentTask.");
    return ActivityInsServiceHelper.consent(activityInsId, userId, auditMessage);
  }

  public OperationResult terminateTask(Long activityInsId, String auditMessage) {
    LOGGER.info("Enter terminateTask.");
    return ActivityInsServiceHelper.terminate(activityInsId, null, auditMessage);
  }

  public OperationResult terminateTask(Long activityInsId, Long userId, String auditMessage) {
    LOGGER.info("Enter terminateTask.");
    return ActivityInsServiceHelper.terminate(activityInsId, userId, auditMessage);
  }

  /**
   * Asks the helper whether the current request user may handle the task, so the task status
   * loaded here can affect the answer.
   */
  public boolean isCurrentHandler(Long activityInsId) {
    LOGGER.info("Enter isCurrentHandler.");
    // A null id or an instance that cannot be found both give false and do not throw.
    if (activityInsId == null) {
      return false;
    }
    // load task instance info
    DynamicObject taskInsInfo = ActivityInsServiceHelper
        .getActivityInsById("handlers,taskstatus", activityInsId);
    if (taskInsInfo == null) {
      return false;
    }
    return ActivityInsServiceHelper.validateCanHandleByCurUser(taskInsInfo);
  }

  /**
   * Unlike the single-argument overload, this one checks only whether userId is among the
   * instance's handlers; it does not look at taskstatus even though that property is loaded.
   */
  public boolean isCurrentHandler(Long activityInsId, Long userId) {
    LOGGER.info("Enter isCurrentHandler2.");
    if (userId == null || activityInsId == null) {
      return false;
    }
    // load task instance info
    DynamicObject taskInsInfo = ActivityInsServiceHelper
        .getActivityInsById("handlers,taskstatus", activityInsId);
    if (taskInsInfo == null) {
      return false;
    }
    DynamicObjectCollection handlerColl = taskInsInfo.getDynamicObjectCollection("handlers");
    for (DynamicObject dynamicObject : handlerColl) {
      // Each handler entry must point to a loaded base-data object whose primary key is a Long; an
      // entry with an empty fbasedataid would throw here.
      Long dbHandlerId = (Long) ((DynamicObject) dynamicObject.get("fbasedataid")).getPkValue();
      // Compares by value with compareTo, because == on two Long objects compares references; for
      // example userId 100001L and a handler key 100001L loaded separately may be different
      // objects, yet compareTo returns 0.
      if (userId.compareTo(dbHandlerId) == 0) {
        return true;
      }
    }

    return false;
  }

  public DynamicObject getActivitySchemeByNumberAndVersion(String selectProperties, String number,
      String version) {
    LOGGER.info("Enter getActivitySchemeByNumberAndVersion.");
    return ActivitySchemeServiceHelper.getByNumberAndVersion(selectProperties, number, version);
  }

  public DynamicObject getActivitySchemeByID(String selectProperties, Long schemeID) {
    LOGGER.info("Enter getActivitySchemeByID.");
    return ActivitySchemeServiceHelper.getByID(selectProperties, schemeID);
  }

  public DynamicObject getActivitySchemeByNumberAndVersion(String number, String version) {
    LOGGER.info("Enter getActivitySchemeByNumberAndVersion2.");
    // Defaults the selected properties to the scheme's activity entries, so callers get the
    // activity list without naming fields.
    return getActivitySchemeByNumberAndVersion("actschemeentry.activity", number, version);
  }

  public DynamicObject getLatestActivitySchemeByNumber(String selectProperties, String number) {
    LOGGER.info("Enter getLatestActivitySchemeByNumber.");
    return ActivitySchemeServiceHelper.getLatestByNumber(selectProperties, number);
  }

  public DynamicObject getLatestActivitySchemeByNumber(String number) {
    LOGGER.info("Enter getLatestActivitySchemeByNumber2.");
    // Same default selection as the number-and-version lookup, applied to the latest version of
    // the scheme number.
    return getLatestActivitySchemeByNumber("actschemeentry.activity", number);
  }

  public List<DynamicObject> getActivitySchemeDomainParams(Long activitySchemeId, Long activityId) {
    LOGGER.info("Enter getActivitySchemeDomainParams.");
    return ActivitySchemeServiceHelper.getDomainParamByIdAndActivityId(activitySchemeId, activityId);
  }

  public OperationResult assignTask(Long activityInsId, List<Long> newHandlerId,
      String auditMessage) {
    LOGGER.info("Enter assignTask.");
    return ActivityInsServiceHelper.assignTask(activityInsId, newHandlerId, auditMessage);
  }

  public void updateTaskBindBillInfo(Long taskId, Object bindBizBillId, String bindBizNum) {
    LOGGER.info("Enter updateTaskBindBillInfo.");
    ActivityInsServiceHelper.updateTaskBindBillInfo(taskId, bindBizBillId, bindBizNum);
  }

  public DynamicObject getActivitySchemeByBindBizBillId(Object bindBizBillId) {
    LOGGER.info("Enter getActivitySchemeByBindBizBillId.");
    return ActivityInsServiceHelper.getActivitySchemeByBindBizBillId(bindBizBillId);
  }

  public OperationResult batchConsentTask(List<Long> taskIdList, String auditMessage) {
    LOGGER.info("Enter batchConsentTask.");
    // Passes null for the user id to the batch helper, as the other batch overloads without a user
    // id also do.
    return ActivityInsBatchOperateHelper.batchConsentTask(taskIdList, null, auditMessage);
  }

  public OperationResult batchConsentTask(List<Long> taskIdList, Long userId,
      String auditMessage) {
    LOGGER.info("Enter batchConsentTask.");
    return ActivityInsBatchOperateHelper.batchConsentTask(taskIdList, userId, auditMessage);
  }

  public OperationResult batchRejectTask(List<Long> taskIdList, String auditMessage) {
    LOGGER.info("Enter batchRejectTask.");
    return ActivityInsBatchOperateHelper.batchRejectTask(taskIdList, null, auditMessage);
  }

  public OperationResult batchRejectTask(List<Long> taskIdList, Long userId, String auditMessage) {
    LOGGER.info("Enter batchRejectTask.");
    return ActivityInsBatchOperateHelper.batchRejectTask(taskIdList, userId, auditMessage);
  }

  public OperationResult batchTerminateTask(List<Long> taskIdList, String auditMessage) {
    LOGGER.info("Enter batchTerminateTask.");
    // Measures wall-clock time around the batch helper call and logs the milliseconds after it
    // returns, whether the result is a success or not.
    long start = System.currentTimeMillis();
    OperationResult result = ActivityInsBatchOperateHelper
        .batchTerminateTask(taskIdList, null, auditMessage);
    long end = System.currentTimeMillis();
    LOGGER.info("batchTerminateTask task coast: {}.", (end - start));
    return result;
  }

  public OperationResult batchTerminateTask(List<Long> taskIdList, Long userId,
      String auditMessage) {
    LOGGER.info("Enter batchTerminateTask.");
    long start = System.currentTimeMillis();
    OperationResult result = ActivityInsBatchOperateHelper
        .batchTerminateTask(taskIdList, userId, auditMessage);
    long end = System.currentTimeMillis();
    LOGGER.info("batchTerminateTask task coast: {}.", (end - start));
    return result;
  }

  public OperationResult batchAssignTask(List<Long> taskIdList, List<Long> destHandlerIdList,
      String auditMessage) {
    LOGGER.info("Enter batchAssignTask.");
    return ActivityInsBatchOperateHelper
        .batchAssignTask(taskIdList, destHandlerIdList, auditMessage);
  }

  public OperationResult batchTransferTask(List<Long> taskIdList, Long destHandlerId,
      String auditMessage) {
    LOGGER.info("Enter batchTransferTask.");
    return ActivityInsBatchOperateHelper
        .batchTransferTask(taskIdList, destHandlerId, auditMessage);
  }

  /**
   * Returns the (number, version) pair from the bill's workflow, or null when no process is found,
   * no variable is named "hr_scheme" (case-insensitive), or its value does not split into exactly
   * two parts.
   */
  public Pair<String, String> getSchemeFromWorkflow(DynamicObject bill) {
    // An AtomicReference holds the result because the ifPresent lambda below cannot assign a local
    // variable.
    AtomicReference<Pair<String, String>> scheme = new AtomicReference<>();
    WFProcess process = WorkflowServiceHelper.getProcessInfo(bill, "submit");
    if (null != process) {
      LOGGER.info(
          "Got process[name:[{}], entraBillName:[{}], entraBill:[{}], entraBillId:[{}], processType:[{}] ] from workflow.",
          process.getName(), process.getEntraBillName(), process.getEntraBill(),
          process.getEntraBillId(), process.getProcessType());
    } else {
      LOGGER.info("Can not find process by bill[{}].", bill.getPkValue());
      return scheme.get();
    }

    if (null != process) {
      // findFirst stops at the first match, so the logging inside filter covers variables only up
      // to and including the "hr_scheme" one.
      process.getVariables().stream().filter(it -> {
        LOGGER.info(
            "Got process variable: [name:[{}], description:[{}], type:[{}], defaultValue:[{}]].",
            it.getName(), it.getDescription(), it.getType(), it.getDefaultValue());
        return it.getName().equalsIgnoreCase("hr_scheme");
      }).findFirst().ifPresent(it -> {
        LOGGER.info("Got process default value: [{}].", it.getDefaultValue());
        // "$" is a regex metacharacter, hence the escaping. For example "S001$$1.0" yields
        // ("S001", "1.0"); "S001$$" yields just ["S001"] because split drops trailing empty
        // strings, and "a$$b$$c" yields three parts, so neither of these sets a result.
        String[] schemeInfos = it.getDefaultValue().toString().split("\\$\\$");
        if (schemeInfos.length == 2) {
          scheme.set(Pair.of(schemeInfos[0], schemeInfos[1]));
        }
      });
    }

    return scheme.get();
  }

  public DynamicObject getByNumberAndVersionAndActivityId(String selectProperties, String number,
      String version, Long activityId) {
    LOGGER.info("Enter getByNumberAndVersionAndActivityId.");
    return ActivitySchemeServiceHelper
        .getByNumberAndVersionAndActivityId(selectProperties, number, version, activityId);
  }

  public DynamicObjectCollection getActivityInsOPRecByInsId(Long actInsId) {
    LOGGER.info("Enter getActivityInsOPRecByInsId.");
    return ActivityInsOPRecServiceHelper.getActivityInsOPRecByInsId(actInsId);
  }

  public DynamicObjectCollection getActivityInsOPRecColl(String selectProperties, QFilter filters,
      String orderBy, int top) {
    LOGGER.info("Enter getActivityInsOPRecColl.");
    return ActivityInsOPRecServiceHelper
        .getActivityInsOPRecColl(selectProperties, filters, orderBy, top);
  }

  public DynamicObject[] getActivityInsOPRecArr(String selectProperties, QFilter filters,
      String orderBy, int top) {
    LOGGER.info("Enter getActivityInsOPRecArr.");
    return ActivityInsOPRecServiceHelper
        .getActivityInsOPRecArr(selectProperties, filters, orderBy, top);
  }

  public List<Long> getActivityInsOPRecIdsByInsId(Long actInsId) {
    LOGGER.info("Enter getActivityInsOPRecIdsByInsId.");
    return ActivityInsOPRecServiceHelper.getActivityInsOPRecIdsByInsId(actInsId);
  }

  public DynamicObject[] getActivityInsByBizBillId(String selectProperties, String bizBillId) {
    LOGGER.info("Enter getActivityInsByBizBillId.");
    return ActivityInsServiceHelper.getActivityInsByBizId(selectProperties, bizBillId);
  }

  public DynamicObject getActivityInsById(String selectProperties, Long actId) {
    LOGGER.info("Enter getActivityInsByBizBillId.");
    return ActivityInsServiceHelper.getActivityInsById(selectProperties, actId);
  }

  public Integer getFlowParam(Long actInsId) {
    LOGGER.info("Enter getFlowParam.");
    return ActivityInsServiceHelper.getFlowParam(actInsId);
  }

  @Override
  public Map<String, Object> getActivitySchemeFromWorkflow(DynamicObject bill,
      String selectProperties) {
    // Defaults the selection to "id"; the activity entries are appended to the query in every
    // case.
    if (null == selectProperties) {
      selectProperties = "id";
    }
    Map<String, Object> map = new HashMap<>();
    WFProcess process = WorkflowServiceHelper.getProcessInfo(bill, "submit");
    List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(bill, "submit");
    // Stops early with the first error code when no process or no flow elements are found for the
    // bill's "submit" operation.
    if (null == process || null == elements || elements.isEmpty()) {
      map.put(SUCCESS, false);
      map.put(ERROR_CODE, ERROR_CODE_WF_NOT_FOUND);
      map.put(ERROR_MSG, ResManager
          .loadKDString("该单据未匹配到工作流，请确认是否有配置工作流并检查其启动条件。", "HRCSActivityTargetService_1",
              "hrmp-hrcs-business", new Object[0]));
      return map;
    }
    // 流程中 HRActivity 节点所配置的活动 id
    Set<Long> activityIds = elements.stream()
        .filter(it -> it.getType().equals(ACTIVITY_TYPE)).map(
            it -> Long.parseLong(
                ((WFAuditTask) it).getCustomParams().get(0).getId()))
        .collect(Collectors.toSet());

    // Effectively final copy so the lambda below can read the selection after the null default was
    // applied.
    String finalSelectProperties = selectProperties;
    // 查看流程中有没有配置正确的的流程变量方案
    DynamicObject lastScheme = process.getVariables().stream()
        .filter(it -> "hr_scheme".equalsIgnoreCase(it.getName()) && it
            .getDefaultValue().toString()
            .split("\\$\\$").length == 2).findFirst().map(it -> {
          String scheme = it.getDefaultValue().toString();
          String schemeNumber = scheme.split("\\$\\$")[0];
          String schemeVersion = scheme.split("\\$\\$")[1];
          // 查找方案匹配
          HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_activityscheme");
          // Queries the first scheme matching both number and version; with the default selection
          // the field list becomes "id, actschemeentry.activity", so entries are always loaded for
          // the filtering step.
          DynamicObject activityScheme = helper.queryOne(
              finalSelectProperties + ", actschemeentry.activity",
              new QFilter[] {new QFilter("number", "=", schemeNumber),
                  new QFilter("version", "=", schemeVersion)});
          if (null == activityScheme) {
            return null;
          }
          // Trims the loaded scheme in memory to the activities the workflow really uses. For
          // example, entries for activities {1, 2, 3} with workflow ids {2, 3} leave entries 2 and
          // 3. Nothing here saves the trimmed object.
          activityScheme.getDynamicObjectCollection("actschemeentry")
              .removeIf(entry -> !activityIds.contains(entry.getLong("activity.id")));
          return activityScheme;
        }).orElse(null);

    // Three outcomes: no matching scheme gives error code _2; a scheme left with no entries gives
    // _3, which is also what happens when the workflow has no activity nodes, since the filter
    // then removes every entry; otherwise success with the trimmed scheme under DATA.
    if (null == lastScheme) {
      map.put(SUCCESS, false);
      map.put(ERROR_CODE, ERROR_CODE_SCHEME_NOT_FOUND);
      map.put(ERROR_MSG, String.format(
          ResManager
              .loadKDString("该单据对应的工作流【%1$s】中没有配置活动方案，请在如下路径检查：工作流服务>设计中心>%2$s>流程变量。",
                  "HRCSActivityTargetService_2", "hrmp-hrcs-business", new Object[0]),
          process.getName().getLocaleValue(), process.getName().getLocaleValue()));

    } else if (lastScheme.getDynamicObjectCollection("actschemeentry").size() == 0) {
      map.put(SUCCESS, false);
      map.put(ERROR_CODE, ERROR_CODE_ACTIVITY_NOT_FOUND);
      map.put(ERROR_MSG, String.format(
          ResManager.loadKDString(
              "该单据对应的活动方案【%1$s】中，未配置活动，请到如下路径检查：HR通用服务>活动编排>活动方案。该单据未匹配到工作流，请确认是否有配置工作流并检查其启动条件。",
              "HRCSActivityTargetService_3", "hrmp-hrcs-business", new Object[0]),
          process.getName().getLocaleValue()));
    } else {
      map.put(SUCCESS, true);
      map.put(DATA, lastScheme);
    }

    return map;
  }

  public OperationResult batchRevocation(List<String> bizBillIds, Long userId) {
    LOGGER.info("Enter revocation.");
    // Delegates to the private revocation method, which collects the outcome for every bill into
    // one result.
    return revocation(bizBillIds, userId);
  }

  public OperationResult rejectToNode(Long activityInsId, Long userId, String auditMessage,
      String nextNodeId, boolean rejectBackToNode) {
    LOGGER.info("Enter rejectTask.");
    // Passes the target node id and the rejectBackToNode flag on to the helper unchanged.
    return ActivityInsServiceHelper
        .rejectToNode(activityInsId, userId, auditMessage, nextNodeId, rejectBackToNode);
  }

  public DynamicObject beforeInvoke(HashMap<String, Object> param) {
    DynamicObject businessObject = (DynamicObject) param.get("businessObject");
    businessObject.set("billno", "111111");
    return businessObject;
  }

  public DynamicObject afterInvoke(HashMap<String, Object> param) {
    DynamicObject businessObject = (DynamicObject) param.get("businessObject");
    String billno = businessObject.getString("billno");
    businessObject.set("billno", billno + "222222");
    return businessObject;
  }

  /**
   * 撤销
   *
   * @param bizBillIds 业务单据Id
   * @param userId     操作人 id
   * @return 结果
   */
  private OperationResult revocation(List<String> bizBillIds, Long userId) {
    // One OperationResult is shared by all bills, and the helper records each bill's errors into
    // it.
    OperationResult result = new OperationResult();
    if (userId == null) {
      // With no user id given, falls back to the user of the current request context.
      userId = RequestContext.get().getCurrUserId();
    }
    // Revokes bills one by one in list order, and an error on one bill does not stop the rest. A
    // null list throws; an empty list does no work.
    for (String bizBillId : bizBillIds) {
      ActivityInsServiceHelper.revocation(bizBillId, userId, "", result);
    }
    // Success is derived after the loop: any recorded error on any bill marks the whole batch
    // failed, and an empty list reports success.
    if (result.getAllErrorInfo().size() > 0) {
      result.setSuccess(false);
    } else {
      result.setSuccess(true);
    }
    return result;
  }
}
