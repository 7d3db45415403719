/*
 * Loads one electronic contract template record by primary key through the shared template entity
 * helper.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;

/**
 * 合同模板
 */
public class EContemplateService {

    public static DynamicObject queryEContplInfo(Long templateId) {
        return ESignDBServiceUtil.contractTplService.queryOne(templateId);
    }
}
