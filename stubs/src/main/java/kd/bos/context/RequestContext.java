/* Stand-in of the host platform's API: the current request's user and organization, from system properties. */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.getLong("cad.user", 1L);
    }

    public long getOrgId() {
        return Long.getLong("cad.org", 1L);
    }
}
