/*
 * Queries the rows of a dependency chain, ordered by row and then seq, and the rows of the
 * dependency relations. The entity names come from the implemented constants interface, and the
 * caller supplies the filters.
 */
package kd.hr.hrcs.bussiness.servicehelper.hismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.hismodel.HisEntityDependentConstants;

/**
 * 实体依赖单据保存的依赖链与依赖关系
 */
public class HisEntityDependentServiceHelper implements HisEntityDependentConstants {

    public static DynamicObject[] getEntities(QFilter[] filters) {
        return new HRBaseServiceHelper(ED_ENTITY).query(null, filters, "row,seq");
    }

    public static DynamicObject[] getEntityRel(QFilter[] filters) {
        return new HRBaseServiceHelper(ED_ENTITY_REL).query(filters);
    }
}
