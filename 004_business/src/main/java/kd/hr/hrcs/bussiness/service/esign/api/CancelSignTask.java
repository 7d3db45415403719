/*
 * Revokes a signing flow by contract number and reports success as a boolean.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;

/**
 * 撤销签署
 */
public interface CancelSignTask {

    boolean cancel(SignReqParam signReqParam, String contractNo);
}
