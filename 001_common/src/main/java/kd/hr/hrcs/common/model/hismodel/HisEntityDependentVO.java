/*
 * One group of dependency chains in an entity dependency bill: group number, bill id and name, and
 * the ordered list of entities in which each one depends on the one before it.
 */
package kd.hr.hrcs.common.model.hismodel;

import java.util.List;

/**
 * 实体依赖单据中的一组依赖链
 */
public class HisEntityDependentVO {

    // 组号
    private String row;

    // 实体依赖单据
    private String edId;

    private String edName;

    // 依赖链，后一个实体依赖前一个实体
    private List<HisEDEntityVO> edEntityList;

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

    public List<HisEDEntityVO> getEdEntityList() {
        return edEntityList;
    }

    /**
     * The list is stored as given, so its order is the dependency order that callers see.
     */
    public void setEdEntityList(List<HisEDEntityVO> edEntityList) {
        this.edEntityList = edEntityList;
    }
}
