/*
 * Holds one function-item row for role initialization: the permItem id and number, a name, cloud,
 * app and entity numbers and names, the buCaFuncName and dimName values, and a map of Integer and
 * Boolean pairs keyed by String. It extends PermInitBaseModel and adds only plain properties. Each
 * getter returns exactly what the matching setter stored, and nothing here validates or derives a
 * value.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description:功能模型
 */
public class FunctionItemInitModel extends PermInitBaseModel implements Serializable {
    /**
     * Fixed serial id. Changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -8970874628066053385L;

    private String permItemId;
    private String permItemNum;
    private String name;
    private String cloudNum;
    private String cloudName;
    private String appId;
    private String appNum;
    private String appName;
    private String entityNum;
    private String entityName;
    private String buCaFuncName;
    private String dimName;
    /**
     * Stays null until setRoleCheckedMap runs. Each String key maps to a Pair of an Integer and a
     * Boolean, and this class never reads or fills the map itself.
     */
    private Map<String, Pair<Integer, Boolean>> roleCheckedMap;

    /**
     * Leaves every field declared here null. Values arrive only through the setters.
     */
    public FunctionItemInitModel() {
    }

    /**
     * Returns the stored reference, not a copy, so callers can read or change the map in place.
     */
    public Map<String, Pair<Integer, Boolean>> getRoleCheckedMap() {
        return roleCheckedMap;
    }

    /**
     * Keeps the caller's map reference. Later changes the caller makes to that map show through
     * getRoleCheckedMap.
     */
    public void setRoleCheckedMap(Map<String, Pair<Integer, Boolean>> roleCheckedMap) {
        this.roleCheckedMap = roleCheckedMap;
    }

    public String getPermItemNum() {
        return permItemNum;
    }

    public void setPermItemNum(String permItemNum) {
        this.permItemNum = permItemNum;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCloudNum() {
        return cloudNum;
    }

    public void setCloudNum(String cloudNum) {
        this.cloudNum = cloudNum;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getBuCaFuncName() {
        return buCaFuncName;
    }

    public void setBuCaFuncName(String buCaFuncName) {
        this.buCaFuncName = buCaFuncName;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }
}
