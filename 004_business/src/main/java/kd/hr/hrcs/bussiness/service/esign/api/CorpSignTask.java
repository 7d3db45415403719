/*
 * Has the own company sign the contract with the given number and returns the platform's reply.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * 企业签署
 */
public interface CorpSignTask {

    SignRespParam sign(SignReqParam signReqParam, String contractNo);
}
