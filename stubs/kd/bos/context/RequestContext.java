/* Stand-in for the host platform: the current request's context (data centre, user, language, trace). */
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    private static volatile String defaultAccountId = "100000";
    private static volatile long defaultUserId = 1L;

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext childValue(RequestContext parent) {
            return parent == null ? null : parent.copy();
        }
    };

    private String accountId;
    private String tenantId;
    private long userId;
    private String traceId;
    private Lang lang;

    public RequestContext() {
        this.accountId = defaultAccountId;
        this.tenantId = defaultAccountId;
        this.userId = defaultUserId;
        this.traceId = UUID.randomUUID().toString().replace("-", "");
    }

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    /** The account and user new contexts start with (the console's current ones). */
    public static void setDefaults(String accountId, long userId) {
        defaultAccountId = accountId;
        defaultUserId = userId;
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.accountId = accountId;
        c.tenantId = tenantId;
        c.userId = userId;
        c.traceId = traceId;
        c.lang = lang;
        return c;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = Long.parseLong(userId.trim());
    }

    public void setCurrUserId(long userId) {
        this.userId = userId;
    }

    public String getTraceId() {
        return traceId;
    }

    public Lang getLang() {
        return lang == null ? Lang.defaultLang() : lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
