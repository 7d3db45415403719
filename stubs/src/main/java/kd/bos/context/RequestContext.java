/*
 * Stand-in for the Cosmic platform class kd.bos.context.RequestContext: the current user, org and
 * trace id of a request, which the host sets. Holds only the members this project calls.
 */
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId;
    private long orgId;
    private String traceId = "";

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** the host sets the context of the current thread */
    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
