/*
 * Stand-in for the Cosmic platform interface kd.bos.algo.Row: one row of a DataSet.
 * Holds only the members this project calls.
 */
package kd.bos.algo;

public interface Row {
    Object get(String field);

    Long getLong(String field);

    String getString(String field);
}
