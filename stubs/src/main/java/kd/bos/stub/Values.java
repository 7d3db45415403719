/*
 * Part of the platform stand-in (no platform class): loose comparison of stored values as the
 * database would compare them. Numbers by value, booleans as 1/0, a DynamicObject by its pk,
 * a multi-language text by its text, a number and its string form as equal; null as the column
 * default ("" or 0).
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {

    /** the plain value: pk of an object, text of a locale string, 1/0 of a boolean */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    public static boolean looseEquals(Object a, Object b) {
        return compare(a, b) == 0;
    }

    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        String sa = a == null ? "" : a.toString().trim();
        String sb = b == null ? "" : b.toString().trim();
        return sa.compareTo(sb);
    }

    private static BigDecimal number(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        if (text.isEmpty() || !text.matches("-?\\d+(\\.\\d+)?")) {
            return null;
        }
        return new BigDecimal(text);
    }

    private Values() {
    }
}
