// Stand-in for the host platform's raw SQL access (kd.bos): runs the SQL unchanged on H2 tables kept in step with the store.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import kd.bos.host.Sql;

public final class DB {
    /**
     * The route argument is ignored here, and every statement goes to the one embedded database,
     * whereas the platform sends the SQL to the database that the route names.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return Sql.run(sql, true, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                return ps.execute();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Sql.run(sql, true, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Object[] p : params) {
                    bind(ps, p);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Sql.run(sql, false, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    private static void bind(PreparedStatement ps, Object[] params) throws java.sql.SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, Sql.jdbcValue(params[i]));
            }
        }
    }
}
