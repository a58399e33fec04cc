/*
 * Stand-in for the host platform: the host's own tables (permissions, app control, public
 * parameters, extension jars), kept in the account's database through kd.bos.db.DB.
 */
package host.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class HostDb {

    private static final String[] DDL = {
        "CREATE TABLE IF NOT EXISTS t_host_perm_admin (fuserid BIGINT NOT NULL, fadmintype VARCHAR(8) NOT NULL, fappids VARCHAR(4000))",
        "CREATE TABLE IF NOT EXISTS t_host_perm_grant (fuserid BIGINT, froleid VARCHAR(64), fappid VARCHAR(64), fentity VARCHAR(128), fpermitem VARCHAR(64))",
        "CREATE TABLE IF NOT EXISTS t_host_perm_userrole (fuserid BIGINT NOT NULL, froleid VARCHAR(64) NOT NULL)",
        "CREATE TABLE IF NOT EXISTS t_host_appcontrol (fkind VARCHAR(32) NOT NULL, fid VARCHAR(64) NOT NULL, fnumber VARCHAR(128))",
        "CREATE TABLE IF NOT EXISTS t_host_pubparam (fkey VARCHAR(128) NOT NULL, fvalue VARCHAR(4000), ftype VARCHAR(16))",
        "CREATE TABLE IF NOT EXISTS t_host_extjar (fid BIGINT NOT NULL, fnumber VARCHAR(128), fname VARCHAR(256), fversion VARCHAR(64))"
    };

    private static final Set<String> READY = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private HostDb() {
    }

    private static DBRoute route() {
        return DBRoute.of("sys");
    }

    /** Creates the host tables in the current account's database once. */
    private static void ensure() {
        RequestContext ctx = RequestContext.get();
        String account = ctx == null ? "" : String.valueOf(ctx.getAccountId());
        if (READY.contains(account)) {
            return;
        }
        synchronized (READY) {
            if (READY.contains(account)) {
                return;
            }
            for (String ddl : DDL) {
                DB.execute(route(), ddl, new Object[0]);
            }
            READY.add(account);
        }
    }

    /** Runs a query; each row as a map from lower-case column label to value. */
    public static List<Map<String, Object>> query(String sql, Object... params) {
        ensure();
        return DB.query(route(), sql, params == null ? new Object[0] : params, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= n; i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static void execute(String sql, Object... params) {
        ensure();
        DB.execute(route(), sql, params == null ? new Object[0] : params);
    }
}
