/*
 * Fetches preview and download addresses for the signed file of a contract number.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * 预览与下载
 */
public interface DownLoadSignFile {

    SignRespParam getPrevAndDown(SignReqParam signReqParam, String contractNo);
}
