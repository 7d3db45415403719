/*
 * Joins a collection's elements with a separator via String.valueOf: [1, null] with "," gives
 * "1,null", and a null collection gives an empty string.
 */
package kd.hr.hrcs.common.utils;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * 集合工具类
 */
public class HRCSListUtils {

    /**
     * 元素以分隔符连接
     */
    public static String join(Collection<?> collection, String separator) {
        return collection == null ? "" : collection.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
