/*
 * Stand-in for the HR base platform class kd.hr.hbp.common.model.econtract.SignReqParam: a signing
 * request of the contract app: the org, the signer (name, identity, mobile) or the company, the law
 * entity, the contract template and the document. Holds only the members this project calls.
 */
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

public class SignReqParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long orgId;
    private String name;
    private String mobile;
    private String identity;
    private Long lawEntityId;
    private Long templateId;
    private String contractName;
    private String fileUrl;

    public SignReqParam(Long orgId, String name, String mobile, boolean corp) {
        this.orgId = orgId;
        this.name = name;
        this.mobile = mobile;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public Long getLawEntityId() {
        return lawEntityId;
    }

    public void setLawEntityId(Long lawEntityId) {
        this.lawEntityId = lawEntityId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
