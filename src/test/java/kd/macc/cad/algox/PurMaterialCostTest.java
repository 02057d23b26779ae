/*
 * Runs calculateForPurMaterial on purchase price examples. Each test compares the prices written
 * to cad_calcpurprices with the audited cost info in effect on the param's calcDate. Both sides go
 * through costByKeycol, so the two maps compare value for value.
 */
package kd.macc.cad.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stubs.DataLoader;

class PurMaterialCostTest {

    /**
     * One decimal per keycol with trailing zeros stripped, so 2.50 equals 2.5. If several rows
     * share a keycol, the last one read wins.
     */
    private static Map<String, BigDecimal> costByKeycol(String entity, String field, QFilter... filters) {
        Map<String, BigDecimal> costs = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "keycol," + field + " cost", filters)) {
            costs.put(row.getString("keycol"), row.getBigDecimal("cost").stripTrailingZeros());
        }
        return costs;
    }

    /** Standard cost of the audited cost info in effect on the date, as readers of cost info see it. */
    private static Map<String, BigDecimal> costInfoInEffect(Date date) {
        // Both date ends are inclusive: an entry whose expdate is the calc date still counts.
        return costByKeycol("cad_matcostinfo", "entryentity.standardcost", new QFilter("status", "=", "C"),
                new QFilter("effectdate", "<=", date), new QFilter("expdate", ">=", date));
    }

    @Test
    void paramFormCostsOnlyThePricesInEffectOnTheCalcDate() throws Exception {
        JSONObject param = JobData.load("purchase.json");
        Main.run("calculateForPurMaterial", param);
        // Only materials 11 and 12 have a price in effect on the calc date.
        Map<String, BigDecimal> expected = Map.of("11@@@@@", new BigDecimal("2.5"), "12@@@@@", new BigDecimal("0.4"));
        assertEquals(expected, costByKeycol("cad_calcpurprices", "price"));
        assertEquals(expected, costInfoInEffect(param.getDate("calcDate")));
        assertEquals("1", QueryServiceHelper.queryOne("cad_calctaskrecord", "status", null).getString("status"));
    }

    @Test
    void savedPricesFormReplacesTheEarlierResultOfTheirMaterials() throws Exception {
        JSONObject param = JobData.load("purchase-saved.json");
        Main.run("calculateForPurMaterial", param);
        // Material 11 is the only keycol in either table, because the saved form's result replaces
        // the earlier one.
        assertEquals(Map.of("11@@@@@", new BigDecimal("2.5")), costByKeycol("cad_calcpurprices", "price"));
        assertEquals(Map.of("11@@@@@", new BigDecimal("2.5")), costInfoInEffect(param.getDate("calcDate")));
    }

    @Test
    void savedBatchPriceModificationIsCostedLikeAPurchasePrice() throws Exception {
        JSONObject param = JobData.load("purchase-saved.json");
        DataLoader.load(new StringReader("{\"cad_batmodifyprice\": [{\"id\": 601, \"costtype\": 1, \"material\": 12,"
                + " \"keycol\": \"12@@@@@\", \"entryentity\": [{\"element\": 1, \"subelement\": 1, \"price\": 0.4}]}]}"));
        // Points the job at the batch modification 601 instead of the saved purchase form, so its
        // single entry of 0.4 is what gets costed.
        param.put("entity", "cad_batmodifyprice");
        param.put("purPriceObjIds", List.of(601));
        Main.run("calculateForPurMaterial", param);
        assertEquals(new BigDecimal("0.4"), costByKeycol("cad_calcpurprices", "price").get("12@@@@@"));
        // The 0.4 reaches both the purchase prices and the cost info in effect; other keycols are
        // not checked here.
        assertEquals(new BigDecimal("0.4"), costInfoInEffect(param.getDate("calcDate")).get("12@@@@@"));
    }
}
