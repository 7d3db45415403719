/*
 * Starts a signing flow from a request and returns the platform's reply.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * 发起签署
 */
public interface InitiateSignTask {

    SignRespParam toSign(SignReqParam signReqParam);
}
