// Stand-in for the host platform's request context: who calls, for which account, under which trace.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String accountId = System.getProperty("host.accountId", "default");

    /**
     * This stub gives every context user 1, named administrator; the platform's context holds the
     * signed-in user instead.
     */
    private long currUserId = 1L;

    private String userName = "administrator";

    private String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public static void remove() {
        CURRENT.remove();
    }

    RequestContext copy() {
        RequestContext context = new RequestContext();
        context.accountId = accountId;
        context.currUserId = currUserId;
        context.userName = userName;
        context.traceId = traceId;
        return context;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTraceId() {
        return traceId;
    }
}
