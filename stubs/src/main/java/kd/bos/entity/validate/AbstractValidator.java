/*
 * Stand-in for the Cosmic platform class kd.bos.entity.validate.AbstractValidator: a check that the
 * operation engine runs on the data objects before the operation. Holds only the members this
 * project calls, and the setters the engine uses.
 */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private String entityKey;
    private String operateKey;
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private OperateOption option;
    private ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.addErrorInfo(new ValidationErrorInfo(entityKey, dataEntity.getDataEntity().getPkValue(),
            dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "", "", message, ErrorLevel.Error));
    }
}
