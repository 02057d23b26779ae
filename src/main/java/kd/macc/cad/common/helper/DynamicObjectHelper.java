package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Field values gathered from rows.
 */
public class DynamicObjectHelper {

    /** The distinct ids held in the field of the rows. */
    public static Set<Long> getIdSet(Collection<DynamicObject> rows, String field) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return ids;
    }

    /** The field's value of each row, in row order. */
    public static List<Object> getFieldList(Collection<DynamicObject> rows, String field) {
        List<Object> values = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            values.add(row.get(field));
        }
        return values;
    }
}
