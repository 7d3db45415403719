/*
 * Stand-in for the HR base platform class kd.hr.hbp.opplugin.validator.HRAPISourceSaveValidator: the
 * base platform's checks of an API source are not rebuilt; it lets the save through.
 */
package kd.hr.hbp.opplugin.validator;

public class HRAPISourceSaveValidator extends HRDataBaseValidator {
}
