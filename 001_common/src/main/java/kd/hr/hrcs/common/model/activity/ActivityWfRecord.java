/*
 * One approval record of a workflow node, holding its node id, message, result and approval time
 * in milliseconds. Setters fill these fields, and the one-argument constructor can also set the
 * node id.
 */
package kd.hr.hrcs.common.model.activity;

import java.io.Serializable;

/**
 * 工作流节点的一条审批记录
 */
public class ActivityWfRecord implements Serializable {
    private static final long serialVersionUID = 4190865187032287301L;

    // 流程节点id
    private String activityId;
    private String message;
    private String result;
    // 审批时间（毫秒）
    private long inFormatTime;

    /**
     * Leaves every field at its default: null strings and an approval time of 0.
     */
    public ActivityWfRecord() {
    }

    public ActivityWfRecord(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public long getInFormatTime() {
        return inFormatTime;
    }

    public void setInFormatTime(long inFormatTime) {
        this.inFormatTime = inFormatTime;
    }

    @Override
    public String toString() {
        // Prints the node id and the result joined by a colon, e.g. "n1:approve"; a field that was
        // never set appears as "null".
        return activityId + ":" + result;
    }
}
