package kd.macc.cad.algox.function;

import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;

/**
 * INCOMPLETE: does not yet write cad_resourcerate rows; emits one row per group.
 */
public class ResourceRateImportMfgFunction extends ReduceGroupFunction {

    public static RowMeta targetRowMeta = new RowMeta(new Field[] {new Field("resource", DataType.LongType)});

    private RowMeta rowMeta;
    private long costType;

    public ResourceRateImportMfgFunction(RowMeta rowMeta, long costType) { this.rowMeta = rowMeta; this.costType = costType; }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        for (RowX row : rows) {
            RowX out = new RowX(new Object[] {row.getLong(rowMeta.getFieldIndex("resource"))});
            collector.collect(out);
            return;
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }
}
