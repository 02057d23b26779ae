/*
 * Runs the calculate job on the co-product example files and checks the standard costs written to
 * cost info. Each test starts from a fresh store through JobData.load, so no test depends on
 * another's data. costInfo turns each keycol's entries into a set of plain strings, so equal costs
 * collapse into one element and scale counts: 4.40 and 4.4 differ.
 */
package kd.macc.cad.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stubs.DataLoader;

class CoProductTest {

    @Test
    void coProductWithoutBomTakesItsShareOfTheMainProductsCost() throws Exception {
        // 2 / (2 + 1) is two thirds: 6.60 x 2/3 = 4.40 and 6.00 x 2/3 = 4.00.
        Main.run("calculate", JobData.load("coproduct.json"));
        Map<String, Set<String>> costInfo = JobData.costInfo();
        // 21 keeps 2 / (2 + 2/2) of 6.60 material + 6.00 labour; co-product 53 (quantity 2) gets half of 21
        assertEquals(Set.of("4.40", "4.00"), costInfo.get("21@@@@@"));
        // Half of 21's 4.40 and 4.00, not half of the full 6.60 and 6.00.
        assertEquals(Set.of("2.20", "2.00"), costInfo.get("53@@@@@"));
    }

    @Test
    void coProductWithBomIsDeductedAtEachNodeOfItsMainProduct() throws Exception {
        Main.run("calculate", JobData.load("coproduct-bom.json"));
        // 21 = 6.60 material + 6.00 labour less co-product 54's 1.25, in its own tree and twice in 31's
        Set<String> totals = QueryServiceHelper.query("cad_calcsimulationresult", "entryentity.stdprice cost",
                new QFilter[] {new QFilter("keycol", "=", "21@@@@@"), new QFilter("entryentity.datatype", "=", "1")})
                .stream().map(row -> row.getBigDecimal("cost").stripTrailingZeros().toPlainString()).collect(Collectors.toSet());
        // 12.60 - 1.25 = 11.35. Trailing zeros are stripped, so scale does not matter, and a
        // one-element set means every data type 1 row of 21 carries the same total.
        assertEquals(Set.of("11.35"), totals);
        // the cost info takes the deduction too: 21's material 6.60 - 1.25, and 31's 2 x 5.35
        Map<String, Set<String>> costInfo = JobData.costInfo();
        assertEquals(Set.of("5.35", "6.00"), costInfo.get("21@@@@@"));
        assertEquals(Set.of("10.70", "12.00"), costInfo.get("31@@@@@"));
    }

    @Test
    void coProductOfQuantityThreeGetsAThirdOfTheMainProductsCost() throws Exception {
        JSONObject param = JobData.load("coproduct.json");
        // Loaded after the example file, so the job sees co-product 53 at quantity 3 in cost BOM
        // 301.
        DataLoader.load(new StringReader("{\"cad_costbom\": [{\"id\": 301, \"copentry\": [{\"copentrymaterial\": 53,"
                + " \"copentrykeycol\": \"53@@@@@\", \"copentryqty\": 3}]}]}"));
        Main.run("calculate", param);
        Map<String, Set<String>> costInfo = JobData.costInfo();
        // 21 keeps 3 / (3 + 3/3) of 6.60 + 6.00; 53 gets a third of that, not 0.33 of it (1.63 + 1.49)
        assertEquals(Set.of("4.95", "4.50"), costInfo.get("21@@@@@"));
        // 4.95 / 3 = 1.65 and 4.50 / 3 = 1.50.
        assertEquals(Set.of("1.65", "1.50"), costInfo.get("53@@@@@"));
    }
}
