/*
 * Gets the manual signing link for one signer of an existing contract number.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * 获取签署链接
 */
public interface ObtainSignLink {

    SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam);
}
