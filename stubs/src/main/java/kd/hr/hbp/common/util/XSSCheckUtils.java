/*
 * Stand-in for the HR base platform class kd.hr.hbp.common.util.XSSCheckUtils.
 * Holds only the members this project calls.
 */
package kd.hr.hbp.common.util;

import java.util.regex.Pattern;

public class XSSCheckUtils {
    private static final Pattern XSS = Pattern.compile(
        "(?i)<\\s*/?\\s*(script|iframe|object|embed|svg|img|link|style|body)\\b|javascript\\s*:|vbscript\\s*:"
            + "|\\bon[a-z]+\\s*=|expression\\s*\\(");

    /** whether the text holds markup or script that could run in a page */
    public static boolean checkXSS(String text) {
        return text != null && XSS.matcher(text).find();
    }
}
