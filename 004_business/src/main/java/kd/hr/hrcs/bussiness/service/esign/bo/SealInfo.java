/*
 * Mutable carrier of seal data passed to CorporateSealCUD implementations. A create call reads the
 * company identifier, name, picture address, platform seal type and local record id. Modify,
 * delete and status calls read the platform seal id and the company identifier, plus the name or
 * the status.
 */
package kd.hr.hrcs.bussiness.service.esign.bo;

/**
 * 印章信息
 */
public class SealInfo {

    private String openCorpId;
    private String sealName;
    private String picFileUrl;
    // 平台的印章类型编码
    private String sealType;
    // 本地印章记录
    private Long relDataId;
    /**
     * Seal id on the platform; modify, delete and status calls send it to identify the seal.
     */
    private Long sealId;
    private String sealStatus;

    public String getOpenCorpId() {
        return openCorpId;
    }

    public void setOpenCorpId(String openCorpId) {
        this.openCorpId = openCorpId;
    }

    public String getSealName() {
        return sealName;
    }

    public void setSealName(String sealName) {
        this.sealName = sealName;
    }

    public String getPicFileUrl() {
        return picFileUrl;
    }

    public void setPicFileUrl(String picFileUrl) {
        this.picFileUrl = picFileUrl;
    }

    public String getSealType() {
        return sealType;
    }

    public void setSealType(String sealType) {
        this.sealType = sealType;
    }

    public Long getRelDataId() {
        return relDataId;
    }

    public void setRelDataId(Long relDataId) {
        this.relDataId = relDataId;
    }

    public Long getSealId() {
        return sealId;
    }

    public void setSealId(Long sealId) {
        this.sealId = sealId;
    }

    public String getSealStatus() {
        return sealStatus;
    }

    public void setSealStatus(String sealStatus) {
        this.sealStatus = sealStatus;
    }
}
