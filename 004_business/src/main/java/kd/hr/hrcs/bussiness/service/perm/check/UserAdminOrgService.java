/*
 * Finds which users hold a given role with an organization range covering one administrative
 * organization. It loads the role by number and walks every user-role row of that role. For each
 * row it builds an org-to-include-sub map from the range entries that
 * HRBizPermServiceHelper.rangeSource picks. The user is kept when expanding that map over the
 * parentorg hierarchy yields the target org.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRBizPermServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermEntityConstants;

/**
 * 按行政组织找用户
 */
public class UserAdminOrgService implements HRPermEntityConstants {

    /**
     * 拥有该角色、且组织范围覆盖该行政组织的用户：data 中 userIds；角色不存在时抛出
     */
    public static HrApiResponse<Map<String, Object>> getUserListByAdminOrg(String appId, String entityNumber,
        String roleNumber, Long adminOrgId) {
        DynamicObject role = new HRBaseServiceHelper(ROLE).queryOne(new QFilter[] {new QFilter("number", "=", roleNumber)});
        if (role == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("角色%s不存在。", "UserAdminOrgService_0",
                "hrmp-hrcs-business"), roleNumber));
        }
        List<Long> userIds = new ArrayList<>();
        for (DynamicObject userRole : new HRBaseServiceHelper(USER_ROLE).query(new QFilter[] {new QFilter("role", "=", role.getPkValue())})) {
            Map<Long, Boolean> ranges = new LinkedHashMap<>();
            for (DynamicObject row : HRBizPermServiceHelper.rangeSource(userRole).getDynamicObjectCollection("orgrangeentry")) {
                // Duplicate org rows are OR-merged, so an org listed once without and once with
                // subordinates counts as including them.
                ranges.merge(row.getLong("adminorg"), row.getBoolean("includesub"), Boolean::logicalOr);
            }
            if (HRBizPermServiceHelper.expand(ADMIN_ORG, "parentorg", ranges).contains(adminOrgId)) {
                // A user with several user-role rows for this role can be added more than once,
                // since userIds is a plain list.
                userIds.add(userRole.getLong("user"));
            }
        }
        Map<String, Object> data = new HashMap<>(1);
        data.put("userIds", userIds);
        return HrApiResponse.success(data);
    }
}
