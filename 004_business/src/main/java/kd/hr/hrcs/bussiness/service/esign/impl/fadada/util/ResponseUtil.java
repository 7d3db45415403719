/*
 * Converts a Fadada API result into the provider-neutral ResponseData and decides failure from it.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.util;

import com.fadada.openapi.FadadaOpenApi;

import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/**
 * 法大大接口返回处理
 */
public class ResponseUtil {

    public static ResponseData toResponseData(FadadaOpenApi.Result result) {
        return new ResponseData(result.getCode(), result.getMsg(), result.getData());
    }

    public static boolean invokeFail(ResponseData responseData) {
        // Failure means a null response or any code other than Fadada's success code.
        return responseData == null || !FadadaOpenApi.SUCCESS.equals(responseData.getCode());
    }
}
