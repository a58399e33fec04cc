/* Stand-in for the host platform: the current user. */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        RequestContext ctx = RequestContext.get();
        return ctx == null ? 0L : ctx.getCurrUserId();
    }
}
