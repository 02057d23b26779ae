package kd.macc.cad.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class MftBomRuleTest {

    @Test
    void manufacturingBomRuleRollsUpTheManufacturingBom() throws Exception {
        Main.run("calculate", JobData.load("mftbom.json"));
        // manufacturing BOM 351: 4 x 11 and 2 x 12; cost BOM 311 has 2 x 11 only
        assertEquals(Map.of(11L, new BigDecimal("4"), 12L, new BigDecimal("2")),
            QueryServiceHelper.query("cad_calcsimulationresult", "entryentity.submaterial part,entryentity.qty qty",
                new QFilter[] {new QFilter("material", "=", 41L), new QFilter("entryentity.datatype", "=", "4")})
                .stream().collect(Collectors.toMap(row -> row.getLong("part"),
                    row -> row.getBigDecimal("qty").stripTrailingZeros())));
        assertEquals("10.80", QueryServiceHelper.queryOne("cad_matcostinfo", "entryentity.standardcost cost",
            new QFilter[] {new QFilter("keycol", "=", "41@@@@@")}).getBigDecimal("cost").toPlainString());
    }
}
