/*
 * Declares the HR data permission queries for an app, entity and permission item: the admin orgs,
 * org teams, structure projects and dimension values a user may see. These come in list and F7
 * forms, and some also limit results to a validity date range. Further methods give user counts,
 * per-user dimension values by page, users by admin org, and a check against property values. The
 * compiler warns wherever a method marked @Deprecated is used.
 */
package kd.hr.hrcs.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;

/**
 * hrcs数据权限接口
 */
public interface IHRCSBizDataPermissionService {

    /**
     * List-form query; the F7 variant below takes the same five arguments, so callers tell the two
     * apart only by method name.
     */
    AuthorizedOrgResult getAuthorizedAdminOrgSet(Long userId, String appId, String entityNumber, String permItemId, String propKey);

    /**
     * WithDate variants add bsedTime and bsledTime after the same five arguments; these names
     * match the effective and expiry date fields of OrgInfo.
     */
    AuthorizedOrgResult getAuthorizedAdminOrgSetWithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey, Date bsedTime, Date bsledTime);

    AuthorizedOrgResult getAuthorizedAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey);

    AuthorizedOrgResult getAuthorizedAdminOrgsF7WithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey, Date bsedTime, Date bsledTime);

    /**
     * The two getAuthorizedAdminOrgs overloads differ only by the trailing checkDimRelat flag; a
     * call without that flag binds to the overload that takes isEnabled alone.
     */
    @Deprecated
    AuthorizedOrgResult getAuthorizedAdminOrgs(Long userId, String appId, String entityNumber, String permItemId, boolean isEnabled, boolean checkDimRelat);

    @Deprecated
    AuthorizedOrgResult getAuthorizedAdminOrgs(Long userId, String appId, String entityNumber, String permItemId, boolean isEnabled);

    @Deprecated
    AuthorizedOrgResult getAuthorizedAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey, boolean isEnabled, boolean checkDimRelat);

    @Deprecated
    AuthorizedOrgResult getAuthorizedAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey, boolean isEnabled);

    @Deprecated
    AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSubInfo(Long userId, String appId, String entityNumber, String permItemId, boolean checkDimRelat);

    @Deprecated
    AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSubInfo(Long userId, String appId, String entityNumber, String permItemId);

    @Deprecated
    AuthorizedOrgResultWithSub getAuthorizedAdminOrgsF7WithSubInfo(Long userId, String appId, String entityNumber, String permItemId, String propKey, boolean checkDimRelat);

    @Deprecated
    List<Long> getAllAdminOrgs(Boolean isEnabled);

    /**
     * userId is a primitive long in these methods, so passing a Long that holds null throws
     * NullPointerException on unboxing, unlike the Long overloads.
     */
    @Deprecated
    List<Long> getAuthorizedF7RangeLong(long userId, String appId, String entityNumber, String permItemId, String propKey);

    @Deprecated
    List<String> getAuthorizedF7RangeString(long userId, String appId, String entityNumber, String permItemId, String propKey);

    @Deprecated
    boolean isIgnoreEntityDataRule(String appId, String entityNumber);

    /**
     * customParam is an open map of extra inputs, and this signature does not fix its keys.
     */
    @Deprecated
    QFilter getDataRule(long userId, String appId, String entityNumber, String permItemId, Map<String, Object> customParam);

    @Deprecated
    List<Long> getAuthorizedDataRangeLong(long userId, String appId, String entityNumber, String permItemId);

    AuthorizedOrgTeamResult getAuthorizedOrgTeams(Long userId, String appId, String entityNumber, String permItemId, String propKey);

    AuthorizedOrgTeamResult getAuthorizedOrgTeamsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey);

    AuthorizedOrgTeamResult getAuthorizedOrgTeamsWithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey, Date bsedTime, Date bsledTime);

    AuthorizedOrgTeamResult getAuthorizedOrgTeamsF7WithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey, Date bsedTime, Date bsledTime);

    /**
     * dimNumber selects the dimension; the WithSub form takes the same five arguments and returns
     * DimValueResultWithSub instead of DimValueResult.
     */
    DimValueResult getEntityDimValue(Long userId, String appId, String entityNumber, String permItemId, String dimNumber);

    DimValueResultWithSub getEntityDimValueWithSub(Long userId, String appId, String entityNumber, String permItemId, String dimNumber);

    AuthorizedOrgResult getUserAdminOrgs(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam);

    AuthorizedOrgResult getUserAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam);

    AuthorizedStructResult getUserStructProjects(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam);

    AuthorizedStructResult getUserStructProjectsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey, Map<String, Object> customParam);

    int getUserCount(String appId, String entityNumber, String permItemId);

    /**
     * The result map is keyed by a Long with one DimValueResult per key, and it is requested one
     * page at a time through page and pageSize.
     */
    Map<Long, DimValueResult> getUserDimValue(String appId, String entityNumber, String permItemId, String dimNumber, int page, int pageSize);

    /**
     * Finds users by role number and one admin org id, and wraps the map in HrApiResponse rather
     * than returning it bare.
     */
    HrApiResponse<Map<String, Object>> getUserListByAdminOrg(String appId, String entityNumber, String roleNumber, Long adminOrgId);

    /**
     * propValueMap maps property keys to the values to test, and one boolean answers for the whole
     * map.
     */
    boolean hasDataPermByPropValues(long userId, String appId, String entityNumber, String permItemId, Map<String, Object> propValueMap);
}
