/*
 * Runs calculate with the manufacturing BOM rule and checks that material 41's parts and single
 * cost come from manufacturing BOM 351.
 */
package kd.macc.cad.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MftBomRuleTest {

    @Test
    void manufacturingBomRuleRollsUpTheManufacturingBom() throws Exception {
        Main.run("calculate", JobData.load("mftbom.json"));
        // manufacturing BOM 351: 4 x 11 and 2 x 12; cost BOM 311 has 2 x 11 only
        assertEquals(Map.of(11L, new BigDecimal("4"), 12L, new BigDecimal("2")), JobData.parts(41L));
        assertEquals(Map.of("41@@@@@", Set.of("10.80")), JobData.costInfo());
    }
}
