/*
 * Builds workflow views of an HR activity bill for display. queryRuntimeActivityNode reads the
 * bill's process tree, its approval records and its runtime activity-group entries. It tags each
 * runtime activity and each activity of the bound scheme with process-node, pending and status
 * flags, then returns them as property maps. queryWFFlowNodes prunes each bill's process tree to
 * the nodes tied to kept activities and stores per-bill status in node extProps.
 * turnToPaintableData reshapes one such tree and lays it into a row-by-column grid of NodeInfo,
 * returned as JSON. The tree steps share state only through each WFFlowNode's extProps keys below,
 * so they must run in the order turnToPaintableData calls them.
 */
package kd.hr.hrcs.mservice;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.dynprocess.freeflow.WFCustomParam;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivityGroupInsServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivitySchemeServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.ActivityCommonUtil;
import kd.hr.hrcs.common.model.activity.ActivityWfQueryData;
import kd.hr.hrcs.common.model.activity.ActivityWfRecord;
import kd.hr.hrcs.common.model.activity.NodeInfo;
import kd.hr.hrcs.common.model.activity.ProcessSelectParam;
import kd.hr.hrcs.common.model.activity.WFGroupDecisionTypeEnum;
import kd.hr.hrcs.mservice.api.IHRCSActivityService;
import kd.hr.hrcs.mservice.api.IHRCSActivityWfQueryService;

import org.apache.commons.collections.MapUtils;

/**
 * 查询工作流节点服务类
 */
public class HRCSActivityWfQueryService implements IHRCSActivityWfQueryService {

    private static final Log LOG = LogFactory.getLog(HRCSActivityWfQueryService.class);

    /**
     * Keys of the result map: SUCCESS holds a Boolean and DATA the payload.
     */
    private static final String SUCCESS = "success";

    private static final String ERROR_MSG = "errorMsg";

    private static final String DATA = "data";

    /**
     * extProps key for the list of parent nodes, filled by addParentNode and read through
     * getParentNode; list order is the order parents were first recorded.
     */
    private static final String PARENTNODES = "parentNodes";

    /**
     * extProps key marking a virtual node; absent reads as 0, addDirectionNode creates type 13 and
     * addTempNode type 14, and any value above 0 is treated as virtual.
     */
    private static final String NODETYPE = "nodeType";

    /**
     * extProps key for the grid row a node was placed on, written by setNextNodesInfo before its
     * children are placed.
     */
    private static final String ROWNUM = "rowNum";

    /**
     * extProps key for a list of status maps, one per bill id, each holding billId, status and
     * optionally message, result and time.
     */
    private static final String STATUSINFO = "statusInfo";

    private static final String BILLID = "billId";

    private static final String STATUS = "status";

    /**
     * Type string of the end node; every tree walk below stops on it.
     */
    private static final String ENDNONEEVENT = "EndNoneEvent";

    /**
     * extProps key for the set of merge nodes found below a node, filled by setMergeFlowNodes.
     */
    private static final String MERGENODE = "mergeNode";

    private static final String MESSAGE = "message";

    private static final String RESULT = "result";

    private static final String TIME = "time";

    /**
     * Node types that deleteNodeWithGateway lifts out of the tree before layout.
     */
    private static final String INCLUSIVEGATEWAY = "InclusiveGateway";

    private static final String USERTASK = "UserTask";

    /**
     * Returns one map per activity: runtime activities already tagged against the workflow, placed
     * in scheme order by mergeActivity. If the scheme lookup reports failure, its map is passed
     * back unchanged so the caller gets that service's own success flag and content.
     */
    @Override
    public Map<String, Object> queryRuntimeActivityNode(DynamicObject bill) {
        LOG.info("input param bill:{}", bill);
        // 根据工作流数据整理运行时活动参数
        ActivityWfQueryData activityWfQueryData = completeRuntimeParamByWf(bill);
        // 获取绑定的活动方案
        IHRCSActivityService activityService = new HRCSActivityTargetService();
        // The field list limits which scheme properties are loaded; only id is read here.
        Map<String, Object> fromWorkflow = activityService.getActivitySchemeFromWorkflow(bill, "id,actschemeentry.activity,actinfo.actbizobj,actinfo.sla");
        // Unboxing throws NullPointerException if the returned map has no success entry.
        boolean isSuccess = (boolean) fromWorkflow.get(SUCCESS);
        if (!isSuccess) {
            return fromWorkflow;
        }
        // On success the scheme object sits under data; only its id is used, to load the scheme
        // entries.
        DynamicObject findActivityScheme = (DynamicObject) fromWorkflow.get(DATA);
        long activitySchemeId = findActivityScheme.getLong("id");
        // 根据方案查询所有节点
        List<ProcessSelectParam> schemeParamList = fetchActivitySchemeParam(activitySchemeId);
        // 将请求参数填充好
        List<ProcessSelectParam> schemeProcessSelectParams = setParamDataByWf(schemeParamList, activityWfQueryData.getActivityAuditData(), activityWfQueryData.getWfActivityIdMap());
        // Scheme order decides the output order; a runtime param replaces the scheme param with
        // the same activity id.
        List<Map> processSelectParams = mergeActivity(activityWfQueryData.getProcessSelectParams(), schemeProcessSelectParams);
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
        result.put(SUCCESS, Boolean.TRUE);
        result.put(DATA, processSelectParams);
        LOG.info("this method result：{}", result);
        return result;
    }

    /**
     * Output has one map per scheme activity, in scheme order. A runtime param with the same id is
     * used in its place and keeps its own isExampleExist of 1; otherwise the scheme param is
     * flagged 0. Runtime activities missing from the scheme are not returned. Example: scheme
     * [A,B,C] with runtime [B] gives A(0), B(runtime), C(0).
     */
    private List<Map> mergeActivity(List<ProcessSelectParam> processSelectParams, List<ProcessSelectParam> schemeParamList) {

        List<Map> returnList = Lists.newLinkedList();

        // Duplicate activity ids keep the later param because of the merge function.
        Map<Long, ProcessSelectParam> memo = processSelectParams
                .stream()
                .collect(
                        Collectors.toMap(ProcessSelectParam::getActivityId,
                                param -> param, (key, val) -> val));

        try {
            // With no runtime params every scheme param is flagged as having no instance.
            if (HRCollUtil.isEmpty(processSelectParams)) {
                for (ProcessSelectParam param : schemeParamList) {
                    param.setIsExampleExist("0");
                    returnList.add(beanToMap(param));
                }
            } else {
                for (ProcessSelectParam processSelectParam : schemeParamList) {
                    long activityId = processSelectParam.getActivityId();
                    ProcessSelectParam runtimeParam = memo.get(activityId);
                    if (null != runtimeParam) {
                        returnList.add(beanToMap(runtimeParam));
                        continue;
                    }
                    processSelectParam.setIsExampleExist("0");
                    returnList.add(beanToMap(processSelectParam));
                }
            }
            return returnList;
        } catch (IntrospectionException | InvocationTargetException | IllegalAccessException ex) {
            throw new KDBizException("mergeActivity javabean turn to map err");
        }

    }

    /**
     * Collects the three workflow views needed for tagging: process elements for the submit
     * operation, runtime activity-group entries and approval records grouped by decision type. The
     * tree walk fills wfActivityIdMap and appends pending nodes to the WILL_RUNNING record list,
     * so it has to run before setParamDataByWf reads either structure.
     */
    private ActivityWfQueryData completeRuntimeParamByWf(DynamicObject bill) {

        List<WFFlowElement> processElements = WorkflowServiceHelper.getProcessElements(bill, "submit");
        List<ProcessSelectParam> paramByActivityGroupIns = getParamByActivityGroupIns(bill);
        // 查询工作流审核记录
        Map<String, List<ActivityWfRecord>> auditIdData = getWFlowNodeData(bill);
        LOG.info("workflow data:{}", auditIdData);
        // 从工作流实例中抽离节点,活动id->流程节点id, 按流程执行顺序保存
        Map<String, String> wfActivityIdMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // The first element is taken as the start node; without elements the map stays empty and
        // setParamDataByWf marks every runtime param as non-process.
        if (HRCollUtil.isNotEmpty(processElements)) {
            // 从开始节点走
            getActivityFromWf(processElements.get(0), wfActivityIdMap, auditIdData, false);
        }
        // 将运行时活动参数与流程中的状态进行合并
        List<ProcessSelectParam> processSelectParams = setParamDataByWf(paramByActivityGroupIns, auditIdData, wfActivityIdMap);
        // 构造返回数据
        ActivityWfQueryData data = new ActivityWfQueryData();
        // The audit map is handed on as changed by the walk, including the added WILL_RUNNING
        // records, so setParamDataByWf for scheme params sees the same pending set.
        data.setActivityAuditData(auditIdData);
        data.setWfActivityIdMap(wfActivityIdMap);
        data.setProcessSelectParams(processSelectParams);
        return data;
    }

    /**
     * 设置活动节点是否为流程节点、是否为待走节点及对应的审核状态
     * isInNodeAfter为1表示节点为待走节点，0表示不是
     */
    private List<ProcessSelectParam> setParamDataByWf(List<ProcessSelectParam> paramByActivityGroupIns, Map<String, List<ActivityWfRecord>> auditIdData, Map<String, String> wfActivityIdMap) {

        // When ActivityCommonUtil.isWaitSubmit holds, every mapped activity is marked pending with
        // status 2 and the per-type status lookup is skipped.
        boolean isWait = ActivityCommonUtil.isWaitSubmit(auditIdData);
        // Params are indexed by activity id and changed in place, so the caller's objects carry
        // the same flags; a duplicate id keeps the later param.
        Map<Long, ProcessSelectParam> processSelectParamMap = paramByActivityGroupIns
                .stream()
                .collect(
                        Collectors.toMap(ProcessSelectParam::getActivityId,
                                param -> param, (key, val) -> val));
        List<ProcessSelectParam> result = Lists.newLinkedList();
        // Pending records built by getActivityFromWf; the list was pre-created by
        // getWFlowNodeData, so it is never null here.
        List<ActivityWfRecord> waitRunningList = auditIdData.get(WFGroupDecisionTypeEnum.WILL_RUNNING.getType());
        // Iterates in workflow order, so process nodes enter the result in the order the walk met
        // them.
        for (Entry<String, String> activityMapWfId : wfActivityIdMap.entrySet()) {
            String activityId = activityMapWfId.getKey();
            String wfId = activityMapWfId.getValue();
            // Map keys are activity ids as strings; activities on the workflow but not in the
            // given list are skipped.
            ProcessSelectParam processSelectParam = processSelectParamMap.get(Long.parseLong(activityId));
            if (null == processSelectParam) {
                continue;
            }
            // 所有的可审核活动节点打上处理节点标签
            processSelectParam.setIsProcessNode("1");

            if (isWait) {
                // 如果是待提交的,所有的可审核活动节点打上处理中节点标签
                processSelectParam.setIsInNodeAfter("1");
                processSelectParam.setActivityStatus("2");
                result.add(processSelectParam);
                continue;
            }

            // The first decision type whose records contain this node id sets the status; the
            // audit map is a HashMap, so its iteration order decides which type wins if a node is
            // listed under several.
            String groupDecisionType = null;
            for (Entry<String, List<ActivityWfRecord>> entry : auditIdData.entrySet()) {
                groupDecisionType = entry.getKey();
                List<ActivityWfRecord> queryWfIds = entry.getValue();
                // 当前节点是否包含在该审核类型的记录内
                boolean contains = ActivityCommonUtil.activityRecordContainWfId(queryWfIds, wfId);
                if (contains) {
                    processSelectParam.setActivityStatus(WFGroupDecisionTypeEnum.getStatusByType(groupDecisionType));
                    break;
                }
            }
            // 待走节点未设置状态时默认为2
            boolean waitRunningContains = ActivityCommonUtil.activityRecordContainWfId(waitRunningList, wfId);
            // A pending node keeps a status already set from approval records and gets 2 only when
            // it has none.
            if (waitRunningContains) {
                processSelectParam.setIsInNodeAfter("1");
                if (HRStringUtils.isEmpty(processSelectParam.getActivityStatus())) {
                    processSelectParam.setActivityStatus("2");
                }
            } else {
                // Non-pending nodes are set to 0 explicitly, overwriting any earlier value on the
                // reused param object.
                processSelectParam.setIsInNodeAfter("0");
            }
            result.add(processSelectParam);
        }

        // 未出现在工作流中的活动节点标记为非流程节点
        for (Entry<Long, ProcessSelectParam> queryParamEntry : processSelectParamMap.entrySet()) {
            ProcessSelectParam value = queryParamEntry.getValue();
            String isProcessNode = value.getIsProcessNode();
            // An empty isProcessNode means the loop above never reached this param; these are
            // appended after all process nodes.
            if (HRStringUtils.isEmpty(isProcessNode)) {
                value.setIsProcessNode("0");
                result.add(value);
            }
        }

        return result;

    }

    /**
     * 历史审核记录数据
     */
    private Map<String, List<ActivityWfRecord>> getWFlowNodeData(DynamicObject bill) {
        // The bill id as a string is the workflow business key.
        long billId = bill.getLong("id");
        String businessKey = String.valueOf(billId);
        // All five decision-type lists are pre-created, so later lookups by these types never
        // return null and getActivityFromWf can append pending nodes.
        Map<String, List<ActivityWfRecord>> groupDecisionTypeMap = Maps.newHashMapWithExpectedSize(4);
        groupDecisionTypeMap.put(WFGroupDecisionTypeEnum.APPROVE.getType(), Lists.newArrayListWithExpectedSize(10));
        groupDecisionTypeMap.put(WFGroupDecisionTypeEnum.WAIT.getType(), Lists.newArrayListWithExpectedSize(10));
        groupDecisionTypeMap.put(WFGroupDecisionTypeEnum.REJECT.getType(), Lists.newArrayListWithExpectedSize(10));
        groupDecisionTypeMap.put(WFGroupDecisionTypeEnum.TERMINATE.getType(), Lists.newArrayListWithExpectedSize(10));
        groupDecisionTypeMap.put(WFGroupDecisionTypeEnum.WILL_RUNNING.getType(), Lists.newArrayListWithExpectedSize(10));
        List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(businessKey);
        for (IApprovalRecordGroup approvalRecord : allApprovalRecord) {
            String groupDecisionType = approvalRecord.getGroupDecisionType();
            List<ActivityWfRecord> activityWfRecords = groupDecisionTypeMap.get(groupDecisionType);
            List<IApprovalRecordItem> children = approvalRecord.getChildren();
            // Groups with a decision type outside the five, or with no items, are skipped.
            if (null == activityWfRecords || HRCollUtil.isEmpty(children)) {
                continue;
            }
            // Only the first item of each group becomes a record.
            IApprovalRecordItem approvalRecordItem = children.get(0);
            ActivityWfRecord activityWfRecord = new ActivityWfRecord();
            activityWfRecord.setActivityId(approvalRecordItem.getActivityId());
            activityWfRecord.setMessage(approvalRecordItem.getMessage());
            activityWfRecord.setResult(approvalRecordItem.getResult());
            // A missing format time becomes 0, which saveNodeInfo treats as older than any later
            // positive time.
            activityWfRecord.setInFormatTime(null == approvalRecordItem.getFormatTime() ? 0L : approvalRecordItem.getFormatTime());
            activityWfRecords.add(activityWfRecord);

        }
        return groupDecisionTypeMap;
    }

    /**
     * Flattens every entry of the loaded schemes into a param per activity, in entry order, with
     * isMustNode 0 and no status or delStatus.
     */
    private List<ProcessSelectParam> fetchActivitySchemeParam(long activitySchemeId) {

        DynamicObject[] activitySchemeList = ActivitySchemeServiceHelper.getEntryByActivitySchemeIds(Lists.newArrayList(activitySchemeId));
        List<ProcessSelectParam> processSelectParams = Lists.newLinkedList();
        for (DynamicObject scheme : activitySchemeList) {
            DynamicObjectCollection schemeEntry = scheme.getDynamicObjectCollection("actschemeentry");
            for (DynamicObject entry : schemeEntry) {
                DynamicObject activity = entry.getDynamicObject("activity");
                // 将活动对象装配成参数
                ProcessSelectParam processSelectParam = genParamBySchemeEntry(activity);
                processSelectParams.add(processSelectParam);
            }
        }

        return processSelectParams;
    }

    /**
     * 活动方案生成的活动,真正产生的活动节点
     */
    private List<ProcessSelectParam> getParamByActivityGroupIns(DynamicObject bill) {

        // The bill's primary key doubles as the activity-group instance id; the cast needs the key
        // to be a Long.
        long billId = (long) bill.getPkValue();
        DynamicObject runTimeActivity = ActivityGroupInsServiceHelper.getInstance().queryActivityGroupInsById(billId);
        List<ProcessSelectParam> result = Lists.newArrayListWithExpectedSize(10);
        // A bill with no instance yields an empty list, so no runtime activity is tagged or kept.
        if (HRObjectUtils.isEmpty(runTimeActivity)) {
            LOG.warn("billid={}，query activityGroupIns is empty", billId);
            return result;
        }
        DynamicObjectCollection entryEntity = runTimeActivity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            // 将活动对象装配成参数
            ProcessSelectParam processSelectParam = genParamByRuntimeEntry(entry);
            result.add(processSelectParam);
        }
        return result;
    }

    /**
     * 从流程节点递归整理活动节点,记录活动id与流程节点id的映射,并标记待走节点
     */
    private void getActivityFromWf(WFFlowElement startElement, Map<String, String> wfActivityIdMap, Map<String, List<ActivityWfRecord>> auditIdData, boolean isInNodeAfter) {
        // Each element is cast to WFFlowNode; the start node itself is never recorded, only nodes
        // reached through getNextNodes.
        WFFlowNode wfFlowNode = (WFFlowNode) startElement;
        List<WFFlowNode> nextNodes = wfFlowNode.getNextNodes();
        // 子节点默认继承当前节点的待走标记
        List<Boolean> nextNodesIsInNodeAfter = new ArrayList<>(Collections.nCopies(nextNodes.size(), isInNodeAfter));
        // One pending flag per child, seeded with the flag inherited from the caller; the first
        // loop may raise a child's flag and the second loop hands each flag down to that child's
        // subtree.
        int index = 0;
        if (HRCollUtil.isNotEmpty(nextNodes)) {
            for (WFFlowNode nextNode : nextNodes) {
                // 待提交时后续节点都是待走节点
                if (ActivityCommonUtil.isWaitSubmit(auditIdData)) {
                    nextNodesIsInNodeAfter.set(index, true);
                }
                String wfId = nextNode.getId();
                String type = nextNode.getType();
                // Only HRActivity nodes are mapped and queued; other types such as gateways just
                // pass the inherited flag through.
                if (HRStringUtils.equals(type, "HRActivity")) {
                    List<WFCustomParam> customParams = nextNode.getCustomParams();
                    List<ActivityWfRecord> waitTypeIds = auditIdData.get(WFGroupDecisionTypeEnum.WAIT.getType());
                    // 当前点在待审核队列中,其后续节点为待走节点
                    boolean waitContains = ActivityCommonUtil.activityRecordContainWfId(waitTypeIds, wfId);
                    // Example: for A(waiting) -> B -> C, A's flag becomes true but A is not queued
                    // because it is waiting; B and C inherit true in the recursion and are both
                    // queued as WILL_RUNNING.
                    if (waitContains) {
                        nextNodesIsInNodeAfter.set(index, true);
                    }
                    // 标记为待走且不在待审核队列中的节点加入待走队列
                    boolean equalRequiredAndWait = nextNodesIsInNodeAfter.get(index) && !ActivityCommonUtil.activityRecordContainWfId(waitTypeIds, wfId);
                    if (equalRequiredAndWait) {
                        List<ActivityWfRecord> waitRunning = auditIdData.get(WFGroupDecisionTypeEnum.WILL_RUNNING.getType());
                        // The contains check stops a node reached over several branches from being
                        // queued twice.
                        if (!ActivityCommonUtil.activityRecordContainWfId(waitRunning, wfId)) {
                            ActivityWfRecord activityWfRecord = new ActivityWfRecord(wfId);
                            waitRunning.add(activityWfRecord);
                        }
                    }
                    if (HRCollUtil.isNotEmpty(customParams)) {
                        // wfId对应了活动节点id
                        WFCustomParam wfCustomParam = customParams.get(0);
                        String activityId = wfCustomParam.getId();
                        // Removing before putting moves an activity met again, as after a merge,
                        // to the end of the insertion order and binds it to the latest node id.
                        wfActivityIdMap.remove(activityId);
                        wfActivityIdMap.put(activityId, wfId);
                    }
                }
                index++;
            }
            // Recursion starts only after all siblings are flagged; with no visited set, a node
            // shared by several branches is walked once per incoming path.
            index = 0;
            for (WFFlowNode nextNode : nextNodes) {
                getActivityFromWf(nextNode, wfActivityIdMap, auditIdData, nextNodesIsInNodeAfter.get(index));
                index++;
            }
        }

    }

    /**
     * Scheme params are never must nodes and carry no delStatus; mergeActivity sets isExampleExist
     * afterwards.
     */
    private ProcessSelectParam genParamBySchemeEntry(DynamicObject activity) {
        ProcessSelectParam processSelectParam = new ProcessSelectParam();
        processSelectParam.setActivityId(activity.getLong("id"));
        processSelectParam.setActivityName(activity.getString("name"));
        processSelectParam.setIsMustNode("0");
        return processSelectParam;
    }

    /**
     * Runtime status becomes delStatus, which decides pruning in queryWFFlowNodes, and the
     * activity type is copied into isMustNode as it is.
     */
    private ProcessSelectParam genParamByRuntimeEntry(DynamicObject entry) {
        ProcessSelectParam processSelectParam = new ProcessSelectParam();
        DynamicObject activity = entry.getDynamicObject("activity");
        String status = entry.getString("status");
        String activityType = entry.getString("activitytype");
        processSelectParam.setActivityId(activity.getLong("id"));
        processSelectParam.setDelStatus(status);
        processSelectParam.setIsMustNode(activityType);
        processSelectParam.setActivityName(activity.getString("name"));
        processSelectParam.setIsExampleExist("1");
        return processSelectParam;
    }

    /**
     * JavaBeans introspection with Object as stop class, so getClass is left out; each property
     * with a getter becomes a key named after the property, holding the getter's value.
     */
    private Map<String, Object> beanToMap(Object bean) throws IntrospectionException, InvocationTargetException, IllegalAccessException {
        Map<String, Object> map = new HashMap<>(16);
        BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass(), Object.class);
        PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
        for (PropertyDescriptor pd : pds) {
            String name = pd.getName();
            Object value = pd.getReadMethod().invoke(bean);
            map.put(name, value);
        }
        return map;
    }

    /**
     * For each bill, prunes the process tree to nodes tied to a kept runtime activity and attaches
     * that bill's status to the remaining nodes' extProps. Returns null for a null or empty list.
     * The pruning and status marking change the node objects returned by getProcessElements, which
     * are then collected.
     */
    @Override
    public List<WFFlowNode> queryWFFlowNodes(List<DynamicObject> bills) {
        if (HRCollUtil.isEmpty(bills)) {
            return null;
        }
        List<WFFlowNode> wfFlowNodes = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            LOG.info("queryWFFlowNodes billId: {}", billId);

            // 开始获取流程数据
            List<WFFlowElement> processElements = WorkflowServiceHelper.getProcessElements(bill, "submit");
            // Bills without a usable start element are skipped rather than added as null.
            if (CollectionUtils.isEmpty(processElements) || processElements.get(0) == null) {
                LOG.info("getProcessElements result is null, bill: {}", bill);
                continue;
            }
            List<ProcessSelectParam> paramByActivityGroupIns = getParamByActivityGroupIns(bill);
            Map<String, List<ActivityWfRecord>> wFlowNodeData = getWFlowNodeData(bill);
            // 所有节点及节点映射的活动节点id
            WFFlowNode flowNode = (WFFlowNode) processElements.get(0);
            // Maps every node id in the tree to its first custom param id, or null; a root without
            // next nodes makes the whole result null.
            Map<String, String> allWFNodes = getAllWFNodes(flowNode,null);
            // 获取需要排除的节点id
            List<String> needDeleteNodeIds = getNeedDeleteNodeIds(allWFNodes, paramByActivityGroupIns);
            // Listed nodes can still survive: the root's returned children are ignored by the
            // caller, a node without next nodes returns before its id is checked, and inclusive
            // gateways are kept. Status is attached after pruning, so only remaining nodes get
            // statusInfo.
            LOG.info("needDeleteNodeIds result: {}", needDeleteNodeIds);

            // 删除流程中不需要展示的节点
            deleteNodeByIdsBeforeTurn(flowNode,needDeleteNodeIds);
            // 补充节点信息(审批中、待审批、已打回等)
            setNodesStatus(flowNode,wFlowNodeData,billId);

            LOG.info("deleteNodeByIdsBeforeTurn and setNodesStatus result: {}", SerializationUtils.toJsonString(flowNode));
            wfFlowNodes.add(flowNode);
        }
        return wfFlowNodes;
    }

    /**
     * Turns one pruned tree into a drawing grid. The steps must stay in this order: gateway
     * removal changes the tree, parent lists are built on the final shape, merge sets need parent
     * counts, and virtual-node insertion needs both. The grid has one column per depth and as many
     * rows as the root's span; setNodesInfo then fills cells.
     */
    @Override
    public String turnToPaintableData(WFFlowNode flowNodes) {

        // 删除用户任务及网关节点
        deleteNodeWithGateway(flowNodes);

        // 设置父节点
        setParentNodes(null,flowNodes);

        // 设置节点上的分流关系
        setMergeFlowNodes(flowNodes);

        // 按需增加虚拟节点，节点类型记录在 NODETYPE
        addVirtuallyNode(flowNodes);
        // One set of distinct nodes per depth level; only its size is used, as the column count.
        List<Set<WFFlowNode>> flowNodeList = Lists.newArrayListWithExpectedSize(10);

        // A root with no next nodes yields null instead of a grid.
        if(flowNodes == null || flowNodes.getNextNodes().size() == 0){
            return null;
        }
        // 统计深度
        int level = 0;
        // Depth-first walk; each level holds the nodes reached at that depth, the end node
        // excluded.
        getNextNodesInfo(flowNodes, flowNodeList, level);
        int nodesLength = flowNodeList.size();

        // 获取横向的最大行数
        int cardEntityNum = getMaxRows(flowNodes);

        // cardEntityNum is getMaxRows of the root, which is rounded up to an odd count so the root
        // can sit on a middle row.
        LOG.info("cardEntityNum: {},nodesLength: {}",cardEntityNum,nodesLength);

        // 初始化生成的节点数据
        List<List<NodeInfo>> nodeAllList = new ArrayList<>(cardEntityNum);

        // 初始化生成空白的数据
        for (int i = 0; i < cardEntityNum; i++) {
            // One shared NodeInfo(0) fills every cell; cells are only ever replaced with set,
            // never changed in place, so sharing the instance does not leak edits.
            NodeInfo nodeInfo = new NodeInfo(0);
            List<NodeInfo> nodeList = new ArrayList<>(Collections.nCopies(nodesLength, nodeInfo));
            nodeAllList.add(nodeList);
        }

        // Starts at column 0 with the root as its own parent; setBeginNodeInfo puts it on the
        // centre row of its span.
        setNodesInfo(flowNodes,nodeAllList,flowNodes,level,0,0);
        String returnToShow = SerializationUtils.toJsonString(nodeAllList);
        LOG.info("nodeAllList returnToShow: {}", returnToShow);
        return returnToShow;
    }

    /**
     * 获取所有工作流节点的信息
     * @param wfFlowNode 流程父节点
     * @param nodeIdMap 节点id对应的活动节点id
     * @return 所有流程节点id对应的活动节点id
     */
    private Map<String,String> getAllWFNodes(WFFlowNode wfFlowNode,Map<String,String> nodeIdMap){
        // 获取节点id
        if(MapUtils.isEmpty(nodeIdMap)){
            // Only the first call allocates; recursive calls pass the already filled map.
            nodeIdMap = Maps.newHashMapWithExpectedSize(16);
        }
        nodeIdMap.put(wfFlowNode.getId(),getActivityNodeId(wfFlowNode));
        // 递归获取子节点，跳出循环的条件是子节点数为空
        if(CollectionUtils.isEmpty(wfFlowNode.getNextNodes())){
            // A leaf returns null after its id is stored; recursive callers ignore the return, so
            // only a root with no children gives null overall.
            return null;
        }
        for (WFFlowNode childNode : wfFlowNode.getNextNodes()) {
            getAllWFNodes(childNode, nodeIdMap);
        }
        return nodeIdMap;
    }

    /**
     * 获取活动节点id
     * @param wfFlowNode 节点信息
     * @return 活动节点id
     */
    private String getActivityNodeId(WFFlowNode wfFlowNode){
        // Only the first custom param counts as the activity id.
        if(CollectionUtils.isEmpty(wfFlowNode.getCustomParams())){
            return null;
        }else {
            return wfFlowNode.getCustomParams().get(0).getId();
        }
    }

    /**
     * 获取活动节点billId
     * @param wfFlowNode 节点信息
     * @return billId
     */
    private String getActivityNodeBillId(WFFlowNode wfFlowNode){
        if(MapUtils.isEmpty(wfFlowNode.getExtProps())){
            return null;
        }
        List<Map<String,String>> statusList = (List<Map<String, String>>) wfFlowNode.getExtProps().get(STATUSINFO);
        if(CollectionUtils.isEmpty(statusList)){
            return null;
        }
        return statusList.get(0).get(BILLID);
    }

    /**
     * 获取需要删除的节点id
     * @param nodeIdMap 流程节点id对应的业务节点id
     * @param paramByActivityGroupIns 运行时的活动信息
     * @return 需要删除的节点id
     */
    private List<String> getNeedDeleteNodeIds(Map<String,String> nodeIdMap,List<ProcessSelectParam> paramByActivityGroupIns){
        // Example: runtime activities 101 in status 1 and 102 in status 0, with nodes n1->101,
        // n2->102 and n3->null, give [n2, n3] in HashMap order, so only n1 is kept among the
        // three.
        if(MapUtils.isEmpty(nodeIdMap) || CollectionUtils.isEmpty(paramByActivityGroupIns)){
            LOG.info("nodeIdMap or paramByActivityGroupIns is empty");
            return null;
        }
        LOG.info("getNeedDeleteNodeIds paramByActivityGroupIns: {}", SerializationUtils.toJsonString(paramByActivityGroupIns));
        // 保留状态为1的活动id
        List<String> activityIds = paramByActivityGroupIns.stream().filter(activity -> "1".equals(activity.getDelStatus())).map(processSelectParam -> String.valueOf(processSelectParam.getActivityId())).collect(Collectors.toList());
        List<String> needDeleteNodeIds = Lists.newArrayListWithExpectedSize(10);
        // 获取需要删除的节点id
        nodeIdMap.forEach((key, value) -> {
            // A node mapped to null has no activity and is always listed.
            if (value != null) {
                if (!activityIds.contains(String.valueOf(value))) {
                    needDeleteNodeIds.add(key);
                }
            } else {
                needDeleteNodeIds.add(key);
            }
        });
        return needDeleteNodeIds;
    }

    /**
     * 工作流返回数据拼包前，删除不需要关注的节点
     * @param flowElement 节点信息
     * @param idList 需要被删除的节点id
     */
    private void deleteNodeByIdsBeforeTurn(WFFlowNode flowElement,List<String> idList){
        // Each id triggers a full walk from the root, so removals happen one id at a time and
        // later walks see earlier splices.
        if(CollectionUtils.isEmpty(idList)){
            return;
        }
        for (String id : idList) {
            deleteNodeByIdBeforeTurn(flowElement,id);
        }
    }

    /**
     * 工作流返回数据拼包前，删除不需要关注的节点，其子节点挂到父节点下
     * @param flowElement 需要被处理的节点信息
     * @param id 需要被删除的节点
     * @return 如果找到被删除的节点，则返回其子节点列表
     */
    private List<WFFlowNode> deleteNodeByIdBeforeTurn(WFFlowNode flowElement, String id){
        // 跳出递归条件
        if(CollectionUtils.isEmpty(flowElement.getNextNodes())){
            // A node without next nodes returns before its own id is checked, so it is never
            // removed.
            return null;
        }

        // 递归删除子节点
        CopyOnWriteArrayList<WFFlowNode> childNodes = new CopyOnWriteArrayList<>(flowElement.getNextNodes());
        for (WFFlowNode wfFlowNode : childNodes) {
            // Post-order: a child's subtree is pruned before the child itself can be removed.
            List<WFFlowNode> wfFlowNodes = deleteNodeByIdBeforeTurn(wfFlowNode, id);

            // A non-empty return means the child matched the id; it is unlinked and its children
            // are lifted to this node.
            if (!CollectionUtils.isEmpty(wfFlowNodes)) {
                // 移除该子节点，再将其尚未存在的子节点挂到当前节点下
                flowElement.getNextNodes().remove(wfFlowNode);
                for (WFFlowNode grandChildNode : wfFlowNodes) {
                    // getCopyFlowElement searches everything now under flowElement, so a
                    // grandchild already reachable from here is not linked again. Example:
                    // P->[X,Y] with X->[Y]; removing X leaves P->[Y], not P->[Y,Y].
                    WFFlowNode copyFlowElement = getCopyFlowElement(grandChildNode, flowElement);
                    if(copyFlowElement == null){
                        flowElement.getNextNodes().add(grandChildNode);
                    }
                }
            }
        }

        // 如果找到被删除的节点，则返回其子节点列表;包容网关节点不删除
        if(flowElement.getId().equals(id) && !flowElement.getType().equals(INCLUSIVEGATEWAY)){
            // Returns the matched node's live next-node list for the caller to lift.
            return flowElement.getNextNodes();
        }

        return null;
    }

    /**
     * 前端展示删除用户任务节点和包容网关节点(分流且合流的包容网关除外)
     */
    private void deleteNodeWithGateway(WFFlowNode flowNode){
        // 到达终点退出
        if (ENDNONEEVENT.equals(flowNode.getType())) {
            return;
        }
        // The snapshot lets the loop remove from the live list.
        CopyOnWriteArrayList<WFFlowNode> childNodes = new CopyOnWriteArrayList<>(flowNode.getNextNodes());
        for (WFFlowNode childNode : childNodes) {
            // A user task or inclusive gateway is lifted out unless it is a gateway with more than
            // one next node and more than one recorded parent.
            if ((USERTASK.equals(childNode.getType()) || INCLUSIVEGATEWAY.equals(childNode.getType()))
                    && !(INCLUSIVEGATEWAY.equals(childNode.getType()) && childNode.getNextNodes().size() > 1 && getParentNode(childNode).size() > 1)) {
                flowNode.getNextNodes().remove(childNode);
                // Its children are appended at the end, skipping any already present, so sibling
                // order can change; the restart below means the rest of the snapshot is not used.
                childNode.getNextNodes().stream().filter(node -> !flowNode.getNextNodes().contains(node)).forEach(flowNode.getNextNodes()::add);
                // 挂上来的子节点可能仍是用户任务或网关，重新检查当前节点
                deleteNodeWithGateway(flowNode);
                return;
            }
        }
        // Reached only when no child qualified for removal.
        for (WFFlowNode childNode : flowNode.getNextNodes()) {
            deleteNodeWithGateway(childNode);
        }
    }

    /**
     * 在树中查找与指定节点id相同的节点
     * @param wfFlowNode 要查找的节点
     * @param deepCopyFlowElement 被查找的树
     * @return 找到的对应节点，如果没找到则返回null
     */
    private WFFlowNode getCopyFlowElement(WFFlowNode wfFlowNode,WFFlowNode deepCopyFlowElement){

        // 递归截止条件
        if(StringUtils.equals(wfFlowNode.getId(),deepCopyFlowElement.getId())){
            return deepCopyFlowElement;
        }

        // Depth-first search by id; no match anywhere returns null, which tells the caller to link
        // the node.
        for (WFFlowNode node : deepCopyFlowElement.getNextNodes()) {
            WFFlowNode copyFlowElement = getCopyFlowElement(wfFlowNode, node);
            if(copyFlowElement != null){
                return copyFlowElement;
            }
        }
        return null;
    }

    /**
     * 设置节点的状态
     * @param flowNode 流程节点信息
     * @param wFlowNodeData 审批状态、驳回、当前审批节点、待审批
     */
    private void setNodesStatus(WFFlowNode flowNode,Map<String,List<ActivityWfRecord>> wFlowNodeData,long billId){
        // 默认设置为待走状态
        setNodeStatusInfo(flowNode,WFGroupDecisionTypeEnum.WILL_RUNNING.getStatus(), billId, null);
        // Each decision type with a record for this node id then updates this bill's entry. The
        // default entry has no time, so the first match always takes over, and a later match wins
        // only if its time is newer. Example: approve at 100 and reject at 200 leave the reject
        // status.
        wFlowNodeData.forEach(
                (key,value) ->{
                    ActivityWfRecord activityRecordByWfId = ActivityCommonUtil.getActivityRecordByWfId(value, flowNode.getId());
                    if(activityRecordByWfId != null){
                        setNodeStatusInfo(flowNode,WFGroupDecisionTypeEnum.getStatusByType(key), billId, activityRecordByWfId);
                    }
                }
        );

        // 跳出递归条件
        if(CollectionUtils.isEmpty(flowNode.getNextNodes())){
            return;
        }

        // 递归设置子节点的状态属性
        for (WFFlowNode wfFlowNode : flowNode.getNextNodes()) {
            // Merge nodes are visited once per path; repeat visits keep the bill's entry unless a
            // newer record time arrives.
            setNodesStatus(wfFlowNode, wFlowNodeData,billId);
        }
    }

    /**
     * 获取该节点的类型
     * @param wfFlowNode 流程对应的扩展信息
     * @return 该节点类型
     */
    private int getNodeType(WFFlowNode wfFlowNode){
        // A missing nodeType reads as 0, a real workflow node; a stored value must be an Integer
        // for the cast.
        if(wfFlowNode.getExtProps().get(NODETYPE) != null){
            return (int) wfFlowNode.getExtProps().get(NODETYPE);
        }else {
            return 0;
        }
    }

    /**
     * 获取该节点的排序
     * @param wfFlowNode 流程对应的扩展信息
     * @return 该节点的排序
     */
    private int getRowNum(WFFlowNode wfFlowNode){
        // Returns 0 both for row 0 and for a node not yet placed by setNextNodesInfo.
        if(wfFlowNode.getExtProps().get(ROWNUM) != null){
            return (int) wfFlowNode.getExtProps().get(ROWNUM);
        }else {
            return 0;
        }
    }

    /**
     * 设置节点状态
     * @param wfFlowNode 该节点信息
     * @param status 查询对应的状态
     * @param activityRecordByWfId 节点对应的审批信息
     */
    private void setNodeStatusInfo(WFFlowNode wfFlowNode,String status,long billId, ActivityWfRecord activityRecordByWfId){
        // The first call creates a one-entry list; later calls go through saveNodeInfo, which
        // keeps one entry per bill id.
        if(wfFlowNode.getExtProps().get(STATUSINFO) != null){
            List<Map<String,String>> nodeInfo = (List<Map<String, String>>) wfFlowNode.getExtProps().get(STATUSINFO);
            saveNodeInfo(nodeInfo,billId,status,activityRecordByWfId);
        }else {
            List<Map<String,String>> nodeInfo = Lists.newArrayListWithExpectedSize(16);
            Map<String,String> info = getNodeInfo(billId,status,activityRecordByWfId);
            nodeInfo.add(info);
            wfFlowNode.getExtProps().put(STATUSINFO,nodeInfo);
        }
    }

    /**
     * 获取当前的节点信息,审批信息可能为空
     * @param billId billId
     * @param status 状态
     * @param activityRecordByWfId 审批信息
     * @return 节点信息
     */
    private Map<String,String> getNodeInfo(long billId,String status,ActivityWfRecord activityRecordByWfId){
        // Without an approval record only billId and status are set; time is stored as the text of
        // a long so saveNodeInfo can parse it back.
        Map<String,String> info = Maps.newHashMapWithExpectedSize(16);
        info.put(BILLID,String.valueOf(billId));
        info.put(STATUS,status);
        if(activityRecordByWfId != null){
            info.put(MESSAGE, activityRecordByWfId.getMessage());
            info.put(RESULT, activityRecordByWfId.getResult());
            info.put(TIME, String.valueOf(activityRecordByWfId.getInFormatTime()));
        }
        return info;
    }

    /**
     * 保存批量审批的单据信息
     * @param nodeInfo 节点信息
     * @param billId billId
     * @param status 审批状态
     * @param activityRecordByWfId 审批信息
     */
    private void saveNodeInfo(List<Map<String,String>> nodeInfo, long billId, String status, ActivityWfRecord activityRecordByWfId){
        for (Map<String, String> tempNodeInfo : nodeInfo) {
            // 当前节点有审批数据且billId相同，且审批时间更新
            boolean canUpdate = (activityRecordByWfId != null) && String.valueOf(billId).equals(tempNodeInfo.get(BILLID)) &&
                    (StringUtils.isEmpty(tempNodeInfo.get(TIME)) ||
                    Long.parseLong(tempNodeInfo.get(TIME)) < activityRecordByWfId.getInFormatTime());
            // An entry for the same bill whose time is equal or newer ends the method unchanged,
            // so no duplicate is appended.
            boolean canReturnWithNotCanUpdate = String.valueOf(billId).equals(tempNodeInfo.get(BILLID));
            if (canUpdate) {
                tempNodeInfo.put(STATUS,status);
                tempNodeInfo.put(MESSAGE, activityRecordByWfId.getMessage());
                tempNodeInfo.put(RESULT, activityRecordByWfId.getResult());
                tempNodeInfo.put(TIME, String.valueOf(activityRecordByWfId.getInFormatTime()));
                return;
            }else if(canReturnWithNotCanUpdate){
                return;
            }
        }
        // 添加到数组中
        Map<String, String> info = getNodeInfo(billId, status, activityRecordByWfId);
        // Reached only when no entry for this bill exists yet.
        nodeInfo.add(info);
    }

    /**
     * 获取该节点的状态信息，不存在则返回空列表
     * @param wfFlowNode 流程扩展信息
     * @return 该节点状态
     */
    private List<Map<String,String>> getNodeStatusInfo(WFFlowNode wfFlowNode){
        // Returns a fresh empty list without storing it when no status exists.
        if(wfFlowNode.getExtProps().get(STATUSINFO) != null){
            return (List<Map<String, String>>) wfFlowNode.getExtProps().get(STATUSINFO);
        }else {
            return Lists.newArrayListWithExpectedSize(10);
        }
    }

    /**
     * 设置当前节点的父级节点
     * @param parentLinkedFlowElement 当前节点父级
     * @param childLinkedFlowElement 当前节点
     */
    private void setParentNodes(WFFlowNode parentLinkedFlowElement, WFFlowNode childLinkedFlowElement){
        // 添加父节点
        addParentNode(childLinkedFlowElement, parentLinkedFlowElement);
        // 递归处理子节点
        for (WFFlowNode wfFlowNode : childLinkedFlowElement.getNextNodes()) {
            // Pre-order walk; a node reached from several parents gets each of them, in walk
            // order, and its subtree is walked once per parent.
            setParentNodes(childLinkedFlowElement, wfFlowNode);
        }
    }

    /**
     * 添加当前节点的父级节点
     * @param wfFlowNode 当前节点
     * @param parentFlowNode 父级节点
     */
    private void addParentNode(WFFlowNode wfFlowNode,WFFlowNode parentFlowNode){
        // The root call passes a null parent and records nothing, so the root's parent list stays
        // empty.
        if(wfFlowNode == null || parentFlowNode == null){
            return;
        }
        // 获取父节点数组,不存在则创建
        if(wfFlowNode.getExtProps().get(PARENTNODES) == null){
            List<WFFlowNode> parentNodes = Lists.newArrayListWithExpectedSize(10);
            wfFlowNode.getExtProps().put(PARENTNODES, parentNodes);
        }
        List parentList = (List) wfFlowNode.getExtProps().get(PARENTNODES);
        // The contains check keeps repeated walks from listing a parent twice; the order kept here
        // decides first, middle and last parent in getMaxRows and setNodesInfo.
        if(!parentList.contains(parentFlowNode)){
            parentList.add(parentFlowNode);
        }
    }

    /**
     * 如果需要，添加虚拟节点
     * 纵向处理：深度不足的分支补充虚拟节点，使各分支深度对齐
     * 横向处理：按各分支所占行数补充虚拟节点，使节点居中对齐
     * @param linkedFlowElement 根节点
     */
    private void addVirtuallyNode(WFFlowNode linkedFlowElement) {
        // 从零开始
        int currentLevel = 0;
        // 处理纵向虚拟节点
        addDirectionNode(null,linkedFlowElement,linkedFlowElement,currentLevel);
        // 处理横向虚拟节点
        addHorizonNode(linkedFlowElement);
    }

    /**
     * 添加纵向的虚拟节点
     * @param parentFlowElement 当前节点的父节点
     * @param linkedFlowElement 需要添加虚拟节点的节点
     * @param allFlowElement 所有的节点
     * @param level 层级数
     */
    private void addDirectionNode(WFFlowNode parentFlowElement, WFFlowNode linkedFlowElement,WFFlowNode allFlowElement,int level) {
        // Virtual nodes are not examined, so an inserted chain is not stretched again.
        if (linkedFlowElement.getExtProps().get(NODETYPE) != null && (int) linkedFlowElement.getExtProps().get(NODETYPE) > 0) {
            return;
        }
        // 获取最长的深度，有子节点的情况下最少是1
        int maxDepth = getMaxDepth(linkedFlowElement, allFlowElement);
        // maxDepth - 1 is the longest edge distance from the root to this node; if it exceeds the
        // current level, maxDepth - level - 1 type-13 nodes fill the gap between parent and node.
        // Example: root->A->M and root->M; reaching M at level 1 gives maxDepth 3, so one virtual
        // node makes root->V->M as deep as root->A->M.
        boolean addFlag = false;
        // 添加虚拟节点
        if((maxDepth-1) > level){
            addFlag = true;

            // 获取当前节点的父节点
            WFFlowNode tempParentlinkedFlowElement = parentFlowElement;

            // 加几个临时节点
            for (int i = 0;i<(maxDepth-level-1);i++) {
                // Each virtual node gets a random id, so it never matches another node by id.
                WFFlowNode tempFlowElement = getNewWFFlowNode(13);
                // 只需添加一个虚拟节点
                if(maxDepth-level == 2){
                    // 用虚拟节点替换当前节点在父节点中的位置
                    int indexChild = tempParentlinkedFlowElement.getNextNodes().indexOf(linkedFlowElement);
                    // Replacing at the same index keeps sibling order, which row placement depends
                    // on.
                    tempParentlinkedFlowElement.getNextNodes().set(indexChild,tempFlowElement);
                    // 为虚拟节点添加父节点
                    addParentNode(tempFlowElement,tempParentlinkedFlowElement);
                    // 将当前节点作为虚拟节点的子节点
                    tempFlowElement.getNextNodes().add(linkedFlowElement);

                    // 用tempFlowElement替换linkedFlowElement的parentFlowElement
                    replaceParentNode(linkedFlowElement,parentFlowElement,tempFlowElement);
                }else {
                    // 需要添加多个虚拟节点
                    if(i==0){
                        // 用虚拟节点替换当前节点在父节点中的位置
                        int indexChild = tempParentlinkedFlowElement.getNextNodes().indexOf(linkedFlowElement);
                        // The first of several virtual nodes takes the node's slot; the others
                        // hang below the previous virtual node.
                        tempParentlinkedFlowElement.getNextNodes().set(indexChild,tempFlowElement);
                        // 为虚拟节点添加父节点
                        addParentNode(tempFlowElement,tempParentlinkedFlowElement);
                    }else if(i==(maxDepth-level-2)){// 为最后一个虚拟节点
                        // 当前父节点添加一个子节点
                        tempParentlinkedFlowElement.getNextNodes().add(tempFlowElement);
                        // 为虚拟节点添加父节点
                        addParentNode(tempFlowElement,tempParentlinkedFlowElement);
                        // 将当前节点作为虚拟节点的子节点
                        tempFlowElement.getNextNodes().add(linkedFlowElement);
                        // 用tempFlowElement替换linkedFlowElement的parentFlowElement
                        replaceParentNode(linkedFlowElement,parentFlowElement,tempFlowElement);
                    }else {
                        // 当前父节点添加一个子节点
                        tempParentlinkedFlowElement.getNextNodes().add(tempFlowElement);
                        // 为虚拟节点添加父节点
                        addParentNode(tempFlowElement,tempParentlinkedFlowElement);
                    }
                }

                // Advancing the parent chains the virtual nodes, each the only child of the one
                // before.
                tempParentlinkedFlowElement = tempFlowElement;
            }
        }

        // After any insertion the walk restarts from the root at level 0, since the tree just
        // changed; it ends once a full walk inserts nothing.
        if(addFlag){
            addDirectionNode(null,allFlowElement,allFlowElement,0);
        } else {
            // Without insertion, children are visited one level deeper; a node shared by several
            // paths is examined once per path.
            for (WFFlowNode nextNode : linkedFlowElement.getNextNodes()) {
                addDirectionNode(linkedFlowElement, nextNode, allFlowElement, level + 1);
            }
        }
    }

    /**
     * 添加横向的虚拟节点
     * @param linkedFlowElement 需要添加虚拟节点的节点
     */
    private void addHorizonNode(WFFlowNode linkedFlowElement) {
        // 计算所有下级节点行数是否为偶数，为偶数是则给当前节点添加一个虚拟节点
        if(linkedFlowElement.getNextNodes().size() > 1){
            // allNum sums the children's row spans; an even total has no centre row, so a virtual
            // row is later inserted to centre the parent.
            int allNum = 0;
            // 获取是否有需要同级合流的节点
            boolean isMerge = checkMergeCode(linkedFlowElement);
            for (WFFlowNode node : linkedFlowElement.getNextNodes()) {
                allNum += isMerge ? getMaxRowsWithFirstMergeNode(node):getMaxRows(node);
                // A type-14 child means padding was already added here, so the method returns
                // without touching this node or its subtree.
                if(getNodeType(node) == 14){
                    return;
                }
            }
            // 一级分支为偶数时，需要添加+1行
            boolean needAddOneRow = allNum%2 == 0;
            int childNum = linkedFlowElement.getNextNodes().size();
            // 找到对应的中间位置，方便添加虚拟节点
            int middleCurrent = childNum >> 1;
            // 判断是否有需要合并的节点
            List<List<WFFlowNode>> mergeGroup = getMergeGroup(linkedFlowElement);
            // Partial grouping: some, not all, real children share merge targets, and there are
            // several groups. Example: A and B both merging into M and C alone give [[A,B],[C]],
            // two groups for three children. Otherwise addTempNodeWithNoMergeGroup pads child by
            // child.
            if(mergeGroup.size() != linkedFlowElement.getNextNodes().size()
                    && mergeGroup.size() !=1){
                // In grouped mode the parent's own span is used, since getMaxRows already adds up
                // group spans.
                allNum = getMaxRows(linkedFlowElement);
                // 一级分支为偶数时，需要添加+1行
                needAddOneRow = allNum%2 == 0;
                // The centring row goes after group (groups / 2) - 1, i.e. the first of two or
                // three groups, the second of four.
                int groupCount = 0;
                // 需要添加一个虚拟节点分割的中间分组
                int needAddOneRowGroupCount = (mergeGroup.size() >> 1) -1;
                // 最后添加的虚拟节点位置
                int indexLastAdd = 0;
                for (List<WFFlowNode> sameGroupNodes : mergeGroup) {
                    // middle is the upper of the two central nodes for an even group (index 1 of
                    // 4) and the exact centre for an odd one (index 1 of 3).
                    int middle = sameGroupNodes.size()%2 == 0 ? (sameGroupNodes.size() >> 1) - 1 : sameGroupNodes.size() >> 1;
                    // 获取该分组下最大的行
                    int maxRows = 0;
                    // 该分组下所有节点的行数
                    int groupAllRows = 0;
                    // maxRows ends as the span of the group's middle node, and groupAllRows as the
                    // sum of each member's span up to its first merge.
                    for (WFFlowNode childGroup : sameGroupNodes) {
                        // 获取该分组下所有节点的行数
                        groupAllRows += getMaxRowsWithFirstMergeNode(childGroup);
                        // 先获取最大行数
                        maxRows = Math.max(maxRows,getMaxRows(sameGroupNodes.get(middle)));
                    }
                    // 补齐分组内节点之间的虚拟节点
                    if(groupAllRows > sameGroupNodes.size()){
                        // A sum above the member count means at least one member spans several
                        // rows, so virtual nodes are placed beside it.
                        addMergeGroupNode(linkedFlowElement,sameGroupNodes,mergeGroup,groupCount);
                    }
                    // A middle node wider than the group's sum needs padding above and below; the
                    // returned index, when positive, marks where the centring row may go.
                    if(maxRows > groupAllRows){// 添加虚拟节点
                        int lastIndex = addTempNodeWithMaxRowLargeCurrentGroupRow(linkedFlowElement,sameGroupNodes,mergeGroup,groupCount,groupAllRows,needAddOneRowGroupCount,maxRows);
                        indexLastAdd = lastIndex > 0 ? lastIndex:indexLastAdd;
                    }

                    // 说明是中间部分的分组需要处理
                    if(needAddOneRow&& needAddOneRowGroupCount == groupCount){
                        // 增加一个点
                        if(indexLastAdd == 0){
                            // Without a recorded insertion, the spot is the last member of the
                            // middle group shifted by half its span down to its merge node.
                            indexLastAdd = linkedFlowElement.getNextNodes().indexOf(sameGroupNodes.get(sameGroupNodes.size()-1));
                            // 获取合并节点
                            Set<WFFlowNode> mergeNode = getMergeNode(sameGroupNodes.get(sameGroupNodes.size() - 1));
                            // Uses the first merge node recorded for that member; its merge set
                            // must not be empty.
                            int maxRowsWithEndNode = getMaxRowsWithEndNode(sameGroupNodes.get(sameGroupNodes.size() - 1), mergeNode.iterator().next());
                            indexLastAdd += maxRowsWithEndNode >> 1;
                        }
                        // The centring virtual node goes right after the computed position.
                        addTempNode(linkedFlowElement,indexLastAdd+1);
                    }

                    groupCount++;
                }
            }else {
                // Either every real child is its own group or all share one merge target, so each
                // child is padded on its own.
                addTempNodeWithNoMergeGroup(linkedFlowElement, middleCurrent, needAddOneRow,isMerge);
            }
        }

        // The updated list is walked, so inserted virtual nodes are visited too; having no next
        // nodes they change nothing.
        for (WFFlowNode nextNode : linkedFlowElement.getNextNodes()) {
            addHorizonNode(nextNode);
        }
    }

    /**
     * 获取该节点的最大深度
     * @param wfFlowNode 节点信息
     * @param allFlowNode 查找的起始节点
     * @return 该节点的最大深度
     */
    private int getMaxDepth(WFFlowNode wfFlowNode,WFFlowNode allFlowNode){

        // Returns how many nodes lie on the longest path from allFlowNode down to wfFlowNode, or 0
        // when wfFlowNode is unreachable, has no next nodes or is the end node. Example:
        // root->A->M and root->M with M not a leaf give 3 for M, from the path root, A, M.
        int tempMaxDepth = 0;
        // 父节点最小层级为1，终止节点为0
        for (WFFlowNode childNode : allFlowNode.getNextNodes()) {
            int maxDepth = getMaxDepth(wfFlowNode, childNode);
            if(maxDepth > tempMaxDepth){
                tempMaxDepth = maxDepth;
            }
        }
        // A child branch that reached the target adds one for the current node; branches that did
        // not stay 0.
        tempMaxDepth = tempMaxDepth > 0 ? tempMaxDepth + 1: tempMaxDepth;

        // 找到匹配节点，返回linkedFlowNode最大的深度层级
        if(ENDNONEEVENT.equals(wfFlowNode.getType())
                || wfFlowNode.getNextNodes().size() == 0){
            // A leaf or end target needs no stretching, so 0 stops addDirectionNode from inserting
            // before it.
            return 0;
        }else if(wfFlowNode.equals(allFlowNode)){// 找到匹配节点
            return 1;
        }else {
            return tempMaxDepth;
        }
    }

    /**
     * A node reached at several depths lands in each of those sets, and one reached twice at the
     * same depth only once.
     */
    private void getNextNodesInfo(WFFlowNode wfFlowNode, List<Set<WFFlowNode>> flowNodes,int level){

        if(ENDNONEEVENT.equals(wfFlowNode.getType())){
            return;
        }

        Set<WFFlowNode> nodeNames;
        // Depth-first order means level is never more than one past the list size, so a new set is
        // appended exactly when the walk first reaches a deeper level.
        if(flowNodes.size() < level+1){
            nodeNames = new LinkedHashSet<>(16);
            flowNodes.add(nodeNames);
        }else {
            nodeNames = flowNodes.get(level);
        }
        nodeNames.add(wfFlowNode);

        // 按顺序处理当前节点的子节点
        for (WFFlowNode node : wfFlowNode.getNextNodes()) {
            getNextNodesInfo(node,flowNodes,level+1);
        }
    }

    /**
     * Counts the rows a subtree needs, rounded up to odd so the node can sit on its middle row.
     * Children's spans are summed; with one shared merge target the span down to it is used, and
     * with partial groups each group counts the larger of its widest member and summed member
     * spans. Example: two one-row children give max(2, 3) = 3, three give 3.
     */
    private int getMaxRows(WFFlowNode wfFlowNode){

        // 横向数量统计
        if(ENDNONEEVENT.equals(wfFlowNode.getType())){
            return 0;
        }

        // 若单节点且后续是合流节点，只有中间的父节点计算完整行数
        if(wfFlowNode.getNextNodes().size() == 1
                && !ENDNONEEVENT.equals(wfFlowNode.getNextNodes().get(0).getType())
                && getParentNode(wfFlowNode.getNextNodes().get(0)).size()>1){
            // 是否为中间的父节点，如果为其他节点则返回1
            List<WFFlowNode> parentNodes = getParentNode(wfFlowNode.getNextNodes().get(0));
            // middle is the upper central parent for an even count (index 1 of 4); only that
            // parent counts the merged subtree, other parents take one row, or none if virtual.
            int middle = parentNodes.size() % 2 == 0 ? (parentNodes.size() >> 1) - 1 : parentNodes.size() >> 1;
            if(!parentNodes.get(middle).equals(wfFlowNode)){
                if(getNodeType(wfFlowNode)>0){
                    return 0;
                }
                return 1;
            }
        }else if(getNodeType(wfFlowNode)>0){
            // Virtual nodes take no rows.
            return 0;
        }

        // An even child count gets one more row so a middle row exists, e.g. 2 children give 3.
        int maxRow = wfFlowNode.getNextNodes().size()%2 == 0 ? wfFlowNode.getNextNodes().size()+1 : wfFlowNode.getNextNodes().size();
        int childMaxRow = 0;
        int childMaxRowWithMax = 0;
        for (WFFlowNode node : wfFlowNode.getNextNodes()) {
            int childNodeCount = getMaxRows(node);
            childMaxRow += childNodeCount;
            childMaxRowWithMax = Math.max(childMaxRowWithMax,childNodeCount);
        }
        // 分支节点有合流场景且一级分支超过1个
        boolean isMerge = checkMergeCode(wfFlowNode);
        // When all children share a merge target, the span is measured only down to that target,
        // since rows after the merge are counted once, not per branch.
        if(isMerge && wfFlowNode.getNextNodes().size() > 1){
            Set<WFFlowNode> mergeNode = getMergeNode(wfFlowNode);
            // 使用分流的所有子节点的深度最大值
            int rowWithEndNode = getMaxRowsWithEndNode(wfFlowNode, mergeNode.iterator().next());
            childMaxRow = Math.max(childMaxRowWithMax,rowWithEndNode);
        }
        // 如果当前有多个子节点，且其中部分子节点有合流，按合流分组计算，分组有多个则各组相加
        List<List<WFFlowNode>> mergeGroup = getMergeGroup(wfFlowNode);
        // Partial grouping: more than one group and fewer groups than real children; each group
        // adds the larger of its widest member and its summed first-merge spans.
        if(wfFlowNode.getNextNodes().size() > 1
                && mergeGroup.size() < getNextNodesWithoutAddNode(wfFlowNode).size()
                && mergeGroup.size() > 1){
            int groupAllRows = 0;
            for (List<WFFlowNode> sameGroup : mergeGroup) {
                // 获取同一个分支下所有子节点的最大行数
                int tempRows = 0;
                // 该组下所有节点的行数
                int smallGroupAllRows = 0;
                for (WFFlowNode smallGroupNode : sameGroup) {
                    tempRows = Math.max(tempRows,getMaxRows(smallGroupNode));
                }

                for (WFFlowNode smallGroupNode : sameGroup) {
                    smallGroupAllRows += getMaxRowsWithFirstMergeNode(smallGroupNode);
                }
                int countRow = Math.max(tempRows,smallGroupAllRows);
                groupAllRows += countRow;
            }
            childMaxRow = groupAllRows;
        }
        // 取数量最大的数量，偶数行补一行
        int rows = Math.max(childMaxRow, maxRow);
        // An even total is raised by one to keep a centre row.
        rows = rows % 2 == 0 ? rows+1:rows;
        return rows;
    }

    /**
     * Same counting as getMaxRows without merge handling, stopping at endNode, which counts 0; end
     * and virtual nodes also count 0.
     */
    private int getMaxRowsWithEndNode(WFFlowNode wfFlowNode,WFFlowNode endNode){

        // 横向数量统计
        if(!ENDNONEEVENT.equals(wfFlowNode.getType()) && getNodeType(wfFlowNode)<=0){
            if(wfFlowNode.equals(endNode)){
                return 0;
            }
        }else {
            return 0;
        }

        int maxRow = wfFlowNode.getNextNodes().size()%2 == 0 ? wfFlowNode.getNextNodes().size()+1 : wfFlowNode.getNextNodes().size();
        int childMaxRow = 0;
        for (WFFlowNode node : wfFlowNode.getNextNodes()) {
            childMaxRow += getMaxRowsWithEndNode(node,endNode);
        }

        int rows = Math.max(childMaxRow, maxRow);
        rows = rows % 2 == 0 ? rows+1:rows;
        return rows;
    }

    /**
     * Same counting as getMaxRows, but a node whose single successor has several parents counts
     * one row, so spans stop at the first merge; end and virtual nodes count 0.
     */
    private int getMaxRowsWithFirstMergeNode(WFFlowNode wfFlowNode) {

        // 横向数量统计
        if (ENDNONEEVENT.equals(wfFlowNode.getType()) || getNodeType(wfFlowNode) > 0) {
            return 0;
        }

        if(wfFlowNode.getNextNodes().size() == 1 && getParentNode(wfFlowNode.getNextNodes().get(0))
                .size() > 1){
            return 1;
        }

        int maxRow = wfFlowNode.getNextNodes().size() % 2 == 0 ? wfFlowNode.getNextNodes().size() + 1 : wfFlowNode.getNextNodes().size();
        int childMaxRow = 0;
        for (WFFlowNode node : wfFlowNode.getNextNodes()) {
            childMaxRow += getMaxRowsWithFirstMergeNode(node);
        }

        int rows = Math.max(childMaxRow, maxRow);
        rows = rows % 2 == 0 ? rows + 1 : rows;
        return rows;
    }

    /**
     * True when the node splits and every real child has a non-empty merge set equal to the first
     * child's set; virtual children are not compared. Example: children with {M} and {M} give
     * true, {M} and {} give false.
     */
    private boolean checkMergeCode(WFFlowNode wfFlowNode) {
        if(wfFlowNode != null && wfFlowNode.getNextNodes().size() > 1){
            Set<WFFlowNode> mergeNode = getMergeNode(wfFlowNode.getNextNodes().get(0));
            if(org.apache.commons.collections.CollectionUtils.isEmpty(mergeNode)){
                return false;
            }
            for (WFFlowNode node : wfFlowNode.getNextNodes()) {
                // 非添加行节点
                if(getNodeType(node) == 0){
                    Set<WFFlowNode> tempNode = getMergeNode(node);
                    if(org.apache.commons.collections.CollectionUtils.isEmpty(tempNode)
                            || !org.apache.commons.collections.CollectionUtils.isEqualCollection(tempNode,mergeNode)){
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Creates and stores an empty list on first use, so the result is never null and is the same
     * list addParentNode fills.
     */
    private List<WFFlowNode> getParentNode(WFFlowNode wfFlowNode){
        if(wfFlowNode.getExtProps().get(PARENTNODES) == null){
            List<WFFlowNode> parentNodes = Lists.newArrayListWithExpectedSize(10);
            wfFlowNode.getExtProps().put(PARENTNODES, parentNodes);
        }
        return (List<WFFlowNode>) wfFlowNode.getExtProps().get(PARENTNODES);
    }

    // 根据所有节点及节点的状态，组装一个二维数据
    private void setNodesInfo(WFFlowNode wfFlowNode,List<List<NodeInfo>> nodeAllList,WFFlowNode parentFlowNode,int level,int childType,int parentRow){
        // 到达结束节点直接退出
        if(ENDNONEEVENT.equals(wfFlowNode.getType())){
            return;
        }
        // Places one node and recurses. level is the column, parentRow the row the parent was put
        // on, and childType says whether the node is above (1), below (2) or at the middle (0) of
        // its parent's children.
        LOG.info("setNodesInfo level:{}, childType:{}, parentRow:{}",level,childType,parentRow);

        // 子节点需要获取自身最大占多少行，兄弟节点占多少行，父级设置初始位置，通过子级自己去判断多少行和上下级
        int maxRows = getMaxRows(wfFlowNode);
        // brotherNodeRows is this node's index among its first parent's children.
        int brotherNodeRows = getBrotherNodeRows(wfFlowNode);
        // The centre of the node's own span; only the root keeps this value, the other branches
        // recompute it.
        int middleInt = maxRows >> 1;

        LOG.info("setNodesInfo maxRows:{}, brotherNodeRows:{}, middleInt:{}",maxRows,brotherNodeRows,middleInt);

        // 设置开始节点即根节点
        if(level == 0){
            // 设置开始节点
            setBeginNodeInfo(wfFlowNode,nodeAllList,middleInt);
        }else {
            // 父节点数量大于1为合流节点，只在最后一个父节点处理
            int parentNodesSize = getParentNode(wfFlowNode).size();
            // A merge node is placed only when reached from its last recorded parent; earlier
            // arrivals return without placing it or its children.
            if(parentNodesSize>1){
                if(!parentFlowNode.equals(getParentNode(wfFlowNode).get(parentNodesSize - 1))){
                    return;
                }

                // The node covers the rows from its first parent's row to this last parent's row
                // and sits at their midpoint; precedence makes it firstParentNum + ((parentRow -
                // firstParentNum) >> 1), e.g. rows 1 and 5 give 3.
                int firstParentNum = getRowNum(getParentNode(wfFlowNode).get(0));
                // 从第一个父节点所在行到最后一个父节点所在行都需要填入
                middleInt = firstParentNum + (parentRow - firstParentNum >> 1);
                LOG.info("parentNodesSize morethan 1 middleInt:{}, firstParentNum:{}, parentRow:{}",middleInt,firstParentNum,parentRow);
                // Every row in that range gets a cell for this node in this column;
                // setMergeNodeInfo picks the code by row.
                for(int i = firstParentNum;i <= parentRow;i++){
                    setMergeNodeInfo(wfFlowNode,nodeAllList, middleInt, i, level, parentRow, firstParentNum);
                }
            }else {
                // Single parent: the span used for the first sibling depends on whether the
                // parent's children share a merge target, form partial groups, or neither.
                WFFlowNode parentFlowElement = getParentNode(wfFlowNode).get(0);
                boolean isMerge = checkMergeCode(parentFlowElement);
                // 获取相同的合流分组
                List<List<WFFlowNode>> mergeGroup = getMergeGroup(parentFlowElement);
                int parentMaxRows;
                if (isMerge) {
                    parentMaxRows = getMaxRowsWithFirstMergeNode(parentFlowElement);
                    maxRows = getMaxRowsWithFirstMergeNode(parentFlowElement.getNextNodes().get(0));

                }else if(parentFlowElement.getNextNodes().size() > 1
                        && mergeGroup.size() > 1
                        && mergeGroup.size() < getNextNodesWithoutAddNode(parentFlowElement).size()){
                    parentMaxRows = getMaxRows(parentFlowElement);
                    // 获取第一个分组下所有节点的最大深度(需要考虑父节点与该分组间距计算)
                    maxRows = getFirstChildNodeMaxRowWithSameMergeGroups(parentFlowElement, mergeGroup);
                }else {
                    parentMaxRows = getMaxRows(parentFlowElement);
                    maxRows = getMaxRows(parentFlowElement.getNextNodes().get(0));
                }
                // Starts at the top of the parent's span, moves to the centre of the first
                // sibling's span, then one row per earlier sibling. Example: parentRow 4, parent
                // span 5, first sibling span 1, third child: 4 - 2 + 0 + 2 = 4.
                middleInt = parentRow - (parentMaxRows>>1) + (maxRows>>1) + brotherNodeRows;
                LOG.info("parentNodesSize equals 1 middleInt:{}, maxRows:{}, parentMaxRows:{}, parentRow:{}",middleInt,maxRows,parentMaxRows,parentRow);
                // 虚拟节点
                if (getNodeType(wfFlowNode)>0) {
                    // 纵向虚拟节点与父节点同一行
                    if(getNodeType(wfFlowNode)==13){
                        middleInt = parentRow;
                    }
                    // A virtual node's cell code is its node type; it carries no name or status.
                    NodeInfo nodeInfo = new NodeInfo(getNodeType(wfFlowNode));
                    nodeAllList.get(middleInt).set(level,nodeInfo);
                }else if(childType == 1){ // 上游设置
                    // 设置上游节点
                    setUpNodeInfo(wfFlowNode,nodeAllList,middleInt,level);
                }else if(childType == 2){
                    // 设置下游节点
                    setDownNodeInfo(wfFlowNode,nodeAllList,middleInt,level);
                }else {
                    // 设置中游节点
                    setMiddleNodeInfo(wfFlowNode,nodeAllList,parentRow,level);
                    // 自己同父级同一行，所以跟父级一样
                    middleInt = parentRow;
                }
            }
        }
        // Virtual nodes recurse too: a type-13 node passes the parent's row to its single child.
        setNextNodesInfo(wfFlowNode,nodeAllList,level,middleInt);
    }

    // 处理下级节点
    private void setNextNodesInfo(WFFlowNode wfFlowNode,List<List<NodeInfo>> nodeAllList,int level,int middleInt){
        // 设置当前子节点的行排序数存在extProps中
        wfFlowNode.getExtProps().put(ROWNUM, middleInt);
        // Children split into upper (1), middle (0) and lower (2): of 5, indexes 0–1 upper, 2
        // middle, 3–4 lower; of 4, 0–1 upper and 2–3 lower. The row is saved as rowNum beforehand
        // because merge children read it from their first parent.
        for (int i=0;i<wfFlowNode.getNextNodes().size();i++) {
            int middle = wfFlowNode.getNextNodes().size() % 2 == 0 ? (wfFlowNode.getNextNodes().size() >> 1) - 1 : wfFlowNode.getNextNodes().size() >> 1;
            if(wfFlowNode.getNextNodes().size() % 2 == 0){
                if(i<=middle){
                    setNodesInfo(wfFlowNode.getNextNodes().get(i),nodeAllList, wfFlowNode,level+1,1, middleInt);
                }else {
                    setNodesInfo(wfFlowNode.getNextNodes().get(i),nodeAllList, wfFlowNode,level+1,2, middleInt);
                }
            }else {
                if(i<middle){
                    setNodesInfo(wfFlowNode.getNextNodes().get(i),nodeAllList, wfFlowNode,level+1,1, middleInt);
                }else if(i>middle){
                    setNodesInfo(wfFlowNode.getNextNodes().get(i),nodeAllList, wfFlowNode,level+1,2, middleInt);
                }else {
                    // 中间位置childType
                    setNodesInfo(wfFlowNode.getNextNodes().get(i),nodeAllList, wfFlowNode,level+1,0, middleInt);
                }
            }
        }
    }

    // 计算当前节点在第一个父节点子节点中的位置
    private int getBrotherNodeRows(WFFlowNode flowNode){
        // Index among the first parent's next nodes, virtual siblings included; 0 when there is no
        // parent or the node is not found.
        int rows = 0;
        if(getParentNode(flowNode).size() == 0){
            return 0;
        }
        for (WFFlowNode wfFlowNode : getParentNode(flowNode).get(0).getNextNodes()) {
            if(wfFlowNode.equals(flowNode)){
                return rows;
            }
            rows++;
        }
        return 0;
    }

    /**
     * Swaps the entry in place, so the parent's position, and thus first and last parent, stays
     * the same; nothing changes if the old parent is not listed.
     */
    private void replaceParentNode(WFFlowNode wfFlowNode,WFFlowNode parentFlowNode,WFFlowNode replaceNode){
        if(wfFlowNode == null){
            return;
        }
        // 获取父节点数组,不存在则创建
        if(wfFlowNode.getExtProps().get(PARENTNODES) == null){
            List<WFFlowNode> parentNodes = Lists.newArrayListWithExpectedSize(10);
            wfFlowNode.getExtProps().put(PARENTNODES, parentNodes);
        }
        List<WFFlowNode> parentList = (List<WFFlowNode>) wfFlowNode.getExtProps().get(PARENTNODES);
        int indexParent = parentList.indexOf(parentFlowNode);
        if(indexParent > -1){
            parentList.set(indexParent,replaceNode);
        }
    }

    /**
     * Copies the localized name, node id, first custom param id, status entries and the whole
     * extProps map into the cell.
     */
    private void setNodeInfoProperties(WFFlowNode wfFlowNode,NodeInfo nodeInfo){
        if(wfFlowNode == null){
            return;
        }
        if(wfFlowNode.getName() != null){
            nodeInfo.setName(wfFlowNode.getName().getLocaleValue());
        }
        nodeInfo.setNodeId(wfFlowNode.getId());
        if(!CollectionUtils.isEmpty(wfFlowNode.getCustomParams())){
            nodeInfo.setId(wfFlowNode.getCustomParams().get(0).getId());
        }
        nodeInfo.setNodeInfo(getNodeStatusInfo(wfFlowNode));
        nodeInfo.setExtProps(wfFlowNode.getExtProps());
    }

    /**
     * Builds a virtual node with a random UUID id, a fixed placeholder name and the given node
     * type.
     */
    private WFFlowNode getNewWFFlowNode(int nodeType){
        WFFlowNode tempFlowElement = new WFFlowNode();
        tempFlowElement.setName(LocaleString.fromMap(ImmutableMap.of(Lang.zh_CN.toString(), "temp")));
        tempFlowElement.setId(UUID.randomUUID().toString());
        tempFlowElement.getExtProps().put(NODETYPE,nodeType);
        return tempFlowElement;
    }

    /**
     * The root goes to column 0 on the centre row of its span, with one code for a splitting start
     * and another for a single-successor start.
     */
    private void setBeginNodeInfo(WFFlowNode wfFlowNode,List<List<NodeInfo>> nodeAllList, int middleInt) {
        NodeInfo nodeInfo;
        if(wfFlowNode.getNextNodes().size() > 1){
            nodeInfo = new NodeInfo(18);
        }else {
            nodeInfo = new NodeInfo(16);
        }
        setNodeInfoProperties(wfFlowNode, nodeInfo);
        nodeAllList.get(middleInt).set(0,nodeInfo);
    }

    /**
     * Picks a code for one row of a merge node's span: the midpoint row's code depends on whether
     * it is also the first row and on the node's successors, the first and last rows get edge
     * codes, and rows between a filler code. Every cell carries the node's properties.
     */
    private void setMergeNodeInfo(WFFlowNode wfFlowNode,List<List<NodeInfo>> nodeAllList, int middleInt,int index, int level,int parentRow, int firstParentNum) {
        NodeInfo nodeInfo;
        if(index == middleInt){
            if(index == firstParentNum
                    && wfFlowNode.getNextNodes().size() == 1
                    && ENDNONEEVENT.equals(wfFlowNode.getNextNodes().get(0).getType())){
                // 合流节点在首行且后续是结束节点
                nodeInfo = new NodeInfo(25);
            }else if(index == firstParentNum
                    && wfFlowNode.getNextNodes().size() == 1
                    && !ENDNONEEVENT.equals(wfFlowNode.getNextNodes().get(0).getType())){
                // 合流节点在首行且后续是单节点
                nodeInfo = new NodeInfo(10);
            }else if(index == firstParentNum && wfFlowNode.getNextNodes().size() != 1){
                nodeInfo = new NodeInfo(8);
            }else if(wfFlowNode.getNextNodes().size() == 1
                    && ENDNONEEVENT.equals(wfFlowNode.getNextNodes().get(0).getType())){
                // 后续是结束节点
                nodeInfo = new NodeInfo(19);
            }else if(wfFlowNode.getNextNodes().size() == 1
                    && !ENDNONEEVENT.equals(wfFlowNode.getNextNodes().get(0).getType())){
                // 后续是单节点
                nodeInfo = new NodeInfo(21);
            }else {
                nodeInfo = new NodeInfo(4);
            }
        }
        else if(index == firstParentNum){
            nodeInfo = new NodeInfo(24);
        }else if(index == parentRow){
            nodeInfo = new NodeInfo(15);
        }
        else {
            nodeInfo = new NodeInfo(14);
        }
        setNodeInfoProperties(wfFlowNode, nodeInfo);
        nodeAllList.get(index).set(level,nodeInfo);
    }


    // 设置上游节点
    private void setUpNodeInfo(WFFlowNode wfFlowNode,List<List<NodeInfo>> nodeAllList, int middleInt, int level) {
        // For nodes above the middle, the code depends on successor count, whether the node is its
        // first parent's first child and whether its single successor is the end node; virtual
        // nodes use their type, other nodes without successors keep 0.
        NodeInfo nodeInfo = new NodeInfo(0);
        if(wfFlowNode.getNextNodes().size() == 1){
            // 是否为父节点的第一个子节点
            if(getParentNode(wfFlowNode).get(0).getNextNodes().get(0).equals(wfFlowNode)){
                // 后续是end节点
                if(ENDNONEEVENT.equals(wfFlowNode.getNextNodes().get(0).getType())){
                    nodeInfo = new NodeInfo(25);
                }else {
                    nodeInfo = new NodeInfo(10);
                }
            }
            else {
                if(ENDNONEEVENT.equals(wfFlowNode.getNextNodes().get(0).getType())){
                    nodeInfo = new NodeInfo(19);
                }else {
                    nodeInfo = new NodeInfo(21);
                }
            }
        }else if(wfFlowNode.getNextNodes().size() > 1){
            // 多并行的首个
            if(getParentNode(wfFlowNode).get(0).getNextNodes().get(0).equals(wfFlowNode)){
                nodeInfo = new NodeInfo(8);
            }else {
                nodeInfo = new NodeInfo(4);
            }
        }else {
            if (getNodeType(wfFlowNode)>0) {
                nodeInfo = new NodeInfo(getNodeType(wfFlowNode));
            }
        }
        setNodeInfoProperties(wfFlowNode, nodeInfo);
        nodeAllList.get(middleInt).set(level,nodeInfo);
    }

    // 设置下游节点
    private void setDownNodeInfo(WFFlowNode wfFlowNode,List<List<NodeInfo>> nodeAllList, int middleInt, int level) {
        // Mirror of setUpNodeInfo for nodes below the middle, checking for the first parent's last
        // child instead of its first.
        NodeInfo nodeInfo = new NodeInfo(0);
        if(wfFlowNode.getNextNodes().size() == 1){
            // 是否为父节点的最后一个子节点
            if(getParentNode(wfFlowNode).get(0).getNextNodes().get(getParentNode(wfFlowNode).get(0).getNextNodes().size()-1).equals(wfFlowNode)){
                // 后续是end节点
                if(ENDNONEEVENT.equals(wfFlowNode.getNextNodes().get(0).getType())){
                    nodeInfo = new NodeInfo(26);
                }else {
                    nodeInfo = new NodeInfo(9);
                }
            }
            else {
                if(ENDNONEEVENT.equals(wfFlowNode.getNextNodes().get(0).getType())){
                    nodeInfo = new NodeInfo(19);
                }else {
                    nodeInfo = new NodeInfo(21);
                }
            }
        }else if(wfFlowNode.getNextNodes().size() > 1){
            // 多并行的最后一个
            if(getParentNode(wfFlowNode).get(0).getNextNodes().get(getParentNode(wfFlowNode).get(0).getNextNodes().size()-1).equals(wfFlowNode)){
                nodeInfo = new NodeInfo(7);
            }else {
                nodeInfo = new NodeInfo(4);
            }
        }else {
            if (getNodeType(wfFlowNode)>0) {
                nodeInfo = new NodeInfo(getNodeType(wfFlowNode));
            }
        }
        setNodeInfoProperties(wfFlowNode, nodeInfo);
        nodeAllList.get(middleInt).set(level,nodeInfo);
    }

    /**
     * A middle node shares its parent's row; the code depends on split versus single successor,
     * whether that successor is the end node and whether the node has one or several parents. A
     * node with no successors keeps 0.
     */
    private void setMiddleNodeInfo(WFFlowNode wfFlowNode,List<List<NodeInfo>> nodeAllList, int parentRow, int level) {
        NodeInfo nodeInfo = new NodeInfo(0);
        if(wfFlowNode.getNextNodes().size() > 1 && getParentNode(wfFlowNode).size() == 1){
            // 分流节点
            nodeInfo = new NodeInfo(20);
        }else if(wfFlowNode.getNextNodes().size() > 1 && getParentNode(wfFlowNode).size() > 1){
            // 分流且合流节点
            nodeInfo = new NodeInfo(4);
        }else if(wfFlowNode.getNextNodes().size() == 1
                && !ENDNONEEVENT.equals(wfFlowNode.getNextNodes().get(0).getType())
                && getParentNode(wfFlowNode).size() == 1){
            // 单节点，后续非结束节点
            nodeInfo = new NodeInfo(1);
        }else if(wfFlowNode.getNextNodes().size() == 1 && ENDNONEEVENT.equals(wfFlowNode.getNextNodes().get(0).getType()) && getParentNode(wfFlowNode).size() == 1){
            // 单节点，后续是结束节点
            nodeInfo = new NodeInfo(17);
        }else if(wfFlowNode.getNextNodes().size() == 1
                && !ENDNONEEVENT.equals(wfFlowNode.getNextNodes().get(0).getType())
                && getParentNode(wfFlowNode).size() > 1){
            // 合流节点，后续非结束节点
            nodeInfo = new NodeInfo(21);
        }else if(wfFlowNode.getNextNodes().size() == 1
                && ENDNONEEVENT.equals(wfFlowNode.getNextNodes().get(0).getType())
                && getParentNode(wfFlowNode).size() > 1){
            // 合流节点，后续是结束节点
            nodeInfo = new NodeInfo(19);
        }
        setNodeInfoProperties(wfFlowNode, nodeInfo);
        nodeAllList.get(parentRow).set(level,nodeInfo);
    }

    // 设置分流合流节点关系
    private void setMergeFlowNodes(WFFlowNode wfFlowNode) {
        // Post-order pass: a single-successor node whose successor has several parents records it,
        // and every node then absorbs its children's sets. Example: S->[A,B], A->M, B->M gives A
        // and B {M} plus M's own set, and S their union. Parent lists must already exist.
        if(ENDNONEEVENT.equals(wfFlowNode.getType())){
            return;
        }

        // 校验单节点后续是合流节点
        if(wfFlowNode.getNextNodes().size() == 1 && !ENDNONEEVENT.equals(wfFlowNode.getNextNodes().get(0).getType())
                && getParentNode(wfFlowNode.getNextNodes().get(0)).size() > 1){
            // 记录下当前有合流节点的节点
            setMergeNode(wfFlowNode,wfFlowNode.getNextNodes().get(0));
        }

        // A node reached over several paths is processed again each time; sets make the repeats
        // harmless.
        for (WFFlowNode childNode : wfFlowNode.getNextNodes()) {
            setMergeFlowNodes(childNode);
            // 存储子节点的合流节点属性
            getMergeNode(wfFlowNode).addAll(getMergeNode(childNode));
        }
    }

    /**
     * Creates and stores an empty set on first use, so callers always get a stored, non-null set.
     */
    private Set<WFFlowNode> getMergeNode(WFFlowNode wfFlowNode){
        if(wfFlowNode.getExtProps().get(MERGENODE) == null){
            wfFlowNode.getExtProps().remove(MERGENODE);
            wfFlowNode.getExtProps().put(MERGENODE,new LinkedHashSet<>(16));
        }
        return (Set<WFFlowNode>) wfFlowNode.getExtProps().get(MERGENODE);
    }

    private void setMergeNode(WFFlowNode wfFlowNode ,WFFlowNode mergeNode){
        if(wfFlowNode.getExtProps().get(MERGENODE) == null){
            wfFlowNode.getExtProps().remove(MERGENODE);
            wfFlowNode.getExtProps().put(MERGENODE,new LinkedHashSet<>(16));
        }
        ((Set<WFFlowNode>) wfFlowNode.getExtProps().get(MERGENODE)).add(mergeNode);
    }

    // 从左至右按合流节点对子节点分组，过滤虚拟节点
    // 与前一个节点的合流节点互不包含，或当前节点没有合流节点时，开始新的一组
    private List<List<WFFlowNode>> getMergeGroup(WFFlowNode wfFlowNode) {
        List<List<WFFlowNode>> mergeGroup = Lists.newArrayListWithExpectedSize(10);
        List<WFFlowNode> sameGroup = Lists.newArrayListWithExpectedSize(10);

        WFFlowNode tempNode = null;
        for (WFFlowNode childNode : wfFlowNode.getNextNodes()) {
            // Virtual children are skipped, so they neither join nor split a group.
            if(getNodeType(childNode)==0){
                // 如果前面有元素，且合并节点不相同
                boolean notSameGroup = tempNode!=null&&
                        (!org.apache.commons.collections.CollectionUtils.isEqualCollection(getMergeNode(childNode),getMergeNode(tempNode))
                        && !getMergeNode(tempNode).containsAll(getMergeNode(childNode))
                        && !getMergeNode(childNode).containsAll(getMergeNode(tempNode)));
                // A child with an empty merge set always starts a new group once the current group
                // has members.
                if((getMergeNode(childNode) == null || CollectionUtils.isEmpty(getMergeNode(childNode))) && !CollectionUtils.isEmpty(sameGroup)){
                    notSameGroup = true;
                }
                // Only the previous real child is compared. Example: sets {M}, {M,N}, {N}, {P}
                // give [[1,2,3],[4]], since equal or nested neighbours stay together.
                if(notSameGroup){
                    mergeGroup.add(sameGroup);
                    sameGroup = Lists.newArrayListWithExpectedSize(10);
                }
                sameGroup.add(childNode);
                tempNode = childNode;
            }

        }
        if(!org.apache.commons.collections.CollectionUtils.isEmpty(sameGroup)){
            mergeGroup.add(sameGroup);
        }

        return mergeGroup;
    }

    /**
     * Real children only: nodeType absent or 0.
     */
    private List<WFFlowNode> getNextNodesWithoutAddNode(WFFlowNode wfFlowNode){
        List<WFFlowNode> childNodes = Lists.newArrayListWithExpectedSize(10);
        List<WFFlowNode> nextNodes = wfFlowNode.getNextNodes();
        for (WFFlowNode nextNode : nextNodes) {
            if(getNodeType(nextNode) == 0){
                childNodes.add(nextNode);
            }
        }
        return childNodes;
    }

    /**
     * Inserts a type-14 node at the index, shifting later siblings down by one; callers holding
     * indexes past that point must move them.
     */
    private void addTempNode(WFFlowNode linkedFlowElement,int count){
        // 在指定位置添加虚拟节点
        WFFlowNode tempFlowElement = new WFFlowNode();
        tempFlowElement.setName(LocaleString.fromMap(ImmutableMap.of(Lang.zh_CN.toString(), "temp")));
        tempFlowElement.setId(UUID.randomUUID().toString());
        tempFlowElement.getExtProps().put(NODETYPE,14);
        linkedFlowElement.getNextNodes().add(count,tempFlowElement);
        addParentNode(tempFlowElement, linkedFlowElement);
    }

    // group合并
    private void addMergeGroupNode(WFFlowNode linkedFlowElement, List<WFFlowNode> sameGroupNodes,List<List<WFFlowNode>> mergeGroup,int groupCount){
        // Pads around members spanning several rows, adding (span - 1) / 2 virtual nodes on a
        // side, e.g. span 5 gets 2. The first group pads below every member and above all but the
        // first, the last group above every member and below all but the last, middle groups on
        // both sides.
        if(groupCount == 0){
            int sameGroupCount = 0;
            // 第一组
            for (WFFlowNode childGroupNode : sameGroupNodes) {
                firstSameGroupAddNode(linkedFlowElement, childGroupNode,sameGroupCount);
                sameGroupCount++;
            }
        }else if(groupCount == mergeGroup.size()-1){
            // 最后一组
            int sameGroupCount = 0;
            for (WFFlowNode childGroupNode : sameGroupNodes) {
                // 在链表中的位置
                int indexChild = linkedFlowElement.getNextNodes().indexOf(childGroupNode);
                // 获取该节点横向最大的行数
                int childRow = getMaxRowsWithFirstMergeNode(childGroupNode);
                // 需要在上方或下方补齐的行数
                int needAddRows = childRow - 1 >> 1;
                // 获取需要填充虚拟节点的行数
                if(childRow > 1){
                    // Precedence makes needAddRows (childRow - 1) >> 1; inserting at indexChild +
                    // i keeps pushing the child down, so the nodes stack above it.
                    for(int i = 0;i < needAddRows;i++){
                        addTempNode(linkedFlowElement,indexChild+i);
                    }

                    // 除最后一个之外均需要补齐下方
                    if(sameGroupCount != sameGroupNodes.size() - 1){
                        // 子节点节点位置可能已经移动，重新获取
                        indexChild = linkedFlowElement.getNextNodes().indexOf(childGroupNode);
                        for(int i = 0;i < needAddRows;i++){
                            addTempNode(linkedFlowElement,indexChild+i+1);
                        }
                    }
                }
                sameGroupCount ++;
            }
        }else {
            for (WFFlowNode childGroupNode : sameGroupNodes) {
                // 在链表中的位置
                int indexChild = linkedFlowElement.getNextNodes().indexOf(childGroupNode);
                // 获取该节点横向最大的行数
                int childRow = getMaxRowsWithFirstMergeNode(childGroupNode);
                // 需要在上方或下方补齐的行数
                int needAddRows = childRow - 1 >> 1;
                // 获取需要填充虚拟节点的行数
                if(childRow > 1){
                    for(int i = 0;i < needAddRows;i++){
                        addTempNode(linkedFlowElement,indexChild+i);
                    }
                    // 子节点节点位置可能已经移动，重新获取
                    indexChild = linkedFlowElement.getNextNodes().indexOf(childGroupNode);
                    for(int i = 0;i < needAddRows;i++){
                        addTempNode(linkedFlowElement,indexChild+i+1);
                    }
                }
            }
        }
    }

    // 第一组的节点补齐，第一个节点只补齐下方
    private void firstSameGroupAddNode(WFFlowNode linkedFlowElement,WFFlowNode childGroupNode,int sameGroupCount){
        // 在链表中的位置
        int indexChild = linkedFlowElement.getNextNodes().indexOf(childGroupNode);
        // 获取该节点横向最大的行数
        int childRow = getMaxRowsWithFirstMergeNode(childGroupNode);
        // 需要在上方或下方补齐的行数
        int needAddRows = childRow - 1 >> 1;
        // 获取需要填充虚拟节点的行数
        if(childRow > 1){
            // 从第二个节点开始，需要补齐两边
            if(sameGroupCount > 0){
                // Only non-first members get nodes above, so the group's top member stays first.
                for(int i = 0;i < needAddRows;i++){
                    addTempNode(linkedFlowElement,indexChild+i);
                }
                // 子节点节点位置可能已经移动，重新获取
                indexChild = linkedFlowElement.getNextNodes().indexOf(childGroupNode);
            }

            // indexChild + i + 1 stacks each node directly below the member and the ones added
            // before.
            for(int i = 0;i < needAddRows;i++){
                addTempNode(linkedFlowElement,indexChild+i+1);
            }
        }
    }

    // 获取子节点第一组对应的父节点，与父节点之间的映射关系
    private int getFirstChildNodeMaxRowWithSameMergeGroups(WFFlowNode parentFlowElement,List<List<WFFlowNode>> mergeGroup){
        // 获取该分组下最大的行
        int tempRows = 0;
        // 该组下所有节点的行数
        int smallGroupAllRows = 0;
        // Gives setNodesInfo the span for the first sibling under partial grouping: the first
        // group's span (widest member or summed spans, whichever is larger, made odd) minus its
        // summed spans, plus the first child's first-merge span when above 1. Example: two one-row
        // members with a one-row merge node: sum 2, raised to 3, 3 - 2 = 1.
        for (WFFlowNode smallGroupNode : mergeGroup.get(0)) {
            tempRows = Math.max(tempRows,getMaxRows(smallGroupNode));
        }

        for (WFFlowNode smallGroupNode : mergeGroup.get(0)) {
            smallGroupAllRows += getMaxRowsWithFirstMergeNode(smallGroupNode);
        }
        // 最大行数，需要判断最大行是否取自该组所有分支数量
        tempRows = Math.max(tempRows,smallGroupAllRows);

        boolean isMaxRowFromSelf = false;
        // 最大行取自该组自身时，若与合流节点行数相同，则视为不是取自自身
        if(tempRows == smallGroupAllRows){
            // The span counts as coming from the group's own sum unless the merge node has the
            // same span.
            isMaxRowFromSelf = true;
            Set<WFFlowNode> mergeNode = getMergeNode(mergeGroup.get(0).get(0));
            int mergeNodeMaxRows = CollectionUtils.isEmpty(mergeNode) ? 0 :getMaxRows(mergeNode.iterator().next());
            // 合流节点也是取同一个值
            if(tempRows == mergeNodeMaxRows){
                isMaxRowFromSelf = false;
            }
        }

        // An even span is raised to odd so the group has a centre row.
        tempRows = tempRows%2 == 0 ? tempRows+1:tempRows;
        int maxRows = tempRows - smallGroupAllRows;
        // 加上父节点第一个子节点所占的行数
        int maxRowsWithFirstMergeNode = getMaxRowsWithFirstMergeNode(parentFlowElement.getNextNodes().get(0));
        maxRows += maxRowsWithFirstMergeNode > 1 ? maxRowsWithFirstMergeNode:0;
        if(!isMaxRowFromSelf){
            // When the span is not the group's own sum, an odd result is raised to even.
            maxRows = maxRows % 2 == 0 ? maxRows : maxRows + 1;
        }
        return maxRows;
    }

    /**
     * Pads a group whose middle node spans more rows than the group's summed spans. The first
     * group gets nodes only below its last member, the last group only above its first, middle
     * groups both. Returns -1 unless an index was recorded: the last group always records its top
     * padding, other groups only when chosen for the centring row.
     */
    private int addTempNodeWithMaxRowLargeCurrentGroupRow(WFFlowNode linkedFlowElement, List<WFFlowNode> sameGroupNodes,List<List<WFFlowNode>> mergeGroup,int groupCount,int groupAllRows,int needAddOneRowGroupCount,int maxRows){
        int indexLastAdd = -1;
        // 当前组需要添加的节点
        int addedGroupAllRows = groupAllRows;
        // The gap splits with the lower half rounded down, e.g. a gap of 3 gives 1 below and 2
        // above.
        int downAddNodeNums = (maxRows-addedGroupAllRows) >> 1;
        int upAddNodeNums = maxRows - addedGroupAllRows - downAddNodeNums;
        WFFlowNode firstNode = sameGroupNodes.get(0);
        WFFlowNode lastNode = sameGroupNodes.get(sameGroupNodes.size()-1);
        int indexFirst = linkedFlowElement.getNextNodes().indexOf(firstNode);
        int indexLast = linkedFlowElement.getNextNodes().indexOf(lastNode);
        // 按分组所在位置区分补齐方式
        if(groupCount == 0){
            // 第一组，仅添加最后一个节点的下方
            for(int i = 0;i < downAddNodeNums;i++){
                // Consecutive indexes after indexLast stack the nodes directly below the group.
                addTempNode(linkedFlowElement,indexLast+i+1);
                if(needAddOneRowGroupCount == groupCount){
                    indexLastAdd = indexLast+i+1;
                }
            }
        }else if(groupCount == mergeGroup.size()-1){
            // 最后一组
            for(int i = 0;i < upAddNodeNums;i++){
                // Inserting at indexFirst + i stacks nodes above the first member, which moves
                // down each time.
                addTempNode(linkedFlowElement,indexFirst+i);
                indexLastAdd = indexFirst+i;
            }
        }
        else {
            // 添加组上面空闲位置
            for(int i = 0;i < upAddNodeNums;i++){
                addTempNode(linkedFlowElement,indexFirst+i);
            }
            // 因为前面增加了点，所以需要在查询一次
            indexLast = linkedFlowElement.getNextNodes().indexOf(lastNode);
            // 添加组下面空闲位置
            for(int i = 0;i < downAddNodeNums;i++){
                addTempNode(linkedFlowElement,indexLast+i+1);
                if(needAddOneRowGroupCount == groupCount){
                    indexLastAdd = indexLast+i+1;
                }
            }
        }
        return indexLastAdd;
    }

    // 补齐上下方节点
    private void addTempNodeWithNoMergeGroup(WFFlowNode linkedFlowElement,int middleCurrent, boolean needAddOneRow,boolean isMerge){
        // count tracks the current position in the live list, kept in step with every insertion,
        // while copyListCount is the child's index in the snapshot.
        int count = 0;
        int copyListCount = 0;
        CopyOnWriteArrayList<WFFlowNode> copyOnWriteFlowNodes = new CopyOnWriteArrayList<>(linkedFlowElement.getNextNodes());
        for (WFFlowNode nextNode : copyOnWriteFlowNodes) {
            // 需要补一行时，在中间位置添加虚拟节点
            if(copyListCount == middleCurrent && needAddOneRow){
                // The centring node goes before the child at index middleCurrent, e.g. between two
                // one-row children, whose even total of 2 becomes 3 rows.
                addTempNode(linkedFlowElement,count);
                count ++;
            }

            // 获取该节点需要直接填充的行数
            int maxRows = isMerge ? getMaxRowsWithFirstMergeNode(nextNode): getMaxRows(nextNode);
            // middle is half the span rounded up, e.g. span 5 gives 3, so 2 padding rows per side;
            // spans 0 and 1 need none.
            int middle = maxRows + 1 >> 1;

            if(middle > 1){
                // 第一个节点只补齐下方
                if(copyListCount == 0){
                    // The top child is padded only below, so it stays at the parent's first slot.
                    for(int i = 0;i < middle-1;i++){
                        // 在本节点后补齐
                        addTempNode(linkedFlowElement,count+1);
                        count ++;
                    }
                }else if(copyListCount == copyOnWriteFlowNodes.size()-1){
                    // The bottom child is padded only above, so it stays last.
                    for(int i = 0;i < middle-1;i++){
                        // 在本节点前补齐
                        addTempNode(linkedFlowElement,count);
                        count ++;
                    }
                }else {
                    // Middle children loop over the span and skip index middle - 1, which the
                    // child itself takes; earlier indexes insert above and later ones below, e.g.
                    // span 3 gives one node on each side.
                    for(int i = 0;i < maxRows;i++){
                        // 直至目标节点前面
                        if(i < middle-1){
                            addTempNode(linkedFlowElement,count);
                            count ++;
                        }
                        else if(i > middle-1){
                            addTempNode(linkedFlowElement,count+1);
                            count ++;
                        }
                    }
                }
            }

            // Steps past the child itself in the live list.
            count++;
            copyListCount ++;
        }

    }

}
