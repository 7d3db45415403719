/*
 * Reads the comparison columns set up for an entity in hrcs_hisvercpcolcfg. It returns them either
 * as an ordered list of fieldkey/fieldname maps or keyed by field; the keyed form is built from
 * the list.
 */
package kd.hr.hrcs.bussiness.servicehelper.hismodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 历史版本对比列配置：hrcs_hisvercpcolcfg（entity 实体编码，分录 entryentity：fieldkey 字段, fieldname 列名）
 */
public class HisVerCpColCfgServiceHelper {

    private static final String ENTITY = "hrcs_hisvercpcolcfg";

    /**
     * 实体配置的对比列，按配置顺序
     */
    public static List<Map<String, Object>> getEntityVerCpColCfg(String entityNumber) {
        List<Map<String, Object>> columns = new ArrayList<>();
        DynamicObject cfg = new HRBaseServiceHelper(ENTITY).queryOne(new QFilter[] {new QFilter("entity", "=", entityNumber)});
        // An entity without a configuration gives an empty list, not null.
        if (cfg != null) {
            for (DynamicObject entry : cfg.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> column = new LinkedHashMap<>(2);
                column.put("fieldkey", entry.getString("fieldkey"));
                column.put("fieldname", entry.getString("fieldname"));
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * 实体配置的对比列，按字段
     */
    public static Map<String, Map<String, Object>> getEntityVerCpCol(String entityNumber) {
        Map<String, Map<String, Object>> columns = new LinkedHashMap<>();
        for (Map<String, Object> column : getEntityVerCpColCfg(entityNumber)) {
            // A fieldkey listed twice keeps its first position, but its value is the later
            // column's map, because LinkedHashMap keeps insertion order when a key is replaced.
            columns.put((String) column.get("fieldkey"), column);
        }
        return columns;
    }
}
