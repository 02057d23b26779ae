package kd.macc.cad.algox;

import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stubs.DataLoader;
import kd.bos.stubs.H2Store;

/**
 * Loads one of the example data files into an empty store and returns its job parameter; reads back
 * the material cost info and the parts of a calc result as the tests compare them.
 */
final class JobData {
    private JobData() {
    }

    static JSONObject load(String example) throws Exception {
        H2Store.reset();
        JSONObject file = JSON.parseObject(Files.readString(Path.of("../examples", example)));
        JSONObject param = file.getJSONObject("param");
        file.remove("param");
        DataLoader.load(new StringReader(file.toJSONString()));
        return param;
    }

    /** Standard cost of each cost info entry, by keycol. */
    static Map<String, Set<String>> costInfo() {
        return QueryServiceHelper.query("cad_matcostinfo", "keycol,entryentity.standardcost cost", null).stream()
                .collect(Collectors.groupingBy(row -> row.getString("keycol"),
                        Collectors.mapping(row -> row.getBigDecimal("cost").toPlainString(), Collectors.toSet())));
    }

    /** Quantity of each part (data type 4) in the calc results of a material. */
    static Map<Long, BigDecimal> parts(long material) {
        Map<Long, BigDecimal> parts = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_calcsimulationresult",
                "entryentity.submaterial part,entryentity.qty qty", new QFilter[] {new QFilter("material", "=", material),
                    new QFilter("entryentity.datatype", "=", "4")})) {
            parts.put(row.getLong("part"), row.getBigDecimal("qty").stripTrailingZeros());
        }
        return parts;
    }
}
