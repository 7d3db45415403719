/*
 * Resolves a permission dimension's number to its primary key by querying the dimension entity,
 * returning null when no dimension has that number.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermEntityConstants;

/**
 * 权限维度
 */
public class DimService {

    public static Long getDimIdByNumber(String dimNumber) {
        DynamicObject dim = new HRBaseServiceHelper(HRPermEntityConstants.DIMENSION).queryOne(new QFilter[] {
            new QFilter("number", "=", dimNumber)});
        return dim == null ? null : (Long) dim.getPkValue();
    }
}
