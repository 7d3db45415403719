/*
 * Answers whether an entity's permission control is set to ignore data rules, using one existence
 * query on the entity-control records; true as soon as any matching row exists.
 */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermEntityConstants;

/**
 * 实体是否忽略数据规则（实体控权上的 ignoredatarule）
 */
public class HREntityIgnorePermServiceHelperWithCache {

    public static boolean isIgnoreEntityDataRuleWithCache(String entityNumber) {
        return new HRBaseServiceHelper(HRPermEntityConstants.ENTITY_CTRL).isExists(new QFilter[] {
            new QFilter("entitytype", "=", entityNumber), new QFilter("ignoredatarule", "=", true)});
    }
}
