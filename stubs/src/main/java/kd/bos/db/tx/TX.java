/* Stand-in of the host platform's API: transaction scopes. */
package kd.bos.db.tx;

public class TX {
    public static TXHandle notSupported() {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
