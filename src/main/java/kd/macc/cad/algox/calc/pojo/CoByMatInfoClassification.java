package kd.macc.cad.algox.calc.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The co-/by-products of one main product, split into those with their own BOM and those without.
 * The id-to-quantity maps and the cost info set are derived from the lists when read.
 */
public class CoByMatInfoClassification {

    private final List<CoByMaterialInfo> coByMaterialInfoListWithBom = new ArrayList<>(10);
    private final List<CoByMaterialInfo> coByMaterialInfoListWithoutBom = new ArrayList<>(10);
    private final List<CoByMaterialInfo> totalCoByMaterialInfoList = new ArrayList<>(10);
    private final Set<Long> totalCoByMaterialIds = new HashSet<>(16);

    public List<CoByMaterialInfo> getCoByMaterialInfoListWithBom() { return coByMaterialInfoListWithBom; }
    public List<CoByMaterialInfo> getCoByMaterialInfoListWithoutBom() { return coByMaterialInfoListWithoutBom; }
    public List<CoByMaterialInfo> getTotalCoByMaterialInfoList() { return totalCoByMaterialInfoList; }
    public Set<Long> getTotalCoByMaterialIds() { return totalCoByMaterialIds; }

    public Map<Long, BigDecimal> getCoByMaterialWithBomIdAndQtyMap() {
        return toIdAndQtyMap(coByMaterialInfoListWithBom);
    }

    public Map<Long, BigDecimal> getCoByMaterialWithoutBomIdAndQtyMap() {
        return toIdAndQtyMap(coByMaterialInfoListWithoutBom);
    }

    /**
     * Cost info of the co-products with a BOM; a co-product whose cost info was not found adds null.
     */
    public Set<DynamicObject> getCostInfoSetForCoByMaterialWithBom() {
        Set<DynamicObject> costInfos = new LinkedHashSet<>(16);
        for (CoByMaterialInfo info : coByMaterialInfoListWithBom) {
            costInfos.add(info.getCostInfo());
        }
        return costInfos;
    }

    private static Map<Long, BigDecimal> toIdAndQtyMap(List<CoByMaterialInfo> infos) {
        Map<Long, BigDecimal> idAndQty = new LinkedHashMap<>(16);
        for (CoByMaterialInfo info : infos) {
            idAndQty.put(info.getId(), info.getQty());
        }
        return idAndQty;
    }
}
