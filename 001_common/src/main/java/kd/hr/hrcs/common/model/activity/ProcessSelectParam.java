/*
 * Parameters of one activity node, returned to callers as a Map built from its JavaBean getters;
 * every flag is kept as a String and the node id as a primitive long.
 */
package kd.hr.hrcs.common.model.activity;

import java.io.Serializable;

/**
 * 活动节点参数（每个属性都有 getter，服务按 JavaBean 转成 Map 返回）
 */
public class ProcessSelectParam implements Serializable {
    private static final long serialVersionUID = -2383296384460471325L;

    /**
     * Primitive long, so it reads 0 until set and can never be null.
     */
    private long activityId;
    private String activityName;
    // 是否必须节点
    private String isMustNode;
    // 运行时活动状态，1 表示保留
    private String delStatus;
    // 是否存在运行时实例
    private String isExampleExist;
    // 是否为流程节点
    private String isProcessNode;
    // 是否为待走节点
    private String isInNodeAfter;
    // 审批状态
    private String activityStatus;

    public long getActivityId() {
        return activityId;
    }

    /**
     * Takes a primitive long; passing a Long that holds null throws NullPointerException on
     * unboxing.
     */
    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    /**
     * Bean introspection drops the get prefix and lowercases the first letter, so getIsMustNode
     * becomes the Map key isMustNode; renaming any getter here renames its key for every caller of
     * the service.
     */
    public String getIsMustNode() {
        return isMustNode;
    }

    public void setIsMustNode(String isMustNode) {
        this.isMustNode = isMustNode;
    }

    public String getDelStatus() {
        return delStatus;
    }

    public void setDelStatus(String delStatus) {
        this.delStatus = delStatus;
    }

    public String getIsExampleExist() {
        return isExampleExist;
    }

    public void setIsExampleExist(String isExampleExist) {
        this.isExampleExist = isExampleExist;
    }

    public String getIsProcessNode() {
        return isProcessNode;
    }

    public void setIsProcessNode(String isProcessNode) {
        this.isProcessNode = isProcessNode;
    }

    public String getIsInNodeAfter() {
        return isInNodeAfter;
    }

    public void setIsInNodeAfter(String isInNodeAfter) {
        this.isInNodeAfter = isInNodeAfter;
    }

    public String getActivityStatus() {
        return activityStatus;
    }

    public void setActivityStatus(String activityStatus) {
        this.activityStatus = activityStatus;
    }
}
