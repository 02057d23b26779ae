/*
 * Check items of the validity check before a standard-cost calculation. Each item has one id for
 * the standard-cost app (SCA_) and one for the actual-cost app (ACA_); check results (entity
 * cad_calccheckresult, field checkitem) and check tasks (cad_checktask, entryentity.checkitem)
 * refer to these ids. ITEM_NAMES gives the name shown for an item id.
 */
package kd.macc.cad.algox.calc.checker;

import java.util.HashMap;
import java.util.Map;

/**
 * SCA ids run from 1101 to 1115 and ACA ids from 2101 to 2115, each pair differing by exactly 1000
 * with the same last two digits.
 */
public class CheckerConstant {

    /**
     * Example pair: 1101 for the standard-cost app and 2101 for the actual-cost app name the same
     * check.
     */
    public static final Long SCA_COSTTYPEREFCOSTUPDATEBILL_ITEM = 1101L;
    public static final Long ACA_COSTTYPEREFCOSTUPDATEBILL_ITEM = 2101L;
    public static final Long SCA_DIRECTRANKCODECYCLE_ITEM = 1102L;
    public static final Long ACA_DIRECTRANKCODECYCLE_ITEM = 2102L;
    public static final Long SCA_RECORDCASE_ITEM = 1103L;
    public static final Long ACA_RECORDCASE_ITEM = 2103L;
    public static final Long SCA_BYPRODUCTSSTDCOSTINVALI_ITEM = 1104L;
    public static final Long ACA_BYPRODUCTSSTDCOSTINVALI_ITEM = 2104L;
    public static final Long SCA_BOM_ITEM = 1105L;
    public static final Long ACA_BOM_ITEM = 2105L;
    public static final Long SCA_BYPRODUCTUNPURPRICES_ITEM = 1106L;
    public static final Long ACA_BYPRODUCTUNPURPRICES_ITEM = 2106L;
    public static final Long SCA_BYPRODUCTSREFMULTMAT_ITEM = 1107L;
    public static final Long ACA_BYPRODUCTSREFMULTMAT_ITEM = 2107L;
    public static final Long SCA_OUTSOURCEMATNOSETPRICE_ITEM = 1108L;
    public static final Long ACA_OUTSOURCEMATNOSETPRICE_ITEM = 2108L;
    public static final Long SCA_OUTSOURCEMATTODETAIL_ITEM = 1109L;
    public static final Long ACA_OUTSOURCEMATTODETAIL_ITEM = 2109L;
    public static final Long SCA_OUTSOURCEPRICESETTING_ITEM = 1110L;
    public static final Long ACA_OUTSOURCEPRICESETTING_ITEM = 2110L;
    public static final Long SCA_PURPRICEMATNOSETPRICE_ITEM = 1111L;
    public static final Long ACA_PURPRICEMATNOSETPRICE_ITEM = 2111L;
    public static final Long SCA_PURPRICESSETTING_ITEM = 1112L;
    public static final Long ACA_PURPRICESSETTING_ITEM = 2112L;
    public static final Long SCA_RESOURCERATESETTING_ITEM = 1113L;
    public static final Long ACA_RESOURCERATESETTING_ITEM = 2113L;
    public static final Long SCA_SELFCONTMATTODETAIL_ITEM = 1114L;
    public static final Long ACA_SELFCONTMATTODETAIL_ITEM = 2114L;
    public static final Long SCA_VIRTUALMATTODETAIL_ITEM = 1115L;
    public static final Long ACA_VIRTUALMATTODETAIL_ITEM = 2115L;

    /** Item id to item name, for both apps. */
    public static final Map<Long, String> ITEM_NAMES = new HashMap<>(32);

    static {
        // Registers each of the 15 pairs, so both ids of a pair give the same name, 30 entries in
        // all.
        putName(SCA_COSTTYPEREFCOSTUPDATEBILL_ITEM, ACA_COSTTYPEREFCOSTUPDATEBILL_ITEM, "成本类型被成本更新单引用检查");
        putName(SCA_DIRECTRANKCODECYCLE_ITEM, ACA_DIRECTRANKCODECYCLE_ITEM, "BOM嵌套检查");
        putName(SCA_RECORDCASE_ITEM, ACA_RECORDCASE_ITEM, "卷算记录数检查");
        putName(SCA_BYPRODUCTSSTDCOSTINVALI_ITEM, ACA_BYPRODUCTSSTDCOSTINVALI_ITEM, "联副产品标准成本有效性检查");
        putName(SCA_BOM_ITEM, ACA_BOM_ITEM, "BOM检查");
        putName(SCA_BYPRODUCTUNPURPRICES_ITEM, ACA_BYPRODUCTUNPURPRICES_ITEM, "副产品标准价目表检查");
        putName(SCA_BYPRODUCTSREFMULTMAT_ITEM, ACA_BYPRODUCTSREFMULTMAT_ITEM, "副产品对应多个主产品检查");
        putName(SCA_OUTSOURCEMATNOSETPRICE_ITEM, ACA_OUTSOURCEMATNOSETPRICE_ITEM, "委外物料未设置委外价检查");
        putName(SCA_OUTSOURCEMATTODETAIL_ITEM, ACA_OUTSOURCEMATTODETAIL_ITEM, "委外件展开到最明细检查");
        putName(SCA_OUTSOURCEPRICESETTING_ITEM, ACA_OUTSOURCEPRICESETTING_ITEM, "委外标准价目表检查");
        putName(SCA_PURPRICEMATNOSETPRICE_ITEM, ACA_PURPRICEMATNOSETPRICE_ITEM, "采购物料未取到有效成本检查");
        putName(SCA_PURPRICESSETTING_ITEM, ACA_PURPRICESSETTING_ITEM, "采购件取价检查");
        putName(SCA_RESOURCERATESETTING_ITEM, ACA_RESOURCERATESETTING_ITEM, "资源费率设置检查");
        putName(SCA_SELFCONTMATTODETAIL_ITEM, ACA_SELFCONTMATTODETAIL_ITEM, "自制件展开到最明细检查");
        putName(SCA_VIRTUALMATTODETAIL_ITEM, ACA_VIRTUALMATTODETAIL_ITEM, "虚拟件展开到最明细检查");
    }

    /**
     * A second call with an id already present would overwrite that id's earlier name.
     */
    private static void putName(Long scaItem, Long acaItem, String name) {
        ITEM_NAMES.put(scaItem, name);
        ITEM_NAMES.put(acaItem, name);
    }

    /** The item of the given app: the SCA id for "sca", the ACA id otherwise. */
    public static Long getItem(String appNum, Long scaItem, Long acaItem) {
        // The comparison is case-sensitive and null-safe. For the cycle item, "sca" gives 1102,
        // while "SCA", "aca" or null all give 2102.
        return "sca".equals(appNum) ? scaItem : acaItem;
    }
}
