// Stand-in for the platform: who is working and in which organization (set by the runner).
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private long currUserId;
    private long orgId;

    public static RequestContext get() {
        return current;
    }

    /** The host sets the current user and organization. */
    public static void set(long userId, long orgId) {
        RequestContext context = new RequestContext();
        context.currUserId = userId;
        context.orgId = orgId;
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }
}
