package kd.macc.cad.algox.calc.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Cost type lookups of the roll-up; the common helper does the reading.
 */
public class CostTypeHelper {

    public static DynamicObject getCostType(Long costTypeId, String props) {
        return kd.macc.cad.common.helper.CostTypeHelper.getCostType(costTypeId, props);
    }

    /** Whether the cost type keeps material versions (field usematversion). */
    public static boolean isUseMatVersion(Long costTypeId) {
        DynamicObject costType = getCostType(costTypeId, "usematversion");
        return costType != null && costType.getBoolean("usematversion");
    }

    /** Price precision of the cost type's currency (currency.priceprecision). */
    public static int getPriceprecision(Long costTypeId) {
        DynamicObject costType = getCostType(costTypeId, "currency.priceprecision");
        return costType == null ? 0 : costType.getInt("currency.priceprecision");
    }
}
