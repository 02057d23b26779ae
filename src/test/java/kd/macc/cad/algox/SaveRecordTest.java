package kd.macc.cad.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class SaveRecordTest {

    @Test
    void aSavedPartialRunWritesItsRecordsAndARerunUnderTheSameNameReplacesThem() throws Exception {
        JSONObject param = JobData.load("rollup-record.json");
        for (int run = 1; run <= 2; run++) {
            Main.run("calculate", param);
            Map<Long, String> records = new HashMap<>();
            for (DynamicObject row : QueryServiceHelper.query("cad_stdcalcrecord", "id,keycol",
                    new QFilter[] {new QFilter("name", "=", "R1")})) {
                records.put(row.getLong("id"), row.getString("keycol"));
            }
            // one R1 record per material the trees of 21 and 22 calculate; the data file's earlier R1
            // record and result, and on the rerun the first run's components 11 and 12, are replaced
            assertEquals(4, records.size());
            assertEquals(Set.of("21@@@@@", "22@@@@@", "11@@@@@", "12@@@@@"), Set.copyOf(records.values()));
            // every result, 11 in both trees, refers to the record of its own material
            var results = QueryServiceHelper.query("cad_calcsimulationresult", "keycol,calcrecord", null);
            assertEquals(5, results.size());
            for (DynamicObject row : results) {
                assertEquals(row.getString("keycol"), records.get(row.getLong("calcrecord")));
            }
        }
    }
}
