/*
 * Stand-in for the HR base platform class kd.hr.hbp.common.model.econtract.SignRespParam: the answer to
 * a signing request. Holds only the members this project calls.
 */
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

/**
 * Holds the answer to a signing request as plain fields, which start as false or null and change
 * only through their setters.
 */
public class SignRespParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success;
    private String message;
    private String contractNo;
    private String signUrl;
    private String previewUrl;
    private String downloadUrl;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getSignUrl() {
        return signUrl;
    }

    public void setSignUrl(String signUrl) {
        this.signUrl = signUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
