/*
 * Collects the organization teams a user may access for a permission item. It unions the org-team
 * dimension values of every granting user role within the given time window, then expands them
 * over the parent team hierarchy.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hrcs.common.constants.perm.HRPermEntityConstants;

/**
 * 有权限的组织团队：组织团队维度的值（含下级时连同下级团队）
 */
public class HROrgTeamServiceHelper implements HRPermEntityConstants {

    public static AuthorizedOrgTeamResult calAuthorizedOrgTeamsResult(Long userId, String appId, String entityNumber,
        String permItemId, String propKey, String methodCode, Date bsedTime, Date bsledTime) {
        // An entity with no org-team-controlled property is reported as unrestricted, with an
        // empty list.
        if (HRBizPermServiceHelper.controlledProps(entityNumber, DIM_ORG_TEAM).isEmpty()) {
            return new AuthorizedOrgTeamResult(true, new ArrayList<>());
        }
        Map<Long, Boolean> teams = new LinkedHashMap<>();
        for (DynamicObject userRole : HRBizPermServiceHelper.grantingUserRoles(userId, appId, entityNumber, permItemId)) {
            HRBizPermServiceHelper.dimValues(HRBizPermServiceHelper.rangeSource(userRole), DIM_ORG_TEAM, bsedTime, bsledTime)
                .forEach((team, sub) -> teams.merge(Long.valueOf(team), sub, Boolean::logicalOr));
        }
        return new AuthorizedOrgTeamResult(false, new ArrayList<>(HRBizPermServiceHelper.expand(ORG_TEAM, "parent", teams)));
    }
}
