/*
 * Holds one cost row of a calculation node: the element and sub-element, the resource, activity,
 * work centre, operation and resource material it belongs to, and its qty, price and cost. equals
 * and hashCode look only at type, sub-element, resource id and the material's keycol. Rows that
 * differ only in amounts or in the other ids therefore compare equal and collide as map or set
 * keys. Setters store a null Long as 0 and a null BigDecimal as ZERO, so those getters never
 * return null.
 */
package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

/** One cost row of a calculation node; type 1 total, 2 own, 3 merged detail, 4 child total. */
public class CalculationNodeSubElement implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private int type;
    private Material material;
    private long element, subElement, resourceId, activityId, resWorkCenterId, operationId, resMaterialId, resMaterialAuxptyId;
    private String calcbasis, resourceType, operationDesc;
    /**
     * The amounts start at ZERO, and their setters keep them non-null.
     */
    private BigDecimal qty = BigDecimal.ZERO, price = BigDecimal.ZERO, cost = BigDecimal.ZERO;

    public CalculationNodeSubElement copy() {
        try {
            // Object.clone copies fields shallowly, so the copy shares the same Material instance,
            // and a change made to it through the copy shows in the original. The class implements
            // Cloneable, so the catch is not expected to run.
            return (CalculationNodeSubElement) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Same row identity: type, sub-element, resource and material keycol (qty/price/cost ignored). */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CalculationNodeSubElement)) return false;
        CalculationNodeSubElement s = (CalculationNodeSubElement) o;
        // Materials are compared by keycol through key(), so two distinct Material objects with
        // the same keycol match. A null material matches another null material or one whose keycol
        // is null.
        return type == s.type && subElement == s.subElement && resourceId == s.resourceId && Objects.equals(key(material), key(s.material));
    }

    /**
     * Null-safe keycol: a null material gives null instead of throwing.
     */
    private static String key(Material m) { return m == null ? null : m.getKeycol(); }

    /**
     * Hashes the same four values that equals compares, so equal rows always land in the same
     * bucket.
     */
    @Override
    public int hashCode() { return Objects.hash(type, subElement, resourceId, key(material)); }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public Material getMaterial() { return material; }
    public void setMaterial(Material material) { this.material = material; }
    public long getElement() { return element; }
    /**
     * A null id is stored as 0, so after the call a null and an explicit 0 cannot be told apart;
     * the same holds for every Long setter below.
     */
    public void setElement(Long v) { element = v == null ? 0L : v; }
    public long getSubElement() { return subElement; }
    public void setSubElement(Long v) { subElement = v == null ? 0L : v; }
    public long getResourceId() { return resourceId; }
    public void setResourceId(Long v) { resourceId = v == null ? 0L : v; }
    public long getActivityId() { return activityId; }
    public void setActivityId(Long v) { activityId = v == null ? 0L : v; }
    public long getResWorkCenterId() { return resWorkCenterId; }
    public void setResWorkCenterId(Long v) { resWorkCenterId = v == null ? 0L : v; }
    public long getOperationId() { return operationId; }
    public void setOperationId(Long v) { operationId = v == null ? 0L : v; }
    public long getResMaterialId() { return resMaterialId; }
    public void setResMaterialId(Long v) { resMaterialId = v == null ? 0L : v; }
    public long getResMaterialAuxptyId() { return resMaterialAuxptyId; }
    public void setResMaterialAuxptyId(Long v) { resMaterialAuxptyId = v == null ? 0L : v; }
    public String getCalcbasis() { return calcbasis; }
    public void setCalcbasis(String calcbasis) { this.calcbasis = calcbasis; }
    public String getResourceType() { return resourceType; }
    public void setResourceType(String resourceType) { this.resourceType = resourceType; }
    public String getOperationDesc() { return operationDesc; }
    public void setOperationDesc(String operationDesc) { this.operationDesc = operationDesc; }
    public BigDecimal getQty() { return qty; }
    public void setQty(BigDecimal qty) { this.qty = qty == null ? BigDecimal.ZERO : qty; }
    public BigDecimal getPrice() { return price; }
    public void setPrice(BigDecimal price) { this.price = price == null ? BigDecimal.ZERO : price; }
    public BigDecimal getCost() { return cost; }
    public void setCost(BigDecimal cost) { this.cost = cost == null ? BigDecimal.ZERO : cost; }
}
