/*
 * Stand-in for the host platform's request context: the current user's id comes from the setting
 * kd.user.id (default 1).
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Long.getLong("kd.user.id", 1L);
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }
}
