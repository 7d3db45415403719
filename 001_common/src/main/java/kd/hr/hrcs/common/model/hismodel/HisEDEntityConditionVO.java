/*
 * One join condition between two neighbouring entities in a dependency chain: a property of the
 * left entity is equal to one of the right entity, and both are set through setters.
 */
package kd.hr.hrcs.common.model.hismodel;

/**
 * 实体依赖条件：左实体字段 = 右实体字段
 */
public class HisEDEntityConditionVO {

    private String leftProp;

    private String rightProp;

    public String getLeftProp() {
        return leftProp;
    }

    public void setLeftProp(String leftProp) {
        this.leftProp = leftProp;
    }

    public String getRightProp() {
        return rightProp;
    }

    public void setRightProp(String rightProp) {
        this.rightProp = rightProp;
    }
}
