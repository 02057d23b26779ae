/*
 * Runs the calculate job through Main.run on prepared data files and checks the rows written to
 * cad_calcsimulationresult and the cost info that JobData.costInfo returns. The cost info maps
 * each keycol to its set of prices as text at the currency's precision of 2. Some tests add BOM
 * rows with DataLoader before the run.
 */
package kd.macc.cad.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stubs.DataLoader;

class CalculateTest {

    @Test
    void fullScopeRollsUpEveryProductWithABomOfTheCostType() throws Exception {
        JSONObject param = JobData.load("rollup.json");
        // Scope type 0, with the material entries removed, leaves the run to choose the products
        // itself.
        param.put("scopetype", 0);
        param.remove("matEntryInfos");
        Main.run("calculate", param);
        // 21, 22, 31, and 21 again inside 31's tree
        assertEquals(4, QueryServiceHelper.query("cad_calcsimulationresult", "id",
                new QFilter[] {new QFilter("isleaf", "=", "0")}).size());
        // 21 rolled up twice keeps its own unit cost; 31 = 2 x 21 + 1.5 x 1.25
        Map<String, Set<String>> costInfo = JobData.costInfo();
        // 6.60 is 2 x 2.5 + 4 x 0.4 and 6.00 is the route 5 / 10 x 12, which add up to the 12.6
        // unit cost of the last test.
        assertEquals(Set.of("6.60", "6.00"), costInfo.get("21@@@@@"));
        // Part by part: 2 x 6.60 + 1.5 x 1.25 = 15.075, which rounds to 15.08 at precision 2, and
        // 2 x 6.00 = 12.00.
        assertEquals(Set.of("15.08", "12.00"), costInfo.get("31@@@@@"));
    }

    @Test
    void eachConfiguredCodeOfAProductKeepsItsOwnCostInfo() throws Exception {
        // The added BOM setting 404 ties BOM 304 to the keycol of 21 under configured code 9, so
        // that keycol is costed apart from plain 21.
        JSONObject param = JobData.load("rollup.json");
        // 21 under configured code 9 has BOM 304 of its own: 3 x 11 and 5 x 12
        DataLoader.load(new StringReader("{\"cad_costbom\": [{\"id\": 304, \"material\": 21, \"configuredcode\": 9,"
                + " \"createorg\": 100, \"enable\": \"1\", \"status\": \"C\", \"entry\": [{\"entrymaterial\": 11,"
                + " \"entryqtynumerator\": 3, \"entryqtydenominator\": 1}, {\"entrymaterial\": 12, \"entryqtynumerator\": 5,"
                + " \"entryqtydenominator\": 1}]}], \"cad_bomsetting\": [{\"id\": 404, \"costtype\": 1, \"material\": 21,"
                + " \"keycol\": \"21@@9@@@\", \"bom\": 304, \"status\": \"C\", \"enable\": \"1\", \"isdowncalc\": \"1\"}]}"));
        param.put("scopetype", 0);
        param.remove("matEntryInfos");
        Main.run("calculate", param);
        Map<String, Set<String>> costInfo = JobData.costInfo();
        assertEquals(Set.of("6.60", "6.00"), costInfo.get("21@@@@@"));
        // 3 x 2.5 + 5 x 0.4 = 9.50. The keycol with configured code 9 carries no route part, while
        // plain 21 keeps both of its prices.
        assertEquals(Set.of("9.50"), costInfo.get("21@@9@@@"));
    }

    @Test
    void defaultConfigurationRollsUpTheConfiguredBomInsteadOfTheCostBom() throws Exception {
        Main.run("calculate", JobData.load("defaultconfig.json"));
        // configured BOM: 3 x 11 and 5 x 12; cost BOM 311 has 2 x 11 only
        assertEquals(Map.of(11L, new BigDecimal("3"), 12L, new BigDecimal("5")), JobData.parts(41L));
        // The 9.50 is worked out from the configured BOM as 3 x 2.5 + 5 x 0.4. The cost BOM's 2 x
        // 11 alone would give 5.00.
        assertEquals(Map.of("41@@@@@", Set.of("9.50")), JobData.costInfo());
    }

    @Test
    void rollsPartPricesAndRouteCostUpIntoTheUnitCostOfEachProduct() throws Exception {
        Main.run("calculate", JobData.load("rollup.json"));
        Map<String, BigDecimal> unitCost = new TreeMap<>();
        // Only data type 1 rows are read, keyed by tree path: a product's path is its BOM id, and
        // a part's path adds a segment after "@".
        for (DynamicObject row : QueryServiceHelper.query("cad_calcsimulationresult", "treepath,entryentity.price price",
                new QFilter[] {new QFilter("entryentity.datatype", "=", "1")})) {
            unitCost.put(row.getString("treepath"), row.getBigDecimal("price").stripTrailingZeros());
        }
        // 21 = 2 x 2.5 + 4 x 0.4 + route (5 per batch of 10) x rate 12; 22 = 1 x 2.5 + 3 x (no price)
        assertEquals(new BigDecimal("12.6"), unitCost.get("301"));
        // 22 = 1 x 2.5 + 3 x 0, so the unpriced part adds nothing and its own row holds zero.
        assertEquals(new BigDecimal("2.5"), unitCost.get("302"));
        assertEquals(BigDecimal.ZERO, unitCost.get("302@m13").stripTrailingZeros());
        // cost info of both products and of the priced parts, at the currency's price precision 2
        assertEquals(Map.of("21@@@@@", Set.of("6.60", "6.00"), "22@@@@@", Set.of("2.50"), "11@@@@@", Set.of("2.50"),
                "12@@@@@", Set.of("0.40"), "14@@@@@", Set.of("1.25")), JobData.costInfo());
        // After a successful run, task record 900 has status "1".
        assertEquals("1", QueryServiceHelper.queryOne("cad_calctaskrecord", "status",
                new QFilter[] {new QFilter("id", "=", 900L)}).getString("status"));
    }
}
