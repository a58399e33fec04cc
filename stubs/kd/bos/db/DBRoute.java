/* Stand-in for the host platform: a database route (every route goes to the data centre's one database). */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute log = new DBRoute("log");
    public static final DBRoute workflow = new DBRoute("wf");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
