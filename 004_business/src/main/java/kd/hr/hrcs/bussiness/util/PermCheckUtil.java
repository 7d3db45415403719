/*
 * Returns the caller's parameter map, or a new writable empty map when given null, so later puts
 * do not hit null.
 */
package kd.hr.hrcs.bussiness.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 权限校验工具
 */
public class PermCheckUtil {

    /**
     * 为空时给一个可写的空参数
     */
    public static Map<String, Object> nullGuard(Map<String, Object> customParam) {
        return customParam == null ? new HashMap<>(16) : customParam;
    }
}
