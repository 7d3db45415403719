/*
 * Maps each decision type of a grouped approval record to an activity node status code from "1" to
 * "5".
 */
package kd.hr.hrcs.common.model.activity;

/**
 * 工作流审批记录的分组决策类型，及其对应的活动节点状态
 */
public enum WFGroupDecisionTypeEnum {
    // 已同意
    APPROVE("approve", "1"),
    // 待走
    WILL_RUNNING("willRunning", "2"),
    // 审批中
    WAIT("wait", "3"),
    // 已驳回
    REJECT("reject", "4"),
    // 已终止
    TERMINATE("terminate", "5");

    private final String type;
    private final String status;

    WFGroupDecisionTypeEnum(String type, String status) {
        this.type = type;
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Scans the five constants in order; e.g. "wait" returns "3", while an unknown or null type
     * returns null.
     */
    public static String getStatusByType(String type) {
        for (WFGroupDecisionTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value.status;
            }
        }
        return null;
    }
}
