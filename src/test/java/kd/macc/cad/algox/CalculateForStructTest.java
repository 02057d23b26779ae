/*
 * Runs the calculateForStruct job through Main.run on the struct.json data and checks what it
 * writes to cad_trackstdcalcresult. productUnitCost reads the unit price of each top-level entry,
 * keyed by keycol. The tests compare it against expected prices or against JobData.costInfo.
 */
package kd.macc.cad.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class CalculateForStructTest {

    /** Unit cost of each rolled-up product (top-level entries) by keycol. */
    private static Map<String, BigDecimal> productUnitCost() {
        // The map is keyed by keycol, so a keycol that appears in several rows keeps only the
        // price of the last row read.
        Map<String, BigDecimal> unitCost = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_trackstdcalcresult",
                "entryentity.entrykeycol keycol,entryentity.subentryentity.price price",
                new QFilter[] {new QFilter("entryentity.subentryentity.datatype", "=", "1"),
                    new QFilter("entryentity.entrylevel", "=", 0)})) {
            // stripTrailingZeros matters because BigDecimal.equals also compares scale: 15.50
            // would not equal 15.5 without it.
            unitCost.put(row.getString("keycol"), row.getBigDecimal("price").stripTrailingZeros());
        }
        return unitCost;
    }

    @Test
    void clearsTheEarlierTrackResultAndRollsUpTheGivenStructure() throws Exception {
        // After the run no row with id 66 may remain in the track result. The expected 15.5 works
        // out as 7.5 + 2 + 6, where the route part is 5 / 10 x 12.
        Main.run("calculateForStruct", JobData.load("struct.json"));
        assertFalse(QueryServiceHelper.exists("cad_trackstdcalcresult", 66L));
        // the structure's 3 x 2.5 + 5 x 0.4 (the cost BOM has 2 and 4) + route (5 per batch of 10) x rate 12
        assertEquals(Map.of("21@@9@@@", new BigDecimal("15.5")), productUnitCost());
    }

    @Test
    void aTreeWithATrackKeyAndACoProductWithBomIsRolledUpOnce() throws Exception {
        JSONObject param = JobData.load("struct.json");
        // part 12 of the tracked 21 stands as a co-product with its own BOM: its tree goes to the first pass only
        param.put("coByProductWithBom", List.of("12@@@@@"));
        // The co-product's keycol is passed in as a job parameter alongside the loaded data.
        Main.run("calculateForStruct", param);
        assertEquals(1, QueryServiceHelper.query("cad_trackstdcalcresult", "id", null).size());
        // The two prices are the parts 3 x 2.5 + 5 x 0.4 = 9.50 and the route 5 / 10 x 12 = 6.00,
        // which together give the 15.5 of the first test.
        assertEquals(Map.of("21@@9@@@", Set.of("9.50", "6.00")), JobData.costInfo());
    }

    @Test
    void anEmptyStructureGivesNoResult() throws Exception {
        JSONObject param = JobData.load("struct.json");
        // Production org 200 gets a single configured-BOM text that is an empty JSON array, so the
        // structure has no rows at all.
        param.put("manuOrgConfigBomInfoJsStrList", Map.of(200, List.of("[]")));
        Main.run("calculateForStruct", param);
        assertTrue(productUnitCost().isEmpty());
    }
}
