/*
 * Stand-in for the HR base platform enum kd.hr.hbp.common.api.EnumResponseCode.
 * Holds only the members this project calls.
 */
package kd.hr.hbp.common.api;

public enum EnumResponseCode {
    SUCCESS("200"), FAIL("500");

    private final String code;

    EnumResponseCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
