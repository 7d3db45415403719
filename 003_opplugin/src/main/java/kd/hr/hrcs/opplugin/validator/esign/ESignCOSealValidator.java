/*
 * Checks company seals by operation: any record already on the platform needs a platform seal id,
 * and a save of a seal that is not a legal-person seal needs a seal type.
 */
package kd.hr.hrcs.opplugin.validator.esign;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 法人章校验：非法人章须有印章类型；已同步到平台的印章（删除、启用、禁用、修改）须有平台印章id
 */
public class ESignCOSealValidator extends HRDataBaseValidator {

    private static final String APP = "hrmp-hrcs-opplugin";

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject seal = dataEntity.getDataEntity();
            // Every operation except save counts as on the platform, and so does a save of a row
            // loaded from the database; a new row being saved skips the seal id check.
            boolean onPlatform = !"save".equals(operateKey) || seal.getDataEntityState().getFromDatabase();
            if (onPlatform && HRStringUtils.isEmpty(seal.getString("sealid"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("印章%s尚未同步到签约平台。",
                    "ESignCOSealValidator_0", APP), seal.getString("number")));
            } else if ("save".equals(operateKey) && !"larseal".equals(seal.getString("sealsortradiogrp"))
                && seal.getDynamicObject("sealtype") == null) {
                // Reached only when the seal id error did not fire; e.g. an existing row saved
                // with no sealid reports only the sync error, not a missing type.
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择印章类型。", "ESignCOSealValidator_1", APP));
            }
        }
    }
}
