/*
 * Exposes formula function definitions to other services by handing every call to
 * FunctionDataHelper. Results come back as DynamicObject arrays or as tree nodes, selected by
 * application number or by filters the caller supplies.
 */
package kd.hr.hrcs.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hrcs.bussiness.formula.function.FunctionDataHelper;
import kd.hr.hrcs.mservice.api.IHRCSFunctionService;

public class HRCSFunctionService implements IHRCSFunctionService {

    @Override
    public DynamicObject[] getFunctionArrayByAppNumber(String appNumber) {
        // The by-number array lookup always passes false as the helper's second argument.
        return FunctionDataHelper.getFunctionArrayByAppNumber(appNumber, false);
    }

    @Override
    public DynamicObject[] getFunctionArrayByFilters(QFilter[] qFilters) {
        return FunctionDataHelper.getFunctionArrayByFilters(qFilters);
    }

    @Override
    public List<TreeNodeItem> getFunctionTreeItemByAppNumber(String appNumber) {
        return FunctionDataHelper.getAllFunctionTreeItemByAppNumber(appNumber);
    }

    @Override
    public List<TreeNodeItem> getFunctionTreeItemByFilters(QFilter[] qFilters) {
        return FunctionDataHelper.getFunctionTreeItemByFilters(qFilters);
    }

}
