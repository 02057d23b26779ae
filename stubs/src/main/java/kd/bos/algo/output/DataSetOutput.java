/* Stand-in of the host platform's API: only the members the project calls. */
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

/** Keeps the rows as a data set that JobSession.readDataSet(getId()) returns after commit. */
public class DataSetOutput implements Output {
    private final String id = UUID.randomUUID().toString();
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
