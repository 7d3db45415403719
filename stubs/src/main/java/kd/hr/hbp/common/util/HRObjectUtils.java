/*
 * Stand-in for the HR base platform class kd.hr.hbp.common.util.HRObjectUtils.
 * Holds only the members this project calls.
 */
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;

public class HRObjectUtils {

    /** null, an empty text, collection, map or array */
    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        }
        if (object instanceof CharSequence) {
            return ((CharSequence) object).length() == 0;
        }
        if (object instanceof Collection) {
            return ((Collection<?>) object).isEmpty();
        }
        if (object instanceof Map) {
            return ((Map<?, ?>) object).isEmpty();
        }
        return object.getClass().isArray() && java.lang.reflect.Array.getLength(object) == 0;
    }
}
