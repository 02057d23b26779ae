/*
 * Check items of the validity check before a standard-cost calculation. Each item has one id for
 * the standard-cost app (SCA_) and one for the actual-cost app (ACA_); check results (entity
 * cad_calccheckresult, field checkitem) and check tasks (cad_checktask, entryentity.checkitem)
 * refer to these ids. ITEM_NAMES gives the name shown for an item id.
 */
package kd.macc.cad.algox.calc.checker;

import java.util.HashMap;
import java.util.Map;

public class CheckerConstant {

    public static final Long SCA_COSTTYPEREFCOSTUPDATEBILL_ITME = 1101L;
    public static final Long ACA_COSTTYPEREFCOSTUPDATEBILL_ITME = 2101L;
    public static final Long SCA_DIRECTRANKCODECYCLE_ITME = 1102L;
    public static final Long ACA_DIRECTRANKCODECYCLE_ITME = 2102L;
    public static final Long SCA_RECORDCASE_ITME = 1103L;
    public static final Long ACA_RECORDCASE_ITME = 2103L;
    public static final Long SCA_BYPRODUCTSSTDCOSTINVALI_ITME = 1104L;
    public static final Long ACA_BYPRODUCTSSTDCOSTINVALI_ITME = 2104L;
    public static final Long SCA_BOM_ITME = 1105L;
    public static final Long ACA_BOM_ITME = 2105L;
    public static final Long SCA_BYPRODUCTUNPURPRICES_ITME = 1106L;
    public static final Long ACA_BYPRODUCTUNPURPRICES_ITME = 2106L;
    public static final Long SCA_BYPRODUCTSREFMULTMAT_ITME = 1107L;
    public static final Long ACA_BYPRODUCTSREFMULTMAT_ITME = 2107L;
    public static final Long SCA_OUTSOURCEMATNOSETPRICE_ITME = 1108L;
    public static final Long ACA_OUTSOURCEMATNOSETPRICE_ITME = 2108L;
    public static final Long SCA_OUTSOURCEMATTODETAIL_ITME = 1109L;
    public static final Long ACA_OUTSOURCEMATTODETAIL_ITME = 2109L;
    public static final Long SCA_OUTSOURCEPRICESETTING_ITME = 1110L;
    public static final Long ACA_OUTSOURCEPRICESETTING_ITME = 2110L;
    public static final Long SCA_PURPRICEMATNOSETPRICE_ITME = 1111L;
    public static final Long ACA_PURPRICEMATNOSETPRICE_ITME = 2111L;
    public static final Long SCA_PURPRICESSETTING_ITME = 1112L;
    public static final Long ACA_PURPRICESSETTING_ITME = 2112L;
    public static final Long SCA_RESOURCERATESETTING_ITME = 1113L;
    public static final Long ACA_RESOURCERATESETTING_ITME = 2113L;
    public static final Long SCA_SELFCONTMATTODETAIL_ITME = 1114L;
    public static final Long ACA_SELFCONTMATTODETAIL_ITME = 2114L;
    public static final Long SCA_VIRTUALMATTODETAIL_ITME = 1115L;
    public static final Long ACA_VIRTUALMATTODETAIL_ITME = 2115L;

    /** Item id to item name, for both apps. */
    public static final Map<Long, String> ITEM_NAMES = new HashMap<>(32);

    static {
        putName(SCA_COSTTYPEREFCOSTUPDATEBILL_ITME, ACA_COSTTYPEREFCOSTUPDATEBILL_ITME, "成本类型被成本更新单引用检查");
        putName(SCA_DIRECTRANKCODECYCLE_ITME, ACA_DIRECTRANKCODECYCLE_ITME, "BOM嵌套检查");
        putName(SCA_RECORDCASE_ITME, ACA_RECORDCASE_ITME, "卷算记录数检查");
        putName(SCA_BYPRODUCTSSTDCOSTINVALI_ITME, ACA_BYPRODUCTSSTDCOSTINVALI_ITME, "联副产品标准成本有效性检查");
        putName(SCA_BOM_ITME, ACA_BOM_ITME, "BOM检查");
        putName(SCA_BYPRODUCTUNPURPRICES_ITME, ACA_BYPRODUCTUNPURPRICES_ITME, "副产品标准价目表检查");
        putName(SCA_BYPRODUCTSREFMULTMAT_ITME, ACA_BYPRODUCTSREFMULTMAT_ITME, "副产品对应多个主产品检查");
        putName(SCA_OUTSOURCEMATNOSETPRICE_ITME, ACA_OUTSOURCEMATNOSETPRICE_ITME, "委外物料未设置委外价检查");
        putName(SCA_OUTSOURCEMATTODETAIL_ITME, ACA_OUTSOURCEMATTODETAIL_ITME, "委外件展开到最明细检查");
        putName(SCA_OUTSOURCEPRICESETTING_ITME, ACA_OUTSOURCEPRICESETTING_ITME, "委外标准价目表检查");
        putName(SCA_PURPRICEMATNOSETPRICE_ITME, ACA_PURPRICEMATNOSETPRICE_ITME, "采购物料未取到有效成本检查");
        putName(SCA_PURPRICESSETTING_ITME, ACA_PURPRICESSETTING_ITME, "采购件取价检查");
        putName(SCA_RESOURCERATESETTING_ITME, ACA_RESOURCERATESETTING_ITME, "资源费率设置检查");
        putName(SCA_SELFCONTMATTODETAIL_ITME, ACA_SELFCONTMATTODETAIL_ITME, "自制件展开到最明细检查");
        putName(SCA_VIRTUALMATTODETAIL_ITME, ACA_VIRTUALMATTODETAIL_ITME, "虚拟件展开到最明细检查");
    }

    private static void putName(Long scaItem, Long acaItem, String name) {
        ITEM_NAMES.put(scaItem, name);
        ITEM_NAMES.put(acaItem, name);
    }

    /** The item of the given app: the SCA id for "sca", the ACA id otherwise. */
    public static Long getItem(String appNum, Long scaItem, Long acaItem) {
        return "sca".equals(appNum) ? scaItem : acaItem;
    }
}
