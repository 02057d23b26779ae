/*
 * Base of the checkers run before a standard-cost calculation. A checker reads the shared context
 * and records its findings in its own single-check context; check runs it once for one item.
 */
package kd.macc.cad.common.check;

public abstract class AbstractSingleCalcCheckAction {

    private CalcCheckContext context;

    private SingleCheckContext singleCheckContext;

    /**
     * Runs doCheck for the given check item against the shared context and returns its result.
     */
    public SingleCheckContext check(CalcCheckContext context, Long checkItemId, String checkItemName) {
        this.context = context;
        this.singleCheckContext = new SingleCheckContext(checkItemId, checkItemName);
        doCheck();
        return singleCheckContext;
    }

    protected abstract void doCheck();

    public CalcCheckContext getContext() {
        return context;
    }

    public SingleCheckContext getSingleCheckContext() {
        return singleCheckContext;
    }
}
