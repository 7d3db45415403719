/*
 * Reads, saves, updates and deletes keyword mappings of hrcs_keywordmapping. Each mapping is found
 * by a form number and a contract template id through one shared filter. compareKeyword aligns a
 * mapping's entry rows with a new keyword set before the caller saves or updates it.
 * getMapFromKeywordMapping turns entry rows into the fields to query for each entity. getRootId
 * looks up a main entity's root node in hrcs_tplvariableconfig.
 */
package kd.hr.hrcs.bussiness.servicehelper.econtract;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 合同模板关键字映射：hrcs_keywordmapping（formnumber, contempid，分录 entryentity：wordfield, entitynumber,
 * entityfield, relateentityid, filtercondition, iscustomize, customizekey）
 */
public class KeywordMappingServiceHelper {

    private static final String ENTITY = "hrcs_keywordmapping";

    private static final String ENTRY = "entryentity";

    // 模板取值来源树
    private static final String TPL_VARIABLE_CONFIG = "hrcs_tplvariableconfig";

    /**
     * Both conditions must hold, so a mapping is found only by the pair of values. The same filter
     * drives select, load and delete.
     */
    private static QFilter[] mappingFilter(String formNumber, Long contempDyId) {
        return new QFilter[] {new QFilter("formnumber", "=", formNumber), new QFilter("contempid", "=", contempDyId)};
    }

    public static DynamicObject selectKeywordMapping(String formNumber, Long contempDyId) {
        return new HRBaseServiceHelper(ENTITY).queryOne("id,formnumber,contempid,entryentity.wordfield,"
            + "entryentity.entitynumber,entryentity.entityfield,entryentity.relateentityid,entryentity.iscustomize,"
            + "entryentity.customizekey", mappingFilter(formNumber, contempDyId));
    }

    /**
     * 含关键字的过滤条件
     */
    public static DynamicObject selectKeywordMappingWithCondition(String formNumber, Long contempDyId) {
        // Delegates to loadKeywordMapping, which passes no select list. By contrast,
        // selectKeywordMapping's list leaves out entryentity.filtercondition.
        return loadKeywordMapping(formNumber, contempDyId);
    }

    public static DynamicObject loadKeywordMapping(String formNumber, Long contempDyId) {
        return new HRBaseServiceHelper(ENTITY).queryOne(mappingFilter(formNumber, contempDyId));
    }

    /**
     * @return 删除的行数
     */
    public static int deleteKeywordMapping(String formNumber, Long contempDyId) {
        return new HRBaseServiceHelper(ENTITY).deleteByFilter(mappingFilter(formNumber, contempDyId));
    }

    /**
     * 分录按新的关键字集合调整：保留已有关键字的分录，增加新关键字，去掉不再有的关键字
     *
     * @param isCopy 是否为新映射复制分录（复制的分录没有主键）
     */
    public static DynamicObjectCollection compareKeyword(Set<String> newFieldSet, DynamicObjectCollection entityColl,
        boolean isCopy) {
        // The result is a separate collection of the same entry type. entityColl is only iterated,
        // not added to or removed from.
        DynamicObjectCollection result = new DynamicObjectCollection(entityColl.getDynamicObjectType(), null);
        Set<String> added = new LinkedHashSet<>(newFieldSet);
        for (DynamicObject entry : entityColl) {
            String wordField = entry.getString("wordfield");
            // remove is true only for the first entry with a given keyword. For example, new
            // keywords {a,b,c} and existing rows a,d,a keep the first a, drop d and the second a,
            // and add b and c.
            if (added.remove(wordField)) {
                DynamicObject kept = entry;
                if (isCopy) {
                    // The copy takes every value of the original except id, so it holds no primary
                    // key of its own.
                    kept = new DynamicObject(entityColl.getDynamicObjectType());
                    kept.valueMap().putAll(entry.valueMap());
                    kept.valueMap().remove("id");
                }
                result.add(kept);
            }
        }
        for (String wordField : added) {
            // Keywords left in added have no existing row. Each gets a new row holding only its
            // wordfield, placed after the kept rows in the iteration order of newFieldSet.
            result.addNew().set("wordfield", wordField);
        }
        return result;
    }

    public static void update(DynamicObject keywordMapping) {
        new HRBaseServiceHelper(ENTITY).updateOne(keywordMapping);
    }

    public static void saveOne(DynamicObject keywordMapping) {
        new HRBaseServiceHelper(ENTITY).saveOne(keywordMapping);
    }

    /**
     * 各实体需要查询的字段：实体编码 -> 以逗号连接的字段
     */
    public static Map<String, String> getMapFromKeywordMapping(DynamicObjectCollection entries) {
        // For example, rows (a,x), (a,y), (a,x), (b,z) give {a="x,y", b="z"}. The sets drop
        // repeated fields, the linked maps keep first-seen order, and rows lacking entity or field
        // are skipped.
        Map<String, Set<String>> fields = new LinkedHashMap<>();
        for (DynamicObject entry : entries) {
            String entityNumber = entry.getString("entitynumber");
            String entityField = entry.getString("entityfield");
            if (HRStringUtils.isNotEmpty(entityNumber) && HRStringUtils.isNotEmpty(entityField)) {
                fields.computeIfAbsent(entityNumber, k -> new LinkedHashSet<>()).add(entityField);
            }
        }
        Map<String, String> map = new LinkedHashMap<>();
        fields.forEach((entity, entityFields) -> map.put(entity, String.join(",", entityFields)));
        return map;
    }

    /**
     * 主实体在模板取值来源树中的根节点：没有上级且子实体为主实体（hrcs_tplvariableconfig：parentid, sonentity,
     * parententity, isentry, entrynumber, rule，分录 entryentity：parentfield, sonfield）
     */
    public static String getRootId(String mainEntity) {
        DynamicObject root = new HRBaseServiceHelper(TPL_VARIABLE_CONFIG).queryOne(new QFilter[] {
            new QFilter("parentid", "=", 0L), new QFilter("sonentity.number", "=", mainEntity)});
        // With no root row, the method returns the text "0", the same value the filter uses for
        // "no parent", rather than null.
        return root == null ? "0" : root.getString("id");
    }
}
