/*
 * Bridges workflow nodes and activity instances. notify splits the scheme string into number and
 * version and resolves the activity scheme through a dispatched call to IHRCSActivityService. It
 * then reuses the live instance for the node or creates one through ActivityWorkflowServiceHelper,
 * builds the business data package between two plugin calls, and publishes an MQ message to the
 * queue configured in hrcs_activityclientconf. The other notify methods query instances by process
 * instance and bill in a given status. Within one transaction they set a new status, write node
 * logs and notify clients of the workflow event. The class holds only static constants, so calls
 * share no in-memory state.
 */
package kd.hr.hrcs.mservice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.bpmn.model.CustomParam;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.util.DynamicObjectJsonSerializer;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.activity.exception.ActivityErrorCode;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityInsServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityNodeLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityWorkflowServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.WorkflowStatusEventServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum;
import kd.hr.hrcs.mservice.api.IHRCSActivityWorkflowService;

/**
 * Stateless implementation: every method works only from its arguments and the database or remote
 * services, so one instance can serve concurrent calls without shared fields.
 */
public class HRCSActivityWorkflowService implements IHRCSActivityWorkflowService {

    private static final Log LOGGER = LogFactory.getLog(HRCSActivityWorkflowService.class);

    /**
     * String.split takes a regex, and an unescaped $ would mean end of input, so the dollars are
     * escaped to match a literal "$$"; for example "S001$$2" splits into ["S001", "2"].
     */
    private static final String SCHEME_SPLIT_STR = "\\$\\$";

    // 绑定布局字段名称
    private static final String BINDINGLAYOUTID = "bindinglayoutid";

    // 调用活动服务所需的 dispatch 参数
    // 云ID
    private static final String CLOUDID = "hrmp";
    // 应用ID
    private static final String APPID = "hrcs";
    // 服务名称
    private static final String SERVICENAME = "IHRCSActivityService";

    /**
     * Resource project name passed to ResManager.loadKDString only for the save-failure message in
     * notify.
     */
    private static final String HRCS_MSERVICE = "hrmp-hrcs-mservice";

    /**
     * Client configuration entity keyed by bizobj.number and holding cloud and queuename; read
     * both by the MQ routing lookup and by isActivityBillEntityNumber.
     */
    private static final String META_NUMBER_HRCS_ACTIVITY_CLIENT_CONF = "hrcs_activityclientconf";

    /**
     * Entry point when the workflow reaches an activity node. It returns the instance result, with
     * the instance id as the first success pk. It throws if the scheme string is malformed, the
     * scheme is missing, no activity id can be read from customParams, or the instance cannot be
     * saved; an MQ publish failure also surfaces here after the instance was saved.
     */
    @Override
    public OperationResult notify(String nodeId, String bizBillId, String bizEntityNumber, Long startUserId, String schemeVerStr, List<Long> approverList,
                                  Long wfProDefId, Long wfCurTaskId, Long wfProInsId, Object customParams) {

        LOGGER.info("HRCSActivityWorkflowService : Got mq env value: [{}]", System.getProperty("mqConfigFiles.config"));
        LOGGER.info("HRCSActivityWorkflowService ：coming in notify hrcs HRCSActivityWorkflowService [{}]",bizBillId);
        //切分SchemeStr，提取number和version
        String[] info = schemeVerStr.split(SCHEME_SPLIT_STR);

        if (info.length != 2) {
            throw new KDBizException(ActivityErrorCode.schemeStrError(schemeVerStr));
        }

        // 业务数据number
        DynamicObject bizBillInfo = BusinessDataServiceHelper.loadSingle(bizBillId, bizEntityNumber, "id,number,billno,creator,creator.id");
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(bizEntityNumber);
        String bizBillNumber = extractBillNum(bizBillInfo, bizEntityNumber, bizBillId, mainType);

        Long creatorId = extractCreatorId(bizBillInfo, mainType, startUserId);

        Long activityId = extractActId(customParams);
        LOGGER.info("Got activity scheme info: number[{}], version[{}], activity id[{}].", info[0], info[1], activityId);

        // Remote call into the activity service with the selected fields, scheme number, scheme
        // version and activity id, in that argument order.
        DynamicObject schemeInfo = (DynamicObject) DispatchServiceHelper.invokeBizService(CLOUDID, APPID, SERVICENAME, "getByNumberAndVersionAndActivityId", new Object[] {
                "actschemeentry.actbizobj,actschemeentry.bindinglayoutid,actschemeentry.tasktheme,actschemeentry.activity",//查询字段
                info[0],//方案编号
                info[1],//方案版本
                activityId//对应的活动ID
        });

        // A pk of 0 is treated the same as no result; the cast requires the scheme pk to be a
        // Long.
        if (schemeInfo == null || ((Long)schemeInfo.getPkValue()).compareTo(0L) == 0) {
            throw new KDBizException(ActivityErrorCode.schemeNotFoundError(schemeVerStr));
        }

        String schemeVer = info[1];
        String schemeNum = info[0];
        // Takes the first scheme entry and its first actinfo row, so the query result must contain
        // at least one of each.
        DynamicObject actInfo = schemeInfo.getDynamicObjectCollection("actschemeentry").get(0).getDynamicObjectCollection("actinfo").get(0);
        // Empty string when the activity has no business object bound; notifyBizClientByMQ then
        // routes by the bill entity number instead.
        String bindBizKey = getBizKey(actInfo.getDynamicObject("actbizobj"));
        String bindLayoutId = actInfo.getString(BINDINGLAYOUTID);

        // These four filters pick the live instance of this node in this process instance: not
        // abandoned and not already rejected, consented or terminated.
        QFilter wfProcessInsFilter = new QFilter("wfprocessinsid", "=", wfProInsId);
        QFilter wfCurrentNodeFilter = new QFilter("wfnode", "=", nodeId);
        QFilter abandonFilter = new QFilter("isabandon", "=", "0");
        QFilter taskStatusFilter = new QFilter("taskstatus", "not in", Arrays.asList(ActivityInsServiceHelper.STATUS_REJECTED, ActivityInsServiceHelper.STATUS_CONSENTED, ActivityInsServiceHelper.STATUS_TERMINATED));

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityins");
        DynamicObject activityIns = serviceHelper.queryOne("id,wfcurtaskid,taskstatus", new QFilter[] {wfProcessInsFilter, wfCurrentNodeFilter, abandonFilter, taskStatusFilter});
        DynamicObject businessDynamicObject = null;
        OperationResult operationResult;
        // Re-entry into a node that already has a live instance only moves it to the new workflow
        // task; the synthetic success result carries the existing id so the MQ message below
        // refers to the same instance.
        if (null != activityIns) {
            // 当前节点已有活动实例时，只更新当前任务ID
            activityIns.set("wfcurtaskid", wfCurTaskId);
            serviceHelper.updateOne(activityIns);
            operationResult = new OperationResult();
            operationResult.setSuccess(true);
            operationResult.setSuccessPkIds(Collections.singletonList(activityIns.get("id")));
        } else {
            // Stage "0" plugin runs before creation with no data package; its failure is only
            // logged, leaving businessDynamicObject null, and creation still goes ahead.
            try {
                //生成实例前调用插件
                businessDynamicObject = ActivityWorkflowServiceHelper.invokePlugin(bizBillId, activityId, schemeVer, schemeNum, "0", null);
            } catch (Exception e) {
                LOGGER.error("invokePlugin before error bizBillId={}，activityId={}，schemeVer={}，schemeNum={}", new Object[] {
                        bizBillId, activityId, schemeVer, schemeNum
                });
            }
            operationResult = ActivityWorkflowServiceHelper.notify(nodeId, bizBillId, bizEntityNumber, bizBillNumber, creatorId, activityId, schemeVer, schemeNum, bindBizKey,
                    bindLayoutId, approverList, wfProDefId, wfCurTaskId, wfProInsId);
        }
        // On success the mapping step and the stage "1" plugin run; any exception there is only
        // logged, so the MQ message is still sent with whatever businessDynamicObject held when
        // the failure occurred.
        if (operationResult.isSuccess()) {
            //生成映射数据并调用插件
            try {
                businessDynamicObject = ActivityWorkflowServiceHelper.generateMappingDynamicObject(activityId, schemeVer, schemeNum, bizBillId, businessDynamicObject);
                // bizbillnumber receives the entity number, not the bill number; billstatus is
                // fixed to "A" before the after-plugin sees the package.
                businessDynamicObject.set("bizbillid", bizBillId);
                businessDynamicObject.set("bizbillnumber", bizEntityNumber);
                businessDynamicObject.set("billstatus", "A");

                businessDynamicObject = ActivityWorkflowServiceHelper.invokePlugin(bizBillId, activityId, schemeVer, schemeNum, "1", businessDynamicObject);
            } catch (Exception e) {
                LOGGER.error("invokePlugin after error bizBillId={}，activityId={}，schemeVer={}，schemeNum={}", new Object[] {
                        bizBillId, activityId, schemeVer, schemeNum
                });
            }
            // The first success pk is taken as the instance id and must be a Long.
            notifyBizClient(nodeId, wfProInsId, activityId, bizBillId, bizEntityNumber, schemeNum, schemeVer, bindBizKey, (Long) operationResult.getSuccessPkIds().get(0), businessDynamicObject);
            LOGGER.info("HRCSActivityWorkflowService : finish HRCSActivityWorkflowService go out");
        } else {
            // No MQ message is sent on this path; the save failure becomes a business exception
            // for the workflow caller.
            LOGGER.error("Save activity instance failed with activity id [{}]", activityId);
            ErrorCode errorCode = new ErrorCode("hrmp.hrcs.saveActivityInstanceFailure",
                    ResManager.loadKDString("保存活动实例失败", "HRCSActivityWorkflowService_3", HRCS_MSERVICE, new Object[0]));
            throw new KDBizException(errorCode);
        }

        return operationResult;
    }

    /**
     * 获取业务实体主键值ID
     * @param actBizObjInfo 参数对象
     * @return 业务实体主键值ID
     */
    private static String getBizKey(DynamicObject actBizObjInfo) {
        // A missing business object yields "" rather than null, which the HRStringUtils.isNotEmpty
        // check in notifyBizClientByMQ relies on to skip the bound-object lookup.
        if (actBizObjInfo == null) {
            return "";
        }

        Object entityId = actBizObjInfo.getPkValue();

        // Reloading bos_entityobject confirms the entity still exists; a dangling pk also yields
        // "".
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(entityId, "bos_entityobject", "id");

        return dynObj == null ? "" : dynObj.getString("id");
    }

    /**
     * Defaults to "entity.billId", e.g. "hrcs_demo.123", and is replaced by number, or else
     * billno, when the entity declares that field; bizBillInfo must be non-null whenever one of
     * them exists.
     */
    private static String extractBillNum(DynamicObject bizBillInfo, String bizEntityNumber, String bizBillId, MainEntityType mainType) {
        String bizBillNumber = bizEntityNumber + "." + bizBillId;
        if (mainType != null) {
            Map<String, IDataEntityProperty> bizFieldsMap = mainType.getAllFields();

            if (bizFieldsMap.containsKey("number")) {
                bizBillNumber = bizBillInfo.getString("number");
            } else if (bizFieldsMap.containsKey("billno")) {
                bizBillNumber = bizBillInfo.getString("billno");
            }
        }
        return bizBillNumber;
    }

    /**
     * Falls back to the workflow start user unless the entity declares a creator field, in which
     * case creator.id from the loaded bill wins.
     */
    private static Long extractCreatorId(DynamicObject bizBillInfo, MainEntityType mainType, Long startUserId) {
        Long bizBillCreatorId = startUserId;

        if(mainType != null){
            Map<String, IDataEntityProperty> bizFieldsMap = mainType.getAllFields();

            if (bizFieldsMap.containsKey("creator")) {
                bizBillCreatorId = bizBillInfo.getLong("creator.id");
            }
        }

        return bizBillCreatorId;
    }

    /**
     * Reads the activity id from the workflow custom parameters: the id of the first built-in
     * parameter is used. A null or empty list, no built-in parameter, or a non-numeric id
     * (NumberFormatException from Long.valueOf) all fail. Example: [A (not built-in), B (built-in,
     * id "123")] returns 123.
     */
    private Long extractActId(Object customParams) {
        LOGGER.info("HRCSActivityWorkflowService extractActId : coming into extractActId! ");
        // Raw cast; a customParams object that is not a List fails here with ClassCastException.
        List<CustomParam> customParamList = (List)customParams;

        if(customParamList == null || customParamList.size() == 0){
            throw new KDBizException(ActivityErrorCode.actIdInDesignerisWrong());
        }
        Iterator<CustomParam> iteParam = customParamList.iterator();
        String activityId = null;
        StringBuilder str = new StringBuilder("extractActId now:");

        LOGGER.info("HRCSActivityWorkflowService extractActId : extractActId now ! element size is "+customParamList.size());
        while (iteParam.hasNext()) {
            CustomParam wfparam = iteParam.next();
            str.append(wfparam.getId())
                    .append(" isbuiltin :").append(wfparam.isBuiltIn())
                    .append(" name :").append(wfparam.getName())
                    .append(" value ").append(wfparam.getValue());

            // The break stops at the first built-in parameter, so later parameters are neither
            // inspected nor logged.
            if(wfparam.isBuiltIn()){
                activityId = wfparam.getId();
                str.append("HRCSActivityWorkflowService extractActId : extractID final is : ").append(activityId);
                break;
            }
            // Only non-built-in parameters reach this log; str keeps growing, so each line repeats
            // every entry seen so far.
            LOGGER.info(str.toString());
        }
        if (StringUtils.isEmpty(activityId)) {
            throw new KDBizException(ActivityErrorCode.activityIDCanNotBeNullError());
        }
        return Long.valueOf(activityId);
    }

    /**
     * Re-queries the scheme to get the sla value, which the query in notify does not select, then
     * hands everything to the MQ sender with ids turned into strings.
     */
    private void notifyBizClient(String wfNodeId, Long wfProInsId, Long activityId, String bizBillId, String bizEntityNumber, String schemeNum, String schemeVer, String bindBizKey, Long instanceId, DynamicObject businessDynamicObject) {
        DynamicObject coll = (DynamicObject) DispatchServiceHelper.invokeBizService(CLOUDID, APPID, SERVICENAME, "getByNumberAndVersionAndActivityId", new Object[] {
                "actschemeentry.bindinglayoutid, actschemeentry.actbizobj, actschemeentry.sla",
                schemeNum,
                schemeVer,
                activityId
        });
        // Same first-entry and first-actinfo assumption as in notify.
        DynamicObject actSchemeEntry = coll.getDynamicObjectCollection("actschemeentry").get(0);
        DynamicObject actInfo = actSchemeEntry.getDynamicObjectCollection("actinfo").get(0);
        int sla = actInfo.getInt("sla");

        notifyBizClientByMQ(wfNodeId, wfProInsId, schemeNum, schemeVer, String.valueOf(activityId), String.valueOf(instanceId), bizBillId, bizEntityNumber, bindBizKey, sla, businessDynamicObject);
    }

    /**
     * 使用MQ方式通知业务单据
     * @param wfNodeId 流程节点ID
     * @param wfProInsId 流程实例ID
     * @param activitySchemeNumber 活动方案编号
     * @param activitySchemeVersion 活动方案版本
     * @param activityId 活动ID
     * @param instanceId 活动实例ID
     * @param bizBillId 业务单据ID
     * @param bizEntityNumber 业务单据实体编码
     * @param bindBizKey 绑定业务对象
     * @param sla sla
     * @param businessDynamicObject 推送给业务的数据包
     */
    private void notifyBizClientByMQ(String wfNodeId, Long wfProInsId, String activitySchemeNumber, String activitySchemeVersion, String activityId, String instanceId, String bizBillId, String bizEntityNumber, String bindBizKey, int sla, DynamicObject businessDynamicObject) {
        LOGGER.info("Start Notify biz client with activitySchemeNumber: [{}], activitySchemeVersion: [{}], activityId: [{}]," +
                        " instanceId: [{}], bizBillId: [{}], bizEntityNumber: [{}], bindBizKey: [{}]",
                activitySchemeNumber, activitySchemeVersion, activityId, instanceId, bizBillId, bizEntityNumber, bindBizKey);
        LOGGER.info("Current mq config files: [{}]", System.getProperty("mqConfigFiles.config"));

        // Queue routing: a configuration matching bindBizKey wins; otherwise one matching the bill
        // entity number is used; if neither exists, a KDException carrying instanceId is thrown.
        // Example: bindBizKey "" skips straight to the entity-number lookup.
        DynamicObject item = null;
        // Stays true until a bound-object configuration is found, so the entity-number lookup also
        // runs when bindBizKey is set but unconfigured.
        boolean next = true;
        if (HRStringUtils.isNotEmpty(bindBizKey)) {
            DynamicObject[] items = BusinessDataServiceHelper.load(
                    META_NUMBER_HRCS_ACTIVITY_CLIENT_CONF,
                    "cloud,queuename",
                    new QFilter[]{new QFilter("bizobj.number", "=", bindBizKey)});
            // Only the first matching configuration is used when several share a business object.
            if (items.length > 0) {
                item = items[0];
                next = false;
            }
        }

        if (next) {
            DynamicObject[] items = BusinessDataServiceHelper.load(
                    META_NUMBER_HRCS_ACTIVITY_CLIENT_CONF,
                    "cloud,queuename",
                    new QFilter[]{new QFilter("bizobj.number", "=", bizEntityNumber)});
            if (items.length > 0) {
                item = items[0];
            } else {
                throw new KDException(new ErrorCode("2", ResManager.loadKDString(
                        "该单据未配置MQ", "HRCSActivityWorkflowService_11", "hrmp-hrcs-msservice", new Object[0])), new Object[]{instanceId});
            }
        }
        // 查询当前流程节点下的活动实例
        Set<Long> influencedInstanceIds = Arrays
                .stream(new HRBaseServiceHelper("hrcs_activityins")
                        .query("id", new QFilter[]{new QFilter("wfnode", "=", wfNodeId),
                                new QFilter("wfprocessinsid", "=", wfProInsId)}))
                .map(it -> it.getLong("id")).collect(Collectors.toSet());


        if (null == item) {
            throw new KDException(new ErrorCode("2", ResManager.loadKDString(
                    "该单据未配置MQ", "HRCSActivityWorkflowService_11", "hrmp-hrcs-msservice", new Object[0])), new Object[]{instanceId});
        }
        // Locale.ROOT keeps the lowercasing independent of the server locale, so region and queue
        // names do not change under locales with special casing rules.
        String region = item.getDynamicObject("cloud").getString("number").toLowerCase(Locale.ROOT);
        String queue = item.getString("queuename").toLowerCase(Locale.ROOT);
        // Anonymous HashMap subclass filled in an instance initializer; it declares
        // serialVersionUID because HashMap is Serializable.
        Map<String, Object> map = new HashMap<String, Object>(7) {
            private static final long serialVersionUID = -6829290333851710375L;

            {
                put("activitySchemeNumber", activitySchemeNumber);
                put("activitySchemeVersion", activitySchemeVersion);
                put("activityId", activityId);
                put("instanceId", instanceId);
                put("bizBillId", bizBillId);
                put("bizBillKey", bizEntityNumber);
                put("bindBizKey", bindBizKey);
                put("sla", sla);
                // All instance ids on this node of this process instance, with no abandon or
                // status filter, joined by commas, e.g. {101, 102} gives "101,102"; the set gives
                // no fixed order.
                put("influencedInstanceIds", influencedInstanceIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
                /* 推送业务单据数据包 */
                try {
                    put("businessDynamicObject", DynamicObjectJsonSerializer.convertDynamicObjectToJson(businessDynamicObject));
                    // formid is the entity type name of the data package.
                    put("formid", businessDynamicObject.getDataEntityType().getName());
                } catch (Exception e) {
                    LOGGER.error(e);
                }
            }
        };
        try {
            // Any publish error is rewrapped with instanceId as argument; the caller decides what
            // happens to the already saved instance.
            HRProducerServiceHelper.publishDynamicQueue(region, queue, map);
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("2", ResManager.loadKDString(
                    "发送MQ失败", "HRCSActivityWorkflowService_6", "hrmp-hrcs-msservice", new Object[0])), new Object[]{instanceId});
        }

        LOGGER.info("Finish Notify biz client with activitySchemeNumber: [{}], activitySchemeVersion: [{}], activityId: [{}]," +
                        " instanceId: [{}], bizBillId: [{}], bizEntityNumber: [{}], bindBizKey: [{}],businessDynamicObject: [{}]",
                activitySchemeNumber, activitySchemeVersion, activityId, instanceId, bizBillId, bizEntityNumber, bindBizKey,businessDynamicObject);
    }

    /**
     * Handles a workflow error at a node: reuses or creates the instance, marks it suspended,
     * writes the node log and an exception record, and notifies clients with ERROR_SUSPEND.
     * activityScheme must be in number$$version form, since info[1] is read directly.
     */
    @Override
    public OperationResult notifyForErrorSuspend(Long processDefId, Long processInsId, String currentNodeId, Long creatorId, String entityNumber, String billId, String billNo, String activityScheme, Long activityId, List<Long> approverList, String exceptionMessage) {
        LOGGER.info("Got params. " +
                "ProcessDefId: {}, " +
                "processInsId: {}, " +
                "currentNodeId: {}, " +
                "entityNumber: {}, " +
                "billId: {}, " +
                "billNo: {}, " +
                "activityScheme: {}, " +
                "activityId: {}, " +
                "exceptionMessage: {}.", processDefId, processInsId, currentNodeId, entityNumber, billId, billNo, activityScheme, activityId, exceptionMessage);
        //切分SchemeStr，提取number和version
        String[] info = activityScheme.split(SCHEME_SPLIT_STR);

        DynamicObject activitySchemeItem = (DynamicObject) DispatchServiceHelper.invokeBizService(CLOUDID, APPID, SERVICENAME, "getByNumberAndVersionAndActivityId", new Object[] {
                "actschemeentry.actbizobj,actschemeentry.bindinglayoutid,actschemeentry.tasktheme,actschemeentry.activity",//查询字段
                info[0],//方案编号
                info[1],//方案版本
                activityId//对应的活动ID
        });

        DynamicObject actInfo = activitySchemeItem.getDynamicObjectCollection("actschemeentry").get(0).getDynamicObjectCollection("actinfo").get(0);
        String bindBizKey = getBizKey(actInfo.getDynamicObject("actbizobj"));
        String bindLayoutId = actInfo.getString(BINDINGLAYOUTID);

        QFilter wfProcessInsFilter = new QFilter("wfprocessinsid", "=", processInsId);
        QFilter wfCurrentNodeFilter = new QFilter("wfnode", "=", currentNodeId);
        // Unlike notify there is no task status filter, so any non-abandoned instance on the node
        // is reused, whatever its current status.
        QFilter abandonFilter = new QFilter("isabandon", "=", "0");

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityins");
        // applier.id is read so that, on reuse, logs and the exception record are attributed to
        // the instance applier instead of the passed creatorId.
        DynamicObject activityIns = serviceHelper.queryOriginalOne("id,applier.id", new QFilter[] {wfProcessInsFilter, wfCurrentNodeFilter, abandonFilter});
        OperationResult operationResult = new OperationResult();

        // TX.required joins or opens a transaction; any exception marks it for rollback and is
        // rethrown, and commit is reached only on the normal path.
        try (TXHandle txHandle = TX.required()) {
            try {
                if (null != activityIns) {
                    operationResult.setSuccess(true);
                    operationResult.setSuccessPkIds(Lists.newArrayList(activityIns.getLong("id")));
                    creatorId = activityIns.getLong("applier.id");
                } else {
                    // The workflow task id is 0L because an error suspension has no current task;
                    // version is passed before number, in the same order as in notify.
                    operationResult = ActivityWorkflowServiceHelper.notify(currentNodeId, billId, entityNumber, billNo, creatorId, activityId, info[1], info[0], bindBizKey, bindLayoutId, approverList, processDefId, 0L, processInsId);
                }

                if (operationResult.isSuccess()) {
                    // The instance is reloaded and its log written before the status is
                    // overwritten, so the log records the previous status moving to suspended.
                    DynamicObject newActivityIns = serviceHelper.queryOne(operationResult.getSuccessPkIds().get(0));
                    ActivityNodeLogServiceHelper.save(newActivityIns.getString("taskstatus"), ActivityInsServiceHelper.STATUS_SUSPENDED, WorkflowEventEnum.ERROR_SUSPEND.name(), creatorId, processInsId, currentNodeId);
                    newActivityIns.set("taskstatus", ActivityInsServiceHelper.STATUS_SUSPENDED);
                    serviceHelper.updateOne(newActivityIns);

                    // The exception record is tied to the same first success pk that was just
                    // suspended.
                    saveException(creatorId, (Long) operationResult.getSuccessPkIds().get(0), exceptionMessage);
                    WorkflowStatusEventServiceHelper.notifyClient(entityNumber, WorkflowEventEnum.ERROR_SUSPEND, operationResult.getSuccessPkIds().stream().map(it -> (Long) it).collect(Collectors.toSet()));
                } else {
                    // Failure messages are joined with CRLF, or "nothing" if there are none; they
                    // are only logged, and the unsuccessful result is returned after the commit.
                    String activityInsErrorMessage = operationResult.getAllErrorOrValidateInfo()
                            .stream()
                            .map(IOperateInfo::getMessage)
                            .reduce((acc, item) -> acc + "\r\n" + item)
                            .orElse("nothing");
                    LOGGER.error("Save activity instance error: {}.", activityInsErrorMessage);
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
            txHandle.commit();
        }

        return operationResult;
    }

    /**
     * Terminates every instance of this process and bill that has no handler or is being handled,
     * logging each transition with the ABORT event. With no matches the transaction still commits,
     * clients are notified with an empty set, and success is true.
     */
    @Override
    public OperationResult notifyForTerminate(Long processInsId, String billId, String entityNumber, Long creatorId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityins");

        DynamicObject[] activityInsList = serviceHelper.query(
                "id,taskstatus,wfprocessinsid,wfprocessdefinitionid,bizbillid,wfnode",
                new QFilter[]{
                        new QFilter("wfprocessinsid", "=", processInsId),
                        new QFilter("bizbillid", "=", billId),
                        new QFilter("taskstatus", "in", Arrays.asList(ActivityInsServiceHelper.STATUS_NO_HANDLER, ActivityInsServiceHelper.STATUS_HANDLING))
                });
        OperationResult operationResult = new OperationResult();

        try (TXHandle txHandle = TX.required()) {
            try {
                // 更改实例状态 & 记录流程轨迹
                List<Object> activityInsIds = new ArrayList<>(activityInsList.length);
                List<DynamicObject> nodeLogs = new ArrayList<>(activityInsList.length);
                HRBaseServiceHelper nodeLogServiceHelper = new HRBaseServiceHelper("hrcs_activitynodelog");
                // peek runs for each element as toArray drains the stream; constructNodeLog is
                // called before the status is overwritten, so the instance it receives still
                // carries its previous status.
                DynamicObject[] items = Arrays.stream(activityInsList)
                        .peek(it -> {
                            activityInsIds.add(it.getLong("id"));
                            ActivityNodeLogServiceHelper.constructNodeLog(nodeLogs, nodeLogServiceHelper, it, ActivityInsServiceHelper.STATUS_TERMINATED, WorkflowEventEnum.ABORT, creatorId, processInsId, it.getString("wfnode"));
                            it.set("taskstatus", ActivityInsServiceHelper.STATUS_TERMINATED);
                        })
                        .toArray(DynamicObject[]::new);
                // Instances are updated before the logs are batch-saved, both inside the same
                // transaction, so a failure in either rolls back both.
                serviceHelper.update(items);
                ActivityNodeLogServiceHelper.batchSave(nodeLogs.toArray(new DynamicObject[0]));

                operationResult.setSuccessPkIds(activityInsIds);
                WorkflowStatusEventServiceHelper.notifyClient(entityNumber, WorkflowEventEnum.ABORT, operationResult.getSuccessPkIds().stream().map(it -> (Long) it).collect(Collectors.toSet()));
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
            txHandle.commit();
        }

        // Set after the transaction block, so it is only reached when no exception escaped.
        operationResult.setSuccess(true);
        return operationResult;
    }

    /**
     * Same flow as notifyForTerminate; only the logged and notified event differs,
     * DISAGREE_AND_ABORT instead of ABORT.
     */
    @Override
    public OperationResult notifyForDisagreeAndTerminate(Long processInsId, String billId, String entityNumber, Long creatorId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityins");

        DynamicObject[] activityInsList = serviceHelper.query(
                "id,taskstatus,wfprocessinsid,wfprocessdefinitionid,bizbillid,wfnode",
                new QFilter[]{
                        new QFilter("wfprocessinsid", "=", processInsId),
                        new QFilter("bizbillid", "=", billId),
                        new QFilter("taskstatus", "in", Arrays.asList(ActivityInsServiceHelper.STATUS_NO_HANDLER, ActivityInsServiceHelper.STATUS_HANDLING))
                });
        OperationResult operationResult = new OperationResult();

        try (TXHandle txHandle = TX.required()) {
            try {
                // 更改实例状态 & 记录流程轨迹
                List<Object> activityInsIds = new ArrayList<>(activityInsList.length);
                List<DynamicObject> nodeLogs = new ArrayList<>(activityInsList.length);
                HRBaseServiceHelper nodeLogServiceHelper = new HRBaseServiceHelper("hrcs_activitynodelog");
                DynamicObject[] items = Arrays.stream(activityInsList)
                        .peek(it -> {
                            activityInsIds.add(it.getLong("id"));
                            ActivityNodeLogServiceHelper.constructNodeLog(nodeLogs, nodeLogServiceHelper, it, ActivityInsServiceHelper.STATUS_TERMINATED, WorkflowEventEnum.DISAGREE_AND_ABORT, creatorId, processInsId, it.getString("wfnode"));
                            it.set("taskstatus", ActivityInsServiceHelper.STATUS_TERMINATED);
                        })
                        .toArray(DynamicObject[]::new);
                serviceHelper.update(items);
                ActivityNodeLogServiceHelper.batchSave(nodeLogs.toArray(new DynamicObject[0]));

                operationResult.setSuccessPkIds(activityInsIds);
                WorkflowStatusEventServiceHelper.notifyClient(entityNumber, WorkflowEventEnum.DISAGREE_AND_ABORT, operationResult.getSuccessPkIds().stream().map(it -> (Long) it).collect(Collectors.toSet()));
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
            txHandle.commit();
        }

        operationResult.setSuccess(true);
        return operationResult;
    }

    /**
     * Reactivates suspended instances of this process and bill after an error. It also deletes
     * their exception records, the ones saveException wrote, inside the same transaction.
     */
    @Override
    public OperationResult notifyForErrorActivate(Long processInsId, String billId, String entityNumber, Long creatorId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityins");

        DynamicObject[] activityInsList = serviceHelper.query(
                "id,taskstatus,wfprocessinsid,wfprocessdefinitionid,bizbillid,handlers,wfnode",
                new QFilter[]{
                        new QFilter("wfprocessinsid", "=", processInsId),
                        new QFilter("bizbillid", "=", billId),
                        new QFilter("taskstatus", "=", ActivityInsServiceHelper.STATUS_SUSPENDED)
                });
        OperationResult operationResult = new OperationResult();

        try (TXHandle txHandle = TX.required()) {
            try {
                // 更改实例状态 & 记录流程轨迹
                List<Object> activityInsIds = new ArrayList<>(activityInsList.length);
                List<DynamicObject> nodeLogs = new ArrayList<>(activityInsList.length);
                HRBaseServiceHelper nodeLogServiceHelper = new HRBaseServiceHelper("hrcs_activitynodelog");
                DynamicObject[] items = Arrays.stream(activityInsList)
                        .peek(it -> {
                            activityInsIds.add(it.getLong("id"));
                            // The new status depends on handlers: an instance with two handlers
                            // goes to handling, one with none goes to the no-handler status.
                            String afterStatus = it.getDynamicObjectCollection("handlers").size() > 0 ? ActivityInsServiceHelper.STATUS_HANDLING : ActivityInsServiceHelper.STATUS_NO_HANDLER;
                            ActivityNodeLogServiceHelper.constructNodeLog(nodeLogs, nodeLogServiceHelper, it, afterStatus, WorkflowEventEnum.ERROR_ACTIVATE, creatorId, processInsId, it.getString("wfnode"));
                            it.set("taskstatus", afterStatus);
                        })
                        .toArray(DynamicObject[]::new);
                serviceHelper.update(items);
                // 删除异常
                HRBaseServiceHelper actExceptionServiceHelper = new HRBaseServiceHelper("hrcs_activityexception");
                // Removal uses the collected instance ids, so only exceptions of the instances
                // reactivated here are deleted.
                actExceptionServiceHelper.deleteByFilter(new QFilter[]{
                        new QFilter("activityins", "in", activityInsIds)
                });
                ActivityNodeLogServiceHelper.batchSave(nodeLogs.toArray(new DynamicObject[0]));

                operationResult.setSuccessPkIds(activityInsIds);
                WorkflowStatusEventServiceHelper.notifyClient(entityNumber, WorkflowEventEnum.ERROR_ACTIVATE, operationResult.getSuccessPkIds().stream().map(it -> (Long) it).collect(Collectors.toSet()));
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
            txHandle.commit();
        }

        operationResult.setSuccess(true);
        return operationResult;
    }

    /**
     * Same status rule as notifyForErrorActivate, based on whether handlers exist, but exception
     * records are left in place and the event is MAN_ACTIVATE.
     */
    @Override
    public OperationResult notifyForManualActivate(Long processInsId, String billId, String entityNumber, Long creatorId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityins");

        DynamicObject[] activityInsList = serviceHelper.query(
                "id,taskstatus,wfprocessinsid,wfprocessdefinitionid,bizbillid,handlers,wfnode",
                new QFilter[]{
                        new QFilter("wfprocessinsid", "=", processInsId),
                        new QFilter("bizbillid", "=", billId),
                        new QFilter("taskstatus", "=", ActivityInsServiceHelper.STATUS_SUSPENDED)
                });
        OperationResult operationResult = new OperationResult();

        try (TXHandle txHandle = TX.required()) {
            try {
                // 更改实例状态 & 记录流程轨迹
                List<Object> activityInsIds = new ArrayList<>(activityInsList.length);
                List<DynamicObject> nodeLogs = new ArrayList<>(activityInsList.length);
                HRBaseServiceHelper nodeLogServiceHelper = new HRBaseServiceHelper("hrcs_activitynodelog");
                DynamicObject[] items = Arrays.stream(activityInsList)
                        .peek(it -> {
                            activityInsIds.add(it.getLong("id"));
                            String afterStatus = it.getDynamicObjectCollection("handlers").size() > 0 ? ActivityInsServiceHelper.STATUS_HANDLING : ActivityInsServiceHelper.STATUS_NO_HANDLER;
                            ActivityNodeLogServiceHelper.constructNodeLog(nodeLogs, nodeLogServiceHelper, it, afterStatus, WorkflowEventEnum.MAN_ACTIVATE, creatorId, processInsId, it.getString("wfnode"));
                            it.set("taskstatus", afterStatus);
                        })
                        .toArray(DynamicObject[]::new);
                serviceHelper.update(items);
                ActivityNodeLogServiceHelper.batchSave(nodeLogs.toArray(new DynamicObject[0]));

                operationResult.setSuccessPkIds(activityInsIds);
                WorkflowStatusEventServiceHelper.notifyClient(entityNumber, WorkflowEventEnum.MAN_ACTIVATE, operationResult.getSuccessPkIds().stream().map(it -> (Long) it).collect(Collectors.toSet()));
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
            txHandle.commit();
        }

        operationResult.setSuccess(true);
        return operationResult;
    }

    /**
     * Manually suspends instances that have no handler or are being handled, logging MAN_SUSPEND;
     * unlike notifyForErrorSuspend it creates no instance and saves no exception record.
     */
    @Override
    public OperationResult notifyForManualSuspend(Long processInsId, String billId, String entityNumber, Long creatorId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityins");

        DynamicObject[] activityInsList = serviceHelper.query(
                "id,taskstatus,wfprocessinsid,wfprocessdefinitionid,bizbillid,handlers,wfnode",
                new QFilter[]{
                        new QFilter("wfprocessinsid", "=", processInsId),
                        new QFilter("bizbillid", "=", billId),
                        new QFilter("taskstatus", "in", Arrays.asList(ActivityInsServiceHelper.STATUS_NO_HANDLER, ActivityInsServiceHelper.STATUS_HANDLING))
                });
        OperationResult operationResult = new OperationResult();

        try (TXHandle txHandle = TX.required()) {
            try {
                // 更改实例状态 & 记录流程轨迹
                List<Object> activityInsIds = new ArrayList<>(activityInsList.length);
                List<DynamicObject> nodeLogs = new ArrayList<>(activityInsList.length);
                HRBaseServiceHelper nodeLogServiceHelper = new HRBaseServiceHelper("hrcs_activitynodelog");
                DynamicObject[] items = Arrays.stream(activityInsList)
                        .peek(it -> {
                            activityInsIds.add(it.getLong("id"));
                            ActivityNodeLogServiceHelper.constructNodeLog(nodeLogs, nodeLogServiceHelper, it, ActivityInsServiceHelper.STATUS_SUSPENDED, WorkflowEventEnum.MAN_SUSPEND, creatorId, processInsId, it.getString("wfnode"));
                            it.set("taskstatus", ActivityInsServiceHelper.STATUS_SUSPENDED);
                        })
                        .toArray(DynamicObject[]::new);
                serviceHelper.update(items);
                ActivityNodeLogServiceHelper.batchSave(nodeLogs.toArray(new DynamicObject[0]));

                operationResult.setSuccessPkIds(activityInsIds);
                WorkflowStatusEventServiceHelper.notifyClient(entityNumber, WorkflowEventEnum.MAN_SUSPEND, operationResult.getSuccessPkIds().stream().map(it -> (Long) it).collect(Collectors.toSet()));
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
            txHandle.commit();
        }

        operationResult.setSuccess(true);
        return operationResult;
    }

    /**
     * 保存异常
     * @param creatorId 操作人ID
     * @param activityInsId 活动实例ID
     * @param exceptionMessage 异常详细信息
     */
    private void saveException(Long creatorId, Long activityInsId, String exceptionMessage) {
        // Writes one exception record stamped with the current time and fixed codes "2" and
        // "1"-free result "0"; notifyForErrorActivate later deletes it through its activityins
        // reference.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityexception");

        DynamicObject item = serviceHelper.generateEmptyDynamicObject();
        item.set("activityins", activityInsId);
        item.set("creator", creatorId);
        item.set("exceptiontype", "2");
        item.set("createtime", new Date());
        item.set("result", "0");
        item.set("exceptionstackmessage", exceptionMessage);
        serviceHelper.saveOne(item);
    }

    /**
     * Null or empty input returns false without querying. Otherwise the answer is whether a client
     * configuration exists for this entity number, the same condition under which the MQ fallback
     * lookup finds a queue.
     */
    @Override
    public Boolean isActivityBillEntityNumber(String entityNumber) {
        if (HRStringUtils.isEmpty(entityNumber)) {
            return Boolean.FALSE;
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper(META_NUMBER_HRCS_ACTIVITY_CLIENT_CONF);
        QFilter entityNumberFilter = new QFilter("bizobj.number", "=", entityNumber);

        return helper.isExists(entityNumberFilter);
    }
}
