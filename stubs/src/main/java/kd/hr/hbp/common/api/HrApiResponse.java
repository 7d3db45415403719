/*
 * Stand-in for the HR base platform class kd.hr.hbp.common.api.HrApiResponse: the answer of an HR API.
 * Holds only the members this project calls.
 */
package kd.hr.hbp.common.api;

import java.io.Serializable;

public class HrApiResponse<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final String errorCode;
    private final String errorMessage;
    private final T data;

    private HrApiResponse(boolean success, String errorCode, String errorMessage, T data) {
        this.success = success;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.data = data;
    }

    public static <T> HrApiResponse<T> success(T data) {
        return new HrApiResponse<>(true, EnumResponseCode.SUCCESS.getCode(), null, data);
    }

    public static <T> HrApiResponse<T> fail(String errorCode, String errorMessage) {
        return new HrApiResponse<>(false, errorCode, errorMessage, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public T getData() {
        return data;
    }
}
