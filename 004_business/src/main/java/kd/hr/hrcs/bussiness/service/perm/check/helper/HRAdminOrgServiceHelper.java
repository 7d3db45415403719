/*
 * Works out which administrative organizations a user may see through one entity property. A
 * shared private step gathers, across every user role that grants the permission item, the
 * org-range rows that fall in the requested structure project and time window, into an
 * org-to-include-sub map. The two public methods then either expand that map over the parentorg
 * hierarchy into a flat id list or trim it to its topmost entries. A null map means the property
 * is not org-controlled and is reported as all-org permission.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermEntityConstants;

/**
 * 有权限的行政组织
 */
public class HRAdminOrgServiceHelper implements HRPermEntityConstants {

    public static AuthorizedOrgResult getAuthorizedAdminOrgs(Long userId, String appId, String entityNumber, String permItemId,
        String propKey, String methodCode, Map<String, Object> customParam) {
        Map<Long, Boolean> ranges = orgRanges(userId, appId, entityNumber, permItemId, propKey, customParam);
        // Null ranges mean no restriction; otherwise the result lists the expanded orgs, which is
        // empty when no range row passed.
        return ranges == null ? new AuthorizedOrgResult(true, null)
            : new AuthorizedOrgResult(false, new ArrayList<>(HRBizPermServiceHelper.expand(ADMIN_ORG, "parentorg", ranges)));
    }

    /**
     * 组织范围及是否含下级，去掉已被含下级的上级组织覆盖的组织
     */
    public static AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSubInfoTrimRepeated(Long userId, String appId,
        String entityNumber, String permItemId, String propKey, String methodCode, Map<String, Object> customParam) {
        Map<Long, Boolean> ranges = orgRanges(userId, appId, entityNumber, permItemId, propKey, customParam);
        if (ranges == null) {
            return new AuthorizedOrgResultWithSub(true, null);
        }
        // Trimming works on a copy while the loop iterates the original map, so removing an org
        // from trimmed never disturbs the iteration.
        Map<Long, Boolean> trimmed = new LinkedHashMap<>(ranges);
        ranges.forEach((orgId, includeSub) -> {
            if (includeSub) {
                Map<Long, Boolean> self = new LinkedHashMap<>();
                self.put(orgId, true);
                Set<Long> covered = HRBizPermServiceHelper.expand(ADMIN_ORG, "parentorg", self);
                // Whatever expand returns for this org besides the org itself is dropped; for
                // example, ranges {A: true, B: false} where expanding A also yields B leave {A:
                // true}.
                covered.remove(orgId);
                trimmed.keySet().removeAll(covered);
            }
        });
        return new AuthorizedOrgResultWithSub(false, trimmed);
    }

    /**
     * 授予权限的各用户角色在时间窗、组织结构方案内的组织范围：组织 -> 是否含下级；实体不按行政组织控权时为 null
     */
    private static Map<Long, Boolean> orgRanges(Long userId, String appId, String entityNumber, String permItemId,
        String propKey, Map<String, Object> customParam) {
        List<DynamicObject> controlled = HRBizPermServiceHelper.controlledProps(entityNumber, DIM_ADMIN_ORG);
        // A null propKey matches any controlled property; customParam must be non-null since it is
        // read below.
        if (controlled.stream().noneMatch(row -> propKey == null || propKey.equals(row.getString("propkey")))) {
            return null;
        }
        Date from = (Date) customParam.get("hr_dataperm_bsedtime");
        Date to = (Date) customParam.get("hr_dataperm_bsledtime");
        Object structProject = customParam.get(OrgTeamStructProjectServiceHelper.STRUCT_PROJECT_PARAM);
        Map<Long, Boolean> ranges = new LinkedHashMap<>();
        for (DynamicObject userRole : HRBizPermServiceHelper.grantingUserRoles(userId, appId, entityNumber, permItemId)) {
            DynamicObject source = HRBizPermServiceHelper.rangeSource(userRole);
            for (DynamicObject row : source.getDynamicObjectCollection("orgrangeentry")) {
                // A row counts when no structure project is requested, when the row has none (id
                // 0), or when its project id equals the requested one compared as strings.
                boolean ofProject = structProject == null || row.getLong("structproject") == 0L
                    || String.valueOf(structProject).equals(row.getString("structproject.id"));
                if (ofProject && HRBizPermServiceHelper.inWindow(row, from, to)) {
                    ranges.merge(row.getLong("adminorg"), row.getBoolean("includesub"), Boolean::logicalOr);
                }
            }
        }
        return ranges;
    }
}
