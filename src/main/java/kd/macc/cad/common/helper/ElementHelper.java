package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Default cost element and sub-element of materials, as the organization sets them
 * (cad_matdefaultelement: org, material, element, subelement).
 */
public class ElementHelper {

    /** Material id to {element id, sub-element id} for the materials the organization has set. */
    public static Map<Long, Long[]> getDefSubEles(Long org, Set<Long> materialIds) {
        Map<Long, Long[]> result = new HashMap<>(16);
        QFilter filter = new QFilter("org", "=", org);
        filter.and("material", "in", materialIds);
        for (DynamicObject row : QueryServiceHelper.query("cad_matdefaultelement", "material,element,subelement",
                new QFilter[] {filter})) {
            Long element = row.getLong("element") == 0L ? null : row.getLong("element");
            Long subElement = row.getLong("subelement") == 0L ? null : row.getLong("subelement");
            result.put(row.getLong("material"), new Long[] {element, subElement});
        }
        return result;
    }
}
