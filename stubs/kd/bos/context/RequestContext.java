/* Stand-in for the host platform: the current request's context (data centre, user, language, trace). */
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

    private static volatile String defaultAccountId = "default";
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
    private String userName;
    private String traceId;
    private Lang lang;
    private String clientType = "WEB";

    public RequestContext() {
        this.accountId = defaultAccountId;
        this.tenantId = defaultAccountId;
        this.userId = defaultUserId;
        this.userName = "user" + defaultUserId;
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
        c.userName = userName;
        c.traceId = traceId;
        c.lang = lang;
        c.clientType = clientType;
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

    public String getUserId() {
        return String.valueOf(userId);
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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Lang getLang() {
        return lang == null ? Lang.defaultLang() : lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getClient() {
        return clientType;
    }

    public void setClient(String clientType) {
        this.clientType = clientType;
    }
}
