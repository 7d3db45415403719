package kd.hr.hrcs.common.constants.hismodel;

/**
 * 实体依赖常量
 */
public interface HisEntityDependentConstants {

    // 实体依赖单据（name）
    String ENTITY_DEPENDENT = "hrcs_entitydependent";

    // 依赖链中的实体：ed（实体依赖单据）, row（组号）, seq（链中顺序）, entity（实体编码）, entityname
    String ED_ENTITY = "hrcs_edentity";

    // 相邻实体的依赖关系：ed, row, leftentity, rightentity, 分录 conditionentry：leftprop, rightprop
    String ED_ENTITY_REL = "hrcs_edentityrel";
}
