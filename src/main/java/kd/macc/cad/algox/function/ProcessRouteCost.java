package kd.macc.cad.algox.function;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.CalculationNodeSubElement;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * Process-route cost of the calculated materials: for each route of the run, every activity of every
 * operation not marked outsourced costs its base quantity per base batch times the rate of its
 * resource at the operation's work center (cad_resourcerate in effect on the calc date). The rows are written to
 * cad_calprocessroutecost for the cost type and task, where StandCostCalculate reads them, and each
 * material keycol is mapped to its route key (router@material@aux property).
 */
public class ProcessRouteCost implements Serializable {

    private transient StandCostCalcParam standCostCalcParam = null;

    private Map<String, String> keycolAndRouteKeyMap = new HashMap<>(16);

    private Map<String, List<CalculationNodeSubElement>> routeKeyAndCostMap = new HashMap<>(16);

    public void setStandCostCalcParam(StandCostCalcParam standCostCalcParam) {
        this.standCostCalcParam = standCostCalcParam;
    }

    /** Routes of the cost type's route settings; each setting maps its material keycols to its route. */
    public void calcAllProcessRouteCost() {
        Map<Object, DynamicObject> routers = standCostCalcParam.getRouterIdAndRouterObjMap();
        if (routers == null || routers.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        filter.and("router", "in", new ArrayList<>(routers.keySet()));
        for (DynamicObject setting : QueryServiceHelper.query("cad_routersetting", "router,materialentry.keycol keycol",
                new QFilter[] {filter})) {
            DynamicObject router = routers.get(setting.getLong("router"));
            if (router != null) {
                keycolAndRouteKeyMap.put(setting.getString("keycol"), routeKey(router));
            }
        }
        calcRouteCost(routers);
    }

    /**
     * Routes chosen by the route rule: each calculated keycol takes the route of its material and aux
     * property (type A), else that of its material's group (type B), else the common route (type C).
     */
    public void calcAllProcessRouteCostNew() {
        Map<Object, DynamicObject> routers = standCostCalcParam.getRouterIdAndRouterObjMap();
        if (routers == null || routers.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> typeKeyRouters = new HashMap<>(16);
        for (DynamicObject router : routers.values()) {
            String type = router.getString("processtype");
            typeKeyRouters.putIfAbsent("A".equals(type) ? type + "@" + router.getLong("material") + "@" + router.getLong("auxproperty")
                : "B".equals(type) ? type + "@" + router.getLong("materialgroup") : type, router);
        }
        // the calculated keycols: those of the scope (scope type 1), else all, as the route settings are read
        QFilter keycolFilter = standCostCalcParam.getScopetype() == 1
            ? new QFilter("keycol", "in", standCostCalcParam.getKeycols()) : null;
        DynamicObjectCollection keycols = QueryServiceHelper.query("cad_keycol", "keycol,material,auxproperty", new QFilter[] {keycolFilter});
        Map<Long, Long> matGroups = new HashMap<>(16);
        QFilter groupFilter = new QFilter("masterid", "in", keycols.stream().map(k -> k.getLong("material")).collect(Collectors.toSet()));
        groupFilter.and("status", "=", "C");
        groupFilter.and("enable", "=", "1");
        for (DynamicObject info : QueryServiceHelper.query("bd_materialmftinfo", "masterid,mftcontrolentry.materialcontrol materialcontrol",
                new QFilter[] {groupFilter})) {
            matGroups.putIfAbsent(info.getLong("masterid"), info.getLong("materialcontrol"));
        }
        for (DynamicObject keycol : keycols) {
            DynamicObject router = typeKeyRouters.get("A@" + keycol.getLong("material") + "@" + keycol.getLong("auxproperty"));
            router = router != null ? router : typeKeyRouters.get("B@" + matGroups.get(keycol.getLong("material")));
            router = router != null ? router : typeKeyRouters.get("C");
            if (router != null) {
                keycolAndRouteKeyMap.put(keycol.getString("keycol"), routeKey(router));
            }
        }
        calcRouteCost(routers);
    }

    /** Product-structure routes: the structure maps each keycol to its route. */
    public void calcAllProcessRouteCostForStruct() {
        Map<Object, DynamicObject> routers = standCostCalcParam.getRouterIdAndRouterObjMapForStruct();
        for (Map.Entry<String, Long> keycolRoute : standCostCalcParam.getConfigBomKeycolRouteMap().entrySet()) {
            DynamicObject router = routers.get(keycolRoute.getValue());
            if (router != null) {
                keycolAndRouteKeyMap.put(keycolRoute.getKey(), routeKey(router));
            }
        }
        calcRouteCost(routers);
    }

    private void calcRouteCost(Map<Object, DynamicObject> routers) {
        List<DynamicObject> costs = new ArrayList<>(16);
        for (DynamicObject router : routers.values()) {
            for (DynamicObject process : router.getDynamicObjectCollection("processentry")) {
                // an operation marked outsourced (dealRoute) brings no resource cost
                if (Boolean.TRUE.equals(standCostCalcParam.getProcessSeqOutSourceMap().get(router.getPkValue() + "@" + process.getString("operationno")))) {
                    continue;
                }
                BigDecimal batch = process.getBigDecimal("basebatchqty");
                batch = batch == null || batch.signum() == 0 ? BigDecimal.ONE : batch;
                for (DynamicObject activity : process.getDynamicObjectCollection("actentryentity")) {
                    DynamicObject rate = findRate(activity.getLong("actresource"), process.getLong("workcenter"));
                    BigDecimal qty = activity.getBigDecimal("baseqty").divide(batch, StandCostCalculate.CALC_SCALE, RoundingMode.HALF_UP);
                    BigDecimal price = rate == null ? BigDecimal.ZERO : rate.getBigDecimal("price");
                    DynamicObject cost = BusinessDataServiceHelper.newDynamicObject("cad_calprocessroutecost");
                    cost.set("costtype", standCostCalcParam.getCostTypeId());
                    cost.set("task", standCostCalcParam.getTaskId());
                    cost.set("createtime", TimeServiceHelper.now());
                    cost.set("router", router.getPkValue());
                    cost.set("material", router.getLong("material"));
                    cost.set("auxpty", router.getLong("auxproperty"));
                    cost.set("operation", process.getLong("operation"));
                    cost.set("operationdesc", process.getString("operationdesc"));
                    cost.set("workcenter", process.getLong("workcenter"));
                    cost.set("activity", activity.getLong("activity"));
                    cost.set("resource", activity.getLong("actresource"));
                    cost.set("element", rate == null ? 0L : rate.getLong("element"));
                    cost.set("subelement", rate == null ? 0L : rate.getLong("subelement"));
                    cost.set("qty", qty);
                    cost.set("price", price);
                    cost.set("cost", qty.multiply(price).setScale(StandCostCalculate.CALC_SCALE, RoundingMode.HALF_UP));
                    costs.add(cost);
                }
            }
        }
        SaveServiceHelper.save(costs.toArray(new DynamicObject[0]));
    }

    private static String routeKey(DynamicObject router) {
        return router.getPkValue() + "@" + router.getLong("material") + "@" + router.getLong("auxproperty");
    }

    private DynamicObject findRate(long resource, long workCenter) {
        QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        filter.and("resource", "=", resource);
        filter.and("workcenter", "=", workCenter);
        filter.and("effectdate", "<=", standCostCalcParam.getCalcDate());
        filter.and("expdate", ">=", standCostCalcParam.getCalcDate());
        return QueryServiceHelper.queryOne("cad_resourcerate", "element,subelement,price", new QFilter[] {filter});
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

    public void setProcessRouteCost(Map<String, List<CalculationNodeSubElement>> routeKeyAndCostMap) {
        this.routeKeyAndCostMap = routeKeyAndCostMap;
    }
}
