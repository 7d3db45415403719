/*
 * Describes the link between two adjacent entities of a dependency chain: the left and right
 * entity numbers and names, the group and dependency bill it belongs to, and the field conditions
 * that join them. The objects nest as HisEntityDependentVO, then its HisEDEntityVO list, then each
 * entity's HisEDEntityRelVO, then that relation's HisEDEntityConditionVO list. All fields start
 * null and are filled through setters.
 */
package kd.hr.hrcs.common.model.hismodel;

import java.util.List;

/**
 * 依赖链中相邻两个实体的依赖关系
 */
public class HisEDEntityRelVO {

    private String leftEntityNum;

    private String rightEntityNum;

    private String leftEntityName;

    private String rightEntityName;

    // 所在组
    private String row;

    // 所在实体依赖单据
    private String edId;

    private String edName;

    private List<HisEDEntityConditionVO> conditionList;

    public String getLeftEntityNum() {
        return leftEntityNum;
    }

    public void setLeftEntityNum(String leftEntityNum) {
        this.leftEntityNum = leftEntityNum;
    }

    public String getRightEntityNum() {
        return rightEntityNum;
    }

    public void setRightEntityNum(String rightEntityNum) {
        this.rightEntityNum = rightEntityNum;
    }

    public String getLeftEntityName() {
        return leftEntityName;
    }

    public void setLeftEntityName(String leftEntityName) {
        this.leftEntityName = leftEntityName;
    }

    public String getRightEntityName() {
        return rightEntityName;
    }

    public void setRightEntityName(String rightEntityName) {
        this.rightEntityName = rightEntityName;
    }

    /**
     * row and edId repeat the group number and dependency bill id that HisEntityDependentVO also
     * holds; nothing here keeps the two objects in step.
     */
    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public String getEdId() {
        return edId;
    }

    public void setEdId(String edId) {
        this.edId = edId;
    }

    public String getEdName() {
        return edName;
    }

    public void setEdName(String edName) {
        this.edName = edName;
    }

    public List<HisEDEntityConditionVO> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<HisEDEntityConditionVO> conditionList) {
        this.conditionList = conditionList;
    }
}
