/*
 * Reads activity schemes of hrcs_activityscheme by id, by number and version, or the latest
 * version of a number. It also narrows a scheme to the entries of one activity. Each call creates
 * a new HRBaseServiceHelper and queries with QFilters, so nothing is cached between calls.
 * getDomainParamByIdAndActivityId is built on getByID, and getByNumberAndVersionAndActivityId on
 * getByNumberAndVersion; both match actschemeentry rows by activity.id.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 活动方案：hrcs_activityscheme（number, version, 分录 actschemeentry：activity，
 * 子分录 actinfo：actbizobj, bindinglayoutid, tasktheme, sla, flowparam；子分录 domainparam：领域参数；
 * 子分录 pluginentry：plugintype（0 生成实例前，1 生成实例后）, cloud, app, service, method；
 * 子分录 fieldmapping：sourcefield（业务单据字段）, targetfield（业务数据包字段））
 */
public class ActivitySchemeServiceHelper {

    public static final String ENTITY = "hrcs_activityscheme";

    private static final String ENTRY = "actschemeentry";

    public static DynamicObject getByNumberAndVersion(String selectProperties, String number, String version) {
        return new HRBaseServiceHelper(ENTITY).queryOne(selectProperties,
            new QFilter[] {new QFilter("number", "=", number), new QFilter("version", "=", version)});
    }

    public static DynamicObject getByID(String selectProperties, Long schemeID) {
        return new HRBaseServiceHelper(ENTITY).queryOne(selectProperties, new QFilter[] {new QFilter("id", "=", schemeID)});
    }

    /**
     * 最新版本的方案
     */
    public static DynamicObject getLatestByNumber(String selectProperties, String number) {
        DynamicObject[] schemes = new HRBaseServiceHelper(ENTITY).query(selectProperties,
            new QFilter[] {new QFilter("number", "=", number)}, "version desc");
        // The query sorts by version descending, so the first row is treated as the latest. An
        // unknown number gives an empty array, which yields null.
        return schemes.length == 0 ? null : schemes[0];
    }

    /**
     * 方案中某活动的领域参数
     */
    public static List<DynamicObject> getDomainParamByIdAndActivityId(Long activitySchemeId, Long activityId) {
        List<DynamicObject> params = new ArrayList<>();
        // Only the entry collection is selected, because only activity ids and domain parameters
        // are read. An unknown scheme id gives an empty list.
        DynamicObject scheme = getByID(ENTRY, activitySchemeId);
        if (scheme != null) {
            for (DynamicObject entry : scheme.getDynamicObjectCollection(ENTRY)) {
                // getLong gives a primitive long, so activityId is unboxed and compared by value,
                // and a null activityId throws NullPointerException. The parameters of every
                // matching entry are added, in entry order.
                if (entry.getLong("activity.id") == activityId) {
                    params.addAll(entry.getDynamicObjectCollection("domainparam"));
                }
            }
        }
        return params;
    }

    public static DynamicObject[] getEntryByActivitySchemeIds(List<Long> activitySchemeIds) {
        return new HRBaseServiceHelper(ENTITY).query(ENTRY, new QFilter[] {new QFilter("id", "in", activitySchemeIds)});
    }

    /**
     * 方案中只保留指定活动的分录；方案或活动不存在时返回 null
     */
    public static DynamicObject getByNumberAndVersionAndActivityId(String selectProperties, String number,
        String version, Long activityId) {
        DynamicObject scheme = getByNumberAndVersion(selectProperties, number, version);
        if (scheme == null) {
            return null;
        }
        DynamicObjectCollection entries = scheme.getDynamicObjectCollection(ENTRY);
        // The loaded scheme's own entry collection is trimmed in place, using the same unboxing
        // rule. If no entry is left, null is returned even though the scheme exists.
        entries.removeIf(entry -> entry.getLong("activity.id") != activityId);
        return entries.isEmpty() ? null : scheme;
    }
}
