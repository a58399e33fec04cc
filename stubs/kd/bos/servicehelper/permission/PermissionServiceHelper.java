/* Stand-in for the host platform: permission checks and lookups (see host.misc.HostPermissions). */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import host.misc.HostPermissions;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.model.AdminType;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return HostPermissions.has(userId, appId, entityNum, permItemId);
    }

    /** Whether the user is an administrator of any kind. */
    public static boolean isAdminUser(long userId) {
        return HostPermissions.isAnyAdmin(userId);
    }

    public static boolean isAdminUser(long userId, AdminType type) {
        return HostPermissions.isAdmin(userId, type);
    }

    /** The apps the user administers: a range of app ids, or no range when the user manages all apps. */
    public static AdminAppResult getAdminApps(long userId, boolean includeExtApps) {
        if (!HostPermissions.isAnyAdmin(userId)) {
            return new AdminAppResult(true, new ArrayList<String>());
        }
        List<String> apps = HostPermissions.adminApps(userId);
        return apps == null ? new AdminAppResult(false, null) : new AdminAppResult(true, apps);
    }

    /** Ids of the user's roles (a mutable set). */
    public static Set<String> getRolesByUser(long userId) {
        return new LinkedHashSet<>(HostPermissions.rolesOf(userId));
    }

    /** Ids of the role's users (a mutable list). */
    public static List<Long> getUsersByRoleID(String roleId) {
        return new ArrayList<>(HostPermissions.usersOf(roleId));
    }
}
