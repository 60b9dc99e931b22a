// Stand-in for the host platform's database route (kd.bos): one embedded H2 database, so it routes nowhere.
package kd.bos.db;

public class DBRoute {
    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
