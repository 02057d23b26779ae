/*
 * Wraps one expanded BOM node and reads its ids, path, material and quantities straight through,
 * so later changes to that node show here. It adds the state a calculation keeps per node: child
 * nodes, sub-element lines, a calculated flag and a unit quantity.
 */
package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** A node of a calculation tree, built from one row of the BOM expansion data set. */
public class CalculationNode implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Held by reference, not copied, so this node and the expansion data share the same node.
     */
    private final BOMExpandNode node;
    /**
     * getSubNodes returns this list itself, so callers build the tree by adding to it.
     */
    private final List<CalculationNode> subNodes = new ArrayList<>();
    private final List<CalculationNodeSubElement> subElementList = new ArrayList<>();
    private boolean calculated;
    /**
     * Stays 1 until a caller sets it.
     */
    private BigDecimal unitQty = BigDecimal.ONE;

    public CalculationNode(BOMExpandNode node) { this.node = node; }

    public long getNodeId() { return node.getNodeId(); }
    /**
     * This is 0 for a tree root, since only appendToParent sets the parent id.
     */
    public long getParentNodeId() { return node.getParentBomExpandNodeId(); }
    public boolean isLeaf() { return node.isLeaf(); }
    public Material getMaterial() { return node.getMaterial(); }
    public long getBomId() { return node.getBomId(); }
    public long getExpandBomId() { return node.getExpandBomId(); }
    public long getParentBomId() { return node.getParentBomId(); }
    public String getBomTreePath() { return node.getBomTreePath(); }
    public long getBomTreeRootId() { return node.getBomTreeRootId(); }
    public BigDecimal getQtynumerator() { return node.getQtynumerator(); }
    public BigDecimal getQtydenominator() { return node.getQtydenominator(); }
    public String getQtytype() { return node.getQtytype(); }
    public BigDecimal getScraprate() { return node.getScraprate(); }
    public BigDecimal getFixscrap() { return node.getFixscrap(); }
    public BigDecimal getYieldrate() { return node.getYieldrate(); }
    public List<CalculationNode> getSubNodes() { return subNodes; }
    public List<CalculationNodeSubElement> getSubElementList() { return subElementList; }
    public boolean isCalculated() { return calculated; }
    public void setCalculated(boolean calculated) { this.calculated = calculated; }
    public BigDecimal getUnitQty() { return unitQty; }
    public void setUnitQty(BigDecimal unitQty) { this.unitQty = unitQty; }
}
