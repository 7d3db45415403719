/*
 * Helpers over workflow approval records of an activity. One decides from records grouped by
 * decision type whether a bill is still waiting to be submitted. The others pick the newest record
 * of a workflow node.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity.util;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.hr.hrcs.common.model.activity.ActivityWfRecord;
import kd.hr.hrcs.common.model.activity.WFGroupDecisionTypeEnum;

/**
 * 活动与工作流审批记录的公共方法
 */
public class ActivityCommonUtil {

    /**
     * 待提交：单据还没有任何同意、审批中、驳回、终止的审批记录
     */
    public static boolean isWaitSubmit(Map<String, List<ActivityWfRecord>> auditIdData) {
        for (WFGroupDecisionTypeEnum type : new WFGroupDecisionTypeEnum[] {WFGroupDecisionTypeEnum.APPROVE,
            WFGroupDecisionTypeEnum.WAIT, WFGroupDecisionTypeEnum.REJECT, WFGroupDecisionTypeEnum.TERMINATE}) {
            // Records are keyed by each type's getType() text. A missing key or an empty list both
            // count as "no record of that type".
            List<ActivityWfRecord> records = auditIdData.get(type.getType());
            if (records != null && !records.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public static boolean activityRecordContainWfId(List<ActivityWfRecord> records, String wfId) {
        return getActivityRecordByWfId(records, wfId) != null;
    }

    /**
     * 节点最新的一条记录
     */
    public static ActivityWfRecord getActivityRecordByWfId(List<ActivityWfRecord> records, String wfId) {
        // A null list gives null, but a null wfId throws when records exist. Among matching
        // records, the one with the largest in-format time wins; for example, times 10 and 20 give
        // the record at 20.
        return records == null ? null : records.stream().filter(record -> wfId.equals(record.getActivityId()))
            .max(Comparator.comparingLong(ActivityWfRecord::getInFormatTime)).orElse(null);
    }
}
