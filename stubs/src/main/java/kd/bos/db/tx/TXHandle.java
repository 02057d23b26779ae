/* Stand-in of the host platform's API: a transaction scope; the H2 store commits each statement. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
