/*
 * Keeps the hrcs_signflow record of a contract: create writes one with the contract number, sign
 * config, one signer row and one company row, all in progress, and the two update methods find it
 * again by number and mark either the signers or the whole flow as signed. Both updates change
 * nothing when no flow has that number or when isSigned is false.
 */
package kd.hr.hrcs.bussiness.service.esign;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;

/**
 * 签署流程（hrcs_signflow）
 */
public class SignFlowService {

    /**
     * Filters on number alone, so queryOne yields null when no flow has that contract number,
     * which both updates check for.
     */
    public DynamicObject queryOneByNo(String contractNo) {
        return ESignDBServiceUtil.signFlowService.queryOne(new QFilter[] {new QFilter("number", "=", contractNo)});
    }

    /**
     * 发起签署后记录签署流程：签署配置、签署人、签署企业
     */
    public void create(String contractNo, Long signConfigId, String personIdentity) {
        DynamicObject flow = ESignDBServiceUtil.signFlowService.generateEmptyDynamicObject();
        flow.set("number", contractNo);
        flow.set("signconfig", signConfigId);
        flow.set("signstatus", ESignConstants.SIGN_STATUS_PROGRESS);
        flow.getDynamicObjectCollection("personentry").addNew().set("identity", personIdentity);
        flow.getDynamicObjectCollection("entryentity").addNew().set("orgsignstatus", ESignConstants.SIGN_STATUS_PROGRESS);
        ESignDBServiceUtil.signFlowService.saveOne(flow);
    }

    /**
     * 签署人已签署
     */
    public void updatePersonSignStatus(String contractNo, boolean isSigned) {
        DynamicObject flow = queryOneByNo(contractNo);
        if (flow != null && isSigned) {
            // Every signer row is marked signed, not only one matching an identity.
            flow.getDynamicObjectCollection("personentry").forEach(person ->
                person.set("personsignstatus", ESignConstants.SIGN_STATUS_SIGNED));
            ESignDBServiceUtil.signFlowService.updateOne(flow);
        }
    }

    /**
     * 合同已签署完成
     */
    public void updateContractSignStatus(String contractNo, boolean isSigned) {
        DynamicObject flow = queryOneByNo(contractNo);
        if (flow != null && isSigned) {
            flow.set("signstatus", ESignConstants.SIGN_STATUS_SIGNED);
            ESignDBServiceUtil.signFlowService.updateOne(flow);
        }
    }
}
