package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.macc.cad.algox.BizLogger;

public class NumberUtils {

    /**
     * a / b rounded half-up to scale. A null or zero divisor writes errMsg to the business log
     * (when there is one) and gives zero; a null dividend counts as zero.
     */
    public static BigDecimal divide(BigDecimal a, BigDecimal b, BizLogger bizLogger, String errMsg, int scale) {
        if (b == null || b.signum() == 0) {
            if (bizLogger != null) {
                bizLogger.writeInfo(errMsg, errMsg);
            }
            return BigDecimal.ZERO;
        }
        return (a == null ? BigDecimal.ZERO : a).divide(b, scale, RoundingMode.HALF_UP);
    }
}
