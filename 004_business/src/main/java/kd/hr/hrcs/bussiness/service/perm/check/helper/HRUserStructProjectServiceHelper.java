/*
 * Lists the organization structure projects a user may access for a permission item by unioning
 * the structure-project dimension values of every granting user role.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hrcs.common.constants.perm.HRPermEntityConstants;

/**
 * 有权限的组织结构方案：结构方案维度的值
 */
public class HRUserStructProjectServiceHelper implements HRPermEntityConstants {

    public static AuthorizedStructResult calUserStructProjects(Long userId, String appId, String entityNumber,
        String permItemId, String propKey, String methodCode) {
        // No structure-project-controlled property means unrestricted, with an empty list.
        if (HRBizPermServiceHelper.controlledProps(entityNumber, DIM_STRUCT_PROJECT).isEmpty()) {
            return new AuthorizedStructResult(true, new ArrayList<>());
        }
        Set<Long> projects = new LinkedHashSet<>();
        for (DynamicObject userRole : HRBizPermServiceHelper.grantingUserRoles(userId, appId, entityNumber, permItemId)) {
            HRBizPermServiceHelper.dimValues(HRBizPermServiceHelper.rangeSource(userRole), DIM_STRUCT_PROJECT, null, null)
                .keySet().forEach(project -> projects.add(Long.valueOf(project)));
        }
        return new AuthorizedStructResult(false, new ArrayList<>(projects));
    }
}
