/*
 * Names the two callers of a permission calculation, list and F7, each with its own code string.
 */
package kd.hr.hrcs.common.constants;

/**
 * 权限计算的调用来源
 */
public enum MethodSource {
    // 列表
    METHOD_LIST("list"),
    // F7 选择
    METHOD_F7("f7");

    private final String code;

    MethodSource(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
