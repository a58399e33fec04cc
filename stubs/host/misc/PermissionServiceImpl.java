/* Stand-in for the host platform: the permission service over host.misc.HostPermissions. */
package host.misc;

import kd.bos.permission.api.PermissionService;

public class PermissionServiceImpl implements PermissionService {

    @Override
    public boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return HostPermissions.has(userId, appId, entityNum, permItemId);
    }
}
