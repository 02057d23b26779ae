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
}
