/* Stand-in of the host platform's API: only the members the project calls. */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/** Turns each row into one row. */
public abstract class MapFunction implements Serializable {
    public abstract RowX map(RowX row);

    /** The fields of the rows this function returns. */
    public abstract RowMeta getResultRowMeta();
}
