/*
 * Stand-in for the host platform: the console's data commands: "account ID" (switch the current data
 * centre), "user ID" (the current user), "sql STATEMENT" (run it; print rows or the update count).
 */
package host.data;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;

public final class DataCommands {

    private DataCommands() {
    }

    public static boolean handle(String cmd, String arg, PrintStream out) {
        String c = cmd == null ? "" : cmd.trim().toLowerCase(Locale.ROOT);
        String a = arg == null ? "" : arg.trim();
        switch (c) {
            case "account":
                if (!a.isEmpty()) {
                    RequestContext.get().setAccountId(a);
                    RequestContext.get().setTenantId(a);
                    RequestContext.setDefaults(a, RequestContext.get().getCurrUserId());
                    // a data centre of this environment, listed by its web API
                    host.web.WebServer.addDataCenter(a, a);
                }
                out.println("account " + RequestContext.get().getAccountId());
                return true;
            case "user":
                if (!a.isEmpty()) {
                    RequestContext.get().setUserId(a);
                    NewAccount.user(RequestContext.get().getCurrUserId());
                    RequestContext.setDefaults(RequestContext.get().getAccountId(), RequestContext.get().getCurrUserId());
                }
                out.println("user " + RequestContext.get().getCurrUserId());
                return true;
            case "sql":
                runSql(a, out);
                return true;
            default:
                return false;
        }
    }

    private static void runSql(String sql, PrintStream out) {
        if (sql.isEmpty()) {
            out.println("sql: no statement");
            return;
        }
        try {
            List<String> parts = Sql.split(sql);
            for (String one : parts) {
                String head = one.trim().toLowerCase(Locale.ROOT);
                if (head.startsWith("select") || head.startsWith("with") || head.startsWith("show")
                        || head.startsWith("values") || head.startsWith("explain")) {
                    int n = Sql.query(one, null, rs -> print(rs, out));
                    out.println("(" + n + " rows)");
                } else {
                    out.println("updated " + Sql.execute(one, null));
                }
            }
        } catch (RuntimeException e) {
            out.println("sql error: " + e.getMessage());
        }
    }

    private static int print(ResultSet rs, PrintStream out) throws java.sql.SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int cols = md.getColumnCount();
        StringBuilder head = new StringBuilder();
        for (int i = 1; i <= cols; i++) {
            head.append(i > 1 ? " | " : "").append(md.getColumnLabel(i).toLowerCase(Locale.ROOT));
        }
        out.println(head);
        int n = 0;
        while (rs.next()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= cols; i++) {
                Object v = rs.getObject(i);
                sb.append(i > 1 ? " | " : "").append(v == null ? "null" : kd.bos.dataentity.entity.DynamicObject.asString(v));
            }
            out.println(sb);
            n++;
        }
        return n;
    }
}
