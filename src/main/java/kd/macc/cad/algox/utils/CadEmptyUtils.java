/*
 * Null-and-blank tests for the value types these modules pass around, with one Object overload
 * that picks a test by runtime type.
 */
package kd.macc.cad.algox.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Emptiness tests: null, an empty or blank string, an empty collection, map or array, and a zero
 * id (Long or Integer 0 stands for "none") all count as empty.
 */
public class CadEmptyUtils {

    /**
     * Trims first, so a string of only spaces counts as empty, while " a " does not.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmpty(Long value) {
        return value == null || value.longValue() == 0L;
    }

    public static boolean isEmpty(Integer value) {
        return value == null || value.intValue() == 0;
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Object[] value) {
        return value == null || value.length == 0;
    }

    /**
     * Overloads are chosen by static type, so a String held in an Object variable arrives here and
     * is sent on by the instanceof chain; a BigDecimal zero or a Short 0 falls through to false.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return isEmpty((String) value);
        }
        if (value instanceof Long) {
            return isEmpty((Long) value);
        }
        if (value instanceof Integer) {
            return isEmpty((Integer) value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Covers primitive arrays, which the Object[] overload cannot take: new int[0] gives true.
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return false;
    }
}
