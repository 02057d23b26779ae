package kd.macc.cad.algox.calc.pojo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A co-/by-product of a main product: its material id, its ratio quantity and, for one with its
 * own BOM, its calculated cost info.
 */
public class CoByMaterialInfo {

    private Long id;
    private BigDecimal qty;
    private DynamicObject costInfo;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public BigDecimal getQty() { return qty; }
    public void setQty(BigDecimal qty) { this.qty = qty; }
    public DynamicObject getCostInfo() { return costInfo; }
    public void setCostInfo(DynamicObject costInfo) { this.costInfo = costInfo; }
}
