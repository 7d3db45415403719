/*
 * Stand-in for the Cosmic platform class kd.bos.entity.validate.ValidateResultCollection: the
 * validation errors of an operation. Holds only the members this project calls.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public void addValidateError(String operateKey, ValidateResult result) {
        validateErrors.add(result);
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        List<ValidationErrorInfo> all = new ArrayList<>();
        validateErrors.forEach(result -> all.addAll(result.getAllErrorInfo()));
        return all;
    }
}
