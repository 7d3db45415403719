/*
 * Works out a user's data permission on an entity permission item. grantingUserRoles finds the
 * user's user-role rows whose role is granted the item through role-perm rows, and rangeSource
 * picks where ranges are read: the user-role row itself when customenable is set, otherwise its
 * role. From those sources the dimension methods collect values, joining roles by union or, for
 * intersection roles, by intersection, while rules ORs each role's data rule filters. An unknown
 * dimension id, or a dimension with no controlled field on the entity, yields an unrestricted
 * result.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.constants.perm.HRPermEntityConstants;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * 业务数据权限计算：用户有哪些角色授予了功能权限，这些角色（或自定义的用户角色）上的组织范围、维度值、数据规则
 */
public class HRBizPermServiceHelper implements HRPermEntityConstants {

    /**
     * 授予应用下实体权限项的角色
     */
    public static Set<String> grantingRoleIds(String appId, String entityNumber, String permItemId) {
        // A set, so a role granting the item through several rows is counted once; ids are read as
        // strings.
        Set<String> roleIds = new HashSet<>();
        for (DynamicObject row : new HRBaseServiceHelper(ROLE_PERM).queryOriginalArray("roleid.id,roleperm.id",
            new QFilter[] {new QFilter("roleperm.bizapp", "=", appId), new QFilter("roleperm.entity", "=", entityNumber),
                new QFilter("roleperm.permitem", "=", permItemId)})) {
            roleIds.add(row.getString("roleid.id"));
        }
        return roleIds;
    }

    /**
     * 用户的、其角色授予了该权限的用户角色
     */
    public static List<DynamicObject> grantingUserRoles(Long userId, String appId, String entityNumber, String permItemId) {
        // Returns full user-role objects, since rangeSource and the dimension methods read
        // customenable, role_id and entries from them.
        return Arrays.asList(new HRBaseServiceHelper(USER_ROLE).query(new QFilter[] {new QFilter("user", "=", userId),
            new QFilter("role", "in", grantingRoleIds(appId, entityNumber, permItemId))}));
    }

    /**
     * 组织范围、维度值与规则的来源：自定义的用户角色，否则其角色
     */
    public static DynamicObject rangeSource(DynamicObject userRole) {
        // The null checks in dimValues and rules cover a role that could not be loaded here.
        return userRole.getBoolean("customenable") ? userRole
            : BusinessDataServiceHelper.loadSingle(userRole.get("role_id"), ROLE);
    }

    /**
     * 实体上受该维度控制的字段行，没有时该维度不控权
     */
    public static List<DynamicObject> controlledProps(String entityNumber, String dimNumber) {
        List<DynamicObject> props = new ArrayList<>();
        // Scans every control row for the entity type and collects entry rows from each whose
        // dimension number matches.
        for (DynamicObject ctrl : new HRBaseServiceHelper(ENTITY_CTRL).query(new QFilter[] {new QFilter("entitytype", "=", entityNumber)})) {
            for (DynamicObject row : ctrl.getDynamicObjectCollection("entryentity")) {
                if (dimNumber.equals(row.getString("dimension.number"))) {
                    props.add(row);
                }
            }
        }
        return props;
    }

    /**
     * 行在时间窗内有效（没有窗时都有效）
     */
    public static boolean inWindow(DynamicObject row, Date from, Date to) {
        Date bsed = row.getDate("bsed");
        Date bsled = row.getDate("bsled");
        // Inclusive overlap: a row is out only when it starts after to or ends before from, and a
        // null bound on either side is open; e.g. a row from day 10 to day 20 against from day 20
        // is in, since day 20 is not before day 20.
        return (to == null || bsed == null || !bsed.after(to)) && (from == null || bsled == null || !bsled.before(from));
    }

    /**
     * 用户角色来源上某维度的值：值 -> 是否含下级
     */
    public static Map<String, Boolean> dimValues(DynamicObject source, String dimNumber, Date from, Date to) {
        Map<String, Boolean> values = new LinkedHashMap<>();
        if (source != null) {
            for (DynamicObject row : source.getDynamicObjectCollection("dimentry")) {
                if (dimNumber.equals(row.getString("dimension.number")) && inWindow(row, from, to)) {
                    // A value listed in several rows includes subordinates if any of its rows
                    // does, e.g. X false then X true gives X true; the linked map keeps first-seen
                    // order.
                    values.merge(row.getString("dimvalue"), row.getBoolean("includesub"), Boolean::logicalOr);
                }
            }
        }
        return values;
    }

    /**
     * 值连同含下级的值在树上的下级
     */
    public static Set<Long> expand(String treeEntity, String parentField, Map<Long, Boolean> values) {
        Map<Long, List<Long>> children = new HashMap<>();
        // Loads the whole tree once and indexes child ids by parent id, so expansion needs no
        // further queries.
        for (DynamicObject node : new HRBaseServiceHelper(treeEntity).query(new QFilter[0])) {
            children.computeIfAbsent(node.getLong(parentField), k -> new ArrayList<>()).add(node.getLong("id"));
        }
        Set<Long> result = new LinkedHashSet<>();
        // 已展开过下级的值：先以不含下级出现的值，在其上级含下级时仍要展开
        Set<Long> expanded = new HashSet<>();
        values.forEach((id, includeSub) -> {
            // Walks breadth-first from each value; e.g. values {1: true} with children 1→[2,3] and
            // 2→[4] give 1, 2, 3, 4.
            List<Long> pending = new ArrayList<>(Arrays.asList(id));
            while (!pending.isEmpty()) {
                Long current = pending.remove(0);
                result.add(current);
                // includeSub comes from the starting value and applies to every descendant;
                // expanded.add is false for a node already expanded, so a cycle in the parent
                // links cannot loop forever.
                if (includeSub && expanded.add(current)) {
                    pending.addAll(children.getOrDefault(current, new ArrayList<>()));
                }
            }
        });
        return result;
    }

    /**
     * 按角色合并值：非交集角色的并集，再与每个交集角色的值求交集
     */
    private static Set<String> combine(List<Set<String>> unionValues, List<Set<String>> intersectionValues) {
        // E.g. union sets {a,b} and {c} with intersection set {a,c,d} give {a,c}; both lists empty
        // gives an empty set.
        Set<String> result = new LinkedHashSet<>();
        unionValues.forEach(result::addAll);
        // Without union roles the first intersection set seeds the result, e.g. {a,b} and {b,c}
        // give {b}; retaining it against itself again changes nothing.
        if (unionValues.isEmpty() && !intersectionValues.isEmpty()) {
            result.addAll(intersectionValues.get(0));
        }
        intersectionValues.forEach(result::retainAll);
        return result;
    }

    private static String dimNumber(Long dimId) {
        DynamicObject dim = new HRBaseServiceHelper(DIMENSION).queryOne(dimId);
        // Null for an unknown dimension id, which the callers treat as unrestricted.
        return dim == null ? null : dim.getString("number");
    }

    public static List<Long> getAllAdminOrgs(Boolean isEnabled) {
        // Only Boolean.TRUE filters on enable 1; null or false returns every admin org.
        QFilter[] filters = Boolean.TRUE.equals(isEnabled) ? new QFilter[] {new QFilter("enable", "=", "1")} : new QFilter[0];
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : new HRBaseServiceHelper(ADMIN_ORG).query(filters)) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }

    public static DimValueResult getEntityDimValue(Long userId, String appId, String entityNumber, String permItemId, Long dimId) {
        String dimNumber = dimNumber(dimId);
        // Unrestricted when the dimension does not exist or no field of the entity is controlled
        // by it.
        if (dimNumber == null || controlledProps(entityNumber, dimNumber).isEmpty()) {
            return new DimValueResult(true);
        }
        List<Set<String>> union = new ArrayList<>();
        List<Set<String>> intersection = new ArrayList<>();
        for (DynamicObject userRole : grantingUserRoles(userId, appId, entityNumber, permItemId)) {
            // The role is loaded separately because isintersection is read from the role even when
            // ranges come from a custom user role.
            DynamicObject role = BusinessDataServiceHelper.loadSingle(userRole.get("role_id"), ROLE);
            // Only the values are kept; includesub plays no part in this result.
            Set<String> values = dimValues(rangeSource(userRole), dimNumber, null, null).keySet();
            (role != null && role.getBoolean("isintersection") ? intersection : union).add(values);
        }
        // With no granting user roles both lists are empty, so the result is restricted to an
        // empty set.
        return new DimValueResult(false, combine(union, intersection));
    }

    public static DimValueResultWithSub getEntityDimValueWithSub(Long userId, String appId, String entityNumber,
        String permItemId, Long dimId) {
        String dimNumber = dimNumber(dimId);
        if (dimNumber == null || controlledProps(entityNumber, dimNumber).isEmpty()) {
            return new DimValueResultWithSub(true, new LinkedHashMap<>());
        }
        Map<String, Boolean> values = new LinkedHashMap<>();
        for (DynamicObject userRole : grantingUserRoles(userId, appId, entityNumber, permItemId)) {
            // Every role's values are merged with includesub ORed per value; no role is treated as
            // an intersection role here.
            dimValues(rangeSource(userRole), dimNumber, null, null).forEach((value, sub) -> values.merge(value, sub, Boolean::logicalOr));
        }
        return new DimValueResultWithSub(false, values);
    }

    /**
     * 一组用户角色各用户的维度值
     */
    public static Map<Long, DimValueResult> getEntityDimValue(List<UserRoleInfo> userRoleInfos, String appId,
        String entityNumber, Long dimId) {
        String dimNumber = dimNumber(dimId);
        // Computed once, since the dimension and entity are the same for every user in the list.
        boolean all = dimNumber == null || controlledProps(entityNumber, dimNumber).isEmpty();
        Map<Long, List<Set<String>>> unions = new LinkedHashMap<>();
        Map<Long, List<Set<String>>> intersections = new LinkedHashMap<>();
        for (UserRoleInfo info : userRoleInfos) {
            // Every user gets entries up front, so each appears in the result even when all is
            // true or none of their roles has values.
            unions.computeIfAbsent(info.getUserId(), k -> new ArrayList<>());
            intersections.computeIfAbsent(info.getUserId(), k -> new ArrayList<>());
            if (all) {
                continue;
            }
            // A custom user role is loaded by its relat id, otherwise the role itself.
            DynamicObject source = info.getCustomenable() ? new HRBaseServiceHelper(USER_ROLE).queryOne(info.getRelatId())
                : BusinessDataServiceHelper.loadSingle(info.getRoleId(), ROLE);
            // The intersection flag counts only as the string 1 or true; anything else, null
            // included, makes it a union role.
            Set<String> values = dimValues(source, dimNumber, null, null).keySet();
            ("1".equals(info.getIntersection()) || "true".equals(info.getIntersection()) ? intersections : unions)
                .get(info.getUserId()).add(values);
        }
        Map<Long, DimValueResult> result = new LinkedHashMap<>();
        // Each user's sets are combined separately, e.g. user 1 union {a} and user 2 intersection
        // {b} give {a} and {b}.
        unions.forEach((user, union) -> result.put(user, all ? new DimValueResult(true)
            : new DimValueResult(false, combine(union, intersections.get(user)))));
        return result;
    }

    /**
     * 用户可选的基础资料：基础资料规则的并集；有角色没有规则时可选全部
     */
    public static List<Object> getAuthorizedF7Range(Long userId, String appId, String entityNumber, String permItemId,
        String propKey) {
        // propKey must name a basedata property of the entity, whose base entity is where the
        // selectable rows are read.
        String baseEntity = ((BasedataProp) EntityMetadataCache.getDataEntityType(entityNumber).getProperty(propKey)).getBaseEntityId();
        List<DynamicObject> userRoles = grantingUserRoles(userId, appId, entityNumber, permItemId);
        // No granting role means nothing is selectable, unlike roles without rules, for which
        // rules returns null.
        if (userRoles.isEmpty()) {
            return new ArrayList<>();
        }
        QFilter filter = rules(userRoles, "bddataruleentry",
            row -> entityNumber.equals(row.getString("entity")) && propKey.equals(row.getString("propkey")), baseEntity);
        List<Object> pks = new ArrayList<>();
        // Reads only the ids of base data rows the combined rule admits.
        for (DynamicObject row : new HRBaseServiceHelper(baseEntity).queryOriginalArray("id", new QFilter[] {filter})) {
            pks.add(row.get("id"));
        }
        return pks;
    }

    /**
     * 用户在实体权限项上的数据规则（各角色的规则取并集），不受限时为 null
     */
    public static QFilter assembleUserEntryDataRuleQFilter(Long userId, String appId, String entityNumber, String permItemId) {
        // Applies only dataruleentry rows whose entity and permission item both match, read from
        // each role's range source.
        return rules(grantingUserRoles(userId, appId, entityNumber, permItemId), "dataruleentry",
            row -> entityNumber.equals(row.getString("entity")) && permItemId.equals(row.getString("permitem")), entityNumber);
    }

    /**
     * Builds one filter per user role from its applying rows and ORs them across roles; with no
     * user roles the loop does not run and null comes back.
     */
    private static QFilter rules(Collection<DynamicObject> userRoles, String entry,
        java.util.function.Predicate<DynamicObject> applies, String ruleEntity) {
        QFilter result = null;
        for (DynamicObject userRole : userRoles) {
            QFilter roleFilter = null;
            DynamicObject source = rangeSource(userRole);
            for (DynamicObject row : source == null ? new ArrayList<DynamicObject>() : source.getDynamicObjectCollection(entry)) {
                if (applies.test(row)) {
                    DynamicObject rule = new HRBaseServiceHelper(DATA_RULE).queryOne(row.getLong("datarule"));
                    roleFilter = HRPermCommonUtil.getQFilterFromFilterCondition(ruleEntity, rule == null ? null : rule.getString("rule"));
                }
            }
            // One role with no applying rule leaves the user unrestricted, so null is returned at
            // once and later roles are not read.
            if (roleFilter == null) {
                return null;
            }
            // Filters of different roles widen each other, e.g. role filters F1 and F2 give F1 or
            // F2.
            result = result == null ? roleFilter : result.or(roleFilter);
        }
        return result;
    }
}
