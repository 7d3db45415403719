/*
 * Stand-in for the HR base platform class kd.hr.hbp.business.service.formula.cal.template.FormulaParse:
 * the template class that formula code (and custom functions) is compiled on.
 */
package kd.hr.hbp.business.service.formula.cal.template;

public class FormulaParse {
}
