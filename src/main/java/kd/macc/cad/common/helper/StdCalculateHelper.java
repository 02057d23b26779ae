package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Configured BOMs (pdm_configbom: org, configuredcode, material, entrymaterial, qtynumerator,
 * qtydenominator) as the JSON text that AnalysisBOMStructHelper reads.
 */
public class StdCalculateHelper {

    /**
     * One JSON array per configured code of the production org; a code without BOM rows adds the
     * materials it configures (pdm_defaultconfig) to failMatIds and gives no text.
     */
    public static List<String> getConfigBomInfoJsStrNew(Long manuOrg, List<Long> configCodeIds, Date calcDate,
                                                        boolean withSubBom, Set<Long> failMatIds) {
        List<String> result = new ArrayList<>(configCodeIds.size());
        for (Long configCodeId : configCodeIds) {
            QFilter filter = new QFilter("org", "=", manuOrg);
            filter.and("configuredcode", "=", configCodeId);
            JSONArray rows = new JSONArray();
            for (DynamicObject row : QueryServiceHelper.query("pdm_configbom",
                    "configuredcode,material,entrymaterial,qtynumerator,qtydenominator", new QFilter[] {filter})) {
                JSONObject json = new JSONObject();
                for (String field : new String[] {"configuredcode", "material", "entrymaterial", "qtynumerator", "qtydenominator"}) {
                    json.put(field, row.get(field));
                }
                rows.add(json);
            }
            if (rows.isEmpty()) {
                for (DynamicObject row : QueryServiceHelper.query("pdm_defaultconfig", "material",
                        new QFilter[] {new QFilter("configuredcode", "=", configCodeId)})) {
                    failMatIds.add(row.getLong("material"));
                }
                continue;
            }
            result.add(rows.toJSONString());
        }
        return result;
    }
}
