/*
 * Picks the signing implementation for a legal entity. The entry points find an application
 * configuration, either by provider and legal entity or by the entity's online configuration, and
 * throw a KDBizException when none exists. They then hand it to factoryOf, which reads the
 * provider record's number and builds the matching factory; Fadada's number is the only one
 * handled.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.FadadaSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;

/**
 * 按签约服务商与法律实体找到签署实现
 */
public class ServiceRouter {

    private static final String APP = "hrmp-hrcs-business";

    public static ESignSrvFactory getSrvFactory(String spId, String corpId) {
        // Both strings must be decimal numbers, or Long.valueOf throws NumberFormatException.
        return getSrvFactory(Long.valueOf(spId), Long.valueOf(corpId));
    }

    public static ESignSrvFactory getSrvFactory(Long spId, Long corpId) {
        // When several configurations match, ESignAppCfgUtil returns an online one first.
        ESignAppInfo appInfo = ESignAppCfgUtil.getAppInfo(spId, corpId);
        if (appInfo == null) {
            throw new KDBizException(ResManager.loadKDString("法律实体%1$s没有签约服务商%2$s的应用配置。",
                "ServiceRouter_0", APP, corpId, spId));
        }
        return factoryOf(appInfo);
    }

    /**
     * 法律实体在线的应用配置对应的签署实现
     */
    public static ESignSrvFactory getOnlineSrvFactory(Long lawEntityId) {
        ESignAppInfo appInfo = ESignAppCfgUtil.getOnlineAppInfoByCorpId(lawEntityId);
        if (appInfo == null) {
            throw new KDBizException(ResManager.loadKDString("法律实体%s没有在线的签约应用配置。", "ServiceRouter_1",
                APP, lawEntityId));
        }
        return factoryOf(appInfo);
    }

    private static ESignSrvFactory factoryOf(ESignAppInfo appInfo) {
        DynamicObject sp = ESignDBServiceUtil.eSignSpService.queryOne(Long.valueOf(appInfo.getSpId()));
        // A missing provider record yields a null number, which falls through to the
        // unsupported-provider error.
        String spNumber = sp == null ? null : sp.getString("number");
        if (FadadaSrvFactory.SP_NUMBER.equals(spNumber)) {
            return new FadadaSrvFactory(appInfo);
        }
        throw new KDBizException(ResManager.loadKDString("不支持签约服务商%s。", "ServiceRouter_2", APP, spNumber));
    }
}
