/*
 * Each node takes the next value of a shared counter as its id when it is built, and copy() keeps
 * that fresh id while taking every other field from the source and a copy of its material.
 * appendToParent fills in the parent id, the tree root, the level and the path from an already
 * placed parent, so parents must be placed before their children. The quantity and scrap setters
 * ignore null, so values missing from the source rows keep the defaults set on the fields.
 */
package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One position of an expanded BOM: a root (its own BOM) or a BOM entry (parentBomId is the BOM
 * holding the entry, bomId/expandBomId the entry material's own BOM, 0 when it has none). The tree
 * path is the chain of BOM ids from the tree root, joined by '@'.
 */
public class BOMExpandNode implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Static, so it is not serialized: ids count up from 1 for all nodes made under this class
     * loader.
     */
    private static final AtomicLong SEQ = new AtomicLong();
    /**
     * Set at construction, so every new node and every copy gets a different id, which is what the
     * data set's nodeIds and contained() look nodes up by.
     */
    private long nodeId = SEQ.incrementAndGet();
    /**
     * Stays 0 until appendToParent runs, so a tree root keeps 0 as its parent node id.
     */
    private long parentBomExpandNodeId;
    private long bomId;
    private long expandBomId;
    private long parentBomId;
    private Material material;
    private String bomTreePath;
    private long bomTreeRootId;
    private int level;
    private boolean leaf;
    private boolean part;
    private int nodeType;
    /**
     * The defaults of quantity 1/1, type "A", no scrap and yield 1 are what root nodes built from
     * BOM headers carry, since only entry rows set them.
     */
    private BigDecimal qtynumerator = BigDecimal.ONE;
    private BigDecimal qtydenominator = BigDecimal.ONE;
    private String qtytype = "A";
    private BigDecimal scraprate = BigDecimal.ZERO;
    private BigDecimal fixscrap = BigDecimal.ZERO;
    private BigDecimal yieldrate = BigDecimal.ONE;

    /** A copy with its own node id and its own material object. */
    public BOMExpandNode copy() {
        BOMExpandNode n = new BOMExpandNode();
        // The id drawn when n was built is restored after set(), so the copy does not share the
        // source's id.
        long id = n.nodeId;
        n.set(this);
        n.nodeId = id;
        // The material gets its own copy, so changes such as setPurPrice on the copy leave the
        // source's material as it is; the BigDecimal and String fields stay shared.
        n.material = material == null ? null : material.copy();
        return n;
    }

    /**
     * Copies every field except nodeId, and takes the material by reference; copy() replaces that
     * reference afterwards.
     */
    private void set(BOMExpandNode o) {
        parentBomExpandNodeId = o.parentBomExpandNodeId; bomId = o.bomId; expandBomId = o.expandBomId;
        parentBomId = o.parentBomId; material = o.material; bomTreePath = o.bomTreePath;
        bomTreeRootId = o.bomTreeRootId; level = o.level; leaf = o.leaf; part = o.part; nodeType = o.nodeType;
        qtynumerator = o.qtynumerator; qtydenominator = o.qtydenominator; qtytype = o.qtytype;
        scraprate = o.scraprate; fixscrap = o.fixscrap; yieldrate = o.yieldrate;
    }

    /**
     * Hangs the node under the parent: same tree root, level as given, and the path extended by
     * the BOM this node expands (its material id prefixed with m when it has no BOM).
     */
    public void appendToParent(BOMExpandNode parent, int level) {
        this.parentBomExpandNodeId = parent.getNodeId();
        this.bomTreeRootId = parent.getBomTreeRootId();
        this.level = level;
        // For example, expandBomId 0 with material id 42 under the parent path "100@200" gives
        // "100@200@m42". The material must be set when expandBomId is 0, because its id is read
        // here.
        String own = expandBomId != 0 ? String.valueOf(expandBomId) : "m" + material.getMaterialId();
        this.bomTreePath = parent.getBomTreePath() + "@" + own;
    }

    public long getNodeId() { return nodeId; }
    public long getParentBomExpandNodeId() { return parentBomExpandNodeId; }
    public void setParentBomExpandNodeId(long id) { this.parentBomExpandNodeId = id; }
    public long getBomId() { return bomId; }
    public void setBomId(long bomId) { this.bomId = bomId; }
    public long getExpandBomId() { return expandBomId; }
    public void setExpandBomId(long expandBomId) { this.expandBomId = expandBomId; }
    public long getParentBomId() { return parentBomId; }
    public void setParentBomId(long parentBomId) { this.parentBomId = parentBomId; }
    public Material getMaterial() { return material; }
    public void setMaterial(Material material) { this.material = material; }
    public String getBomTreePath() { return bomTreePath; }
    public void setBomTreePath(String bomTreePath) { this.bomTreePath = bomTreePath; }
    public long getBomTreeRootId() { return bomTreeRootId; }
    public void setBomTreeRootId(long bomTreeRootId) { this.bomTreeRootId = bomTreeRootId; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public boolean isLeaf() { return leaf; }
    public void setLeaf(boolean leaf) { this.leaf = leaf; }
    public boolean isPart() { return part; }
    public void setPart(boolean part) { this.part = part; }
    public int getNodeType() { return nodeType; }
    public void setNodeType(int nodeType) { this.nodeType = nodeType; }
    public BigDecimal getQtynumerator() { return qtynumerator; }
    /**
     * A null from an empty entry column keeps the current value, which defaults to 1.
     */
    public void setQtynumerator(BigDecimal v) { if (v != null) qtynumerator = v; }
    public BigDecimal getQtydenominator() { return qtydenominator; }
    public void setQtydenominator(BigDecimal v) { if (v != null) qtydenominator = v; }
    public String getQtytype() { return qtytype; }
    public void setQtytype(String qtytype) { if (qtytype != null) this.qtytype = qtytype; }
    public BigDecimal getScraprate() { return scraprate; }
    public void setScraprate(BigDecimal v) { if (v != null) scraprate = v; }
    public BigDecimal getFixscrap() { return fixscrap; }
    public void setFixscrap(BigDecimal v) { if (v != null) fixscrap = v; }
    public BigDecimal getYieldrate() { return yieldrate; }
    /**
     * Both null and zero are ignored, so the yield rate stays at its current value, which defaults
     * to 1.
     */
    public void setYieldrate(BigDecimal v) { if (v != null && v.signum() != 0) yieldrate = v; }

    @Override
    public String toString() {
        // This is the text that writeDebugLog prints for each node.
        return nodeId + "[" + bomTreePath + "] " + (material == null ? "" : material.getKeycol()) + " leaf=" + leaf;
    }
}
