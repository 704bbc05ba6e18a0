// Stand-in for the host platform's request context: tenant, account, user, org and language from system properties.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    /**
     * One instance shared by all threads here; the platform keeps a separate context for each
     * request thread.
     */
    public static RequestContext get() {
        return CONTEXT;
    }

    public String getTenantId() {
        return System.getProperty("param.tenant", "tenant");
    }

    public String getAccountId() {
        return System.getProperty("param.account", "1");
    }

    public String getUserId() {
        return System.getProperty("param.user", "1");
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }

    public long getOrgId() {
        return Long.parseLong(System.getProperty("param.org", "100000"));
    }

    public Lang getLang() {
        try {
            return Lang.valueOf(System.getProperty("param.lang", "zh_CN"));
        } catch (IllegalArgumentException e) {
            return Lang.zh_CN;
        }
    }

    public String getClient() {
        return "web";
    }

    public String getLoginIP() {
        return "127.0.0.1";
    }
}
