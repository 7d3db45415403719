/*
 * Stand-in for the HR base platform class kd.hr.hbp.business.service.formula.utils.FormulaUtils. The
 * formula entities are host data: rows of "hbp_formulatplchild" (number = a formula entity).
 * Holds only the members this project calls.
 */
package kd.hr.hbp.business.service.formula.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FormulaUtils {

    /** a data helper for each formula entity the host declared */
    public static List<HRBaseServiceHelper> getFormulaTplAllChildMetaServiceHelper() {
        List<HRBaseServiceHelper> helpers = new ArrayList<>();
        for (DynamicObject child : new HRBaseServiceHelper("hbp_formulatplchild").query(new QFilter[0])) {
            helpers.add(new HRBaseServiceHelper(child.getString("number")));
        }
        return helpers;
    }
}
