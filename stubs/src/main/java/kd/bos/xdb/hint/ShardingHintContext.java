/* Stand-in of the host platform's API: a sharding hint scope; the H2 store is not sharded. */
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {
    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
