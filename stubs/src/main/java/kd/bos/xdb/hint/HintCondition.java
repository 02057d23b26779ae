/* Stand-in of the host platform's API: a sharding hint condition; the H2 store is not sharded. */
package kd.bos.xdb.hint;

public class HintCondition {
    public HintCondition(String field, String cp, Object value) {
    }
}
