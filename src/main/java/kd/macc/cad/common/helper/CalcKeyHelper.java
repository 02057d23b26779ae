/*
 * Turns a material's dimension values into its keycol string and, when withId is set, into the id
 * of a cad_keycol record. The row overload reduces reference fields to their primary keys and then
 * calls the map overload. The map overload lays out the six dimensions, then any extra columns,
 * and joins them. With withId it looks the keycol up and saves a new record when none matches, so
 * that call can write to the database.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * The material dimension key (keycol): the dimension values joined in a fixed order, then the extra
 * columns. With withId the key record (cad_keycol) is looked up and created when absent.
 */
public class CalcKeyHelper {

    /** The dimensions of a keycol, in key order. */
    static final String[] DIMENSIONS = {"material", "auxproperty", "configuredcode", "tracknumber", "project", "lot"};

    public static Keycol getCalcKey(Map<String, Object> values, List<String> extCols, boolean withId) {
        Map<String, Object> dims = new LinkedHashMap<>(16);
        for (String dim : DIMENSIONS) {
            dims.put(dim, values.get(dim));
        }
        for (String col : extCols) {
            dims.put(col, values.get(col));
        }
        StringBuilder key = new StringBuilder();
        for (Object value : dims.values()) {
            // The separator is added only once the key built so far is non-empty, and a blank
            // value adds an empty segment.
            key.append(key.length() == 0 ? "" : "@").append(isBlank(value) ? "" : value.toString());
        }
        String keycol = key.toString();
        // Without withId the id is null and no query is made.
        return new Keycol(withId ? getOrCreateKeycolId(keycol, dims) : null, keycol);
    }

    /** The key of a row that holds the dimension fields (references or ids). */
    public static Keycol getCalcKey(DynamicObject row, boolean withId) {
        // Dimensions the row lacks are left out of the map, so they become blank segments.
        Map<String, Object> values = new LinkedHashMap<>(16);
        for (String dim : DIMENSIONS) {
            if (row.containsProperty(dim)) {
                Object value = row.get(dim);
                values.put(dim, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return getCalcKey(values, new ArrayList<>(), withId);
    }

    private static boolean isBlank(Object value) {
        // Null, empty text and "0" all count as blank, so a zero id gives the same empty segment
        // as a missing value.
        return value == null || "".equals(value.toString()) || "0".equals(value.toString());
    }

    /**
     * Returns the id of the cad_keycol row whose keycol matches exactly. Only when there is none
     * is a new row saved, carrying the keycol and each non-blank value, and its new primary key is
     * returned.
     */
    private static Long getOrCreateKeycolId(String keycol, Map<String, Object> dims) {
        DynamicObject found = QueryServiceHelper.queryOne("cad_keycol", "id", new QFilter[] {new QFilter("keycol", "=", keycol)});
        if (found != null) {
            return found.getLong("id");
        }
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cad_keycol");
        record.set("keycol", keycol);
        for (Map.Entry<String, Object> dim : dims.entrySet()) {
            if (!isBlank(dim.getValue())) {
                record.set(dim.getKey(), dim.getValue());
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
        return (Long) record.getPkValue();
    }
}
