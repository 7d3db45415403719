/*
 * Reads signing application configurations from hrcs_esignappcfg and converts each record to
 * ESignAppInfo in toAppInfo. That object keeps the record id, the provider id as text, the legal
 * entity id, the app id and the platform company id. Lookups go by record id, by legal entity with
 * the online flag, or by provider and legal entity.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;

/**
 * 签约平台应用配置
 */
public class ESignAppCfgUtil {

    public static ESignAppInfo getESignAppInfo(Long appCfgId) {
        return toAppInfo(ESignDBServiceUtil.eSignAppCfgService.queryOne(appCfgId));
    }

    /**
     * 法律实体在线的应用配置，没有时为 null
     */
    public static ESignAppInfo getOnlineAppInfoByCorpId(Long lawEntityId) {
        return toAppInfo(ESignDBServiceUtil.eSignAppCfgService.queryOne(new QFilter[] {
            new QFilter("corporate", "=", lawEntityId), new QFilter("isonline", "=", "1")}));
    }

    /**
     * 服务商下法律实体的应用配置，在线的优先
     */
    public static ESignAppInfo getAppInfo(Long spId, Long corporateId) {
        DynamicObject[] cfgs = ESignDBServiceUtil.eSignAppCfgService.query(null, new QFilter[] {
            new QFilter("esignsp", "=", spId), new QFilter("corporate", "=", corporateId)}, "isonline desc");
        return cfgs.length == 0 ? null : toAppInfo(cfgs[0]);
    }

    public static Long getCorporateId(long appCfgId) {
        DynamicObject cfg = ESignDBServiceUtil.eSignAppCfgService.queryOne(appCfgId);
        // Reads the legal entity reference's id column directly instead of loading the referenced
        // record.
        return cfg == null ? null : cfg.getLong("corporate_id");
    }

    /**
     * 法律实体在服务商平台上的企业标识
     */
    public static String getOwnerOpenCorpId(Long spId, Long corporateId) {
        ESignAppInfo appInfo = getAppInfo(spId, corporateId);
        return appInfo == null ? null : appInfo.getOpenCorpId();
    }

    private static ESignAppInfo toAppInfo(DynamicObject cfg) {
        return cfg == null ? null : new ESignAppInfo((Long) cfg.getPkValue(), cfg.getString("esignsp_id"),
            cfg.getLong("corporate_id"), cfg.getString("appid"), cfg.getString("opencorpid"));
    }
}
