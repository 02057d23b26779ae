package kd.macc.cad.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CoProductTest {

    @Test
    void coProductWithoutBomTakesItsShareOfTheMainProductsCost() throws Exception {
        Main.run("calculate", JobData.load("coproduct.json"));
        Map<String, Set<String>> costInfo = JobData.costInfo();
        // 21 keeps 2 / (2 + 2/2) of 6.60 material + 6.00 labour; co-product 53 (quantity 2) gets half of 21
        assertEquals(Set.of("4.40", "4.00"), costInfo.get("21@@@@@"));
        assertEquals(Set.of("2.20", "2.00"), costInfo.get("53@@@@@"));
    }
}
