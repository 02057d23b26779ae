/*
 * Each overload forwards to the overload of the algox CadEmptyUtils that takes the same parameter
 * type, so code in the common package applies the same emptiness rules as the algox code.
 */
package kd.macc.cad.common.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Same tests as {@link kd.macc.cad.algox.utils.CadEmptyUtils}, to which it delegates.
 */
public class CadEmptyUtils {

    public static boolean isEmpty(String value) {
        return kd.macc.cad.algox.utils.CadEmptyUtils.isEmpty(value);
    }

    public static boolean isEmpty(Long value) {
        return kd.macc.cad.algox.utils.CadEmptyUtils.isEmpty(value);
    }

    public static boolean isEmpty(Integer value) {
        return kd.macc.cad.algox.utils.CadEmptyUtils.isEmpty(value);
    }

    public static boolean isEmpty(Collection<?> value) {
        return kd.macc.cad.algox.utils.CadEmptyUtils.isEmpty(value);
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return kd.macc.cad.algox.utils.CadEmptyUtils.isEmpty(value);
    }

    public static boolean isEmpty(Object[] value) {
        return kd.macc.cad.algox.utils.CadEmptyUtils.isEmpty(value);
    }

    /**
     * Java picks the overload from the compile-time type, so a Long held in an Object variable
     * comes here and not to the Long overload.
     */
    public static boolean isEmpty(Object value) {
        return kd.macc.cad.algox.utils.CadEmptyUtils.isEmpty(value);
    }
}
