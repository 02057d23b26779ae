/* Stand-in of the host platform's API: only the members the project calls. */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/** Called once per group (or once for all rows without groupBy) with the group's rows. */
public abstract class GroupReduceFunction implements Serializable {
    public abstract void reduce(Iterable<RowX> values, Collector out);

    /** The fields of the rows this function emits. */
    public abstract RowMeta getResultRowMeta();
}
