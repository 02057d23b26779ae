package kd.macc.cad.algox.function;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.algox.input.CalcStandCostCalcParam;

/**
 * Rolls up one BOM tree per bomTreeRootId group. INCOMPLETE: building the CalculationTree,
 * running StandCostCalculate and writing results are not yet done; rows are passed through.
 */
public class StandCostCalculationFunction extends ReduceGroupFunction {

    public enum OutputType { ToDB }

    private ProcessRouteCost processRouteCost = null;
    private CalcStandCostCalcParam standCostCalcParam = null;
    private Map<Long, Set<Long>> partBomInTrees = null;
    private int writeToDBBatch = 500;
    private OutputType outputType = OutputType.ToDB;

    public void setProcessRouteCost(ProcessRouteCost processRouteCost) { this.processRouteCost = processRouteCost; }
    public void setStandCostCalcParam(CalcStandCostCalcParam standCostCalcParam) { this.standCostCalcParam = standCostCalcParam; }
    public void setPartBomInTrees(Map<Long, Set<Long>> partBomInTrees) { this.partBomInTrees = partBomInTrees; }
    public void setWriteToDBBatch(int writeToDBBatch) { this.writeToDBBatch = writeToDBBatch; }
    public void setOutputType(OutputType outputType) { this.outputType = outputType; }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        for (RowX row : rows) {
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return getSourceRowMeta();
    }
}
