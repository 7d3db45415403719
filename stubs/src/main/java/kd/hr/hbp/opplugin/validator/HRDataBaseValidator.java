/*
 * Stand-in for the HR base platform class kd.hr.hbp.opplugin.validator.HRDataBaseValidator: the base
 * of HR validators; it adds no check of its own.
 */
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class HRDataBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
