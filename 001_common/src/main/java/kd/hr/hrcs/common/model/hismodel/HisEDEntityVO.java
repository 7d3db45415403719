/*
 * One entity in a dependency chain, with its identifier, number and name, plus the relation that
 * ties it to the entity before it.
 */
package kd.hr.hrcs.common.model.hismodel;

/**
 * 依赖链中的一个实体，及其与前一个实体的依赖关系
 */
public class HisEDEntityVO {

    // 实体标识
    private String entity;

    private String entityNum;

    private String entityName;

    private HisEDEntityRelVO edEntityRel;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public HisEDEntityRelVO getEdEntityRel() {
        return edEntityRel;
    }

    /**
     * entity and entityNum are separate fields set independently; the relation is stored by
     * reference, so later changes to that object show through here.
     */
    public void setEdEntityRel(HisEDEntityRelVO edEntityRel) {
        this.edEntityRel = edEntityRel;
    }
}
