/*
 * Blocks publish and stop-publish on message publisher records that are not yet stored; every
 * other operation passes without a check.
 */
package kd.hr.hrcs.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 消息发布校验：发布、停止发布的消息须已保存
 */
public class MsgPublishSaveValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        String operateKey = getOperateKey();
        if (!"pubmsg".equals(operateKey) && !"stoppub".equals(operateKey)) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgpublisher");
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            Object pk = dataEntity.getDataEntity().getPkValue();
            // A null key short-circuits before the lookup; otherwise the id must exist in
            // hrcs_msgpublisher, so a record that exists only in memory gets the error.
            if (pk == null || !helper.isExists(new QFilter("id", "=", pk))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请先保存消息发布。", "MsgPublishSaveValidator_0",
                    "hrmp-hrcs-opplugin"));
            }
        }
    }
}
