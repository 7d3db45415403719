/*
 * Stand-in for the HR base platform class kd.hr.hbp.opplugin.validator.HRDataGradeValidator.
 */
package kd.hr.hbp.opplugin.validator;

public class HRDataGradeValidator extends HRDataBaseValidator {
}
