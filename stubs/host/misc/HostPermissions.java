/*
 * Stand-in for the host platform: users' permissions, kept in the account's database
 * (t_host_perm_admin: administrators and the apps they manage; t_host_perm_grant: permission items
 * granted to a user or a role, "*" matching any app, entity or item; t_host_perm_userrole: roles of
 * users). Nothing is granted unless stored.
 */
package host.misc;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.AdminType;

public final class HostPermissions {

    private HostPermissions() {
    }

    public static boolean isAdmin(long userId, AdminType type) {
        return !HostDb.query("SELECT fuserid FROM t_host_perm_admin WHERE fuserid = ? AND fadmintype = ?",
                userId, type.getValue()).isEmpty();
    }

    /** Whether the user is any kind of administrator. */
    public static boolean isAnyAdmin(long userId) {
        return !HostDb.query("SELECT fuserid FROM t_host_perm_admin WHERE fuserid = ?", userId).isEmpty();
    }

    /** Apps the administrator manages; null when the user manages all apps or is no administrator. */
    public static List<String> adminApps(long userId) {
        List<Map<String, Object>> rows = HostDb.query("SELECT fappids FROM t_host_perm_admin WHERE fuserid = ?", userId);
        if (rows.isEmpty()) {
            return null;
        }
        Set<String> apps = new LinkedHashSet<>();
        for (Map<String, Object> row : rows) {
            Object v = row.get("fappids");
            if (v == null || v.toString().trim().isEmpty()) {
                return null;
            }
            for (String s : v.toString().split(",")) {
                if (!s.trim().isEmpty()) {
                    apps.add(s.trim());
                }
            }
        }
        return new ArrayList<>(apps);
    }

    public static Set<String> rolesOf(long userId) {
        Set<String> roles = new LinkedHashSet<>();
        for (Map<String, Object> row : HostDb.query("SELECT froleid FROM t_host_perm_userrole WHERE fuserid = ?", userId)) {
            roles.add(String.valueOf(row.get("froleid")));
        }
        return roles;
    }

    public static List<Long> usersOf(String roleId) {
        List<Long> users = new ArrayList<>();
        for (Map<String, Object> row : HostDb.query("SELECT fuserid FROM t_host_perm_userrole WHERE froleid = ? ORDER BY fuserid", roleId)) {
            Long id = Long.valueOf(String.valueOf(row.get("fuserid")).trim());
            if (!users.contains(id)) {
                users.add(id);
            }
        }
        return users;
    }

    /**
     * Whether the user holds the item: a full administrator holds every item of the apps managed;
     * others need a grant to themselves or one of their roles (app null matches any app).
     */
    public static boolean has(long userId, String appId, String entity, String permItem) {
        if (isAdmin(userId, AdminType.Administrator)) {
            List<String> apps = adminApps(userId);
            if (apps == null || appId == null || apps.contains(appId)) {
                return true;
            }
        }
        List<Map<String, Object>> grants = HostDb.query(
                "SELECT fuserid, froleid, fappid, fentity, fpermitem FROM t_host_perm_grant WHERE fuserid = ? OR froleid IS NOT NULL",
                userId);
        Set<String> roles = null;
        for (Map<String, Object> g : grants) {
            if (g.get("froleid") != null) {
                if (roles == null) {
                    roles = rolesOf(userId);
                }
                if (!roles.contains(String.valueOf(g.get("froleid")))) {
                    continue;
                }
            }
            if (matches(g.get("fappid"), appId) && matches(g.get("fentity"), entity) && matches(g.get("fpermitem"), permItem)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(Object granted, String asked) {
        if (granted == null || "*".equals(granted)) {
            return true;
        }
        return asked == null || granted.toString().equalsIgnoreCase(asked);
    }
}
