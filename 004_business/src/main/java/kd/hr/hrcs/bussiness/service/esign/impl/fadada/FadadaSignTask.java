/*
 * Fadada implementation of every signing-flow operation, sharing one FadadaOpenApi client built
 * from the configuration's app id. Starting a flow names two signers, the requesting person and
 * the configured company, and records the returned flow id locally as the contract number. Later
 * calls take that contract number and map the platform result into SignRespParam through
 * response(), where success means the platform's SUCCESS code.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.fadada.openapi.FadadaOpenApi;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.service.esign.ESignConstants;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.CancelSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CorpSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.ObtainSignLink;
import kd.hr.hrcs.bussiness.service.esign.api.QuerySignTask;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;

/**
 * 法大大的签署任务：发起、签署链接、企业签署、预览下载、撤销、状态查询
 */
public class FadadaSignTask implements InitiateSignTask, ObtainSignLink, CorpSignTask, DownLoadSignFile,
    CancelSignTask, QuerySignTask {

    private final ESignAppInfo appInfo;
    private final FadadaOpenApi api;

    public FadadaSignTask(ESignAppInfo appInfo) {
        this.appInfo = appInfo;
        this.api = new FadadaOpenApi(appInfo.getAppId());
    }

    /**
     * Builds the two-entry signer map the create call expects: a signer key and its type, person
     * or corp.
     */
    private static Map<String, String> signer(String key, String type) {
        Map<String, String> signer = new HashMap<>(2);
        signer.put("signerKey", key);
        signer.put("signerType", type);
        return signer;
    }

    /**
     * Copies the code-based success flag, the message and the caller's contract number; other
     * fields are left for the caller to set.
     */
    private static SignRespParam response(FadadaOpenApi.Result result, String contractNo) {
        SignRespParam resp = new SignRespParam();
        resp.setSuccess(FadadaOpenApi.SUCCESS.equals(result.getCode()));
        resp.setMessage(result.getMsg());
        resp.setContractNo(contractNo);
        return resp;
    }

    /**
     * 为请求的文档发起签署：签署人与本企业
     */
    @Override
    public SignRespParam toSign(SignReqParam signReqParam) {
        FadadaOpenApi.Result result = api.createSignFlow(appInfo.getOpenCorpId(), signReqParam.getContractName(),
            signReqParam.getFileUrl(), Arrays.asList(signer(signReqParam.getIdentity(), "person"),
                signer(appInfo.getOpenCorpId(), "corp")));
        // The platform's signFlowId becomes the contract number used by every later call.
        String contractNo = (String) result.getData().get("signFlowId");
        // A local signing flow record is created only when an id came back, linking it to this
        // configuration and the signer identity.
        if (contractNo != null) {
            new SignFlowService().create(contractNo, appInfo.getId(), signReqParam.getIdentity());
        }
        return response(result, contractNo);
    }

    @Override
    public SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam) {
        // The signer is identified by the same identity that was given when the flow was started.
        FadadaOpenApi.Result result = api.getSignUrl(contractNo, signReqParam.getIdentity());
        SignRespParam resp = response(result, contractNo);
        resp.setSignUrl((String) result.getData().get("signUrl"));
        return resp;
    }

    @Override
    public SignRespParam sign(SignReqParam signReqParam, String contractNo) {
        return response(api.corpSign(contractNo, appInfo.getOpenCorpId()), contractNo);
    }

    @Override
    public SignRespParam getPrevAndDown(SignReqParam signReqParam, String contractNo) {
        FadadaOpenApi.Result result = api.getFileUrls(contractNo);
        SignRespParam resp = response(result, contractNo);
        resp.setPreviewUrl((String) result.getData().get("previewUrl"));
        resp.setDownloadUrl((String) result.getData().get("downloadUrl"));
        return resp;
    }

    @Override
    public boolean cancel(SignReqParam signReqParam, String contractNo) {
        // Only the success flag is kept; the message is dropped.
        return response(api.cancelSignFlow(contractNo), contractNo).isSuccess();
    }

    @Override
    public boolean signStatus(SignReqParam signReqParam, String contractNo) {
        // The signers map is keyed by signer identity; the result is true only when this identity
        // maps to the signed status, and false when the map is missing.
        Map<?, ?> signers = (Map<?, ?>) api.getSignFlowStatus(contractNo).getData().get("signers");
        return signers != null && ESignConstants.SIGN_STATUS_SIGNED.equals(signers.get(signReqParam.getIdentity()));
    }

    @Override
    public boolean contractSignStatus(SignReqParam signReqParam, String contractNo) {
        // Checks the flow as a whole rather than one signer.
        return ESignConstants.SIGN_STATUS_SIGNED.equals(api.getSignFlowStatus(contractNo).getData().get("signFlowStatus"));
    }
}
