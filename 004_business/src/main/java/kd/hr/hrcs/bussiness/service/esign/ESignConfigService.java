/*
 * Resolves an organization to the primary key of the legal entity whose org field matches it,
 * returning null when no legal entity record is found.
 */
package kd.hr.hrcs.bussiness.service.esign;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;

/**
 * 电子签约配置
 */
public class ESignConfigService {

    /**
     * 组织所属的法律实体，没有时为 null
     */
    public Long getLawEntityId(Long fiorg) {
        DynamicObject lawEntity = ESignDBServiceUtil.lawEntityService.queryOne(new QFilter[] {new QFilter("org", "=", fiorg)});
        return lawEntity == null ? null : (Long) lawEntity.getPkValue();
    }
}
