/*
 * Declares electronic contract signing calls: start a signing, fetch hand-sign and preview links,
 * cancel, and check the auth, sign, subject and signature upload state.
 */
package kd.hr.hrcs.mservice.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * 电子合同签署服务 API
 */
public interface IHRCSEContractService {

    SignRespParam toSign(SignReqParam signReqParam);

    SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam);

    /**
     * Six older methods take a Long fiorg; each has a New twin that takes a SignReqParam instead
     * and keeps contractNo wherever the older method had it.
     */
    SignRespParam sign(Long fiorg, Long templateTypeId, String contractNo);

    SignRespParam signNew(SignReqParam signReqParam, String contractNo);

    SignRespParam getPrevAndDown(Long fiorg, String contractNo);

    SignRespParam getPrevAndDownNew(SignReqParam signReqParam, String contractNo);

    boolean cancel(Long fiorg, String contractNo);

    boolean cancelNew(SignReqParam signReqParam, String contractNo);

    boolean authStatus(SignReqParam signReqParam);

    /**
     * authStatus answers yes or no, while getAuthStatus returns the status as text.
     */
    String getAuthStatus(SignReqParam signReqParam);

    boolean signStatus(SignReqParam signReqParam, String contractNo);

    boolean contractSignStatus(Long fiorg, String contractNo);

    boolean contractSignStatusNew(SignReqParam signReqParam, String contractNo);

    boolean contSubjectExists(Long fiorg);

    boolean contSubjectExistsNew(SignReqParam signReqParam);

    boolean isUploadSignature(Long fiorg);

    boolean isUploadSignatureNew(SignReqParam signReqParam);
}
