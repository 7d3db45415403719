/*
 * Stand-in for the Cosmic platform class kd.bos.orm.query.QCP: the compare operators of a QFilter.
 * Holds only the members this project calls.
 */
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";

    private QCP() {
    }
}
