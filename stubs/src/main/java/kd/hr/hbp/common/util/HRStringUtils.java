/*
 * Stand-in for the HR base platform class kd.hr.hbp.common.util.HRStringUtils.
 * Holds only the members this project calls.
 */
package kd.hr.hbp.common.util;

import java.util.regex.Pattern;

public class HRStringUtils {
    private static final Pattern SPECIAL = Pattern.compile(
        "[`~!@#$%^&*()+=|{}':;,\\[\\].<>/?\\\\\"！￥…（）—【】‘；：”“’。，、？\\s-]");

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** whether the text holds a character that may not stand in a Java name, or a space */
    public static boolean isContainJavaVariableForbidChar(String text) {
        if (text == null) {
            return false;
        }
        for (char c : text.toCharArray()) {
            if (!Character.isJavaIdentifierPart(c) || Character.isWhitespace(c)) {
                return true;
            }
        }
        return false;
    }

    /** whether the text holds punctuation, a symbol or a space */
    public static boolean isContainSpecialChar(String text) {
        return text != null && SPECIAL.matcher(text).find();
    }

    /** whether the text holds only English letters, digits and underscores */
    public static boolean isEnglishChar(String text) {
        return text != null && text.matches("[A-Za-z0-9_]+");
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
