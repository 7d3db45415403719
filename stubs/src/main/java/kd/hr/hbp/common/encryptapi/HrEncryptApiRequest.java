/*
 * Stand-in for the HR base platform class kd.hr.hbp.common.encryptapi.HrEncryptApiRequest: the request of
 * an encrypted micro-service call. While "encrypt" is set its data is held encrypted with the scheme.
 * Holds only the members this project calls.
 */
package kd.hr.hbp.common.encryptapi;

import java.io.Serializable;

public class HrEncryptApiRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String cloudId;
    private final String appId;
    private final String serviceName;
    private final String methodName;
    private Boolean encrypt = Boolean.FALSE;
    private String encryptScheme;
    private Object encryptData;

    public HrEncryptApiRequest(String cloudId, String appId, String serviceName, String methodName) {
        this.cloudId = cloudId;
        this.appId = appId;
        this.serviceName = serviceName;
        this.methodName = methodName;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public Boolean getEncrypt() {
        return encrypt;
    }

    public String getEncryptScheme() {
        return encryptScheme;
    }

    /** from now on the data travels encrypted with the scheme */
    void encryptWith(String scheme) {
        Object plain = getDecryptData();
        this.encrypt = Boolean.TRUE;
        this.encryptScheme = scheme;
        setEncryptData(plain);
    }

    public void setEncryptData(Object data) {
        this.encryptData = encrypt ? HrEncryptMServiceUtils.encrypt(encryptScheme, data) : data;
    }

    public Object getEncryptData() {
        return encryptData;
    }

    public Object getDecryptData() {
        return encrypt ? HrEncryptMServiceUtils.decrypt(encryptScheme, (String) encryptData) : encryptData;
    }

    @Override
    public String toString() {
        return "HrEncryptApiRequest{cloudId=" + cloudId + ", appId=" + appId + ", serviceName=" + serviceName
            + ", methodName=" + methodName + ", encrypt=" + encrypt + ", encryptData=" + encryptData + "}";
    }
}
