/* Stand-in for the host platform: the permission service. */
package kd.bos.permission.api;

public interface PermissionService {

    /** Whether the user holds the permission item on the entity of the app. */
    boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId);
}
