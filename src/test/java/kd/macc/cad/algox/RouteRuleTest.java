package kd.macc.cad.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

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
}
