/*
 * Checks whether a user may access one data record described by its field values. A user with no
 * granting roles for the app, entity and permission item is refused. Otherwise each control row
 * configured for the entity is matched against the record's value for that field. The admin
 * organization dimension is checked against the authorized org list and other dimensions against
 * their permitted values; any value outside the user's range refuses access.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hrcs.bussiness.service.perm.check.DimService;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRAdminOrgServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRBizPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermEntityConstants;

/**
 * 数据权限
 */
public class DataPermissionService implements HRPermEntityConstants {

    /**
     * 有给定字段值的数据，用户是否有权限：每个控权维度的字段值都在用户的范围内
     */
    public boolean hasDataPermByPropValues(long userId, String appId, String entityNumber, String permItemId,
        Map<String, Object> propValueMap) {
        if (HRBizPermServiceHelper.grantingUserRoles(userId, appId, entityNumber, permItemId).isEmpty()) {
            return false;
        }
        for (DynamicObject ctrl : new HRBaseServiceHelper(ENTITY_CTRL).query(new QFilter[] {new QFilter("entitytype", "=", entityNumber)})) {
            for (DynamicObject row : ctrl.getDynamicObjectCollection("entryentity")) {
                String propKey = row.getString("propkey");
                Object value = propValueMap.get(propKey);
                // Fields missing from the map are skipped, so a map without any controlled field
                // passes once a granting role exists.
                if (value == null) {
                    continue;
                }
                String dimNumber = row.getString("dimension.number");
                if (DIM_ADMIN_ORG.equals(dimNumber)) {
                    Map<String, Object> customParam = new java.util.HashMap<>();
                    OrgTeamStructProjectServiceHelper.resetStructProjectParam(customParam, entityNumber, propKey, null);
                    AuthorizedOrgResult orgs = HRAdminOrgServiceHelper.getAuthorizedAdminOrgs(userId, appId,
                        entityNumber, permItemId, propKey, null, customParam);
                    // The value is converted to a Long through its string form, so both 1001 and
                    // "1001" match org id 1001.
                    if (!orgs.isHasAllOrgPerm() && !orgs.getHasPermOrgs().contains(Long.valueOf(String.valueOf(value)))) {
                        return false;
                    }
                } else {
                    DimValueResult values = HRBizPermServiceHelper.getEntityDimValue(userId, appId, entityNumber,
                        permItemId, DimService.getDimIdByNumber(dimNumber));
                    // Other dimensions compare as strings, so 1001 matches the permitted value
                    // "1001".
                    if (!values.isHasAllPerm() && !values.getValues().contains(String.valueOf(value))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
