/*
 * Finds one legal-entity seal record that matches a signing provider, a legal entity and a local
 * seal type id, using the hrcs_esigncoseal helper.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 法人章管理
 */
public class ESignCOSealMgrUtil {

    /**
     * 服务商下法律实体某印章类型的印章
     */
    public static DynamicObject querySealBySealType(Long spId, Long lawEntityId, Long sealTypeId) {
        return ESignDBServiceUtil.eSignCOSealService.queryOne(new QFilter[] {new QFilter("esignsp", "=", spId),
            new QFilter("corporate", "=", lawEntityId), new QFilter("sealtype", "=", sealTypeId)});
    }
}
