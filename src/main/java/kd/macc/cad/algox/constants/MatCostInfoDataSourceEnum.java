package kd.macc.cad.algox.constants;

/**
 * Source of a material cost info record, written to its "datasource" field.
 */
public enum MatCostInfoDataSourceEnum {

    /** 手工委外 */
    MANUAL_OUTSOURCE("1"),
    /** 标准成本卷算 */
    STDCOSTCALCULATE("2"),
    /** 成本更新 */
    COSTUPDATE("3");

    private final String value;

    MatCostInfoDataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
