/*
 * Collects in a Set the role numbers that failed field permission initialization checks, so a role
 * reported twice appears only once.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.Set;

import com.google.common.collect.Sets;

/**
 * @Description:字段权限初始化校验结果
 */
public class FieldPermInitValidateBO implements Serializable {
    private static final long serialVersionUID = 2822860421626135217L;

    // 存在错误的角色编码
    private Set<String> allErrorRoleNumSet = Sets.newHashSetWithExpectedSize(16);

    public Set<String> getAllErrorRoleNumSet() {
        return allErrorRoleNumSet;
    }

    /**
     * Replaces the whole set; passing null makes the getter return null instead of the initial
     * empty set.
     */
    public void setAllErrorRoleNumSet(Set<String> allErrorRoleNumSet) {
        this.allErrorRoleNumSet = allErrorRoleNumSet;
    }
}
