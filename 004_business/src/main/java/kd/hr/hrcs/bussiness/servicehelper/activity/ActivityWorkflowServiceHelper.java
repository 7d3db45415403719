/*
 * Handles a workflow reaching an activity node: notify turns the node's approvers into an activity
 * task through ActivityInsServiceHelper, and the other two public methods build or fill the
 * business data package for that activity. invokePlugin and generateMappingDynamicObject both
 * resolve the activity's scheme entry through schemeEntry, which throws IllegalArgumentException
 * when the scheme number, version and activity give no scheme. Both start from the package passed
 * in, or from an empty one made by newBizData when it is null. invokePlugin lets the scheme's
 * plugins replace the package in turn, while generateMappingDynamicObject copies fields into it
 * from the business bill. No state is kept between calls.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 工作流到达活动节点时的处理：生成活动实例、业务数据包、调用方案配置的插件
 */
public class ActivityWorkflowServiceHelper {

    // 未绑定业务对象时业务数据包的实体
    private static final String DEFAULT_BIZ_DATA = "hrcs_activitybizdata";

    /**
     * 生成节点的活动实例，处理人为节点审批人
     */
    public static OperationResult notify(String nodeId, String bizBillId, String bizEntityNumber, String bizBillNumber,
        Long creatorId, Long activityId, String schemeVer, String schemeNum, String bindBizKey, String bindLayoutId,
        List<Long> approverList, Long wfProDefId, Long wfCurTaskId, Long wfProInsId) {
        // A null approver list becomes an empty array, so the task is still generated, only with
        // no approvers, instead of toArray failing on null.
        Long[] approvers = approverList == null ? new Long[0] : approverList.toArray(new Long[0]);
        return ActivityInsServiceHelper.generateActivityTask(nodeId, creatorId, bizBillId, bizBillNumber,
            bizEntityNumber, null, null, bindBizKey, bindLayoutId, wfProDefId, wfProInsId, wfCurTaskId, schemeNum,
            schemeVer, activityId, approvers);
    }

    /**
     * 调用方案中该活动的插件（pluginType：0 生成实例前，1 生成实例后），参数 businessObject 为业务数据包，
     * 插件返回的数据包替换之
     */
    public static DynamicObject invokePlugin(String bizBillId, Long activityId, String schemeVer, String schemeNum,
        String pluginType, DynamicObject businessObject) {
        DynamicObject entry = schemeEntry(schemeNum, schemeVer, activityId);
        // With no package passed in, an empty one of the activity's bound entity is created, so
        // the plugins always receive a non-null object.
        DynamicObject result = businessObject == null ? newBizData(entry) : businessObject;
        for (DynamicObject plugin : entry.getDynamicObjectCollection("pluginentry")) {
            // Only plugins whose stored plugintype string equals pluginType run, in the order of
            // the pluginentry rows; pluginType must not be null, since equals is called on it.
            if (!pluginType.equals(plugin.getString("plugintype"))) {
                continue;
            }
            HashMap<String, Object> param = new HashMap<>(2);
            param.put("businessObject", result);
            // Each plugin receives the current package under the key businessObject and is called
            // by its stored cloud, app, service and method.
            Object returned = DispatchServiceHelper.invokeBizService(plugin.getString("cloud"), plugin.getString("app"),
                plugin.getString("service"), plugin.getString("method"), param);
            // A return that is not a DynamicObject, such as null, keeps the current package; for
            // plugins A returning X and then B returning null, the result is X, and B was given X.
            if (returned instanceof DynamicObject) {
                result = (DynamicObject) returned;
            }
        }
        return result;
    }

    /**
     * 按方案中该活动的字段映射，从业务单据取值生成业务数据包
     */
    public static DynamicObject generateMappingDynamicObject(Long activityId, String schemeVer, String schemeNum,
        String bizBillId, DynamicObject businessObject) {
        DynamicObject entry = schemeEntry(schemeNum, schemeVer, activityId);
        DynamicObject result = businessObject == null ? newBizData(entry) : businessObject;
        // The bill's entity number comes from the bizkey of the latest activity task for this bill
        // and activity; with no task, or no bill found, no mapping is applied and the package is
        // returned as it came.
        DynamicObject ins = ActivityInsServiceHelper.getLatestActivityTask(bizBillId, activityId);
        DynamicObject bill = ins == null ? null : BusinessDataServiceHelper.loadSingle(bizBillId, ins.getString("bizkey"));
        if (bill != null) {
            for (DynamicObject mapping : entry.getDynamicObjectCollection("fieldmapping")) {
                // Each mapping row copies the bill's sourcefield value into the package's
                // targetfield; two rows with the same target leave the value of the later row.
                result.set(mapping.getString("targetfield"), bill.get(mapping.getString("sourcefield")));
            }
        }
        return result;
    }

    private static DynamicObject schemeEntry(String schemeNum, String schemeVer, Long activityId) {
        DynamicObject scheme = ActivitySchemeServiceHelper.getByNumberAndVersionAndActivityId(null, schemeNum,
            schemeVer, activityId);
        if (scheme == null) {
            throw new IllegalArgumentException("no activity " + activityId + " in scheme " + schemeNum + "$$" + schemeVer);
        }
        // The scheme was looked up by activity id, and only the first row of its actschemeentry is
        // read as that activity's entry.
        return scheme.getDynamicObjectCollection("actschemeentry").get(0);
    }

    /**
     * 空的业务数据包：绑定的业务对象（实体编码即其主键），未绑定时为 hrcs_activitybizdata
     */
    private static DynamicObject newBizData(DynamicObject schemeEntry) {
        List<DynamicObject> actInfo = schemeEntry.getDynamicObjectCollection("actinfo");
        // The bound business object is read from the first actinfo row only; an empty actinfo
        // counts as unbound.
        Object bizObj = actInfo.isEmpty() ? null : actInfo.get(0).get("actbizobj");
        // A basedata value gives its primary key as the entity number, so a bound object whose key
        // is abc_bill yields a new abc_bill object; a raw value is used as its string, and null
        // falls back to DEFAULT_BIZ_DATA.
        String entity = bizObj instanceof DynamicObject ? String.valueOf(((DynamicObject) bizObj).getPkValue())
            : bizObj == null ? DEFAULT_BIZ_DATA : String.valueOf(bizObj);
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }
}
