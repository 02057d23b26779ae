package kd.macc.cad.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.QueryServiceHelper;

class CoProductTest {

    @Test
    void coProductWithoutBomTakesItsShareOfTheMainProductsCost() throws Exception {
        Main.run("calculate", JobData.load("coproduct.json"));
        Map<String, Set<String>> costInfo = QueryServiceHelper.query("cad_matcostinfo", "keycol,entryentity.standardcost cost",
                null).stream().collect(Collectors.groupingBy(row -> row.getString("keycol"),
                Collectors.mapping(row -> row.getBigDecimal("cost").toPlainString(), Collectors.toSet())));
        // 21 keeps 2 / (2 + 2/2) of 6.60 material + 6.00 labour; co-product 53 (quantity 2) gets half of 21
        assertEquals(Set.of("4.40", "4.00"), costInfo.get("21@@@@@"));
        assertEquals(Set.of("2.20", "2.00"), costInfo.get("53@@@@@"));
    }
}
