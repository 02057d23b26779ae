package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stubs.DataSets;
import kd.macc.cad.algox.calc.helper.AnalysisBOMStructHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.DownCalculateHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * BOM data of one roll-up: the prepare steps load the cost BOMs (header = root node, entries =
 * sub-nodes), BOMExpand walks them into a result set of nodes, and toDataSet emits one row per
 * expanded node.
 */
public class BOMExpandDataSet implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(BOMExpandDataSet.class);
    /** Fields of the rows emitted by toDataSet/toCacheDataSet, in order. */
    public static final String[] FIELDS = {"nodeId", "parentNodeId", "bomTreeRootId", "bomTreePath", "level",
        "bomId", "expandBomId", "parentBomId", "isLeaf", "isPart", "nodeType", "keycol", "materialId",
        "matVersion", "auxPropId", "configuredCode", "trackNumber", "project", "lot", "isUseAuxpty",
        "isAffectPrice", "isPurPrice", "isEnableOutsource", "materialAttr", "qtyNumerator", "qtyDenominator",
        "qtyType", "scrapRate", "fixScrap", "yieldRate"};
    private static final String BOM_FIELDS = "id,auxproperty,configuredcode,"
        + "entry.entryauxproperty,entry.entryconfiguredcode,entry.entryqtynumerator,entry.entryqtydenominator,"
        + "entry.entryqtytype,entry.entryscraprate,entry.entryfixscrap,entry.entryyieldrate,"
        + "entry.entryvaliddate,entry.entryinvaliddate";

    private StandCostCalcParam calcParam;
    private List<Material> calculateMaterials = new ArrayList<>();
    /** Root node of each loaded BOM, by BOM id. */
    private Map<Long, BOMExpandNode> bomIdAndNodeMap = new HashMap<>(16);
    /** Root nodes by the keycol of the BOM header material. */
    private Map<String, List<BOMExpandNode>> matKeycolAndNodeMap = new HashMap<>(16);
    /** Entry nodes by the id of the BOM holding them. */
    private Map<Long, List<BOMExpandNode>> parentBomIdAndNodeMap = new HashMap<>(16);
    private List<BOMExpandNode> nodeList = new ArrayList<>();
    private Set<Long> nodeIds = new HashSet<>();
    private Map<Long, Set<Long>> partBomInTrees = new HashMap<>(16);

    public void setCalcParam(StandCostCalcParam calcParam) { this.calcParam = calcParam; }

    /** BOMs named by the cost type's BOM settings. */
    public void prepareBOMData(StandCostCalcParam param) {
        QFilter filter = new QFilter("costtype", "=", param.getCostTypeId());
        Set<Long> bomIds = new HashSet<>();
        for (DynamicObject obj : QueryServiceHelper.query("cad_bomsetting", "bom", new QFilter[]{filter})) {
            if (obj.getLong("bom") != 0L) {
                bomIds.add(obj.getLong("bom"));
            }
        }
        loadBoms(param, "cad_costbom", bomIds);
        // A saved partial run (not current-level) clears its earlier results and records by keycol,
        // where an unnamed one clears whole subtrees, so its keycols take in the materials its trees
        // calculate, as the rule's BOM choice adds them; the walk stops where the expansion does.
        if (param.getScopetype() != 0 && param.isSaveRecord() && !param.isCalcCurLevel()) {
            Set<String> notDownCalc = DownCalculateHelper.getIsNotDownCalcMatKeycols(param.getCostTypeId(), param.getBizLogger());
            for (Material material : calculateMaterials) {
                addTreeKeycols(param.getKeycols(), findRoots(material), notDownCalc);
            }
        }
    }

    /** Adds the keycols below the nodes (once each) to keycols, down to the not-down-calc assemblies. */
    private void addTreeKeycols(List<String> keycols, List<BOMExpandNode> nodes, Set<String> notDownCalc) {
        for (BOMExpandNode node : nodes) {
            if (notDownCalc.contains(node.getMaterial().getKeycol())) {
                continue;
            }
            for (BOMExpandNode sub : findSubNodes(node)) {
                if (!keycols.contains(sub.getMaterial().getKeycol())) {
                    keycols.add(sub.getMaterial().getKeycol());
                    addTreeKeycols(keycols, List.of(sub), notDownCalc);
                }
            }
        }
    }

    /**
     * BOMs of the rule setting's source entity (srcbom) chosen by the rule for the product orgs of
     * the cost type; a partial scope keeps the BOMs of the chosen materials.
     */
    public void prepareBOMDataNew(StandCostCalcParam param) {
        DynamicObject rule = StdCalculateHelper.getBomRuleSettingObj(param.getBomRuleSetting());
        String entity = rule == null ? "cad_costbom" : rule.getString("srcbom");
        Set<Long> orgs = StdCalculateHelper.getProductOrgsByImitateCostType(param.getCostTypeId(), param.getCalcDate());
        Map<String, Long> matBomIdMap = BomRuleSettingStdCalcHelper.getMatBomIdMap(entity, rule, orgs, param, null);
        if (param.getScopetype() != 0) {
            matBomIdMap = BomRuleSettingStdCalcHelper.getMatBomIdMap(entity, matBomIdMap, param);
        }
        loadBoms(param, entity, new HashSet<>(matBomIdMap.values()));
    }

    /**
     * Rule-based load for default-config roll-ups: the default-config keycols are expanded from
     * their configured BOMs (getManuOrgConfigBomInfoDataSet, per production org), the other
     * materials from the rule's BOMs.
     */
    public void prepareBOMDataNewExt(StandCostCalcParam param) {
        prepareBOMDataNew(param);
        Set<String> defaultConfigKeycols = new HashSet<>(param.getDefaultConfigKeycols());
        bomIdAndNodeMap.values().removeIf(root -> defaultConfigKeycols.contains(root.getMaterial().getKeycol()));
        for (DataSet configBoms : param.getManuOrgConfigBomInfoDataSet().values()) {
            if (configBoms == null) {
                continue;
            }
            Map<Long, List<Object[]>> rowsByCode = new HashMap<>(16);
            for (Row row : configBoms) {
                rowsByCode.computeIfAbsent(row.getLong("configuredcode"), p -> new ArrayList<>()).add(new Object[] {
                    row.getLong("configuredcode"), row.getLong("material"), row.getLong("entrymaterial"),
                    row.getBigDecimal("qtynumerator"), row.getBigDecimal("qtydenominator")});
            }
            for (List<Object[]> rows : rowsByCode.values()) {
                loadConfigBom(rows, defaultConfigKeycols, new ArrayList<>());
            }
        }
        setCalcMap();
        linkSubBoms();
    }

    /**
     * The product structures handed in as configured-BOM texts (manuOrgConfigBomInfoJsStrList):
     * each parent material of a text becomes a BOM under the text's configured code, and the
     * structure's nodes go to the parameter's config BOM list for the checks.
     */
    public void prepareBomDataForStruct(StandCostCalcParam param) {
        calculateMaterials = param.getMaterials() == null ? new ArrayList<>() : new ArrayList<>(param.getMaterials());
        for (List<String> texts : param.getManuOrgConfigBomInfoJsStrList().values()) {
            for (String text : texts) {
                loadConfigBom(AnalysisBOMStructHelper.analysisBOMResultExt(param, text), new HashSet<>(),
                    param.getConfigBomInfoList());
            }
        }
        setCalcMap();
        linkSubBoms();
    }

    /**
     * Rows {configuredcode, material, entrymaterial, qtynumerator, qtydenominator} of one
     * configured BOM: each parent material becomes a BOM under the configured code, except that a
     * material whose plain keycol is in plainKeycols keeps that keycol. The nodes go to infos.
     */
    private void loadConfigBom(List<Object[]> rows, Set<String> plainKeycols, List<ConfigBomInfo> infos) {
        Map<Long, BOMExpandNode> roots = new HashMap<>(16);
        for (Object[] row : rows) {
            roots.computeIfAbsent((Long) row[1], materialId -> {
                BOMExpandNode root = new BOMExpandNode();
                long bomId = DB.genGlobalLongId();
                root.setBomId(bomId);
                root.setExpandBomId(bomId);
                Material plain = material(materialId, 0L, 0L);
                root.setMaterial(plainKeycols.contains(plain.getKeycol()) ? plain : material(materialId, 0L, (Long) row[0]));
                bomIdAndNodeMap.put(bomId, root);
                infos.add(configBomInfo(bomId, 0L, root.getMaterial(), true));
                return root;
            });
        }
        for (Object[] row : rows) {
            BOMExpandNode root = roots.get(row[1]);
            BOMExpandNode own = roots.get(row[2]);
            boolean hasBom = own != null;
            BOMExpandNode sub = new BOMExpandNode();
            sub.setParentBomId(root.getBomId());
            sub.setMaterial(material((Long) row[2], 0L, hasBom ? own.getMaterial().getConfiguredcode() : 0L));
            sub.setQtynumerator((BigDecimal) row[3]);
            sub.setQtydenominator((BigDecimal) row[4]);
            parentBomIdAndNodeMap.computeIfAbsent(root.getBomId(), p -> new ArrayList<>()).add(sub);
            infos.add(configBomInfo(DB.genGlobalLongId(), root.getBomId(), sub.getMaterial(), hasBom));
        }
    }

    /** A structure node: one with a BOM of its own is made, a leaf is priced by purchase, as BOMExpand treats leaves. */
    private static ConfigBomInfo configBomInfo(long id, long pid, Material material, boolean hasBom) {
        ConfigBomInfo info = new ConfigBomInfo();
        info.setId(id);
        info.setPid(pid);
        info.setMaterial(material.getMaterialId());
        info.setAuxpty(material.getMaterialAuxPropId());
        info.setConfiguredCode(material.getConfiguredcode());
        info.setKeycol(material.getKeycol());
        info.setProduce(hasBom);
        info.setPurPrice(!hasBom);
        return info;
    }

    /** Marks the loaded materials that are priced by purchase price. */
    public void preparePriceData(StandCostCalcParam param) {
        Set<String> purKeycols = param.getCalcPurMaterials();
        if (CadEmptyUtils.isEmpty(purKeycols)) {
            return;
        }
        for (List<BOMExpandNode> nodes : parentBomIdAndNodeMap.values()) {
            for (BOMExpandNode node : nodes) {
                if (purKeycols.contains(node.getMaterial().getKeycol())) {
                    node.getMaterial().setPurPrice(true);
                }
            }
        }
    }

    /**
     * Loads the routes of the cost type's calculated materials into the parameter's route cache: with
     * the route rule on, the rule's routes of its source entity with the operations valid on the calc
     * date; then marks their outsourced operations and production-org cost types (dealRoute).
     */
    public void prepareRouteData(StandCostCalcParam param) {
        if (param.isStartRouteRuleCalc()) {
            DynamicObject rule = StdCalculateHelper.getRouteRuleSettingObj(param.getRouteRuleSetting());
            String srcEntity = rule == null ? null : rule.getString("srcroute");
            Set<Long> routes = BomRuleSettingStdCalcHelper.getProcessRouteNew(rule, srcEntity, new HashSet<>(bomIdAndNodeMap.keySet()),
                null, param.getCostTypeId(), param.getCalcDate(), param.getAppNum());
            param.getRouterIdAndRouterObjMap().putAll(
                BomRuleSettingStdCalcHelper.getRouterIdAndRouterObjMap(routes, srcEntity, param.getCalcDate()));
        } else {
            Set<Long> routes = BomRuleSettingStdCalcHelper.getProcessRoutes(param.getCostTypeId(),
                new HashSet<>(param.getKeycols()), param.getScopetype());
            if (!CadEmptyUtils.isEmpty(routes)) {
                param.getRouterIdAndRouterObjMap().putAll(BomRuleSettingStdCalcHelper.getRouterIdAndRouterObjMap(routes, "cad_router"));
            }
        }
        BomRuleSettingStdCalcHelper.dealRoute(param.getRouterIdAndRouterObjMap(), param);
    }

    public void prepareRouteDataExt(StandCostCalcParam param) {
        prepareRouteData(param);
    }

    public void prepareRouteDataForStruct(StandCostCalcParam param) {
        if (!CadEmptyUtils.isEmpty(param.getConfigBomKeycolRouteMap())) {
            param.getRouterIdAndRouterObjMapForStruct().putAll(
                BomRuleSettingStdCalcHelper.getRouterIdAndRouterObjMapForStruct(param.getConfigBomKeycolRouteMap()));
        }
    }

    /**
     * Reads enabled, audited BOMs with their entries valid on the calc date; headers become root
     * nodes, entries sub-nodes linked to the BOM of their material when one was loaded.
     */
    private void loadBoms(StandCostCalcParam param, String entity, Set<Long> bomIds) {
        calculateMaterials = param.getMaterials() == null ? new ArrayList<>() : new ArrayList<>(param.getMaterials());
        if (bomIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", bomIds);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        // pdm_mftbom names its header and entry materials through their master ids
        String matField = "pdm_mftbom".equals(entity) ? "material.masterid" : "material";
        String entryMatField = "pdm_mftbom".equals(entity) ? "entry.entrymaterial.masterid" : "entry.entrymaterial";
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, BOM_FIELDS + "," + matField + "," + entryMatField,
            new QFilter[]{filter});
        Date calcDate = param.getCalcDate();
        for (DynamicObject row : rows) {
            long bomId = row.getLong("id");
            if (!bomIdAndNodeMap.containsKey(bomId)) {
                BOMExpandNode root = new BOMExpandNode();
                root.setBomId(bomId);
                root.setExpandBomId(bomId);
                root.setMaterial(material(row.getLong(matField), row.getLong("auxproperty"), row.getLong("configuredcode")));
                bomIdAndNodeMap.put(bomId, root);
            }
            long entryMat = row.getLong(entryMatField);
            Date from = row.getDate("entry.entryvaliddate");
            Date to = row.getDate("entry.entryinvaliddate");
            if (entryMat == 0L || calcDate != null && (from != null && from.after(calcDate) || to != null && to.before(calcDate))) {
                continue;
            }
            BOMExpandNode sub = new BOMExpandNode();
            sub.setParentBomId(bomId);
            sub.setMaterial(material(entryMat, row.getLong("entry.entryauxproperty"), row.getLong("entry.entryconfiguredcode")));
            sub.setQtynumerator(row.getBigDecimal("entry.entryqtynumerator"));
            sub.setQtydenominator(row.getBigDecimal("entry.entryqtydenominator"));
            sub.setQtytype(row.getString("entry.entryqtytype"));
            sub.setScraprate(row.getBigDecimal("entry.entryscraprate"));
            sub.setFixscrap(row.getBigDecimal("entry.entryfixscrap"));
            sub.setYieldrate(row.getBigDecimal("entry.entryyieldrate"));
            parentBomIdAndNodeMap.computeIfAbsent(bomId, p -> new ArrayList<>()).add(sub);
        }
        setCalcMap();
        linkSubBoms();
        // Full scope (scope type 0): every product with a BOM of the cost type is calculated.
        if (param.getScopetype() == 0) {
            for (BOMExpandNode root : bomIdAndNodeMap.values()) {
                calculateMaterials.add(root.getMaterial());
            }
        }
        logger.info("BOM data loaded: {} BOMs", bomIdAndNodeMap.size());
    }

    /** Links each entry node to the loaded BOM of its material, when there is one. */
    private void linkSubBoms() {
        for (List<BOMExpandNode> subs : parentBomIdAndNodeMap.values()) {
            for (BOMExpandNode sub : subs) {
                List<BOMExpandNode> own = matKeycolAndNodeMap.get(sub.getMaterial().getKeycol());
                if (own != null) {
                    sub.setBomId(own.get(0).getBomId());
                    sub.setExpandBomId(own.get(0).getBomId());
                }
            }
        }
    }

    private Material material(long materialId, long auxpty, long configuredCode) {
        Material m = new Material();
        m.setMaterialId(materialId);
        m.setIsuseauxpty(auxpty != 0L);
        m.setAffectPrice(auxpty != 0L);
        m.setMaterialAuxPropId(auxpty);
        m.setConfiguredcode(configuredCode);
        m.setKeycol();
        return m;
    }

    /** Indexes the loaded root nodes by their material keycol. */
    public void setCalcMap() {
        if (bomIdAndNodeMap == null) {
            return;
        }
        matKeycolAndNodeMap = new HashMap<>(16);
        for (BOMExpandNode root : bomIdAndNodeMap.values()) {
            matKeycolAndNodeMap.computeIfAbsent(root.getMaterial().getKeycol(), p -> new ArrayList<>()).add(root);
        }
    }

    public List<BOMExpandNode> findRoots(Material material) {
        List<BOMExpandNode> roots = matKeycolAndNodeMap.get(material.getKeycol());
        return roots == null ? new ArrayList<>() : new ArrayList<>(roots);
    }

    public List<BOMExpandNode> findSubNodes(BOMExpandNode node) {
        List<BOMExpandNode> subs = node.getExpandBomId() == 0 ? null : parentBomIdAndNodeMap.get(node.getExpandBomId());
        return subs == null ? new ArrayList<>() : new ArrayList<>(subs);
    }

    public BOMExpandNode findNodeByBOM(long bomId) {
        return bomIdAndNodeMap.get(bomId);
    }

    public List<BOMExpandNode> findNodeByTreePath(String pathPrefix) {
        List<BOMExpandNode> nodes = new ArrayList<>();
        for (BOMExpandNode node : nodeList) {
            if (node.getBomTreePath() != null && node.getBomTreePath().startsWith(pathPrefix)) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    public boolean contained(BOMExpandNode node) {
        return nodeIds.contains(node.getNodeId());
    }

    /** Adds the node; with checkExists a node already held is not added twice. */
    public void addNode(BOMExpandNode node, boolean checkExists) {
        if (checkExists && contained(node)) {
            return;
        }
        nodeList.add(node);
        nodeIds.add(node.getNodeId());
    }

    public boolean bomContainsMaterial(Long materialId) {
        for (BOMExpandNode node : nodeList) {
            if (node.getMaterial().getMaterialId().equals(materialId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds part trees: a tree whose root BOM is also expanded inside another tree. The root gets
     * node type 10 and its tree nodes type 11, all flagged as part, and partBomInTrees records for
     * the part tree every tree that uses it.
     */
    public void partInPart() {
        Map<Long, BOMExpandNode> roots = new HashMap<>(16);
        for (BOMExpandNode node : nodeList) {
            if (node.getLevel() == 0 && node.getBomTreePath() != null && node.getBomId() == node.getBomTreeRootId()) {
                roots.put(node.getBomId(), node);
            }
        }
        for (BOMExpandNode node : nodeList) {
            BOMExpandNode root = roots.get(node.getExpandBomId());
            if (node.getLevel() > 0 && root != null && node.getBomTreeRootId() != root.getBomTreeRootId()) {
                partBomInTrees.computeIfAbsent(root.getBomTreeRootId(), p -> new HashSet<>()).add(node.getBomTreeRootId());
            }
        }
        for (BOMExpandNode node : nodeList) {
            if (partBomInTrees.containsKey(node.getBomTreeRootId())) {
                node.setPart(true);
                node.setNodeType(node.getLevel() == 0 ? 10 : 11);
            }
        }
    }

    /** {non-part tree count, part tree count}. */
    public int[] countBomTree() {
        Set<Long> trees = new HashSet<>();
        for (BOMExpandNode node : nodeList) {
            trees.add(node.getBomTreeRootId());
        }
        int partCount = 0;
        for (Long tree : trees) {
            if (partBomInTrees.containsKey(tree)) {
                partCount++;
            }
        }
        return new int[]{trees.size() - partCount, partCount};
    }

    public void writeDebugLog() {
        for (BOMExpandNode node : nodeList) {
            logger.info("BOM展开节点：{}", node);
        }
    }

    public DataSet toDataSet() {
        return toCacheDataSet(nodeList);
    }

    /** One row per node with the fields listed in FIELDS. */
    public DataSet toCacheDataSet(List<BOMExpandNode> nodes) {
        DataType l = DataType.LongType, s = DataType.StringType, b = DataType.BooleanType, d = DataType.BigDecimalType;
        DataType[] types = {l, l, l, s, DataType.IntegerType, l, l, l, b, b, DataType.IntegerType, s, l, l, l, l, l, l, s,
            b, b, b, b, s, d, d, s, d, d, d};
        Field[] fields = new Field[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            fields[i] = new Field(FIELDS[i], types[i]);
        }
        List<Object[]> rows = new ArrayList<>(nodes.size());
        for (BOMExpandNode n : nodes) {
            Material m = n.getMaterial();
            rows.add(new Object[]{n.getNodeId(), n.getParentBomExpandNodeId(), n.getBomTreeRootId(), n.getBomTreePath(),
                n.getLevel(), n.getBomId(), n.getExpandBomId(), n.getParentBomId(), n.isLeaf(), n.isPart(), n.getNodeType(),
                m.getKeycol(), m.getMaterialId(), m.getMaterialVer(), m.getMaterialAuxPropId(), m.getConfiguredcode(),
                m.getTracknumber(), m.getProject(), m.getLot(), m.isIsuseauxpty(), m.isAffectPrice(), m.isPurPrice(),
                m.isEnableoutsource(), m.getMaterialAttr(), n.getQtynumerator(), n.getQtydenominator(), n.getQtytype(),
                n.getScraprate(), n.getFixscrap(), n.getYieldrate()});
        }
        return DataSets.of(new RowMeta(fields), rows);
    }

    public List<BOMExpandNode> getNodeList() { return nodeList; }
    public Map<Long, Set<Long>> getPartBomInTrees() { return partBomInTrees; }
    public List<Material> getCalculateMaterials() { return calculateMaterials; }
    public void setCalculateMaterials(List<Material> calculateMaterials) { this.calculateMaterials = calculateMaterials; }
    public void setBomIdAndNodeMap(Map<Long, BOMExpandNode> map) { this.bomIdAndNodeMap = map; }
    public void setMatKeycolAndNodeMap(Map<String, List<BOMExpandNode>> map) { this.matKeycolAndNodeMap = map; }
    public void setParentBomIdAndNodeMap(Map<Long, List<BOMExpandNode>> map) { this.parentBomIdAndNodeMap = map; }
}
