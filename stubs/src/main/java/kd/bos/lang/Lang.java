/*
 * Stand-in for the Cosmic platform enum kd.bos.lang.Lang. Holds only the members this project calls.
 */
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        return zh_CN;
    }
}
