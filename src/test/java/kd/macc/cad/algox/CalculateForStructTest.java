package kd.macc.cad.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class CalculateForStructTest {

    @Test
    void clearsTheEarlierTrackResultAndRollsUpPartsAndStructureRoute() throws Exception {
        Main.run("calculateForStruct", JobData.load("struct.json"));
        assertFalse(QueryServiceHelper.exists("cad_trackstdcalcresult", 66L));
        Map<String, BigDecimal> unitCost = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_trackstdcalcresult",
                "entryentity.entrytreepath treepath,entryentity.subentryentity.price price",
                new QFilter[] {new QFilter("entryentity.subentryentity.datatype", "=", "1")})) {
            unitCost.put(row.getString("treepath"), row.getBigDecimal("price").stripTrailingZeros());
        }
        // 2 x 2.5 + 4 x 0.4 + route (5 per batch of 10) x rate 12
        assertEquals(new BigDecimal("12.6"), unitCost.get("301"));
    }
}
