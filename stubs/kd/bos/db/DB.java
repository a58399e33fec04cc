/* Stand-in for the host platform: raw SQL on the data centre's database, and id generation. */
package kd.bos.db;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import host.data.Sql;

public class DB {

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000L
            + (long) (Math.random() * 1000));

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, (Object[]) null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Sql.query(sql, params, rs -> {
            try {
                return handler.handle(rs);
            } catch (SQLException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        Sql.execute(sql, null);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Sql.execute(sql, params);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Sql.executeBatch(sql, params);
    }

    /**
     * In this stub the table name is ignored: ids for every table come from one counter in this
     * process, seeded from the clock, not from the host's shared id generator.
     */
    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[Math.max(0, count)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }
}
