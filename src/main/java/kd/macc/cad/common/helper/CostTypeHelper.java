package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost type (cad_costtype) lookups.
 */
public class CostTypeHelper {

    /** The cost type with the given properties, or all of them when props is empty; null when absent. */
    public static DynamicObject getCostType(Long costTypeId, String props) {
        if (costTypeId == null) {
            return null;
        }
        String fields = props == null || props.isEmpty() ? "id,type,createorg,currency,elementtype" : props;
        return BusinessDataServiceHelper.loadSingle("cad_costtype", fields,
                new QFilter[] {new QFilter("id", "=", costTypeId)});
    }

    /** Accounting cost types linked to the manufacturing cost type (entries with attribute "0"). */
    public static List<Long> getHsCostByMn(Long costTypeId) {
        QFilter filter = new QFilter("id", "=", costTypeId);
        filter.and("costtypeentry.costtypeattr", "=", "0");
        List<Long> result = new ArrayList<>(2);
        for (DynamicObject row : QueryServiceHelper.query("cad_costtype", "costtypeentry.costtype as costtype",
                new QFilter[] {filter})) {
            if (row.getLong("costtype") != 0L) {
                result.add(row.getLong("costtype"));
            }
        }
        return result;
    }

    /** The accounting organization that created the cost type. */
    public static List<Long> getOrgByCostType(Long costTypeId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_costtype", "createorg",
                new QFilter[] {new QFilter("id", "=", costTypeId)});
        List<Long> result = new ArrayList<>(1);
        for (DynamicObject row : rows) {
            if (row.getLong("createorg") != 0L) {
                result.add(row.getLong("createorg"));
            }
        }
        return result;
    }
}
