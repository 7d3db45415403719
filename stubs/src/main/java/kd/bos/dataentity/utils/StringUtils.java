/*
 * Stand-in for the Cosmic platform class kd.bos.dataentity.utils.StringUtils.
 * Holds only the members this project calls.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
