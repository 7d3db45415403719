/*
 * Mutable bean that links a user to a role through a relation record id, with flags for custom
 * dimension values and intersection roles; every field is filled through setters.
 */
package kd.hr.hrcs.common.model;

/**
 * 用户角色关系
 */
public class UserRoleInfo {

    private Long relatId;
    private String roleId;
    private Long userId;
    // 是否自定义维度值
    private boolean customenable;
    // 是否交集角色
    private String intersection;

    public Long getRelatId() {
        return relatId;
    }

    public void setRelatId(Long relatId) {
        this.relatId = relatId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Primitive boolean, so it reads false until setCustomenable is called and is never null.
     */
    public boolean getCustomenable() {
        return customenable;
    }

    public void setCustomenable(boolean customenable) {
        this.customenable = customenable;
    }

    /**
     * The intersection flag is kept as a String, so callers must compare its text rather than test
     * it as a boolean.
     */
    public String getIntersection() {
        return intersection;
    }

    public void setIntersection(String intersection) {
        this.intersection = intersection;
    }
}
