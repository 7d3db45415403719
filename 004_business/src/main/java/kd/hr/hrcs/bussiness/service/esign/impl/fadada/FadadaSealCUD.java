/*
 * Fadada implementation of company seal operations. Each call goes through a FadadaOpenApi client
 * built from the configuration's app id, and ResponseUtil converts the result into ResponseData.
 * Creation also writes back to the local seal record; modify, delete and status change only pass
 * the platform seal id and return the converted reply.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.util.Map;

import com.fadada.openapi.FadadaOpenApi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealCUD;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.bo.SealInfo;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.SealTypeMappingEnum;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.ResponseUtil;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;

/**
 * 法大大的企业印章
 */
public class FadadaSealCUD implements CorporateSealCUD {

    private final FadadaOpenApi api;

    public FadadaSealCUD(ESignAppInfo appInfo) {
        this.api = new FadadaOpenApi(appInfo.getAppId());
    }

    /**
     * 在平台创建印章，平台的印章id与印章类型写回本地印章
     */
    @Override
    public ResponseData createSeal(SealInfo sealInfo) {
        ResponseData response = ResponseUtil.toResponseData(api.createSeal(sealInfo.getOpenCorpId(),
            sealInfo.getSealName(), sealInfo.getSealType(), sealInfo.getPicFileUrl()));
        // The local record is updated only on a success code, so a failed creation leaves it
        // without a platform seal id.
        if (!ResponseUtil.invokeFail(response)) {
            DynamicObject seal = ESignDBServiceUtil.eSignCOSealService.queryOne(sealInfo.getRelDataId());
            // The reply data is read as a map, and its sealId is stored as text in the sealid
            // field.
            seal.set("sealid", String.valueOf(((Map<?, ?>) response.getData()).get("sealId")));
            // The platform type code is mapped back to a local type id; for a code other than
            // 1060_S or 1010_S the lookup gives null and the sealtype field keeps its previous
            // value.
            Long sealTypeId = SealTypeMappingEnum.getSealTypeId(sealInfo.getSealType());
            if (sealTypeId != null) {
                seal.set("sealtype", sealTypeId);
            }
            ESignDBServiceUtil.eSignCOSealService.updateOne(seal);
        }
        return response;
    }

    @Override
    public ResponseData modifySeal(SealInfo sealInfo) {
        return ResponseUtil.toResponseData(api.modifySeal(sealInfo.getOpenCorpId(), sealInfo.getSealId(), sealInfo.getSealName()));
    }

    @Override
    public ResponseData deleteSeal(SealInfo sealInfo) {
        return ResponseUtil.toResponseData(api.deleteSeal(sealInfo.getOpenCorpId(), sealInfo.getSealId()));
    }

    @Override
    public ResponseData setSealStatus(SealInfo sealInfo) {
        return ResponseUtil.toResponseData(api.setSealStatus(sealInfo.getOpenCorpId(), sealInfo.getSealId(),
            sealInfo.getSealStatus()));
    }
}
