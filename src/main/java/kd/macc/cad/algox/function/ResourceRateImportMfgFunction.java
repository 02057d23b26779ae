package kd.macc.cad.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;

/**
 * Imports the manufacturing-overhead rate (sub-element type 003) of one group the same way as
 * ResourceRateImportFunction, into the same resource rates.
 */
public class ResourceRateImportMfgFunction extends ReduceGroupFunction {

    private RowMeta rowMeta;
    private long costType;

    public ResourceRateImportMfgFunction(RowMeta rowMeta, long costType) { this.rowMeta = rowMeta; this.costType = costType; }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX out = ResourceRateImportFunction.importRate(rowMeta, costType, rows, "cad_resourcerate");
        if (out != null) {
            collector.collect(out);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return ResourceRateImportFunction.targetRowMeta;
    }
}
