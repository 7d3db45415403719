/*
 * Declares lookups of a business cloud, a business app and an encrypt API registration as
 * DynamicObject rows, plus two calls that run an encrypt API method and return an
 * HrEncryptApiResponse.
 */
package kd.hr.hrcs.mservice.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.encryptapi.HrEncryptApiRequest;
import kd.hr.hbp.common.encryptapi.HrEncryptApiResponse;

/**
 * 加密接口服务 API
 */
public interface IHRCSEncryptApiService {

    DynamicObject getBizCloudDyByNumber(String cloudId);

    DynamicObject getBizAppDyByNumber(String appId);

    DynamicObject getEncryptApiRegister(String bizCloudId, String bizAppId, String serviceName, String methodName);

    HrEncryptApiResponse<Map<String, Object>> encryptApiMethodTool(Object params);

    HrEncryptApiResponse<Map<String, Object>> encryptApiMethodUnitTest(HrEncryptApiRequest request);
}
