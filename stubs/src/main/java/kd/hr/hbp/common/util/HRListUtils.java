/*
 * Stand-in for the HR base platform class kd.hr.hbp.common.util.HRListUtils.
 * Holds only the members this project calls.
 */
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.List;

public class HRListUtils {

    /** the list in consecutive parts of at most size elements */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            parts.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return parts;
    }
}
