/*
 * Stand-in for the host platform: what a data centre holds when it opens, as on a fresh host: the
 * tables and columns of the metadata's entities with their declared types, a bos_formmeta row for each
 * form and entity of the metadata (its id is its number, as host.misc.HostMeta takes it; its
 * basedatafield the entity it edits; its bizappid the app's own app for the app's forms, the host's
 * app for the others), those two apps in bos_devportal_bizapp (id, number, name), the app's preset
 * data (its preinsdata scripts, as the host runs them when it deploys the app), and the current user's
 * row in bos_user, user 1 being the environment's administrator.
 */
package host.data;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import host.AppMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.permission.model.AdminType;

public final class NewAccount {

    private static final Set<String> STARTED = ConcurrentHashMap.newKeySet();
    private static final Set<String> READY = ConcurrentHashMap.newKeySet();

    /** The app's id and number (as its code names it, e.g. in permission checks), and the host's app of its base forms. */
    private static final String APP = "ricc";
    private static final String HOST_APP = "bos";

    /** The app's preset data scripts. */
    private static final String[] PREINSDATA = {"/kd/sys/ricc/scheme/ricc_schemeconfig_preins.sql",
        "/kd/sys/ricc/scheme/ricc_configitems_preins.sql", "/kd/sys/ricc/scheme/perm_busirole_preins.sql"};

    private NewAccount() {
    }

    /** Fills the data centre's database on its first connection (the same thread's later ones pass). */
    static void open(String account, Connection c) throws SQLException {
        if (READY.contains(account)) {
            return;
        }
        synchronized (STARTED) {
            if (!STARTED.add(account)) {
                return;
            }
            try {
                fill(c);
            } finally {
                READY.add(account);
            }
        }
    }

    private static void fill(Connection c) throws SQLException {
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        for (String entity : AppMeta.names("entities")) {
            columns(Types.declared(entity), tables);
        }
        try (Statement st = c.createStatement()) {
            for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
                StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.getKey()).append(" (");
                for (Map.Entry<String, String> col : t.getValue().entrySet()) {
                    ddl.append(ddl.charAt(ddl.length() - 1) == '(' ? "" : ", ").append(col.getKey()).append(' ').append(col.getValue());
                }
                st.execute(ddl.append(')').toString());
            }
        }
        Set<String> forms = new LinkedHashSet<>(AppMeta.names("forms"));
        forms.addAll(AppMeta.names("entities"));
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO T_BOS_FORMMETA (FID, FNUMBER, FNAME, FBASEDATAFIELD, FBIZAPPID) VALUES (?, ?, ?, ?, ?)")) {
            for (String number : forms) {
                ps.setString(1, number);
                ps.setString(2, number);
                ps.setString(3, number);
                ps.setString(4, AppMeta.entityOf(number));
                ps.setString(5, number.startsWith(APP + "_") ? APP : HOST_APP);
                ps.executeUpdate();
            }
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO T_BOS_DEVPORTAL_BIZAPP (FID, FNUMBER, FNAME) VALUES (?, ?, ?)")) {
            for (String app : new String[] {APP, HOST_APP}) {
                ps.setString(1, app);
                ps.setString(2, app);
                ps.setString(3, app);
                ps.executeUpdate();
            }
        }
        for (String script : PREINSDATA) {
            try (InputStream in = NewAccount.class.getResourceAsStream(script)) {
                for (String statement : Sql.split(IOUtils.toString(in, StandardCharsets.UTF_8))) {
                    Sql.execute(statement, new Object[0]);
                }
            } catch (IOException e) {
                throw new SQLException(script + ": " + e.getMessage(), e);
            }
        }
        user(1L);
        user(RequestContext.get().getCurrUserId());
        host.misc.HostDb.execute("INSERT INTO t_host_perm_admin (fuserid, fadmintype) VALUES (?, ?)", 1L,
                AdminType.Administrator.getValue());
    }

    /** The user's row in bos_user, added when missing (user 1 is the administrator). */
    public static void user(long id) {
        if (Sql.query("SELECT COUNT(*) FROM T_BOS_USER WHERE FID = ?", new Object[] {id}, rs -> rs.next() && rs.getLong(1) > 0)) {
            return;
        }
        String number = id == 1L ? "admin" : "user" + id;
        Sql.execute("INSERT INTO T_BOS_USER (FID, FNUMBER, FNAME, FENABLE, FISFORBIDDEN) VALUES (?, ?, ?, '1', '0')",
                new Object[] {id, number, id == 1L ? "Administrator" : number});
    }

    /** The declared columns of the type's table and of its entries' and multi-references' tables. */
    private static void columns(DynamicObjectType t, Map<String, Map<String, String>> tables) {
        Map<String, String> cols = tables.computeIfAbsent(t.getAlias().toUpperCase(Locale.ROOT), k -> new LinkedHashMap<>());
        if (t.getParent() != null) {
            cols.put(t.getParentColumn().toUpperCase(Locale.ROOT), type((DynamicProperty) t.getParent().getPrimaryKey()));
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                columns(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), tables);
            } else if (p instanceof DynamicProperty) {
                cols.put(((DynamicProperty) p).getAlias().toUpperCase(Locale.ROOT), type((DynamicProperty) p));
            }
        }
    }

    /** The SQL type of a declared field: a reference takes its entity's key type. */
    private static String type(DynamicProperty p) {
        if (p instanceof DynamicComplexProperty) {
            return p.getRefEntity() == null ? "BIGINT" : type((DynamicProperty) Types.main(p.getRefEntity()).getPrimaryKey());
        }
        return Orm.kindType(p.getKind());
    }
}
