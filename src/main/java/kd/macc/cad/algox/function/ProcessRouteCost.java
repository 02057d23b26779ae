package kd.macc.cad.algox.function;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.macc.cad.algox.Data.CalculationNodeSubElement;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * Holds process-route costs: keycol -> route key "router@material@auxpty", and route key -> cost rows
 * (set by StandCostCalculate.prepareProcessRouterCost from cad_calprocessroutecost).
 * INCOMPLETE: the calcAll* methods do not yet compute and write route costs.
 */
public class ProcessRouteCost implements Serializable {

    private transient StandCostCalcParam standCostCalcParam = null;

    private Map<String, String> keycolAndRouteKeyMap = new HashMap<>(16);

    private Map<String, List<CalculationNodeSubElement>> routeKeyAndCostMap = new HashMap<>(16);

    public void setStandCostCalcParam(StandCostCalcParam standCostCalcParam) {
        this.standCostCalcParam = standCostCalcParam;
    }

    public void calcAllProcessRouteCost() {
    }

    public void calcAllProcessRouteCostNew() {
        calcAllProcessRouteCost();
    }

    public void calcAllProcessRouteCostForStruct() {
    }

    /**
     * Route key for a keycol; "0@0@0" when none, so callers can split it and parse the router id.
     */
    public String findProcessRoute(String keycol) {
        String routeKey = keycolAndRouteKeyMap.get(keycol);
        return routeKey == null ? "0@0@0" : routeKey;
    }

    public List<CalculationNodeSubElement> findProcessRouteCostNew(String routeKey) {
        return routeKeyAndCostMap.get(routeKey);
    }

    public void setProcessRouteCost(Map<String, List<CalculationNodeSubElement>> routerIdAndNodeMap) {
        this.routeKeyAndCostMap = routerIdAndNodeMap;
    }
}
