package kd.macc.cad.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

class PurMaterialCostTest {

    private static Map<String, BigDecimal> costByKeycol(String entity, String field) {
        Map<String, BigDecimal> costs = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "keycol," + field, null)) {
            costs.put(row.getString("keycol"), row.getBigDecimal(field).stripTrailingZeros());
        }
        return costs;
    }

    @Test
    void paramFormCostsOnlyThePricesInEffectOnTheCalcDate() throws Exception {
        Main.run("calculateForPurMaterial", JobData.load("purchase.json"));
        Map<String, BigDecimal> expected = Map.of("11@@@@@", new BigDecimal("2.5"), "12@@@@@", new BigDecimal("0.4"));
        assertEquals(expected, costByKeycol("cad_calcpurprices", "price"));
        assertEquals(expected, costByKeycol("cad_matcostinfo", "stdcost"));
        assertEquals("1", QueryServiceHelper.queryOne("cad_calctaskrecord", "status", null).getString("status"));
    }

    @Test
    void savedPricesFormReplacesTheEarlierResultOfTheirMaterials() throws Exception {
        Main.run("calculateForPurMaterial", JobData.load("purchase-saved.json"));
        assertEquals(Map.of("11@@@@@", new BigDecimal("2.5")), costByKeycol("cad_calcpurprices", "price"));
        assertEquals(Map.of("11@@@@@", new BigDecimal("2.5")), costByKeycol("cad_matcostinfo", "stdcost"));
    }
}
