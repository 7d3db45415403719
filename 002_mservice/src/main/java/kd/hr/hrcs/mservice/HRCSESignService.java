/*
 * Exposes the electronic signing operations for contracts by sending each request to a
 * provider-specific task object taken from an ESignSrvFactory. Every provider call goes through
 * getESignSrvFactory. That method prefers the signing configuration stored on the contract's
 * sign-flow record and otherwise falls back to the factory currently online for the legal entity.
 * The fiorg-based methods first resolve the legal entity id from fiorg, build a minimal
 * SignReqParam and delegate to their matching *New method. When no legal entity is found they
 * return null or false. Status queries that report a completed signature also write that result
 * back through SignFlowService.
 */
package kd.hr.hrcs.mservice;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.econtract.EContemplateService;
import kd.hr.hrcs.bussiness.service.esign.ESignConfigService;
import kd.hr.hrcs.bussiness.service.esign.ESignConstants;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.CancelSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CorpSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.ObtainSignLink;
import kd.hr.hrcs.bussiness.service.esign.api.QuerySignTask;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.factory.ESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ServiceRouter;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignCOSealMgrUtil;
import kd.hr.hrcs.mservice.api.IHRCSEContractService;

public class HRCSESignService implements IHRCSEContractService {

    private static final Log LOGGER = LogFactory.getLog(HRCSESignService.class);

    /**
     * Assigned once in the constructor; the methods below create their own local SignFlowService
     * instances where they need one.
     */
    private SignFlowService signFlowService;

    public HRCSESignService() {
        signFlowService = new SignFlowService();
    }


    @Override
    public SignRespParam toSign(SignReqParam signReqParam) {
        // A null contract number is passed, so the factory is always the legal entity's online one
        // and never a configuration saved on a contract.
        InitiateSignTask signTaskService = getInitiateSignTask(signReqParam, null);
        return signTaskService.toSign(signReqParam);
    }

    @Override
    public SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam) {
        LOGGER.info("getHandSignUrl contractNo={}", contractNo);
        // Passing the contract number lets a signing configuration stored on that contract's flow
        // record override the online one.
        ObtainSignLink obtainSignLink = getESignSrvFactory(signReqParam, contractNo).getObtainSignLink();
        return obtainSignLink.getHandSignUrl(contractNo, signReqParam);
    }

    @Override
    public SignRespParam sign(Long fiorg, Long templateTypeId, String contractNo) {
        LOGGER.info("sign fiorg={};tempId={};contractNo={}", fiorg, templateTypeId, contractNo);
        ESignConfigService configService = new ESignConfigService();
        Long lawEntityId = configService.getLawEntityId(fiorg);
        if (lawEntityId != null) {
            // getESignSrvFactory reads the legal entity id from this request to choose the
            // provider factory.
            SignReqParam signReqParam = new SignReqParam(fiorg, null, null, true);
            signReqParam.setLawEntityId(lawEntityId);
            return signNew(signReqParam, contractNo);
        } else {
            LOGGER.error("sign cann't find the lawEntityId.");
            // Callers get null, not an exception, when fiorg maps to no legal entity.
            return null;
        }
    }

    @Override
    public SignRespParam signNew(SignReqParam signReqParam, String contractNo) {
        // Corporate signing uses the CorpSignTask of the factory chosen for this contract.
        CorpSignTask corpSignTask = getESignSrvFactory(signReqParam, contractNo).getCorpSignTask();
        return corpSignTask.sign(signReqParam, contractNo);
    }

    @Override
    public SignRespParam getPrevAndDown(Long fiorg, String contractNo) {
        // Same resolve-then-delegate pattern as sign, ending in the provider's DownLoadSignFile.
        LOGGER.info("getPrevAndDown fiorg={};contractNo={}", fiorg, contractNo);
        ESignConfigService configService = new ESignConfigService();
        Long lawEntityId = configService.getLawEntityId(fiorg);
        if (lawEntityId != null) {
            SignReqParam signReqParam = new SignReqParam(fiorg, null, null, true);
            signReqParam.setLawEntityId(lawEntityId);
            return getPrevAndDownNew(signReqParam, contractNo);
        } else {
            LOGGER.error("isUploadSignature cann't find the lawEntityId.");
            return null;
        }
    }

    @Override
    public SignRespParam getPrevAndDownNew(SignReqParam signReqParam, String contractNo) {
        DownLoadSignFile downLoadSignFile = getESignSrvFactory(signReqParam, contractNo).getDownLoadSignFile();
        return downLoadSignFile.getPrevAndDown(signReqParam, contractNo);
    }

    @Override
    public boolean cancel(Long fiorg, String contractNo) {
        // Returns false both when the legal entity is missing and when the provider reports the
        // cancel as failed, so callers cannot tell the two cases apart.
        LOGGER.info("cancel fiorg={};contractNo={}", fiorg, contractNo);
        ESignConfigService configService = new ESignConfigService();
        //根据fiorg查询企业id lawEntityId
        Long lawEntityId = configService.getLawEntityId(fiorg);
        if (lawEntityId != null) {
            SignReqParam signReqParam = new SignReqParam(fiorg, null, null, true);
            signReqParam.setLawEntityId(lawEntityId);
            return cancelNew(signReqParam, contractNo);
        } else {
            LOGGER.error("isUploadSignature cann't find the lawEntityId.");
            return false;
        }
    }

    @Override
    public boolean cancelNew(SignReqParam signReqParam, String contractNo) {
        // Cancellation goes to the provider selected by the contract's own signing configuration
        // when one is stored.
        CancelSignTask cancelSignTask = getESignSrvFactory(signReqParam, contractNo).getCancelSignTask();
        return cancelSignTask.cancel(signReqParam, contractNo);
    }

    @Override
    @Deprecated
    public boolean authStatus(SignReqParam signReqParam) {
        // Logs the masked request and always reports true without asking any provider.
        printLog("authStatus", signReqParam);
        return true;
    }

    @Override
    public String getAuthStatus(SignReqParam signReqParam) {
        // Logs the masked request and always returns null without asking any provider.
        printLog("getAuthStatus", signReqParam);
        return null;
    }

    @Override
    public boolean signStatus(SignReqParam signReqParam, String contractNo) {
        LOGGER.info("signStatus contractNo={}", contractNo);
        printLog("signStatus", signReqParam);
        QuerySignTask querySignTask = getESignSrvFactory(signReqParam, contractNo).getQuerySignTask();
        boolean isSign = querySignTask.signStatus(signReqParam, contractNo);
        // Only a positive answer is written back to the person sign status; false leaves the
        // stored status as it was.
        if (isSign) {
            SignFlowService signFlowService = new SignFlowService();
            signFlowService.updatePersonSignStatus(contractNo, true);
        }
        return isSign;
    }

    /**
     * Sets the flow record to signed only when both the final person and the final org entry are
     * signed or sign_rejected, then saves the record through hrcs_signflow in every case. Each
     * loop pass overwrites its flag, so only the last element of each collection decides, and an
     * empty collection leaves its flag false. Example: persons [signed, pending] give false, while
     * [pending, signed] give true.
     */
    private void updateContractSignStatus(DynamicObjectCollection personDynColl, DynamicObjectCollection entryDynColl, DynamicObject flowSignDyn) {
        boolean personFlag = false;
        boolean entryFlag = false;
        for (DynamicObject person : personDynColl) {
            if ("signed".equals(person.getString("personsignstatus")) ||
                    "sign_rejected".equals(person.getString("personsignstatus"))) {
                personFlag = true;
            } else {
                personFlag = false;
            }
        }

        for (DynamicObject entry : entryDynColl) {
            if ("signed".equals(entry.getString("orgsignstatus")) ||
                    "sign_rejected".equals(entry.getString("orgsignstatus"))) {
                entryFlag = true;
            } else {
                entryFlag = false;
            }
        }

        if (personFlag && entryFlag) {
            flowSignDyn.set("signstatus", "signed");
        }

        HRBaseServiceHelper signFlowServiceHelper = new HRBaseServiceHelper("hrcs_signflow");
        signFlowServiceHelper.updateOne(flowSignDyn);
    }

    @Override
    public boolean contractSignStatus(Long fiorg, String contractNo) {
        // Same resolve-then-delegate pattern as sign; a missing legal entity yields false.
        LOGGER.info("signStatus fiorg={};contractNo={}", fiorg, contractNo);
        ESignConfigService configService = new ESignConfigService();
        Long lawEntityId = configService.getLawEntityId(fiorg);
        if (lawEntityId != null) {
            SignReqParam signReqParam = new SignReqParam(fiorg, null, null, true);
            signReqParam.setLawEntityId(lawEntityId);
            return contractSignStatusNew(signReqParam, contractNo);
        } else {
            LOGGER.error("contractSignStatus cann't find the lawEntityId.");
            return false;
        }
    }

    @Override
    public boolean contractSignStatusNew(SignReqParam signReqParam, String contractNo) {
        LOGGER.info("contractSignStatus contractNo={}", contractNo);
        QuerySignTask querySignTask = getESignSrvFactory(signReqParam, contractNo).getQuerySignTask();
        boolean isSign = querySignTask.contractSignStatus(signReqParam, contractNo);
        // Only a signed result is persisted, here at contract level through
        // updateContractSignStatus.
        if (isSign) {
            SignFlowService signFlowService = new SignFlowService();
            signFlowService.updateContractSignStatus(contractNo, true);
        }
        return isSign;
    }

    /**
     * 根据签署单据 获取签署实现工厂
     *
     * @param signReqParam
     * @param contractNo
     * @return
     */
    private ESignSrvFactory getESignSrvFactory(SignReqParam signReqParam, String contractNo) {
        // A null or empty contract number skips the flow lookup and goes straight to the online
        // factory.
        if (HRStringUtils.isNotEmpty(contractNo)) {
            SignFlowService signFlowService = new SignFlowService();
            DynamicObject flowSignDyn = signFlowService.queryOneByNo(contractNo);
            // 优先限制签署配置
            if (flowSignDyn != null && flowSignDyn.getLong("signconfig.id") != 0) {
                // A zero signconfig id is treated like a missing flow record. A non-zero id is
                // resolved to app info, whose provider id, together with the legal entity id as a
                // string, selects the factory.
                ESignAppInfo eSignAppInfo = ESignAppCfgUtil.getESignAppInfo(flowSignDyn.getLong("signconfig.id"));
                return ServiceRouter.getSrvFactory(eSignAppInfo.getSpId(), String.valueOf(signReqParam.getLawEntityId()));
            }
        }
        // Fallback: the factory for whichever configuration is currently online for the legal
        // entity.
        return ServiceRouter.getOnlineSrvFactory(signReqParam.getLawEntityId());
    }

    /**
     * 查询一个签署任务的任务对象，对象具有上传、发起、查询等功能;
     * 如果合同流程有签署配置，则使用合同流程上的签署配置进行签署
     * 如果合同流程没有签署配置，则使用法律实体当前在线的签署配置进行签署
     *
     * @param signReqParam
     * @param contractNo
     * @return 创建的任务
     */
    private InitiateSignTask getInitiateSignTask(SignReqParam signReqParam, String contractNo) {
        return getESignSrvFactory(signReqParam, contractNo).getInitiateSignTask();
    }


    /**
     * 合同主体是否存在校验接口
     *
     * @param fiorg
     * @return 合同主体存在时返回true
     */
    @Override
    public boolean contSubjectExists(Long fiorg) {
        LOGGER.info("contSubjectExists fiorg={}", fiorg);
        ESignConfigService configService = new ESignConfigService();
        Long lawEntityId = configService.getLawEntityId(fiorg);
        if (lawEntityId != null) {
            SignReqParam signReqParam = new SignReqParam(fiorg, null, null, true);
            signReqParam.setLawEntityId(lawEntityId);
            return contSubjectExistsNew(signReqParam);
        } else {
            LOGGER.error("contSubjectExists cann't find the lawEntityId.");
            return false;
        }
    }

    @Override
    public boolean contSubjectExistsNew(SignReqParam signReqParam) {
        // True exactly when an online app configuration exists for the legal entity. Any exception
        // during the lookup is logged and reported as false.
        try {
            ESignAppInfo appInfo = ESignAppCfgUtil.getOnlineAppInfoByCorpId(signReqParam.getLawEntityId());
            if (appInfo != null) {
                return true;
            }
            return false;
        } catch (Exception exp) {
            LOGGER.error("contSubjectExistsNew exp:" + exp.getMessage());
            LOGGER.error(exp);
            return false;
        }
    }


    /**
     * 是否上传签名校验接口
     *
     * @param fiorg
     * @return 已上传公司章和法人章时返回true
     */
    @Override
    public boolean isUploadSignature(Long fiorg) {
        LOGGER.info("isUploadSignature fiorg={}", fiorg);
        ESignConfigService configService = new ESignConfigService();
        Long lawEntityId = configService.getLawEntityId(fiorg);
        if (lawEntityId != null) {
            SignReqParam signReqParam = new SignReqParam(fiorg, null, null, true);
            signReqParam.setLawEntityId(lawEntityId);
            return isUploadSignatureNew(signReqParam);
        } else {
            LOGGER.error("isUploadSignature cann't find the lawEntityId.");
            return false;
        }
    }

    @Override
    public boolean isUploadSignatureNew(SignReqParam signReqParam) {
        // Checks in order: an online app for the legal entity, then a seal of the template's seal
        // type under that provider, then a legal-representative seal, but the last only if the
        // template requires the corporate seal.
        try {
            ESignAppInfo appInfo = ESignAppCfgUtil.getOnlineAppInfoByCorpId(signReqParam.getLawEntityId());
            if (appInfo == null) {
                return false;
            }
            DynamicObject contTplDyo = EContemplateService.queryEContplInfo(signReqParam.getTemplateId());
            // The provider id in the app info is parsed as a long, so a non-numeric value throws
            // and ends in the catch below as false.
            DynamicObject sealDyn = ESignCOSealMgrUtil.querySealBySealType(Long.parseLong(appInfo.getSpId()), signReqParam.getLawEntityId(), contTplDyo.getLong("sealtypeid.id"));
            // A seal record whose sealid is 0 counts as not uploaded.
            if (sealDyn == null || sealDyn.getLong("sealid") == 0) {
                return false;
            }
            // Templates that do not require the corporate seal are satisfied by the type seal
            // alone.
            if (!contTplDyo.getBoolean("corporateseal")) {
                return true;
            }
            // 获取法人章信息
            sealDyn = ESignCOSealMgrUtil.querySealBySealType(Long.parseLong(appInfo.getSpId()), signReqParam.getLawEntityId(), ESignConstants.SEAL_TYPE_ID_LEGAL);
            // Only the presence of the legal seal record is tested here, not its sealid.
            if (sealDyn == null) {
                return false;
            }
            return true;
        } catch (Exception exp) {
            // Any exception is logged and reported as false, so callers cannot distinguish an
            // error from a missing seal.
            LOGGER.error("isUploadSignatureNew exp:" + exp.getMessage());
            LOGGER.error(exp);
            return false;
        }
    }

    /**
     * Serializes the request with fastjson and blanks every occurrence of the name, identity and
     * mobile values before logging. StringUtils.replace returns the text unchanged when the value
     * to remove is null or empty. Because matching is plain text, the value is also removed
     * wherever it appears inside other fields. Example: name "A" is stripped from every field
     * containing "A".
     */
    private void printLog(String msg, SignReqParam signReqParam) {
        String reqMsg = JSON.toJSONString(signReqParam);
        reqMsg = StringUtils.replace(reqMsg, signReqParam.getName(), "");
        reqMsg = StringUtils.replace(reqMsg, signReqParam.getIdentity(), "");
        reqMsg = StringUtils.replace(reqMsg, signReqParam.getMobile(), "");

        LOGGER.info("{} signReqParam={}", msg, reqMsg);
    }
}
