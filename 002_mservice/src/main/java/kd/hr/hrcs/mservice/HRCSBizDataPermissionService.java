package kd.hr.hrcs.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.DataPermissionService;
import kd.hr.hrcs.bussiness.service.perm.check.DimService;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.UserAdminOrgService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.HREntityIgnorePermServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRAdminOrgServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRBizPermServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HROrgTeamServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRUserStructProjectServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.common.constants.MethodSource;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.UserRoleInfo;
import kd.hr.hrcs.mservice.api.IHRCSBizDataPermissionService;

/**
 * hrcs数据权限接口实现
 */
public class HRCSBizDataPermissionService implements IHRCSBizDataPermissionService {
    private static final Log LOGGER = LogFactory.getLog(HRCSBizDataPermissionService.class);

    /**
     * Created once when the class loads and handed out by getInstance; every method works only on
     * its arguments and locals, so all callers share this one object.
     */
    private static final HRCSBizDataPermissionService INSTANCE = new HRCSBizDataPermissionService();


    public static IHRCSBizDataPermissionService getInstance() {
        return INSTANCE;
    }

    @Override
    public AuthorizedOrgResult getAuthorizedAdminOrgSet(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        // Passes a fresh, mutable, empty HashMap rather than null, so each call starts with no
        // leftover keys; no business-time window is set, unlike the WithDate variant below.
        return getUserAdminOrgs(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0));
    }

    @Override
    public AuthorizedOrgResult getAuthorizedAdminOrgSetWithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey,
                                                                Date bsedTime, Date bsledTime) {
        // The two business-time bounds reach the helpers only through customParam under these
        // fixed keys; a null date is stored as a null value, since HashMap accepts null values.
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(2);
        customParam.put("hr_dataperm_bsedtime", bsedTime);
        customParam.put("hr_dataperm_bsledtime", bsledTime);
        return getUserAdminOrgs(userId, appId, entityNumber, permItemId, propKey, customParam);
    }

    /**
     * 获取F7场景下有权限的行政组织
     */
    @Override
    public AuthorizedOrgResult getAuthorizedAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        // Same inputs as getAuthorizedAdminOrgSet, but routed through the F7 core, which tags the
        // request with source key f7 and MethodSource.METHOD_F7 instead of list.
        return getUserAdminOrgsF7(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0));
    }

    @Override
    public AuthorizedOrgResult getAuthorizedAdminOrgsF7WithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey,
                                                                Date bsedTime, Date bsledTime) {
        // Uses the same two date keys as getAuthorizedAdminOrgSetWithDate, but feeds the F7 core
        // method.
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(2);
        customParam.put("hr_dataperm_bsedtime", bsedTime);
        customParam.put("hr_dataperm_bsledtime", bsledTime);
        return getUserAdminOrgsF7(userId, appId, entityNumber, permItemId, propKey, customParam);
    }

    public AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSub(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        // Returns the richer AuthorizedOrgResultWithSub from the list-source core, which calls the
        // helper's TrimRepeated variant rather than getAuthorizedAdminOrgs.
        return getUserAdminOrgsWithSub(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0));
    }

    public AuthorizedOrgResultWithSub getAuthorizedAdminOrgsF7WithSubInfo(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        // F7 counterpart of getAuthorizedAdminOrgsWithSub; it keeps the caller's propKey and uses
        // the F7 WithSub core.
        return getUserAdminOrgsF7WithSub(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0));
    }

    @Deprecated
    @Override
    public AuthorizedOrgResult getAuthorizedAdminOrgs(Long userId, String appId, String entityNumber, String permItemId, boolean isEnabled, boolean checkDimRelat) {
        // The list-source deprecated overloads log their own use and then call the list core with
        // propKey null and an empty map, so they return what getAuthorizedAdminOrgSet returns for
        // a null propKey.
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedAdminOrgs");
        return getUserAdminOrgs(userId, appId, entityNumber, permItemId, null, Maps.newHashMapWithExpectedSize(0));
    }

    @Deprecated
    @Override
    public AuthorizedOrgResult getAuthorizedAdminOrgs(Long userId, String appId, String entityNumber, String permItemId, boolean isEnabled) {
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedAdminOrgs");
        return getUserAdminOrgs(userId, appId, entityNumber, permItemId, null, Maps.newHashMapWithExpectedSize(0));
    }

    @Deprecated
    @Override
    public AuthorizedOrgResult getAuthorizedAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey, boolean isEnabled,
                                                        boolean checkDimRelat) {
        // Unlike the list-source deprecated overloads, the F7 ones keep the caller's propKey when
        // calling the F7 core.
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedAdminOrgsF7");
        return getUserAdminOrgsF7(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0));
    }

    @Deprecated
    @Override
    public AuthorizedOrgResult getAuthorizedAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey, boolean isEnabled) {
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedAdminOrgsF7");
        return getUserAdminOrgsF7(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0));
    }

    @Deprecated
    @Override
    public AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSubInfo(Long userId, String appId, String entityNumber, String permItemId,
                                                                        boolean checkDimRelat) {
        // Both deprecated WithSubInfo overloads go to the list-source WithSub core with propKey
        // null and an empty map.
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedAdminOrgsWithSubInfo");
        return getUserAdminOrgsWithSub(userId, appId, entityNumber, permItemId, null, Maps.newHashMapWithExpectedSize(0));
    }

    @Deprecated
    @Override
    public AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSubInfo(Long userId, String appId, String entityNumber, String permItemId) {
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedAdminOrgsWithSubInfo");
        return getUserAdminOrgsWithSub(userId, appId, entityNumber, permItemId, null, Maps.newHashMapWithExpectedSize(0));
    }

    @Deprecated
    @Override
    public AuthorizedOrgResultWithSub getAuthorizedAdminOrgsF7WithSubInfo(Long userId, String appId, String entityNumber, String permItemId, String propKey,
                                                                          boolean checkDimRelat) {
        // This deprecated F7 variant keeps propKey and uses the F7 WithSub core, which returns the
        // sub-org information.
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedAdminOrgsF7WithSubInfo");
        return getUserAdminOrgsF7WithSub(userId, appId, entityNumber, permItemId, propKey, Maps.newHashMapWithExpectedSize(0));
    }

    /**
     * 获得系统中所有行政组织
     */
    @Deprecated
    @Override
    public List<Long> getAllAdminOrgs(Boolean isEnabled) {
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAllAdminOrgs");
        LOGGER.info("HRDataPermService getAllAdminOrgs entry parameter, isEnabled:{}", isEnabled);
        // isEnabled is a boxed Boolean and is handed to the helper unchanged, so a null value
        // reaches it as null.
        return HRBizPermServiceHelper.getAllAdminOrgs(isEnabled);
    }

    /**
     * 获取某实体F7字段可以选择的值（Long型主键）
     *
     * @param propKey      meta属性key baseproperty.name
     */
    @Deprecated
    @Override
    public List<Long> getAuthorizedF7RangeLong(long userId, String appId, String entityNumber, String permItemId, String propKey) {
        // Timing starts before any logging, so cost_mills covers the appId normalization, the
        // helper call and the conversion loop.
        long start = System.currentTimeMillis();
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedF7RangeLong");
        LOGGER.info("HRDataPermService getAuthorizedF7RangeLong entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{}", userId, appId,
            entityNumber, permItemId, propKey);
        // appId is normalized only after the entry log, so the log shows the value as the caller
        // sent it.
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        List<Long> pkLongList = Lists.newArrayListWithExpectedSize(16);
        // The helper returns untyped primary keys, and each one is cast to Long below; an entity
        // whose keys are not Long objects makes the loop throw ClassCastException.
        List<Object> pkObjectList = HRBizPermServiceHelper.getAuthorizedF7Range(userId, appId, entityNumber, permItemId, propKey);
        for (Object pkObject : pkObjectList) {
            pkLongList.add((Long) pkObject);
        }
        LOGGER.info("HRDataPermService getAuthorizedF7RangeLong result,cost_mills:{},return:{}", System.currentTimeMillis() - start, pkLongList);
        return pkLongList;
    }

    /**
     * 获取某实体F7字段可以选择的值（String型主键）
     *
     * @param propKey      meta属性key baseproperty.name
     */
    @Deprecated
    @Override
    public List<String> getAuthorizedF7RangeString(long userId, String appId, String entityNumber, String permItemId, String propKey) {
        long start = System.currentTimeMillis();
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedF7RangeString");
        LOGGER.info("HRDataPermService getAuthorizedF7RangeString entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{}", userId, appId,
            entityNumber, permItemId, propKey);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        List<String> pkStringList = Lists.newArrayListWithExpectedSize(16);
        // String counterpart of the Long version: the same helper call, with each key cast to
        // String, which throws ClassCastException for keys of any other type.
        List<Object> pkObjectList = HRBizPermServiceHelper.getAuthorizedF7Range(userId, appId, entityNumber, permItemId, propKey);
        for (Object pkObject : pkObjectList) {
            pkStringList.add((String) pkObject);
        }
        LOGGER.info("HRDataPermService getAuthorizedF7RangeLong result,cost_mills:{},return:{}", System.currentTimeMillis() - start, pkStringList);
        return pkStringList;
    }

    /**
     * 判断实体是否忽略数据规则
     */
    @Deprecated
    @Override
    public boolean isIgnoreEntityDataRule(String appId, String entityNumber) {
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: isIgnoreEntityDataRule");
        LOGGER.info("HRDataPermService isIgnoreEntityDataRule entry parameter, appId:{},entityNumber:{}", appId, entityNumber);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // The answer comes from a cached lookup that takes only entityNumber, so every app asking
        // about the same entity gets the same result.
        return HREntityIgnorePermServiceHelperWithCache.isIgnoreEntityDataRuleWithCache(entityNumber);
    }

    /**
     * 获取用户的数据规则过滤条件
     */
    @Deprecated
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public QFilter getDataRule(long userId, String appId, String entityNumber, String permItemId, Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getDataRule");
        LOGGER.info("HRDataPermService hr_getDataRule entry parameter, userId={},appId={},entityNumber={},permItemId={}", userId, appId, entityNumber,
            permItemId);

        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // isLookUp 查询不做权限控制
        if (Objects.nonNull(customParam) && customParam.get("isLookUp") != null && (Boolean) customParam.get("isLookUp")) {
            LOGGER.info("hr_getDataRule isLookUp no control");
            return null;
        }
        // Otherwise the filter is assembled from the user's data rules for the normalized app, the
        // entity and the permission item, and is returned as is.
        QFilter dataRuleQFilter = HRBizPermServiceHelper.assembleUserEntryDataRuleQFilter(userId, appId, entityNumber, permItemId);
        LOGGER.info("HRDataPermService hr_getDataRule result,cost_mills:{},return:{}", System.currentTimeMillis() - start, dataRuleQFilter);
        return dataRuleQFilter;
    }

    /**
     * 获取用户有权限的数据记录ID
     */
    @Deprecated
    @Override
    public List<Long> getAuthorizedDataRangeLong(long userId, String appId, String entityNumber, String permItemId) {
        long start = System.currentTimeMillis();
        LOGGER.info("invoke HRCSBizDataPermissionService deprecated_method: getAuthorizedDataRangeLong");
        LOGGER.info("HRDataPermService getAuthorizedDataRangeLong entry parameter, userId={},appId={},entityNumber={},permItemId={}", userId, appId,
            entityNumber, permItemId);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(16);
        // The only entry put in customParam is the source key with value list, the same value the
        // list-source admin-org methods write.
        customParam.put("permMserviceSourceKey", "list");
        QFilter userDataRuleQFilter = PermCheckService.assembleUserPermQFilter(userId, appId, entityNumber, permItemId, customParam);
        LOGGER.info(" HRDataPermService getAuthorizedDataRangeLong qfilter result:{}", userDataRuleQFilter);
        HRBaseServiceHelper userDataRuleHelper = new HRBaseServiceHelper(entityNumber);
        // Loads only the id field of every record of entityNumber that matches the permission
        // filter, so the result can be as large as the whole authorized table; a filter matching 3
        // records yields a 3-element list of their ids.
        DynamicObject[] dynamicObjects = userDataRuleHelper.queryOriginalArray("id", new QFilter[] {userDataRuleQFilter});
        List<Long> resultList = Arrays.stream(dynamicObjects).map(dym -> dym.getLong("id")).collect(Collectors.toList());
        LOGGER.info(" HRDataPermService getAuthorizedDataRangeLong result,cost_mills:{},return:{}", System.currentTimeMillis() - start, resultList);
        return resultList;
    }

    @Override
    public AuthorizedOrgTeamResult getAuthorizedOrgTeams(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getAuthorizedOrgTeams entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{}", userId, appId,
            entityNumber, permItemId, propKey);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // The four org-team methods differ only in the MethodSource code (list or F7) and whether
        // the date window is passed; the two undated ones pass null for both dates.
        AuthorizedOrgTeamResult result =
            HROrgTeamServiceHelper.calAuthorizedOrgTeamsResult(userId, appId, entityNumber, permItemId, propKey, MethodSource.METHOD_LIST.getCode(), null,
                null);
        LOGGER.info("HRDataPermService getAuthorizedOrgTeams result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    @Override
    public AuthorizedOrgTeamResult getAuthorizedOrgTeamsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getAuthorizedOrgTeamsF7 entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{}", userId, appId,
            entityNumber, permItemId, propKey);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        AuthorizedOrgTeamResult result =
            HROrgTeamServiceHelper.calAuthorizedOrgTeamsResult(userId, appId, entityNumber, permItemId, propKey, MethodSource.METHOD_F7.getCode(), null,
                null);
        LOGGER.info("HRDataPermService getAuthorizedOrgTeamsF7 result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    @Override
    public AuthorizedOrgTeamResult getAuthorizedOrgTeamsWithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey,
                                                                 Date bsedTime, Date bsledTime) {
        long start = System.currentTimeMillis();
        LOGGER.info(
            "HRDataPermService getAuthorizedOrgTeamsWithDate entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{},bsedTime:{},bsledTime:{}",
            userId, appId, entityNumber, permItemId, propKey, bsedTime, bsledTime);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // Here the date bounds go to the helper as separate arguments, not through customParam as
        // in the admin-org WithDate methods.
        AuthorizedOrgTeamResult result =
            HROrgTeamServiceHelper.calAuthorizedOrgTeamsResult(userId, appId, entityNumber, permItemId, propKey, MethodSource.METHOD_LIST.getCode(),
                bsedTime, bsledTime);
        LOGGER.info("HRDataPermService getAuthorizedOrgTeamsWithDate result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    @Override
    public AuthorizedOrgTeamResult getAuthorizedOrgTeamsF7WithDate(Long userId, String appId, String entityNumber, String permItemId, String propKey,
                                                                   Date bsedTime, Date bsledTime) {
        long start = System.currentTimeMillis();
        LOGGER.info(
            "HRDataPermService getAuthorizedOrgTeamsF7WithDate entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{},bsedTime:{},bsledTime:{}",
            userId, appId, entityNumber, permItemId, propKey, bsedTime, bsledTime);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        AuthorizedOrgTeamResult result =
            HROrgTeamServiceHelper.calAuthorizedOrgTeamsResult(userId, appId, entityNumber, permItemId, propKey, MethodSource.METHOD_F7.getCode(), bsedTime,
                bsledTime);
        LOGGER.info("HRDataPermService getAuthorizedOrgTeamsF7WithDate result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    /**
     * 获取拥有权限的维度字段值
     */
    @Override
    public DimValueResult getEntityDimValue(Long userId, String appId, String entityNumber, String permItemId, String dimNumber) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getEntityDimValue entry parameter, userId:{},appId:{},entityNumber:{},dimNumber:{}", userId, appId, entityNumber,
            dimNumber);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // The dimension number is resolved to its id first, and the helper works only on dimId.
        Long dimId = DimService.getDimIdByNumber(dimNumber);
        DimValueResult result = HRBizPermServiceHelper.getEntityDimValue(userId, appId, entityNumber, permItemId, dimId);
        LOGGER.info("HRDataPermService getEntityDimValue result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    /**
     * 获取拥有权限的维度字段值（含下级信息）
     */
    @Override
    public DimValueResultWithSub getEntityDimValueWithSub(Long userId, String appId, String entityNumber, String permItemId, String dimNumber) {
        long start = System.currentTimeMillis();
        LOGGER.info("HRDataPermService getEntityDimValueWithSub entry parameter, userId:{},appId:{},entityNumber:{},dimNumber:{}", userId, appId,
            entityNumber, dimNumber);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        Long dimId = DimService.getDimIdByNumber(dimNumber);
        // Same lookup as getEntityDimValue, but the helper returns values together with their
        // sub-level information.
        DimValueResultWithSub result = HRBizPermServiceHelper.getEntityDimValueWithSub(userId, appId, entityNumber, permItemId, dimId);
        LOGGER.info("HRDataPermService getEntityDimValueWithSub result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    @Override
    public AuthorizedOrgResult getUserAdminOrgs(Long userId, String appId, String entityNumber, String permItemId, String propKey,
                                                Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        // From here on, every put goes to the map returned by PermCheckUtil.nullGuard.
        customParam = PermCheckUtil.nullGuard(customParam);
        // Tags the request with caller biz and source list; these puts overwrite any entries of
        // the same names that the caller supplied.
        customParam.put("permMserviceCallerKey", "biz");
        customParam.put("permMserviceSourceKey", "list");
        LOGGER.info("HRDataPermService getUserAdminOrgs entry parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},propKey:{},customParam:{}",
            userId, appId, entityNumber, permItemId, propKey, customParam);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // resetStructProjectParam receives customParam together with the entity, the property and
        // the list source, and the following log shows the map after it returns. It runs before
        // the helper so the helper sees the map in its reset state.
        OrgTeamStructProjectServiceHelper.resetStructProjectParam(customParam, entityNumber, propKey, MethodSource.METHOD_LIST.getCode());
        LOGGER.info("HRDataPermService getUserAdminOrgs after resetStructProjectParam,customParam:{}", customParam);
        // The helper gets the same METHOD_LIST code that was used for the reset, so both steps
        // agree on the source; the date bounds from the WithDate wrappers travel inside
        // customParam.
        AuthorizedOrgResult result = HRAdminOrgServiceHelper.getAuthorizedAdminOrgs(userId, appId, entityNumber, permItemId, propKey,
            MethodSource.METHOD_LIST.getCode(), customParam);
        LOGGER.info("HRDataPermService getUserAdminOrgs result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    @Override
    public AuthorizedOrgResult getUserAdminOrgsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey,
                                                  Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        customParam = PermCheckUtil.nullGuard(customParam);
        customParam.put("permMserviceCallerKey", "biz");
        // The only differences from getUserAdminOrgs are source f7 in customParam and METHOD_F7 in
        // both calls below; at this layer nothing else separates list results from F7 results.
        customParam.put("permMserviceSourceKey", "f7");
        LOGGER.info("HRDataPermService getUserAdminOrgsF7 entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{},customParam:{}",
            userId, appId, entityNumber, permItemId, propKey, customParam);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        OrgTeamStructProjectServiceHelper.resetStructProjectParam(customParam, entityNumber, propKey, MethodSource.METHOD_F7.getCode());
        LOGGER.info("HRDataPermService getUserAdminOrgsF7 after resetStructProjectParam,customParam:{}", customParam);
        AuthorizedOrgResult result = HRAdminOrgServiceHelper.getAuthorizedAdminOrgs(userId, appId, entityNumber, permItemId, propKey,
            MethodSource.METHOD_F7.getCode(), customParam);
        LOGGER.info("HRDataPermService getUserAdminOrgsF7 result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    public AuthorizedOrgResultWithSub getUserAdminOrgsWithSub(Long userId, String appId, String entityNumber, String permItemId, String propKey,
                                                              Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        customParam = PermCheckUtil.nullGuard(customParam);
        customParam.put("permMserviceCallerKey", "biz");
        customParam.put("permMserviceSourceKey", "list");
        // Unlike getUserAdminOrgs, the entry log omits customParam; the log after the reset still
        // records it.
        LOGGER.info("HRDataPermService getUserAdminOrgsWithSub entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{}", userId, appId,
            entityNumber, permItemId, propKey);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        OrgTeamStructProjectServiceHelper.resetStructProjectParam(customParam, entityNumber, propKey, MethodSource.METHOD_LIST.getCode());
        LOGGER.info("HRDataPermService getUserAdminOrgsWithSub after resetStructProjectParam,customParam:{}", customParam);
        // Uses the helper's TrimRepeated variant, which returns AuthorizedOrgResultWithSub instead
        // of the flat AuthorizedOrgResult and takes the same list-source code as the reset step.
        AuthorizedOrgResultWithSub result = HRAdminOrgServiceHelper
            .getAuthorizedAdminOrgsWithSubInfoTrimRepeated(userId, appId, entityNumber, permItemId, propKey, MethodSource.METHOD_LIST.getCode(),
                customParam);
        LOGGER.info("HRDataPermService getUserAdminOrgsWithSub result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    public AuthorizedOrgResultWithSub getUserAdminOrgsF7WithSub(Long userId, String appId, String entityNumber, String permItemId, String propKey,
                                                                Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        customParam = PermCheckUtil.nullGuard(customParam);
        customParam.put("permMserviceCallerKey", "biz");
        customParam.put("permMserviceSourceKey", "f7");
        LOGGER.info("HRDataPermService getUserAdminOrgsF7WithSub entry parameter, userId:{},appId:{},entityNumber:{},permItemId:{},propKey:{}", userId, appId,
            entityNumber, permItemId, propKey);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        OrgTeamStructProjectServiceHelper.resetStructProjectParam(customParam, entityNumber, propKey, MethodSource.METHOD_F7.getCode());
        LOGGER.info("HRDataPermService getUserAdminOrgsF7WithSub after resetStructProjectParam,customParam:{}", customParam);
        // F7 counterpart of getUserAdminOrgsWithSub: the same TrimRepeated helper, with source f7
        // in the map and METHOD_F7 in both calls.
        AuthorizedOrgResultWithSub result = HRAdminOrgServiceHelper
            .getAuthorizedAdminOrgsWithSubInfoTrimRepeated(userId, appId, entityNumber, permItemId, propKey, MethodSource.METHOD_F7.getCode(), customParam);
        LOGGER.info("HRDataPermService getUserAdminOrgsF7WithSub result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    @Override
    public AuthorizedStructResult getUserStructProjects(Long userId, String appId, String entityNumber, String permItemId, String propKey,
                                                        Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        customParam = PermCheckUtil.nullGuard(customParam);
        customParam.put("permMserviceCallerKey", "biz");
        customParam.put("permMserviceSourceKey", "list");
        LOGGER.info("HRDataPermService getUserStructProjects entry parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},propKey:{},customParam:{}",
            userId, appId, entityNumber, permItemId, propKey, customParam);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // The source reaches calUserStructProjects as the METHOD_LIST code; unlike the admin-org
        // methods, there is no resetStructProjectParam step.
        AuthorizedStructResult result =
            HRUserStructProjectServiceHelper.calUserStructProjects(userId, appId, entityNumber, permItemId, propKey, MethodSource.METHOD_LIST.getCode());
        LOGGER.info("HRDataPermService getUserStructProjects result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    @Override
    public AuthorizedStructResult getUserStructProjectsF7(Long userId, String appId, String entityNumber, String permItemId, String propKey,
                                                          Map<String, Object> customParam) {
        long start = System.currentTimeMillis();
        customParam = PermCheckUtil.nullGuard(customParam);
        customParam.put("permMserviceCallerKey", "biz");
        customParam.put("permMserviceSourceKey", "f7");
        LOGGER.info("HRDataPermService getUserStructProjects entry parameter, userId:{} ,appId:{},entityNumber:{},permItemId:{},propKey:{},customParam:{}",
            userId, appId, entityNumber, permItemId, propKey, customParam);
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // F7 counterpart: the same helper, called with the METHOD_F7 code.
        AuthorizedStructResult result =
            HRUserStructProjectServiceHelper.calUserStructProjects(userId, appId, entityNumber, permItemId, propKey, MethodSource.METHOD_F7.getCode());
        LOGGER.info("HRDataPermService getUserStructProjects result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

    @Override
    public int getUserCount(String appId, String entityNumber, String permItemId) {
        // The normalized appId is the value bound to fbizappid in the role-permission query.
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        // The two tables are read through different routes (permission and hmp), so the join
        // happens on the DataSets rather than in SQL. The user-role query has no filter and reads
        // every relation row, which only the join narrows. try-with-resources closes both sets
        // even if the join or count throws.
        try (DataSet permDataSet = DB.queryDataSet("kd.hr.hrcs.mservice.HRCSBizDataPermissionService.getUserCount#perm", DBRoute.permission,
                "select froleid from t_perm_rolepermdetial where fbizappid=? and fentitytypeid=? and fpermitemid=?", new Object[] {appId, entityNumber, permItemId});
             DataSet userRoleSet = DB.queryDataSet("kd.hr.hrcs.mservice.HRCSBizDataPermissionService.getUserCount#userRole",
                 DBRoute.of("hmp"), "select fuserid,froleid from t_hrcs_userrolerelat")) {
            // Keeps the user-role rows whose role appears in the role-permission rows for this
            // app, entity and permission item, then counts fuserid. A user holding two such roles
            // yields two joined rows; the true flag passed to count decides whether that user
            // counts once.
            return userRoleSet.join(permDataSet).on("froleid", "froleid").select(new String[] {"fuserid"}).finish().count("fuserid", true);
        }
    }

    @Override
    public Map<Long, DimValueResult> getUserDimValue(String appId, String entityNumber, String permItemId, String dimNumber, int page, int pageSize) {
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        Long dimId = DimService.getDimIdByNumber(dimNumber);
        HRBaseServiceHelper permServiceHelper = new HRBaseServiceHelper("perm_roleperm");

        // 查页面权限指定的角色配置
        Set<String> roleIdSet = permServiceHelper
            .queryOriginalCollection("roleid.id", new QFilter[] {new QFilter("roleperm.bizapp.id", "=", appId),
                new QFilter("roleperm.entity.id", "=", entityNumber), new QFilter("roleperm.permitem.id", "=", permItemId)})
            .stream().map(it -> it.getString("roleid.id")).collect(Collectors.toSet());

        // 查拥有角色的用户id
        Set<Long> userIdSet = new HashSet<>(16);
        // Pages over users: the start offset is (page - 1) * pageSize, so page is 1-based. Page 3
        // with pageSize 20 skips 40 rows and takes up to 20, distinct and ordered by user.id; page
        // 0 gives an offset of -pageSize.
        try (DataSet ds = ORM.create().queryDataSet("kd.hr.hrcs.mservice.HRCSBizDataPermissionService.getDimValue#userRoleRelat",
            "hrcs_userrolerelat", "user.id", new QFilter[] {new QFilter("role.id", "in", roleIdSet)}, "user.id",
            (page - 1) * pageSize, pageSize, WithDistinctable.get())) {
            while (ds.hasNext()) {
                userIdSet.add(ds.next().getLong("user.id"));
            }
        }

        // A page with no users, whether because no roles matched or because the page is past the
        // end, returns an empty map before any dimension work.
        if (CollectionUtils.isEmpty(userIdSet)) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        // adminorgteam 维度：先找到实体上配置的对应字段，再按行政组织计算权限范围
        if (HRStringUtils.equals(dimNumber, "adminorgteam")) {
            // An empty propKey marks that no adminorgteam field was found in the entity's control
            // configuration.
            String propKey = "";
            // 从hrcs_entityctrl中找该维度对应的字段
            List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(16);
            qFilters.add(new QFilter("entitytype", "=", entityNumber));
            HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
            DynamicObject[] dyns =
                entityCtrlHelper.query("entryentity.dimension,entryentity.propkey", HRPermCommonUtil.listToQFilters(qFilters));
            // The break leaves only the inner loop; if several hrcs_entityctrl records match
            // entityNumber, a later record's adminorgteam row overwrites propKey, so the last one
            // found wins.
            for (DynamicObject dyn : dyns) {
                DynamicObjectCollection entryColl = dyn.getDynamicObjectCollection("entryentity");
                for (DynamicObject dy : entryColl) {
                    String dimensionNumber = dy.getString("dimension.number");
                    if (Objects.equals(dimensionNumber, "adminorgteam")) {
                        propKey = dy.getString("propkey");
                        break;
                    }
                }
            }
            // 根据行政组织计算用户拥有的权限范围
            Map<Long, DimValueResult> resultMap = Maps.newHashMapWithExpectedSize(16);
            for (Long userId : userIdSet) {
                // With no configured field, every user on the page gets DimValueResult(true), the
                // same value given below to users who hold all-org permission.
                if (HRStringUtils.isEmpty(propKey)) {
                    resultMap.put(userId, new DimValueResult(true));
                    continue;
                }
                // Each user is computed separately through getAuthorizedAdminOrgSet, which runs
                // the whole list-source admin-org path and normalizes appId again, so the cost
                // grows with pageSize.
                AuthorizedOrgResult orgResult = getAuthorizedAdminOrgSet(userId, appId, entityNumber, permItemId, propKey);
                if (orgResult.isHasAllOrgPerm()) {
                    resultMap.put(userId, new DimValueResult(true));
                    continue;
                }
                List<Long> orgIds = orgResult.getHasPermOrgs();
                // The org ids are turned into strings because DimValueResult holds string values;
                // for example, permitted orgs 101 and 205 become the set "101", "205" with the
                // flag false.
                Set<String> orgIdStrs = Sets.newHashSetWithExpectedSize(orgIds.size());
                for (Long orgId : orgIds) {
                    orgIdStrs.add(orgId.toString());
                }
                resultMap.put(userId, new DimValueResult(false, orgIdStrs));
            }
            return resultMap;
        }

        // 查找角色是否为交集角色
        DynamicObject[] roles =
            new HRBaseServiceHelper("hrcs_role").queryOriginalArray("id,isintersection", new QFilter[] {new QFilter("id", "in", roleIdSet)});
        // The merge function keeps the first value when a role id comes back twice, which avoids
        // the IllegalStateException that Collectors.toMap throws on a duplicate key.
        Map<String, String> roleIntersectionMap = Arrays.stream(roles)
            .collect(Collectors.toMap(role -> role.getString("id"), role -> role.getString("isintersection"), (oldValue, newValue) -> oldValue));
        // 查用户角色关系
        HRBaseServiceHelper userRoleServiceHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        // Relations are limited to users on this page and to roles granted the permission item, so
        // a user holding two such roles yields two UserRoleInfo entries.
        List<UserRoleInfo> userRoleInfoList = userRoleServiceHelper
            .queryOriginalCollection("id,role.id,user.id,customenable", new QFilter[] {new QFilter("user.id", "in", userIdSet), new QFilter("role.id", "in", roleIdSet)})
            .stream().map(userRoleRelat -> {
                UserRoleInfo userRoleInfo = new UserRoleInfo();
                userRoleInfo.setRelatId(userRoleRelat.getLong("id"));
                userRoleInfo.setRoleId(userRoleRelat.getString("role.id"));
                userRoleInfo.setUserId(userRoleRelat.getLong("user.id"));
                userRoleInfo.setCustomenable(userRoleRelat.getBoolean("customenable"));
                // A role id missing from roleIntersectionMap leaves the intersection value null.
                userRoleInfo.setIntersection(roleIntersectionMap.get(userRoleInfo.getRoleId()));
                return userRoleInfo;
            }).collect(Collectors.toList());

        // This helper overload builds the per-user map from the prepared relation list and dimId;
        // unlike the one used by getEntityDimValue, it takes no userId or permItemId.
        return HRBizPermServiceHelper.getEntityDimValue(userRoleInfoList, appId, entityNumber, dimId);
    }

    /**
     * 按行政组织查询拥有指定角色的用户
     */
    @Override
    public HrApiResponse<Map<String, Object>> getUserListByAdminOrg(String appId, String entityNumber, String roleNumber, Long adminOrgId) {
        // Every exception, including one from appId normalization, is logged and turned into a
        // failed HrApiResponse with EnumResponseCode.FAIL and the exception message, so callers
        // get a response instead of a thrown error.
        try {
            LOGGER.info("HRDataPermService getUserListByAdminOrg entry parameter, appId:{},entityNumber:{},roleNumber:{},adminOrgId:{}", appId, entityNumber,
                roleNumber, adminOrgId);
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            // The helper's raw HrApiResponse is returned as the typed response without any check
            // of its data type.
            HrApiResponse apiResult = UserAdminOrgService.getUserListByAdminOrg(appId, entityNumber, roleNumber, adminOrgId);
            LOGGER.info("HRDataPermService getUserListByAdminOrg result success:{},message:{},data:{}", apiResult.isSuccess(), apiResult.getErrorMessage(),
                apiResult.getData());
            return apiResult;
        } catch (Exception ex) {
            LOGGER.error("microService getUserListByAdminOrg error.", ex);
            return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(), ex.getMessage());
        }
    }

    @Override
    public boolean hasDataPermByPropValues(long userId, String appId, String entityNumber, String permItemId, Map<String, Object> propValueMap) {
        long start = System.currentTimeMillis();
        // propValueMap.toString() runs while building the log call, so a null map throws
        // NullPointerException before the permission check starts.
        LOGGER.info("HRDataPermService getEntityDimValueWithSub entry parameter, userId:{},appId:{},entityNumber:{},propValueMap:{}", userId, appId,
            entityNumber, propValueMap.toString());
        // A new DataPermissionService is created on each call, and appId is passed as received,
        // without the normalization the other methods apply.
        boolean result = new DataPermissionService().hasDataPermByPropValues(userId, appId, entityNumber, permItemId, propValueMap);
        LOGGER.info("HRDataPermService getEntityDimValueWithSub result,cost_mills:{},return:{}", System.currentTimeMillis() - start, result);
        return result;
    }

}
