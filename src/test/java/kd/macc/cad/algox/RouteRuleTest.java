package kd.macc.cad.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.stubs.DataLoader;

class RouteRuleTest {

    @Test
    void theRuleChoosesTheRoutesAndTheOutsourcedOperationAddsNothing() throws Exception {
        Main.run("calculate", JobData.load("routerule.json"));
        // 21 takes its own route: operation 10 (5 per batch of 10) x rate 12; operation 20 is
        // outsourced (machining type 1002) and would add 12.00; 22 takes the common route: 2 per 10 x 12
        Map<String, Set<String>> costInfo = JobData.costInfo();
        assertEquals(Set.of("6.60", "6.00"), costInfo.get("21@@@@@"));
        assertEquals(Set.of("2.50", "2.40"), costInfo.get("22@@@@@"));
    }

    @Test
    void standardRoutesStayWhenProductionVersionsComeSecondAndNoBomIsLoaded() throws Exception {
        JSONObject param = JobData.load("routerule.json");
        // routeprioritisation 2: standard routes, then production versions of the loaded BOMs (none here)
        DataLoader.load(new StringReader("{\"cad_routerulesetting\": [{\"id\": 92, \"srcroute\": \"cad_router\","
                + " \"routeprioritisation\": \"2\"}]}"));
        DeleteServiceHelper.delete("cad_costbom", null);
        param.put("routeRuleSetting", 92);
        Main.run("calculate", param);
        // the costs of 21's own route 81 and of the common route 82 are prepared, as with standard routes only
        assertEquals(Set.of(81L, 82L), QueryServiceHelper.query("cad_calprocessroutecost", "router", null).stream()
                .map(row -> row.getLong("router")).collect(Collectors.toSet()));
    }

    @Test
    void productionVersionsGiveTheRouteOfTheirBom() throws Exception {
        JSONObject param = JobData.load("routerule.json");
        // routeprioritisation 3: production versions only; 21's version of BOM 301 names route 83 (3 per 10 x 12)
        DataLoader.load(new StringReader("{\"cad_routerulesetting\": [{\"id\": 93, \"srcroute\": \"pdm_route\","
                + " \"routeprioritisation\": \"3\"}],"
                + " \"pdm_manuversion\": [{\"id\": 95, \"material\": 21, \"createorg\": 100, \"bom\": 301, \"processroute\": 83,"
                + " \"enable\": \"1\", \"status\": \"C\", \"begindate\": \"2026-01-01\", \"enddate\": \"2999-12-31\"}],"
                + " \"pdm_route\": [{\"id\": 83, \"number\": \"PR-21\", \"material\": 21, \"processtype\": \"A\", \"createorg\": 100,"
                + " \"manuorg\": 100, \"enable\": \"1\", \"status\": \"C\", \"processentry\": [{\"operationno\": \"10\","
                + " \"operation\": 1, \"machiningtype\": \"1001\", \"workcenter\": 700, \"productionorg\": 100, \"basebatchqty\": 10,"
                + " \"entryvaliddate\": \"2026-01-01\", \"entryinvaliddate\": \"2999-12-31\","
                + " \"actentryentity\": [{\"activity\": 1, \"baseqty\": 3, \"actresource\": 801}]}]}]}"));
        param.put("routeRuleSetting", 93);
        Main.run("calculate", param);
        assertEquals(Set.of("6.60", "3.60"), JobData.costInfo().get("21@@@@@"));
    }
}
