/*
 * Declares custom function lookups by app number or by filters, returned as DynamicObject rows or
 * as TreeNodeItem trees; a list of QFilter converts to an array with
 * HRPermCommonUtil.listToQFilters.
 */
package kd.hr.hrcs.mservice.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;

/**
 * 自定义函数服务 API
 */
public interface IHRCSFunctionService {

    DynamicObject[] getFunctionArrayByAppNumber(String appNumber);

    DynamicObject[] getFunctionArrayByFilters(QFilter[] qFilters);

    List<TreeNodeItem> getFunctionTreeItemByAppNumber(String appNumber);

    List<TreeNodeItem> getFunctionTreeItemByFilters(QFilter[] qFilters);
}
