package kd.macc.cad.common.constants;

/**
 * Ids of the preset price-rule records (cad_calcrule rows); a data file that holds the preset rules
 * must use these ids.
 */
public class PriceRuleConstants {

    /** 委外价：按历史成本取标准成本 */
    public static final Long OUTPRI_STDCOST_ID = 1001L;

    /** 采购价：按历史成本取标准成本 */
    public static final Long PUR_STDCOST_ID = 1002L;

    /** 自制资源费率 */
    public static final Long SELFRES_RATE_ID = 1003L;
}
