/*
 * Rebuilds saved entity dependency chains into view objects. Entity rows are grouped by their
 * owning record id and row number, one HisEntityDependentVO per group. Each entity in a group gets
 * the relation row whose right entity is that entity, together with the relation's join
 * conditions.
 */
package kd.hr.hrcs.bussiness.service.hismodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityConditionVO;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityRelVO;
import kd.hr.hrcs.common.model.hismodel.HisEDEntityVO;
import kd.hr.hrcs.common.model.hismodel.HisEntityDependentVO;

/**
 * 实体依赖
 */
public class HisEntityDependentService {

    /**
     * 把保存的依赖链与依赖关系组装为每单据每组一个依赖链
     *
     * @param entities 依赖链中的实体（按组号、顺序）
     * @param entityRel 相邻实体的依赖关系
     * @return 可修改的列表
     */
    public List<HisEntityDependentVO> buildHisEntityDependentVOList(DynamicObject[] entities, DynamicObject[] entityRel) {
        // Keyed by record id and row joined with #, so record 100 row 2 gives 100#2; insertion
        // order keeps groups in the order their first entity arrives.
        Map<String, HisEntityDependentVO> groups = new LinkedHashMap<>();
        for (DynamicObject entity : entities) {
            String edId = entity.getString("ed.id");
            String row = entity.getString("row");
            HisEntityDependentVO group = groups.computeIfAbsent(edId + "#" + row, key -> {
                HisEntityDependentVO vo = new HisEntityDependentVO();
                vo.setEdId(edId);
                vo.setEdName(entity.getString("ed.name"));
                vo.setRow(row);
                vo.setEdEntityList(new ArrayList<>());
                return vo;
            });
            HisEDEntityVO edEntity = new HisEDEntityVO();
            edEntity.setEntity(entity.getString("entity"));
            // The entity field fills both the entity and its number.
            edEntity.setEntityNum(entity.getString("entity"));
            edEntity.setEntityName(entity.getString("entityname"));
            // Every relation is scanned for each entity; if several match, the last one wins.
            for (DynamicObject rel : entityRel) {
                // edId and row must not be null, since equals is called on them.
                if (edId.equals(rel.getString("ed.id")) && row.equals(rel.getString("row"))
                    && edEntity.getEntity().equals(rel.getString("rightentity"))) {
                    edEntity.setEdEntityRel(buildRel(rel));
                }
            }
            group.getEdEntityList().add(edEntity);
        }
        return new ArrayList<>(groups.values());
    }

    private HisEDEntityRelVO buildRel(DynamicObject rel) {
        HisEDEntityRelVO relVO = new HisEDEntityRelVO();
        relVO.setLeftEntityNum(rel.getString("leftentity"));
        relVO.setRightEntityNum(rel.getString("rightentity"));
        List<HisEDEntityConditionVO> conditions = new ArrayList<>();
        for (DynamicObject condition : rel.getDynamicObjectCollection("conditionentry")) {
            HisEDEntityConditionVO conditionVO = new HisEDEntityConditionVO();
            conditionVO.setLeftProp(condition.getString("leftprop"));
            conditionVO.setRightProp(condition.getString("rightprop"));
            conditions.add(conditionVO);
        }
        // A relation without conditions stores null rather than an empty list.
        relVO.setConditionList(conditions.isEmpty() ? null : conditions);
        return relVO;
    }
}
