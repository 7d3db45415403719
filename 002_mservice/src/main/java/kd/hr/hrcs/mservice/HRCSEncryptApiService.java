/*
 * Looks up developer-portal business clouds and business apps, and reads the encryptscheme of
 * enabled hrcs_encapiregister entries for a service method. It also provides a round trip over the
 * encrypted microservice call path. encryptApiMethodTool wraps any parameters in an
 * HrEncryptApiRequest addressed back to this service's encryptApiMethodUnitTest and sends it
 * through HrEncryptMServiceUtils. The test method answers with a fixed sample map. When the
 * request is marked encrypted, it also adds the request and response in both raw and decrypted
 * form.
 */
package kd.hr.hrcs.mservice;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.encryptapi.HrEncryptApiRequest;
import kd.hr.hbp.common.encryptapi.HrEncryptApiResponse;
import kd.hr.hbp.common.encryptapi.HrEncryptMServiceUtils;
import kd.hr.hrcs.common.model.OrgInfo;
import kd.hr.hrcs.mservice.api.IHRCSEncryptApiService;

public class HRCSEncryptApiService implements IHRCSEncryptApiService {
	private static final Log log = LogFactory.getLog(HRCSEncryptApiService.class);
	private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
	private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
	private static final String HRCS_ENCAPIREGISTER = "hrcs_encapiregister";

	@Override
	public DynamicObject getBizCloudDyByNumber(String cloudId) {
		// A null cloud id becomes empty so toUpperCase cannot fail. The input is upper-cased
		// before matching, so a lower-case id finds an upper-case stored number.
		cloudId = cloudId == null ? "" : cloudId;
		// 业务云
		QFilter bizCloudFilter = new QFilter("number", QCP.equals, cloudId.toUpperCase());
		return QueryServiceHelper.queryOne(BOS_DEVPORTAL_BIZCLOUD, "id", new QFilter[] { bizCloudFilter });
	}

	@Override
	public DynamicObject getBizAppDyByNumber(String appId) {
		// 业务应用
		QFilter bizAppFilter = new QFilter("number", QCP.equals, appId);
		return QueryServiceHelper.queryOne(BOS_DEVPORTAL_BIZAPP, "id", new QFilter[] { bizAppFilter });
	}

	@Override
	public DynamicObject getEncryptApiRegister(String bizCloudId, String bizAppId, String serviceName, String methodName) {
		// 加密接口注册表
		QFilter filter = new QFilter("bizcloud", QCP.equals, bizCloudId);
		filter.and(new QFilter("bizapp", QCP.equals, bizAppId));
		filter.and(new QFilter("servicename", QCP.equals, serviceName));
		filter.and(new QFilter("methodname", QCP.equals, methodName));
		// Only registrations whose enable field equals the string "1" qualify, and only the
		// encryptscheme field is selected.
		filter.and(new QFilter("enable", QCP.equals, "1"));
		return QueryServiceHelper.queryOne(HRCS_ENCAPIREGISTER, "encryptscheme", new QFilter[] { filter });
	}

	@Override
	public HrEncryptApiResponse<Map<String, Object>> encryptApiMethodTool(Object params) {
		// Addresses this same service's test method, so the call loops back through the encrypted
		// invocation path.
		HrEncryptApiRequest request = new HrEncryptApiRequest("hrmp", "hrcs",
				"IHRCSEncryptApiService", "encryptApiMethodUnitTest");
		request.setEncryptData(params);
		// Unchecked cast: the result is whatever the invoked method returned.
		return (HrEncryptApiResponse<Map<String, Object>>) HrEncryptMServiceUtils.invokeEncryptService(request);
	}

	@Override
	public HrEncryptApiResponse<Map<String, Object>> encryptApiMethodUnitTest(HrEncryptApiRequest request) {
		String requestStr = request.toString();
		log.info("HRCSEncryptApiService encryptApiMethodTest HrEncryptApiRequest :" + requestStr);
		Object decryptData = request.getDecryptData();
		log.info("HRCSEncryptApiService encryptApiMethodTest HrEncryptApiRequest getDecryptData :" + decryptData);
		Map<String, Object> resultMap = getResultMap();
		HrEncryptApiResponse<Map<String, Object>> hrEncryptAPIResponse = new HrEncryptApiResponse(request);
		hrEncryptAPIResponse.setEncryptData(resultMap);
		// Captured before the diagnostic entries are added, so the logged and echoed response
		// string shows only the sample data.
		String responseStr = hrEncryptAPIResponse.toString();
		Boolean encrypt = request.getEncrypt();
		// The diagnostic echo is added only for encrypted requests; a plain request gets just the
		// sample map.
		if (encrypt) {
			resultMap.put("HrEncryptApiRequest", requestStr);
			resultMap.put("HrEncryptApiDecryptRequest", request.getDecryptData());
			resultMap.put("HrEncryptApiResponse", responseStr);
			resultMap.put("HrEncryptApiDecryptResponse", hrEncryptAPIResponse.getDecryptData());
		}
		// Set again after the extra entries are added, so the response carries the map in its
		// final state.
		hrEncryptAPIResponse.setEncryptData(resultMap);
		log.info("HRCSEncryptApiService encryptApiMethodTest HrEncryptApiResponse :" + responseStr);
		return hrEncryptAPIResponse;
	}

	/**
	 * 构建返回结果Map
	 * @return resultMap
	 */
	private Map<String, Object> getResultMap() {
		Map<String, Object> resultMap = new HashMap<>(16);
		resultMap.put("url","url_test");
		resultMap.put("message","message_test");
		resultMap.put("detailMessage","detailMessage_test");
		OrgInfo orgInfo = new OrgInfo(1010L, 1000L, 1010L, "longNumberOneTest");
		Date date = new Date();
		orgInfo.setBsedTime(date);
		orgInfo.setBsledTime(date);
		// Converted with fastjson into generic JSON structures, so the sample entries travel as
		// map-like data instead of OrgInfo beans.
		Object orgInfoObj = JSON.toJSON(orgInfo);
		resultMap.put("entitykey",orgInfoObj);
		OrgInfo orgInfoTwo = new OrgInfo(1020L, 2000L, 1020L, "longNumberTwoTest");
		orgInfoTwo.setBsedTime(date);
		orgInfoTwo.setBsledTime(date);
		Object orgInfoTwoObj = JSON.toJSON(orgInfoTwo);
		// A nested map gives the sample a second level, with one child holding converted JSON and
		// one holding a plain string.
		Map<String, Object> entityKeyTwoMap = new HashMap<>(16);
		entityKeyTwoMap.put("entityKeyTwoChildKey", orgInfoTwoObj);
		entityKeyTwoMap.put("entityKeyTwoChildOtherKey", "10102020");
		resultMap.put("entityKeyTwoMap",entityKeyTwoMap);
		return resultMap;
	}

}
