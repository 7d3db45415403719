/*
 * Stand-in for the Cosmic platform class kd.bos.db.DBRoute: which database a statement goes to. The
 * stand-in has one database, so the route is only kept. Holds only the members this project calls.
 */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute permission = new DBRoute("sys");

    public DBRoute(String routeKey) {
        // one database: the route is not needed
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
