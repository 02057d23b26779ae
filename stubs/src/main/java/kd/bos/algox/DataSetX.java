/* Stand-in of the host platform's API: only the members the project calls. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

/**
 * A step of an AlgoX job. Nothing runs until JobSession.commit; then each step runs once, in
 * process, over the rows of the step before it.
 */
public class DataSetX {
    private final JobSession session;
    private final RowMeta rowMeta;
    private final Supplier<List<Object[]>> source;
    private List<Object[]> rows;

    DataSetX(JobSession session, RowMeta rowMeta, Supplier<List<Object[]>> source) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.source = source;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    List<Object[]> rows() {
        if (rows == null) {
            rows = source.get();
        }
        return rows;
    }

    public GroupedDataSetX groupBy(String[] fields) {
        int[] keys = new int[fields.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = rowMeta.getFieldIndex(fields[i]);
        }
        return new GroupedDataSetX(this, keys);
    }

    /** Hands all rows to the function as one group; the function is not called without rows. */
    public DataSetX reduceGroup(ReduceGroupFunction function) {
        return new GroupedDataSetX(this, new int[0]).reduceGroup(function);
    }

    public DataSetX map(MapFunction function) {
        return next(function.getResultRowMeta(), () -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] row : rows()) {
                out.add(function.map(new RowX(row.clone())).values());
            }
            return out;
        });
    }

    DataSetX next(RowMeta meta, Supplier<List<Object[]>> rows) {
        return new DataSetX(session, meta == null ? rowMeta : meta, rows);
    }

    /** Sends the rows of this step to the output when the session commits. */
    public void output(Output output) {
        session.addOutput(this, output);
    }
}
