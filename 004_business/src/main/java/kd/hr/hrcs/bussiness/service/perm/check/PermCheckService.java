/*
 * Builds the row filter a user gets on an entity for one permission item. It first checks that
 * some user role grants the item. It then takes the data-rule filter from HRBizPermServiceHelper
 * and narrows it, one administrative-organization-controlled property at a time, to the
 * organizations HRAdminOrgServiceHelper reports as authorized.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRAdminOrgServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRBizPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermEntityConstants;

/**
 * 用户在实体权限项上的数据过滤
 */
public class PermCheckService implements HRPermEntityConstants {

    /**
     * 数据规则与行政组织范围共同的过滤；没有功能权限时不让任何数据通过，不受限时为 null
     */
    public static QFilter assembleUserPermQFilter(Long userId, String appId, String entityNumber, String permItemId,
        Map<String, Object> customParam) {
        // No granting role yields "id in" an empty list, a filter no row can pass, rather than
        // null, which callers read as unrestricted.
        if (HRBizPermServiceHelper.grantingUserRoles(userId, appId, entityNumber, permItemId).isEmpty()) {
            return new QFilter("id", "in", Collections.emptyList());
        }
        QFilter filter = HRBizPermServiceHelper.assembleUserEntryDataRuleQFilter(userId, appId, entityNumber, permItemId);
        for (DynamicObject row : HRBizPermServiceHelper.controlledProps(entityNumber, DIM_ADMIN_ORG)) {
            String propKey = row.getString("propkey");
            // Each property gets its own copy, so customParam must not be null and the reset below
            // never writes into the caller's map.
            Map<String, Object> propParam = new HashMap<>(customParam);
            OrgTeamStructProjectServiceHelper.resetStructProjectParam(propParam, entityNumber, propKey, null);
            AuthorizedOrgResult orgs = HRAdminOrgServiceHelper.getAuthorizedAdminOrgs(userId, appId, entityNumber,
                permItemId, propKey, null, propParam);
            if (!orgs.isHasAllOrgPerm()) {
                // An empty authorized list still yields a filter that matches nothing; all-org
                // permission adds no condition for that property.
                QFilter orgFilter = new QFilter(propKey, "in", orgs.getHasPermOrgs());
                filter = filter == null ? orgFilter : filter.and(orgFilter);
            }
        }
        return filter;
    }
}
