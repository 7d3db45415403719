/*
 * Stand-in for the Cosmic platform class kd.bos.db.DBRoute: which database a statement goes to. The
 * stand-in has one database, so the route is only kept. Holds only the members this project calls.
 */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute permission = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
