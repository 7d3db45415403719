/*
 * Fills in the organisation structure scheme that limits administrative organisation permissions,
 * when the caller has not set one. The value is taken from the controlled properties of the
 * entity's administrative organisation dimension.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRBizPermServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermEntityConstants;

/**
 * 组织团队与组织结构方案
 */
public class OrgTeamStructProjectServiceHelper {

    // 计算行政组织权限时限定的组织结构方案
    public static final String STRUCT_PROJECT_PARAM = "hr_dataperm_structproject";

    /**
     * 调用方没有指定组织结构方案时，取实体上该行政组织字段控权配置的结构方案
     */
    public static void resetStructProjectParam(Map<String, Object> customParam, String entityNumber, String propKey,
        String methodCode) {
        // A value already present, even one set by the caller, is never overwritten. A null
        // propKey leaves the map as it is. customParam itself must be non-null and writable.
        if (propKey == null || customParam.get(STRUCT_PROJECT_PARAM) != null) {
            return;
        }
        for (DynamicObject row : HRBizPermServiceHelper.controlledProps(entityNumber, HRPermEntityConstants.DIM_ADMIN_ORG)) {
            // Rows with a structproject of 0 are skipped. If several rows match propKey, the last
            // one's scheme is the one left in the map.
            if (propKey.equals(row.getString("propkey")) && row.getLong("structproject") != 0L) {
                customParam.put(STRUCT_PROJECT_PARAM, row.getLong("structproject"));
            }
        }
    }
}
