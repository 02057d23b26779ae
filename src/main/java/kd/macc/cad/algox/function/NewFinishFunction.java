/*
 * Passes every row of each group on unchanged, under the source row meta, so the group step adds
 * no columns. The cost work is in dealFinalResult, which the caller invokes after the job; it
 * returns at once unless the parameter marks the last batch.
 */
package kd.macc.cad.algox.function;

import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.algox.calc.helper.NewStdCalculateHelper;
import kd.macc.cad.algox.input.CalcStandCostCalcParam;

/**
 * Consumes the rows emitted by the tree calculation; after the job commits, dealFinalResult runs the
 * helper's post-processing (co/by-product handling, then cost info update) on the last batch.
 */
public class NewFinishFunction extends ReduceGroupFunction {

    private CalcStandCostCalcParam standCostCalcParam = null;

    public void setStandCostCalcParam(CalcStandCostCalcParam standCostCalcParam) {
        this.standCostCalcParam = standCostCalcParam;
    }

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

    public void dealFinalResult() {
        // setStandCostCalcParam must have been called first, since a null parameter fails here
        // with a NullPointerException.
        if (!standCostCalcParam.isLastBatchCalculate()) {
            return;
        }
        NewStdCalculateHelper.dealByProductCost(standCostCalcParam);
        // The set returned here is consumed by the check-result call on the next line, so these
        // two calls must keep this order.
        Set<String> byProductCostInvalidSet = NewStdCalculateHelper.deductCoByProductCost(standCostCalcParam);
        NewStdCalculateHelper.dealCheckResultForAfterCalc(standCostCalcParam, byProductCostInvalidSet);
        NewStdCalculateHelper.afterCalc(standCostCalcParam);
    }
}
