/*
 * Stand-in for the HR base platform class kd.hr.hbp.common.util.HRDBUtil: raw SQL, run on the
 * stand-in's H2 copy of the store. Holds only the members this project calls.
 */
package kd.hr.hbp.common.util;

import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.stub.SqlStore;

public class HRDBUtil {

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return SqlStore.query(sql, params, handler);
    }
}
