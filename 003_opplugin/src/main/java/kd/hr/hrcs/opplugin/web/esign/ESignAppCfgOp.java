/*
 * Operation plugin for saving a signing-platform application configuration; it attaches
 * ESignAppCfgValidator so the records being saved are checked by that validator.
 */
package kd.hr.hrcs.opplugin.web.esign;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignCOSealEditPage;
import kd.hr.hrcs.opplugin.validator.esign.ESignAppCfgValidator;

/**
 * 电子签约 - 签约平台应用配置保存事件
 */
public class ESignAppCfgOp extends HRDataBaseOp implements ESignCOSealEditPage {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The rules checked on save live in ESignAppCfgValidator, which is the one validator this
        // plugin adds.
        HRDataBaseValidator validator = new ESignAppCfgValidator();
        args.addValidator(validator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The base handler runs first for every operation key; only the save key is singled out
        // after it.
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if (HRStringUtils.equals(operationKey, "save")) {
            DynamicObject[] dys = e.getDataEntities();
            DynamicObject dataDyn = dys[0];
            OperationResult operationResult = this.getOperationResult();
            operationResult.getValidateResult();
        }
    }

}
