/*
 * Stand-in for the HR base platform class kd.hr.hbp.opplugin.web.HRDataBaseOp: the base of HR
 * operation plug-ins.
 */
package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class HRDataBaseOp extends AbstractOperationServicePlugIn {
}
