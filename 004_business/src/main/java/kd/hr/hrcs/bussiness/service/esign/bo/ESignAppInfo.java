/*
 * Immutable holder of one signing-platform application configuration: its record id, the provider
 * id as text, the legal entity id, the app id used to build the platform API client, and the
 * company's identifier on that platform. ESignAppCfgUtil fills it from hrcs_esignappcfg records.
 */
package kd.hr.hrcs.bussiness.service.esign.bo;

/**
 * 签约平台应用配置
 */
public class ESignAppInfo {

    private final Long id;
    private final String spId;
    private final Long corporateId;
    private final String appId;
    private final String openCorpId;

    public ESignAppInfo(Long id, String spId, Long corporateId, String appId, String openCorpId) {
        this.id = id;
        this.spId = spId;
        this.corporateId = corporateId;
        this.appId = appId;
        this.openCorpId = openCorpId;
    }

    public Long getId() {
        return id;
    }

    public String getSpId() {
        return spId;
    }

    public Long getCorporateId() {
        return corporateId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenCorpId() {
        return openCorpId;
    }
}
