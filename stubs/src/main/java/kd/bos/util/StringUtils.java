/*
 * Stand-in for the Cosmic platform class kd.bos.util.StringUtils. Holds only the members this project calls.
 */
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
