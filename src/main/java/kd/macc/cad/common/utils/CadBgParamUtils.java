package kd.macc.cad.common.utils;

/**
 * Background parameters: read from the system property "cad.param.&lt;key&gt;", else the default.
 */
public class CadBgParamUtils {

    public static int getCadParamForInt(String key, int defaultValue) {
        String value = System.getProperty("cad.param." + key);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        return Integer.parseInt(value.trim());
    }
}
