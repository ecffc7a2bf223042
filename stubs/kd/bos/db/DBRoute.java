// Stand-in for the host platform's database route. Its JDBC URL is the setting db.url.<key>,
// by default an H2 database in memory in SQL Server mode.
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    String getUrl() {
        return System.getProperty("db.url." + routeKey, "jdbc:h2:mem:" + routeKey + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
    }
}
