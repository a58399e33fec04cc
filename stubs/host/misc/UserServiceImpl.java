/* Stand-in for the host platform: the user service (who the current user is). */
package host.misc;

import kd.bos.context.RequestContext;

public class UserServiceImpl implements kd.bos.permission.api.IUserService {

    @Override
    public long getCurrentUserId() {
        RequestContext ctx = RequestContext.get();
        return ctx == null ? 0L : ctx.getCurrUserId();
    }
}
