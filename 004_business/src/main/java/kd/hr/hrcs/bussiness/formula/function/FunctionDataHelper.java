/*
 * Reads custom function records from hrcs_function and turns them into a two-level tree for a
 * formula editor. The query methods filter by application number, optionally keeping only enabled
 * rows, and return records ordered by number. The tree methods pass those records to toTreeItems,
 * which hangs each function under a node for its function type.
 */
package kd.hr.hrcs.bussiness.formula.function;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 自定义函数数据：hrcs_function（bizapp 应用, functype 函数类型, enable 使用状态）
 */
public class FunctionDataHelper {

    /**
     * 应用的函数
     *
     * @param enableOnly 是否只取启用的函数
     */
    public static DynamicObject[] getFunctionArrayByAppNumber(String appNumber, boolean enableOnly) {
        QFilter filter = new QFilter("bizapp.number", "=", appNumber);
        if (enableOnly) {
            // The enabled state is stored as the string "1", so only such rows pass when
            // enableOnly is true.
            filter.and(new QFilter("enable", "=", "1"));
        }
        return getFunctionArrayByFilters(new QFilter[] {filter});
    }

    public static DynamicObject[] getFunctionArrayByFilters(QFilter[] qFilters) {
        // Results are ordered by the number field, so functions keep that order within each type
        // node.
        return new HRBaseServiceHelper("hrcs_function").query(null, qFilters, "number");
    }

    public static List<TreeNodeItem> getAllFunctionTreeItemByAppNumber(String appNumber) {
        return toTreeItems(getFunctionArrayByAppNumber(appNumber, false));
    }

    public static List<TreeNodeItem> getFunctionTreeItemByFilters(QFilter[] qFilters) {
        return toTreeItems(getFunctionArrayByFilters(qFilters));
    }

    /**
     * 函数挂在其函数类型下
     */
    private static List<TreeNodeItem> toTreeItems(DynamicObject[] functions) {
        // LinkedHashMap keeps type nodes in the order of their first function, which after the
        // number sort is each type's lowest-numbered function.
        Map<String, TreeNodeItem> types = new LinkedHashMap<>();
        for (DynamicObject function : functions) {
            DynamicObject type = function.getDynamicObject("functype");
            // Functions without a type share the "" key and end up under one node whose name and
            // number are null.
            String typeId = type == null ? "" : type.getString("id");
            TreeNodeItem typeItem = types.computeIfAbsent(typeId,
                id -> new TreeNodeItem(id, null, type == null ? null : type.getString("name"), type == null ? null : type.getString("number")));
            // Each child records its type id as parent and carries the function's define value as
            // its last field.
            typeItem.getChildren().add(new TreeNodeItem(function.getString("id"), typeId, function.getString("name"),
                function.getString("define")));
        }
        return new ArrayList<>(types.values());
    }
}
