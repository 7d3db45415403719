/*
 * Stand-in for the Cosmic platform class kd.bos.orm.query.WithDistinctable: asks a query for distinct rows.
 */
package kd.bos.orm.query;

public final class WithDistinctable {
    private static final WithDistinctable DISTINCT = new WithDistinctable();

    public static WithDistinctable get() {
        return DISTINCT;
    }

    private WithDistinctable() {
    }
}
