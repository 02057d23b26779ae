package kd.macc.cad.common.utils;

import kd.macc.cad.algox.calc.helper.StdCalculateHelper;

/**
 * Background parameters: the calculation parameter of the key (cad_calcparam), else the default.
 */
public class CadBgParamUtils {

    public static int getCadParamForInt(String key, int defaultValue) {
        Object value = StdCalculateHelper.getParamValue(key);
        if (value == null || value.toString().trim().isEmpty()) {
            return defaultValue;
        }
        return Integer.parseInt(value.toString().trim());
    }
}
