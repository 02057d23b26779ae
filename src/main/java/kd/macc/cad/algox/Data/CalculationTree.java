/*
 * Rebuilds one BOM tree from flat expansion rows. The constructor turns each row into a Material
 * and a BOMExpandNode wrapped in a CalculationNode, and indexes the nodes by nodeId. A second pass
 * then hangs each node under the node whose id equals its parentNodeId. Nodes without a found
 * parent compete to be the root, and getNodeList keeps the rows' original order. getBomSetting
 * reads the cost type's cad_bomsetting for a BOM on first use and reuses it afterwards.
 */
package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * One BOM tree rebuilt from the rows of one bomTreeRootId group (fields of
 * BOMExpandDataSet.FIELDS); nodes are linked by parentNodeId, the root is the level-0 row.
 */
public class CalculationTree implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(CalculationTree.class);
    private final Long costTypeId;
    private CalculationNode root;
    private final List<CalculationNode> nodeList = new ArrayList<>();
    private final Map<Long, DynamicObject> bomSettings = new HashMap<>(16);

    public CalculationTree(Iterable<? extends Row> rows, Long costTypeId) {
        this.costTypeId = costTypeId;
        // The index is filled completely before any linking, so a child row may come before its
        // parent row in the input.
        Map<Long, CalculationNode> byId = new HashMap<>(16);
        for (Row r : rows) {
            Material m = new Material();
            m.setMaterialId(r.getLong("materialId"));
            m.setMaterialVer(r.getLong("matVersion"));
            m.setMaterialAuxPropId(r.getLong("auxPropId"));
            m.setConfiguredcode(r.getLong("configuredCode"));
            m.setTracknumber(r.getLong("trackNumber"));
            m.setProject(r.getLong("project"));
            m.setLot(r.getString("lot"));
            m.setIsuseauxpty(r.getBoolean("isUseAuxpty"));
            m.setAffectPrice(r.getBoolean("isAffectPrice"));
            m.setPurPrice(r.getBoolean("isPurPrice"));
            m.setEnableoutsource(r.getBoolean("isEnableOutsource"));
            m.setMaterialAttr(r.getString("materialAttr"));
            // The keycol is taken from the row as it stands, not rebuilt with
            // Material.setKeycol().
            m.setKeycol(r.getString("keycol"));
            BOMExpandNode b = new BOMExpandNode();
            b.setMaterial(m);
            b.setParentBomExpandNodeId(r.getLong("parentNodeId"));
            b.setBomId(r.getLong("bomId"));
            b.setExpandBomId(r.getLong("expandBomId"));
            b.setParentBomId(r.getLong("parentBomId"));
            b.setBomTreeRootId(r.getLong("bomTreeRootId"));
            b.setBomTreePath(r.getString("bomTreePath"));
            b.setLevel(r.getInteger("level"));
            // A null isLeaf counts as false.
            b.setLeaf(Boolean.TRUE.equals(r.getBoolean("isLeaf")));
            b.setQtynumerator(r.getBigDecimal("qtyNumerator"));
            b.setQtydenominator(r.getBigDecimal("qtyDenominator"));
            b.setQtytype(r.getString("qtyType"));
            b.setScraprate(r.getBigDecimal("scrapRate"));
            b.setFixscrap(r.getBigDecimal("fixScrap"));
            b.setYieldrate(r.getBigDecimal("yieldRate"));
            CalculationNode node = new CalculationNode(b);
            // A duplicate nodeId replaces the earlier entry here, but both nodes stay in nodeList,
            // and children link to the later one.
            byId.put(r.getLong("nodeId"), node);
            nodeList.add(node);
        }
        for (CalculationNode node : nodeList) {
            CalculationNode parent = byId.get(node.getParentNodeId());
            // A node whose parentNodeId is its own nodeId is not attached to itself; it falls
            // through to the root check instead.
            if (parent != null && parent != node) {
                parent.getSubNodes().add(node);
            } else if (root == null || node.getBomTreePath() != null && !node.getBomTreePath().contains("@")) {
                root = node;
            }
        }
    }

    public CalculationNode getRoot() { return root; }
    public List<CalculationNode> getNodeList() { return nodeList; }

    /** Cost BOM setting of the cost type for the BOM (loss, yield, material fee), cached. */
    public DynamicObject getBomSetting(long bomId) {
        // HashMap.computeIfAbsent stores nothing when the query returns null, so a BOM without a
        // setting is queried again on every call. The cache key is the bomId alone, because the
        // cost type is fixed for the tree.
        return bomSettings.computeIfAbsent(bomId, id -> QueryServiceHelper.queryOne("cad_bomsetting",
            "considersubmaterialloss,lossrateformula,consideryieldrate,chargedefsubelement.id,chargestdrate",
            new QFilter[]{new QFilter("costtype", "=", costTypeId), new QFilter("bom", "=", id)}));
    }

    public void toLog() {
        for (CalculationNode node : nodeList) {
            // Logs one line per node, in row order.
            logger.info("{} {} leaf={} unitQty={}", node.getBomTreePath(), node.getMaterial().getKeycol(), node.isLeaf(), node.getUnitQty());
        }
    }
}
