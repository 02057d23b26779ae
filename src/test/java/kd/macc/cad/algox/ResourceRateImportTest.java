/*
 * Runs autoImportRateResource on the rates example and checks the returned count and the rate
 * written for each resource.
 */
package kd.macc.cad.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

class ResourceRateImportTest {

    @Test
    void importsTheAverageAllocatedRateOfEachLinkedResource() throws Exception {
        Map<?, ?> result = (Map<?, ?>) Main.run("autoImportRateResource", JobData.load("rates.json"));
        // Count 2 matches the two resources that receive a rate.
        assertEquals(2, result.get("count"));
        Map<Long, BigDecimal> rates = new TreeMap<>();
        for (DynamicObject rate : QueryServiceHelper.query("cad_resourcerate", "resource,workcenter,price", null)) {
            // Every imported rate belongs to work center 700.
            assertEquals(700L, rate.getLong("workcenter"));
            // Stripping zeros lets 12.00 equal the expected 12.
            rates.put(rate.getLong("resource"), rate.getBigDecimal("price").stripTrailingZeros());
        }
        // (10 + 14) / 2 periods; resource 803 has no allocation and gets no rate
        assertEquals(Map.of(801L, new BigDecimal("12"), 802L, new BigDecimal("12")), rates);
    }
}
