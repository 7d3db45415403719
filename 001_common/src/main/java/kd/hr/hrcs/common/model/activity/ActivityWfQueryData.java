/*
 * Bundles the workflow view of one bill: approval records grouped by approval type, activity ids
 * mapped to flow node ids, and runtime activity parameters; each part is null until its setter
 * runs.
 */
package kd.hr.hrcs.common.model.activity;

import java.util.List;
import java.util.Map;

/**
 * 单据工作流的活动查询数据
 */
public class ActivityWfQueryData {

    // 审批类型 -> 审批记录
    private Map<String, List<ActivityWfRecord>> activityAuditData;

    // 活动id -> 流程节点id，按流程执行顺序
    private Map<String, String> wfActivityIdMap;

    // 运行时活动参数
    private List<ProcessSelectParam> processSelectParams;

    public Map<String, List<ActivityWfRecord>> getActivityAuditData() {
        return activityAuditData;
    }

    public void setActivityAuditData(Map<String, List<ActivityWfRecord>> activityAuditData) {
        this.activityAuditData = activityAuditData;
    }

    public Map<String, String> getWfActivityIdMap() {
        return wfActivityIdMap;
    }

    /**
     * Map does not keep order by itself, so the execution order noted on the field holds only if
     * the caller passes an ordered map such as LinkedHashMap.
     */
    public void setWfActivityIdMap(Map<String, String> wfActivityIdMap) {
        this.wfActivityIdMap = wfActivityIdMap;
    }

    public List<ProcessSelectParam> getProcessSelectParams() {
        return processSelectParams;
    }

    public void setProcessSelectParams(List<ProcessSelectParam> processSelectParams) {
        this.processSelectParams = processSelectParams;
    }
}
