/*
 * Stand-in for the Cosmic platform interface kd.bos.db.ResultSetHandler: reads a JDBC result.
 */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
