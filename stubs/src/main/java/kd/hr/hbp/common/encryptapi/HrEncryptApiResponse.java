/*
 * Stand-in for the HR base platform class kd.hr.hbp.common.encryptapi.HrEncryptApiResponse: the answer of
 * an encrypted call, encrypted as its request was. Holds only the members this project calls.
 */
package kd.hr.hbp.common.encryptapi;

import java.io.Serializable;

public class HrEncryptApiResponse<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private Boolean encrypt;
    private final String encryptScheme;
    private Object encryptData;

    public HrEncryptApiResponse(HrEncryptApiRequest request) {
        this.encrypt = request.getEncrypt();
        this.encryptScheme = request.getEncryptScheme();
    }

    public Boolean getEncrypt() {
        return encrypt;
    }

    public void setEncryptData(T data) {
        this.encryptData = encrypt ? HrEncryptMServiceUtils.encrypt(encryptScheme, data) : data;
    }

    public Object getEncryptData() {
        return encryptData;
    }

    public Object getDecryptData() {
        return encrypt ? HrEncryptMServiceUtils.decrypt(encryptScheme, (String) encryptData) : encryptData;
    }

    /** the caller's side: the data back in plain form */
    void decrypt() {
        Object plain = getDecryptData();
        this.encrypt = Boolean.FALSE;
        this.encryptData = plain;
    }

    @Override
    public String toString() {
        return "HrEncryptApiResponse{encrypt=" + encrypt + ", encryptData=" + encryptData + "}";
    }
}
