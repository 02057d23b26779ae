/* Stand-in of the host platform's API: only the members the project calls. */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/** Called once per group (or once for all rows without groupBy) with the group's rows. */
public abstract class ReduceGroupFunction implements Serializable {
    private RowMeta sourceRowMeta;

    /** The fields of the rows handed in; set by the job before the function runs. */
    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }

    public abstract void reduce(Iterable<RowX> values, Collector out);

    /** The fields of the rows this function emits. */
    public abstract RowMeta getResultRowMeta();
}
