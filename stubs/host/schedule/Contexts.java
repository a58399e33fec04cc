/* Stand-in for the host platform: carries the request context onto worker threads. */
package host.schedule;

import kd.bos.context.RequestContext;

/** The scheduler, thread pools and web server hand a copy of the caller's context to their threads. */
public final class Contexts {

    private Contexts() {
    }

    /** A copy of the current context. */
    public static RequestContext capture() {
        RequestContext ctx = RequestContext.get();
        return ctx == null ? null : ctx.copy();
    }

    /** Makes ctx the current thread's context. */
    public static void install(RequestContext ctx) {
        if (ctx != null) {
            RequestContext.set(ctx);
        }
    }

    /** A copy of the current context switched to the account (and user when given). */
    public static RequestContext forAccount(String accountId, Long userId) {
        RequestContext ctx = capture();
        if (ctx == null) {
            ctx = new RequestContext();
        }
        if (accountId != null) {
            ctx.setAccountId(accountId);
        }
        if (userId != null) {
            ctx.setCurrUserId(userId);
        }
        return ctx;
    }
}
