/*
 * Context shared by all checkers of one check run: the run's parameters (key "standCostCalcParam"
 * holds the calculation parameter) and the keycols of the top-level products that some checker
 * found failing, which the run takes out of the products to calculate.
 */
package kd.macc.cad.common.check;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CalcCheckContext {

    private final Map<String, Object> params = new HashMap<>(16);

    private final Set<String> failProductKeycols = new HashSet<>(16);

    public Map<String, Object> getParams() {
        return params;
    }

    public Set<String> getFailProductKeycols() {
        return failProductKeycols;
    }
}
