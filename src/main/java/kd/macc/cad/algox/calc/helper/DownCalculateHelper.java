package kd.macc.cad.algox.calc.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.BizLogger;

/**
 * Assemblies whose audited, enabled BOM setting of the cost type says not to calculate their lower
 * levels (isdowncalc "0"): their cost is taken as it stands.
 */
public class DownCalculateHelper {

    public static Set<String> getIsNotDownCalcMatKeycols(Long costTypeId, BizLogger bizLogger) {
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("isdowncalc", "=", "0");
        Set<String> keycols = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_bomsetting", "keycol", new QFilter[] {filter})) {
            keycols.add(row.getString("keycol"));
        }
        if (bizLogger != null && !keycols.isEmpty()) {
            bizLogger.writeInfo("不需要下阶计算的组装件", String.valueOf(keycols));
        }
        return keycols;
    }
}
