/*
 * Stand-in of the host platform's API: calls into other apps' services. The two services the
 * project calls are outside systems; they answer here from the data in the H2 store:
 * - mpdm IAutoSetManuVersionService.getBatchManuVersion: the enabled, audited pdm_manuversion rows
 *   (bom, processroute, audittime) of each requested bizorg and material valid on its bomdate, as
 *   Map<bizorg, Map<material, Set<version>>>;
 * - pdm ConfigCodeSearchService.getDefaultConfigCode: the pdm_defaultconfig rows (configuredcode) of
 *   each requested org and material, as JSON text {"data":[{"id":..,"material":..}]}.
 */
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        if (!"getBatchManuVersion".equals(methodName)) {
            throw new UnsupportedOperationException(appId + "." + serviceName + "." + methodName);
        }
        Map<Object, Map<Object, Set<DynamicObject>>> result = new HashMap<>();
        for (Map<String, Object> req : (List<Map<String, Object>>) args[0]) {
            QFilter f = new QFilter("createorg", "=", req.get("bizorg")).and("material", "=", req.get("material"))
                    .and("enable", "=", "1").and("status", "=", "C")
                    .and("begindate", "<=", req.get("bomdate")).and("enddate", ">", req.get("bomdate"));
            Set<DynamicObject> versions = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("pdm_manuversion", "bom,processroute,audittime", f.toArray())) {
                DynamicObject version = new DynamicObject();
                version.set("bom", row.getLong("bom"));
                version.set("processroute", row.getLong("processroute"));
                version.set("audittime", row.getDate("audittime") == null ? 0L : row.getDate("audittime").getTime());
                versions.add(version);
            }
            result.computeIfAbsent(req.get("bizorg"), k -> new HashMap<>()).put(req.get("material"), versions);
        }
        return result;
    }

    public static Object invokeService(String factory, String appId, String serviceName, String methodName, Object... args) {
        if (!"getDefaultConfigCode".equals(methodName)) {
            throw new UnsupportedOperationException(appId + "." + serviceName + "." + methodName);
        }
        JSONArray data = new JSONArray();
        for (Object o : JSON.parseArray((String) args[0])) {
            JSONObject req = (JSONObject) o;
            QFilter f = new QFilter("org", "=", req.getLong("org")).and("material", "=", req.getLong("material"));
            for (DynamicObject row : QueryServiceHelper.query("pdm_defaultconfig", "material,configuredcode", f.toArray())) {
                JSONObject answer = new JSONObject();
                answer.put("id", row.getLong("configuredcode"));
                answer.put("material", row.getLong("material"));
                data.add(answer);
            }
        }
        JSONObject out = new JSONObject();
        out.put("data", data);
        return out.toJSONString();
    }
}
