/*
 * Stand-in for the Cosmic platform class kd.bos.entity.validate.ValidationErrorInfo: one error found by
 * a validator. Holds only the members this project calls.
 */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    private static final long serialVersionUID = 1L;

    private final int dataEntityIndex;

    /**
     * Unlike the platform class, this stub keeps no entityKey, rowIndex or title.
     */
    public ValidationErrorInfo(String entityKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
        String title, String message, ErrorLevel level) {
        super(errorCode, level, pkValue);
        this.dataEntityIndex = dataEntityIndex;
        setMessage(message);
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
