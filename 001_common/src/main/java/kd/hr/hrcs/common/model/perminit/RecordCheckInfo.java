/*
 * Holds lookup data gathered while checking a record: role data keyed by String, ObjStatus lists
 * keyed by String, a String set, and a String-to-String map. It does not implement Serializable.
 */
package kd.hr.hrcs.common.model.perminit;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecordCheckInfo {

    // excel角色信息数据
    private Map<String, RoleInfoData> roleExcelData;

    // 用户员工权限信息数据
    private Map<String, List<ObjStatus>> userPermFile;

    /**
     * Starts as an empty HashSet, so callers can add entries without a null check.
     * setUserRoleOrgSet replaces it wholesale.
     */
    private Set<String> userRoleOrgSet = Sets.newHashSetWithExpectedSize(16);

    // 用户-角色-数据范围
    private Map<String, String> userRoleOrgDataScopeMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * roleExcelData and userPermFile have no initializer, so their getters return null until the
     * setters run.
     */
    public Map<String, RoleInfoData> getRoleExcelData() {
        return roleExcelData;
    }

    public void setRoleExcelData(Map<String, RoleInfoData> roleExcelData) {
        this.roleExcelData = roleExcelData;
    }

    public Map<String, List<ObjStatus>> getUserPermFile() {
        return userPermFile;
    }

    public void setUserPermFile(Map<String, List<ObjStatus>> userPermFile) {
        this.userPermFile = userPermFile;
    }

    public Set<String> getUserRoleOrgSet() {
        return userRoleOrgSet;
    }

    public void setUserRoleOrgSet(Set<String> userRoleOrgSet) {
        this.userRoleOrgSet = userRoleOrgSet;
    }

    /**
     * Returns the HashMap created empty at construction, so entries can be put straight through
     * this getter.
     */
    public Map<String, String> getUserRoleOrgDataScopeMap() {
        return userRoleOrgDataScopeMap;
    }

    public void setUserRoleOrgDataScopeMap(Map<String, String> userRoleOrgDataScopeMap) {
        this.userRoleOrgDataScopeMap = userRoleOrgDataScopeMap;
    }

}
