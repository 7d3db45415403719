package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;

/**
 * 查询签署状态
 */
public interface QuerySignTask {

    /**
     * 请求中的签署人是否已签署
     */
    boolean signStatus(SignReqParam signReqParam, String contractNo);

    /**
     * 合同是否已签署完成
     */
    boolean contractSignStatus(SignReqParam signReqParam, String contractNo);
}
