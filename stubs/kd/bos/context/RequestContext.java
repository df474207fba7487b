// Stand-in for the platform's request context: the current user, organisation and tenant of the
// thread; host.HostMain sets the user it runs as.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static RequestContext defaults = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 1L;
    private String accountId = "hrcs";
    private String tenantId = "hrcs";
    private String userName = "administrator";

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        return context == null ? defaults : context;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Sets the context every thread starts from. */
    public static void setDefault(RequestContext context) {
        defaults = context;
        CURRENT.remove();
    }

    public static RequestContext copyAndSet(RequestContext source) {
        RequestContext copy = new RequestContext();
        copy.currUserId = source.currUserId;
        copy.orgId = source.orgId;
        copy.accountId = source.accountId;
        copy.tenantId = source.tenantId;
        copy.userName = source.userName;
        CURRENT.set(copy);
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    /**
     * Always zh_CN in this stub, whereas the platform's context returns the language of the
     * current session.
     */
    public Lang getLang() {
        return Lang.zh_CN;
    }

    /**
     * A fixed loopback address here, whereas the platform's context gives the address the user
     * logged in from.
     */
    public String getLoginIP() {
        return "127.0.0.1";
    }

    public String getTraceId() {
        return Long.toHexString(Thread.currentThread().getId());
    }

    public String getClientFullContextPath() {
        return "http://localhost/ierp/";
    }
}
