/*
 * Immutable provider-neutral reply from a signing platform: a code, a message, and untyped data
 * that callers cast to the shape their specific call returns.
 */
package kd.hr.hrcs.bussiness.service.esign.res;

/**
 * 签约平台接口的返回
 */
public class ResponseData {

    private final String code;
    private final String msg;
    private final Object data;

    public ResponseData(String code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
