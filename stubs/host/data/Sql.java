/*
 * Stand-in for the host platform: the database of each data centre (an H2 in-memory database per
 * account), its connections and transactions, and tables/columns made on first use (those the metadata
 * declares are there from the start: NewAccount).
 */
package host.data;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;

public final class Sql {

    /** Work with a result set; may throw SQLException. */
    public interface RsWork<T> {
        T apply(ResultSet rs) throws SQLException;
    }

    /** One open transaction of the current thread. */
    public static final class Tx {
        final String account;
        final Connection conn;
        boolean rollback;
        int depth = 1;

        Tx(String account, Connection conn) {
            this.account = account;
            this.conn = conn;
        }
    }

    private static final ThreadLocal<List<Tx>> TXS = ThreadLocal.withInitial(ArrayList::new);
    /** account -> TABLE -> COLUMN -> type */
    private static final Map<String, Map<String, Map<String, String>>> SCHEMA = new ConcurrentHashMap<>();

    private Sql() {
    }

    public static String account() {
        RequestContext ctx = RequestContext.get();
        String acct = ctx == null ? null : ctx.getAccountId();
        return acct == null || acct.isEmpty() ? "100000" : acct;
    }

    public static String url(String account) {
        return "jdbc:h2:mem:" + account + ";DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";
    }

    public static Connection open(String account) throws SQLException {
        Connection c = DriverManager.getConnection(url(account), "sa", "");
        NewAccount.open(account, c);
        return c;
    }

    // ---------------------------------------------------------------- transactions

    public static Tx begin(boolean requiresNew) {
        List<Tx> stack = TXS.get();
        String acct = account();
        if (!requiresNew) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                Tx tx = stack.get(i);
                if (tx.account.equals(acct)) {
                    tx.depth++;
                    return tx;
                }
            }
        }
        try {
            Connection c = open(acct);
            c.setAutoCommit(false);
            Tx tx = new Tx(acct, c);
            stack.add(tx);
            return tx;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static void markRollback(Tx tx) {
        tx.rollback = true;
    }

    public static void end(Tx tx) {
        if (--tx.depth > 0) {
            return;
        }
        TXS.get().remove(tx);
        try {
            if (tx.rollback) {
                tx.conn.rollback();
            } else {
                tx.conn.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            try {
                tx.conn.close();
            } catch (SQLException ignored) {
                // closing only
            }
        }
    }

    private static Tx current() {
        List<Tx> stack = TXS.get();
        String acct = account();
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).account.equals(acct)) {
                return stack.get(i);
            }
        }
        return null;
    }

    /** Runs work on the current transaction's connection, or on a fresh auto-commit one. */
    public interface ConnWork<T> {
        T apply(Connection c) throws SQLException;
    }

    public static <T> T withConnection(ConnWork<T> work) {
        Tx tx = current();
        try {
            if (tx != null) {
                return work.apply(tx.conn);
            }
            try (Connection c = open(account())) {
                return work.apply(c);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- schema

    private static Map<String, Map<String, String>> schema(String acct) {
        return SCHEMA.computeIfAbsent(acct, k -> new ConcurrentHashMap<>());
    }

    /** The table's columns (upper case name -> type), or null when the table does not exist. */
    public static Map<String, String> columns(String table) {
        String acct = account();
        String t = table.toUpperCase(Locale.ROOT);
        Map<String, String> cols = schema(acct).get(t);
        if (cols != null) {
            return cols;
        }
        try (Connection c = open(acct);
             PreparedStatement ps = c.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS "
                     + "WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
            ps.setString(1, t);
            Map<String, String> found = new LinkedHashMap<>();
            boolean exists = tableExists(c, t);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    found.put(rs.getString(1), rs.getString(2));
                }
            }
            if (!exists) {
                return null;
            }
            Map<String, String> m = new ConcurrentHashMap<>(found);
            schema(acct).put(t, m);
            return m;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static boolean tableExists(Connection c, String t) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ?")) {
            ps.setString(1, t);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    private static synchronized void ddl(String sql) {
        // inside a transaction the schema change runs on its connection: another one would wait for its locks
        Tx tx = current();
        try (Connection own = tx == null ? open(account()) : null;
                Statement st = (tx == null ? own : tx.conn).createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            // a concurrent creator may have won; the caller re-reads the schema
            if (e.getErrorCode() != 42101 && e.getErrorCode() != 42121) {
                throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
            }
        }
        schema(account()).clear();
    }

    public static void ensureTable(String table) {
        if (columns(table) == null) {
            ddl("CREATE TABLE IF NOT EXISTS " + table.toUpperCase(Locale.ROOT) + " ()");
        }
    }

    /** Adds the column when missing (type: a SQL type). */
    public static void ensureColumn(String table, String column, String type) {
        ensureTable(table);
        Map<String, String> cols = columns(table);
        if (cols == null || !cols.containsKey(column.toUpperCase(Locale.ROOT))) {
            ddl("ALTER TABLE " + table.toUpperCase(Locale.ROOT) + " ADD COLUMN IF NOT EXISTS "
                    + column.toUpperCase(Locale.ROOT) + " " + type);
        }
    }

    /** Makes a column hold text when a value of another kind must go in. */
    public static void widenToText(String table, String column) {
        Map<String, String> cols = columns(table);
        String type = cols == null ? null : cols.get(column.toUpperCase(Locale.ROOT));
        if (type != null && !type.contains("CHAR")) {
            ddl("ALTER TABLE " + table.toUpperCase(Locale.ROOT) + " ALTER COLUMN " + column.toUpperCase(Locale.ROOT)
                    + " SET DATA TYPE VARCHAR");
        }
    }

    /** The SQL type for a Java value. */
    public static String typeOf(Object v) {
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof java.math.BigInteger) {
            return "BIGINT";
        }
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
            return "DECIMAL(38,10)";
        }
        if (v instanceof Date) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    /** The SQL type guessed from a column name alone. */
    public static String typeOfName(String column) {
        String c = column.toUpperCase(Locale.ROOT);
        if (c.equals("FID") || c.equals("FENTRYID") || c.equals("FDETAILID") || c.equals("FPKID") || c.equals("FSEQ")) {
            return "BIGINT";
        }
        if (c.endsWith("TIME") || c.endsWith("DATE")) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    // ---------------------------------------------------------------- raw SQL

    /** Splits a script into statements at ';' outside quotes. */
    public static List<String> split(String sql) {
        List<String> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean q = false;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (ch == '\'') {
                q = !q;
            }
            if (ch == ';' && !q) {
                if (sb.toString().trim().length() > 0) {
                    out.add(sb.toString().trim());
                }
                sb.setLength(0);
            } else {
                sb.append(ch);
            }
        }
        if (sb.toString().trim().length() > 0) {
            out.add(sb.toString().trim());
        }
        return out;
    }

    /** Runs a query; the handler reads the result set. */
    public static <T> T query(String sql, Object[] params, RsWork<T> handler) {
        List<String> parts = split(sql);
        String one = parts.isEmpty() ? sql : parts.get(parts.size() - 1);
        return retry(one, params, c -> {
            try (PreparedStatement ps = c.prepareStatement(one)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.apply(rs);
                }
            }
        });
    }

    /** Runs one or several ';'-separated statements; gives the summed update count. */
    public static int execute(String sql, Object[] params) {
        int n = 0;
        List<String> parts = split(sql);
        for (String one : parts) {
            Object[] p = parts.size() == 1 ? params : sliceParams(one, params, parts);
            n += retry(one, p, c -> {
                try (PreparedStatement ps = c.prepareStatement(one)) {
                    bind(ps, p);
                    if (ps.execute()) {
                        return 0;
                    }
                    return Math.max(0, ps.getUpdateCount());
                }
            });
        }
        return n;
    }

    private static Object[] sliceParams(String one, Object[] params, List<String> parts) {
        if (params == null || params.length == 0) {
            return params;
        }
        int start = 0;
        for (String p : parts) {
            int count = countMarks(p);
            if (p == one) {
                Object[] r = new Object[Math.min(count, Math.max(0, params.length - start))];
                System.arraycopy(params, start, r, 0, r.length);
                return r;
            }
            start += count;
        }
        return params;
    }

    private static int countMarks(String s) {
        int n = 0;
        boolean q = false;
        for (char ch : s.toCharArray()) {
            if (ch == '\'') {
                q = !q;
            } else if (ch == '?' && !q) {
                n++;
            }
        }
        return n;
    }

    public static int[] executeBatch(String sql, List<Object[]> rows) {
        String one = split(sql).isEmpty() ? sql : split(sql).get(0);
        Object[] first = rows == null || rows.isEmpty() ? null : rows.get(0);
        return retry(one, first, c -> {
            try (PreparedStatement ps = c.prepareStatement(one)) {
                if (rows != null) {
                    for (Object[] r : rows) {
                        bind(ps, r);
                        ps.addBatch();
                    }
                }
                return ps.executeBatch();
            }
        });
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toJdbc(params[i]));
        }
    }

    /** A value as it goes into a column. */
    public static Object toJdbc(Object v) {
        if (v instanceof kd.bos.dataentity.SqlParameter) {
            v = ((kd.bos.dataentity.SqlParameter) v).getValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date || v instanceof java.sql.Time) {
            return v;
        }
        if (v instanceof Date) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        if (v instanceof kd.bos.dataentity.entity.ILocaleString) {
            return ((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character || v instanceof Enum || v instanceof StringBuilder || v instanceof StringBuffer) {
            return v.toString();
        }
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return toJdbc(((kd.bos.dataentity.entity.DynamicObject) v).getPkValue());
        }
        if (v instanceof Map || v instanceof java.util.Collection) {
            return com.alibaba.fastjson.JSON.toJSONString(v);
        }
        return v;
    }

    private static final Pattern TABLE_MISSING = Pattern.compile("Table \"([^\"]+)\" not found");
    private static final Pattern COLUMN_MISSING = Pattern.compile("Column \"([^\"]+)\" not found");
    private static final Pattern TABLE_REF = Pattern.compile(
            "(?i)\\b(?:from|join|update|into|table)\\s+([A-Za-z_][\\w]*)(?:\\s+(?:as\\s+)?([A-Za-z_]\\w*))?");
    private static final Pattern COMMA_REF = Pattern.compile("(?i),\\s*([A-Za-z_]\\w*)(?:\\s+(?:as\\s+)?([A-Za-z_]\\w*))?");

    /** Runs work; a missing table or column is made and the work run again. */
    private static <T> T retry(String sql, Object[] params, ConnWork<T> work) {
        for (int attempt = 0; ; attempt++) {
            try {
                return withConnectionRaw(work);
            } catch (SQLException e) {
                if (attempt > 60 || !repair(sql, params, e)) {
                    throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
                }
            }
        }
    }

    private static <T> T withConnectionRaw(ConnWork<T> work) throws SQLException {
        Tx tx = current();
        if (tx != null) {
            return work.apply(tx.conn);
        }
        try (Connection c = open(account())) {
            return work.apply(c);
        }
    }

    private static boolean repair(String sql, Object[] params, SQLException e) {
        String msg = e.getMessage() == null ? "" : e.getMessage();
        int code = e.getErrorCode();
        if (code == 42102 || code == 42103 || code == 42104) {
            Matcher m = TABLE_MISSING.matcher(msg);
            if (m.find()) {
                String t = m.group(1);
                if (t.contains(".")) {
                    t = t.substring(t.lastIndexOf('.') + 1);
                }
                ensureTable(t);
                return true;
            }
        }
        if (code == 42122) {
            Matcher m = COLUMN_MISSING.matcher(msg);
            if (m.find()) {
                String col = m.group(1);
                String alias = null;
                if (col.contains(".")) {
                    alias = col.substring(0, col.lastIndexOf('.'));
                    col = col.substring(col.lastIndexOf('.') + 1);
                    if (alias.contains(".")) {
                        alias = alias.substring(alias.lastIndexOf('.') + 1);
                    }
                }
                String table = tableOf(sql, alias);
                if (table == null) {
                    return false;
                }
                ensureColumn(table, col, guessType(sql, params, col));
                return true;
            }
        }
        return false;
    }

    /** The table an alias (or, with none, the first table) of the statement names. */
    static String tableOf(String sql, String alias) {
        Map<String, String> aliases = new LinkedHashMap<>();
        String first = null;
        Matcher m = TABLE_REF.matcher(sql);
        while (m.find()) {
            String t = m.group(1);
            if (isKeyword(t)) {
                continue;
            }
            if (first == null) {
                first = t;
            }
            aliases.put(t.toUpperCase(Locale.ROOT), t);
            String a = m.group(2);
            if (a != null && !isKeyword(a)) {
                aliases.put(a.toUpperCase(Locale.ROOT), t);
            }
            // comma joins right after this table
            Matcher cm = COMMA_REF.matcher(sql);
            cm.region(m.end(), sql.length());
            while (cm.lookingAt()) {
                String t2 = cm.group(1);
                aliases.put(t2.toUpperCase(Locale.ROOT), t2);
                if (cm.group(2) != null && !isKeyword(cm.group(2))) {
                    aliases.put(cm.group(2).toUpperCase(Locale.ROOT), t2);
                }
                cm.region(cm.end(), sql.length());
            }
        }
        if (alias == null) {
            return first;
        }
        return aliases.get(alias.toUpperCase(Locale.ROOT));
    }

    private static boolean isKeyword(String w) {
        switch (w.toUpperCase(Locale.ROOT)) {
            case "SELECT": case "WHERE": case "SET": case "ON": case "LEFT": case "RIGHT": case "INNER": case "OUTER":
            case "JOIN": case "ORDER": case "GROUP": case "VALUES": case "AND": case "OR": case "LIMIT": case "UNION":
            case "HAVING": case "FULL": case "CROSS": case "WITH": case "AS": case "IF": case "EXISTS": case "NOT":
            case "IN": case "FETCH": case "OFFSET":
                return true;
            default:
                return false;
        }
    }

    private static final Pattern INSERT_COLS = Pattern.compile("(?is)^\\s*insert\\s+into\\s+\\w+\\s*\\(([^)]*)\\)");

    /** The type of a new column: from the parameter bound to it, else from its name. */
    private static String guessType(String sql, Object[] params, String col) {
        if (params != null) {
            Matcher m = INSERT_COLS.matcher(sql);
            if (m.find()) {
                String[] cols = m.group(1).split(",");
                for (int i = 0; i < cols.length && i < params.length; i++) {
                    if (cols[i].trim().equalsIgnoreCase(col)) {
                        Object v = params[i] instanceof kd.bos.dataentity.SqlParameter
                                ? ((kd.bos.dataentity.SqlParameter) params[i]).getValue() : params[i];
                        if (v != null) {
                            return typeOf(v);
                        }
                    }
                }
            } else {
                Matcher s = Pattern.compile("(?i)\\b(?:\\w+\\.)?" + Pattern.quote(col) + "\\s*(=|>=|<=|<>|>|<)\\s*\\?")
                        .matcher(sql);
                if (s.find()) {
                    int idx = countMarks(sql.substring(0, s.end())) - 1;
                    if (idx >= 0 && idx < params.length) {
                        Object v = params[idx] instanceof kd.bos.dataentity.SqlParameter
                                ? ((kd.bos.dataentity.SqlParameter) params[idx]).getValue() : params[idx];
                        if (v != null) {
                            return typeOf(v);
                        }
                    }
                }
            }
        }
        Matcher lit = INSERT_LITERALS.matcher(sql);
        if (lit.find()) {
            // a quoted literal value makes the new column hold text (e.g. string ids)
            String[] cols = lit.group(1).split(",");
            List<String> values = new ArrayList<>();
            StringBuilder cur = new StringBuilder();
            boolean q = false;
            for (char ch : lit.group(2).toCharArray()) {
                if (ch == '\'') {
                    q = !q;
                }
                if (ch == ',' && !q) {
                    values.add(cur.toString().trim());
                    cur.setLength(0);
                } else {
                    cur.append(ch);
                }
            }
            values.add(cur.toString().trim());
            for (int i = 0; i < cols.length && i < values.size(); i++) {
                if (cols[i].trim().equalsIgnoreCase(col) && values.get(i).startsWith("'")) {
                    return "VARCHAR";
                }
            }
        }
        return typeOfName(col);
    }

    private static final Pattern INSERT_LITERALS = Pattern.compile("(?is)^\\s*insert\\s+into\\s+\\w+\\s*\\(([^)]*)\\)\\s*values\\s*\\((.*)\\)\\s*$");

    /** Reads all rows of a result set as maps (lower-case column labels). */
    public static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
        List<Map<String, Object>> out = new ArrayList<>();
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 1; i <= n; i++) {
                row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
            }
            out.add(row);
        }
        return out;
    }
}
