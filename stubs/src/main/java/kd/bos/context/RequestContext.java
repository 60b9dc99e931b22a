// Stand-in for the host platform's request context (kd.bos): the current user and org, set by the console's `user` command.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();

    private long currUserId;
    private long orgId;

    public static RequestContext get() {
        return current;
    }

    /** Makes the given user and org the current ones of the process. */
    public static void set(long userId, long orgId) {
        RequestContext ctx = new RequestContext();
        ctx.currUserId = userId;
        ctx.orgId = orgId;
        current = ctx;
    }

    RequestContext copy() {
        RequestContext ctx = new RequestContext();
        ctx.currUserId = currUserId;
        ctx.orgId = orgId;
        return ctx;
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
