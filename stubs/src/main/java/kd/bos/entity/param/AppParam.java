/*
 * Stand-in for the Cosmic platform class kd.bos.entity.param.AppParam: which app's parameters, for
 * which org. Holds only the members this project calls.
 */
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final Long orgId;

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
