/*
 * Refuses a save that would leave a legal entity with more than one online e-sign app
 * configuration. It checks both the rows in the same save batch and the rows already stored. Rows
 * that are not online, and operations other than "save", are not checked.
 */
package kd.hr.hrcs.opplugin.validator.esign;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;

/**
 * 签约平台应用配置校验：一个法律实体只有一个在线的应用配置
 */
public class ESignAppCfgValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        if (!"save".equals(getOperateKey())) {
            return;
        }
        // Set.add returns false for a corporate already seen, so the second and later online rows
        // of one corporate in a batch are flagged even when nothing is stored yet.
        Set<Long> onlineCorporates = new HashSet<>();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject cfg = dataEntity.getDataEntity();
            if (!"1".equals(cfg.getString("isonline"))) {
                continue;
            }
            Long corporateId = cfg.getLong("corporate_id");
            QFilter otherOnline = new QFilter("corporate", "=", corporateId)
                .and(new QFilter("isonline", "=", "1"));
            // When the row has a primary key, its own stored copy is excluded, so re-saving an
            // online configuration does not count itself.
            if (cfg.getPkValue() != null) {
                otherOnline.and(new QFilter("id", "!=", cfg.getPkValue()));
            }
            if (!onlineCorporates.add(corporateId) || ESignDBServiceUtil.eSignAppCfgService.isExists(otherOnline)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("该法律实体已有在线的签约应用配置。",
                    "ESignAppCfgValidator_0", "hrmp-hrcs-opplugin"));
            }
        }
    }
}
