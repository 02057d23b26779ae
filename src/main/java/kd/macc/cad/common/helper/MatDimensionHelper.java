package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Price dimensions per material (cad_matdimension): the dimension fields and the extra fields
 * (entryentity.field) that the price keycol of the material is built from.
 */
public class MatDimensionHelper {

    /** The dimension setting of each material of the cost type that has one. */
    public static Map<Long, DynamicObject> getDimensionByMatIds(Long costType, Set<Long> matIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (matIds == null || matIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("costtype", "=", costType);
        filter.and("material", "in", matIds);
        for (DynamicObject row : BusinessDataServiceHelper.load("cad_matdimension",
                "costtype,material,dimension,entryentity.field", new QFilter[] {filter})) {
            result.put(row.getLong("material.id"), row);
        }
        return result;
    }
}
