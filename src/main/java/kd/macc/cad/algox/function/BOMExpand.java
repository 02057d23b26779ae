/*
 * Expands cost bills of materials for a standard-cost roll-up. A prepare method first loads BOM,
 * price and route data into a full data set, driven by the calculation parameter. Then expand
 * walks the root nodes of each calculation material depth-first, copying each visited node into a
 * result data set and reporting any BOM path that repeats a BOM id as a cycle. Before loading,
 * preDealCalcData resolves the material scope and enforces a size limit. It can also take Redis
 * batch locks, moves purchase-priced materials aside, adds co-product keycols and, for configured
 * materials, gathers configured BOM structures per manufacturing org. Both data sets and every
 * helper share and mutate one calculation parameter, so it must be set first, and a prepare method
 * must run before expand.
 */
package kd.macc.cad.algox.function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.BOMExpandDataSet;
import kd.macc.cad.algox.Data.BOMExpandNode;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.calc.helper.AnalysisBOMStructHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.CalcCheckerHelper;
import kd.macc.cad.algox.calc.helper.CostTypeHelper;
import kd.macc.cad.algox.calc.helper.DownCalculateHelper;
import kd.macc.cad.algox.calc.helper.NewStdCalculateHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.lock.RedisBatchLock;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * Holds state across calls (the two data sets, the not-down-calc set and the parameter), so one
 * instance serves one roll-up task: set the parameter, call prepareData or prepareDataForStruct,
 * then expand, then read getBomExpandResult.
 */
public class BOMExpand implements Serializable {
    private static final long serialVersionUID = -3574110484172899332L;
    private static final Log logger = LogFactory.getLog(BOMExpand.class);
    /**
     * Source of all loaded BOM, price and route data; findRoots, findSubNodes and findNodeByBOM
     * read from it. clearMap sets it to null after expansion, so expand can run only once per
     * instance.
     */
    private BOMExpandDataSet fullBomExpandDataSet = new BOMExpandDataSet();
    /**
     * Receives every node visited by bomDownExpand. Its contained() check decides whether a
     * sub-node must be copied before being linked under another parent, and getBomExpandResult
     * returns it to callers.
     */
    private BOMExpandDataSet bomExpandResult = new BOMExpandDataSet();
    /**不做下级成本计算的半成品集合*/
    private Set<String> isNotDownCalcMatKeycolsWithBom = Sets.newHashSet();
    /**
     * Must be supplied through setStandCostCalcParam before any prepare method, since both prepare
     * methods dereference it without a null check.
     */
    private StandCostCalcParam standCostCalcParam = null;


    public void setStandCostCalcParam(StandCostCalcParam standCostCalcParam) {
        this.standCostCalcParam = standCostCalcParam;
    }

    /**
     * Prepares a normal roll-up. preDealCalcData runs before any loader because it fills the
     * parameter's material list and keycols and decides the default-config flag, and the loader
     * branches below read that flag from the same parameter object.
     */
    public void prepareData() {
        fullBomExpandDataSet.setCalcParam(standCostCalcParam);
        bomExpandResult.setCalcParam(standCostCalcParam);

        //是否启用多工厂
        DynamicObject costType = CostTypeHelper.getCostType(standCostCalcParam.getCostTypeId(), "createorg");
        // With no cost type found, the multi-factory flag keeps whatever value the parameter
        // already had; the log line then prints the string null for the org.
        if (costType != null){
            standCostCalcParam.setEnableMulFactory(OrgHelper.isOrgEnableMultiFactory(costType.getLong("createorg.id")));
        }
        logger.info("卷算-核算组织：{}，是否开启多工厂：{}",costType == null ? "null":costType.getLong("createorg.id"),standCostCalcParam.isEnableMulFactory());


        preDealCalcData(standCostCalcParam);

        // Three BOM loaders are chosen by two flags: rule calculation with default config uses
        // prepareBOMDataNewExt, rule calculation alone uses prepareBOMDataNew, and without rule
        // calculation prepareBOMData is used whatever the default-config flag says.
        if(standCostCalcParam.isStartBomRuleCalc()){
            if (standCostCalcParam.isGetDefaultConfig()){
                fullBomExpandDataSet.prepareBOMDataNewExt(standCostCalcParam);
            }else {
                fullBomExpandDataSet.prepareBOMDataNew(standCostCalcParam);
            }
        }else{
            fullBomExpandDataSet.prepareBOMData(standCostCalcParam);
        }
        fullBomExpandDataSet.preparePriceData(standCostCalcParam);
        // The route loader depends only on the default-config flag, which preDealCalcData set from
        // a system parameter, the track flag and the current-level flag.
        if (standCostCalcParam.isGetDefaultConfig()){
            fullBomExpandDataSet.prepareRouteDataExt(standCostCalcParam);
        }else {
            fullBomExpandDataSet.prepareRouteData(standCostCalcParam);
        }
        // 不做下级计算的半成品
        if (!standCostCalcParam.isStartBomRuleCalc()) {
            // Loaded only when BOM rule calculation is off; otherwise the set stays empty and no
            // node is forced to be a leaf by it.
            isNotDownCalcMatKeycolsWithBom = DownCalculateHelper.getIsNotDownCalcMatKeycols(standCostCalcParam.getCostTypeId(),
                    standCostCalcParam.getBizLogger());
        }
        write2Log(ResManager.loadKDString("准备BOM数据", "BOMExpand_0", "macc-cad-algox"), Boolean.TRUE);
    }

    /**
     * Structure-analysis variant: it skips preDealCalcData entirely, so no scope resolution, size
     * limit, lock or purchase-material filtering happens. It sets the hs cost type itself, and the
     * not-down-calc set stays empty.
     */
    public void prepareDataForStruct() {
        fullBomExpandDataSet.setCalcParam(standCostCalcParam);
        bomExpandResult.setCalcParam(standCostCalcParam);

        // 是否启用多工厂
        DynamicObject costType = CostTypeHelper.getCostType(standCostCalcParam.getCostTypeId(), "createorg");
        if (costType != null) {
            standCostCalcParam.setEnableMulFactory(OrgHelper.isOrgEnableMultiFactory(costType.getLong("createorg.id")));
        }
        logger.info("卷算-核算组织：{}，是否开启多工厂：{}", costType == null ? "null" : costType.getLong("createorg.id"),
                standCostCalcParam.isEnableMulFactory());
        // Only the first hs cost type returned is used; a null or empty list leaves the
        // parameter's hs cost type unchanged.
        List<Long> hsCostTypes = kd.macc.cad.common.helper.CostTypeHelper.getHsCostByMn(standCostCalcParam.getCostTypeId());
        if (!CadEmptyUtils.isEmpty(hsCostTypes)) {
            standCostCalcParam.setHsCostTypeId(hsCostTypes.get(0));
        }
        fullBomExpandDataSet.prepareBomDataForStruct(standCostCalcParam);
        fullBomExpandDataSet.preparePriceData(standCostCalcParam);
        fullBomExpandDataSet.prepareRouteDataForStruct(standCostCalcParam);
        write2Log(ResManager.loadKDString("准备BOM数据", "BOMExpand_0", "macc-cad-algox"), Boolean.TRUE);
    }

    /**
     * Each calculation material's roots become tree roots and are expanded depth-first. Afterwards
     * the full data set is released, partInPart runs on the result, and an expansion record is
     * saved. A second call on the same instance cannot work because clearMap has nulled the full
     * data set.
     */
    public void expand() {
        List<Material> calcMaterials = fullBomExpandDataSet.getCalculateMaterials();
        logger.info("BOM展开，calcMaterials个数：{}", calcMaterials.size());
        //先取已展开的集合
        fullBomExpandDataSet.setCalcMap();

        // A mutable counter shared through the recursion; it tallies the sub-nodes that had to be
        // copied because they were already in the result.
        AtomicLong count = new AtomicLong();
        for (Material material : calcMaterials) {
            List<BOMExpandNode> roots = fullBomExpandDataSet.findRoots(material);
            for (BOMExpandNode root : roots) {
                // 如果已经展开过，就没必要重复展开
                if (bomExpandResult.contained(root) || materialIsExpanded(material) && bomExpandResult.contained(root) && !isNotDownCalcMatKeycolsWithBom.contains(material.getKeycol())) {
                    continue;
                }
                // With no parent, the root's tree path becomes its own BOM id, its tree root id is
                // that BOM id, and its level is 0.
                buildTreeNode(null, root, 0);
                bomDownExpand(root, 0, count);
            }
        }
        logger.info("共耗数量：{}" , count.get());
        // Released before partInPart and saving; neither touches the full data set afterwards, and
        // the result keeps its own nodes.
        clearMap();
        bomExpandResult.partInPart();

        if (standCostCalcParam.isDebug()) {
            write2Log(ResManager.loadKDString("BOM展开结果", "BOMExpand_1", "macc-cad-algox"), Boolean.TRUE);
            bomExpandResult.writeDebugLog();
        }
        write2Log(ResManager.loadKDString("BOM展开", "BOMExpand_2", "macc-cad-algox"), Boolean.TRUE);
        //保存物料展开记录
        saveCalcMatExpandRecord();
    }

    /**
     * Adds the current node to the result, then recurses into its sub-nodes. A node becomes a leaf
     * when it has no sub-nodes or its material keycol is in the not-down-calc set, and its
     * material is then flagged as purchase-priced. Sub-nodes already in the result are replaced by
     * copies, so a sub-assembly shared by two parents appears twice with different parent ids
     * instead of being re-parented. Example: a root at level 0 gives its children level 1 and
     * their children level 2.
     */
    private void bomDownExpand(BOMExpandNode currentNode, int level, AtomicLong count) {
        bomExpandResult.addNode(currentNode, true);
        List<BOMExpandNode> subItems = fullBomExpandDataSet.findSubNodes(currentNode);
        boolean isNotDownCalcSemiProduct = isNotDownCalcMatKeycolsWithBom.contains(currentNode.getMaterial().getKeycol());
        // 无下级的结束展开 || 不做下级计算的
        if (subItems.isEmpty() || isNotDownCalcSemiProduct) {
            // A non-zero expand BOM id with no sub-nodes means the node has its own BOM, yet none of
            // its items is valid on the calc date; the business log names that BOM.
            if (subItems.isEmpty() && currentNode.getExpandBomId() != 0) {
                write2Log(String.format(ResManager.loadKDString("成本BOM【%s】对应的所有子项，卷算日期内无有效日期", "BOMExpand_3", "macc-cad-algox"), currentNode.getExpandBomId()), Boolean.TRUE);
            }
            // Leaf and purchase-price flags are set on the node's own material object before
            // returning, so later pricing of this node sees them.
            currentNode.setLeaf(true);
            currentNode.getMaterial().setPurPrice(true);
            return;
        }
        // Copies replace the originals in the list by index before the linking loop, so that loop
        // links and recurses into the copy rather than the node already placed elsewhere.
        for (int i = 0; i < subItems.size(); i++) {
            BOMExpandNode subNode = subItems.get(i);
            if (bomExpandResult.contained(subNode)) {
                BOMExpandNode subNodeCopy = subNode.copy();
                subNodeCopy.setParentBomExpandNodeId(currentNode.getNodeId());
                subItems.set(i, subNodeCopy);
                count.getAndIncrement();
            }
        }
        // Incremented once, so every sibling gets the same level, one more than the current node.
        level++;
        for (BOMExpandNode subNode : subItems) {
            boolean ok = buildTreeNode(currentNode, subNode, level);
            // The first child whose path repeats a BOM id ends the loop; later siblings under the
            // same parent are not expanded, and the rejected child is never added to the result
            // because adding happens only inside the recursive call.
            if (!ok) {
                // 发现嵌套，停止展开
                return;
            }
            // Set only after buildTreeNode succeeds; for copies it was already set when the copy
            // was made.
            subNode.setParentBomExpandNodeId(currentNode.getNodeId());

            // Recursion depth equals BOM depth; a cycle is cut by buildTreeNode before this call,
            // so the recursion ends on cyclic data.
            bomDownExpand(subNode, level, count);
        }
    }

    /**
     * Re-roots a part's subtree under the part's own BOM. If the part's path already repeats an
     * id, it reports the cycle and stops. Otherwise the part BOM's node becomes a tree root, and
     * every result node below the old path gets the new prefix, part flags, node type 11, the new
     * root id and a level recomputed from its path.
     */
    private void changePartTree(BOMExpandNode partNode, BOMExpandNode currentNode) {
        String oldBomTreePath = partNode.getBomTreePath();
        if (isNest(oldBomTreePath)) {
            reportBomNest(oldBomTreePath);
            return;
        }
        // The part root comes from the full data set, so this must run before clearMap nulls it.
        BOMExpandNode partRoot = fullBomExpandDataSet.findNodeByBOM(partNode.getExpandBomId());
        long oldTreeId = currentNode.getBomTreeRootId();
        partRoot.setPart(true);
        partRoot.setLeaf(false);
        partRoot.setNodeType(10);

        // Added to the result before buildTreeNode resets its path to its own BOM id, turning it
        // into a root at level 0.
        bomExpandResult.addNode(partRoot, false);
        buildTreeNode(null, partRoot, 0);
        Set<Long> treeRootIdSet;
        // Get-or-create of the set of tree roots in which this part BOM appears; it records both
        // the part node's tree and the current node's tree.
        if (bomExpandResult.getPartBomInTrees().containsKey(partRoot.getBomTreeRootId())) {
            treeRootIdSet = bomExpandResult.getPartBomInTrees().get(partRoot.getBomTreeRootId());
        } else {
            treeRootIdSet = new HashSet<>();
            bomExpandResult.getPartBomInTrees().put(partRoot.getBomTreeRootId(), treeRootIdSet);
        }
        treeRootIdSet.add(partNode.getBomTreeRootId());
        treeRootIdSet.add(oldTreeId);
        long bomTreeRootId = partRoot.getBomId();
        // The trailing separator makes the search key and the replaced text cover whole BOM ids,
        // so a prefix of 100@200@ does not occur inside 100@2000@300.
        String oldBomTreePathPrefix = oldBomTreePath + '@';
        String newBomTreePathPrefix = partRoot.getBomId() + "@";
        // Example: old path 100@200 and part BOM 200; a node with path 100@200@300 becomes
        // 200@300, split gives two ids, so its level is 1.
        List<BOMExpandNode> nodes = bomExpandResult.findNodeByTreePath(oldBomTreePathPrefix);
        for (BOMExpandNode node : nodes) {
            String treePath = node.getBomTreePath();
            treePath = treePath.replace(oldBomTreePathPrefix, newBomTreePathPrefix);
            String[] pathBomIds = treePath.split("@");
            node.setPart(true);
            node.setNodeType(11);
            node.setBomTreeRootId(bomTreeRootId);
            node.setBomTreePath(treePath);
            node.setLevel(pathBomIds.length - 1);
        }
    }


    /**
     * Returns false only when the new path repeats a BOM id. Roots take their own BOM id as both
     * path and tree root id; children get their path from appendToParent, which the cycle test
     * then reads.
     */
    private boolean buildTreeNode(BOMExpandNode parentNode, BOMExpandNode node, int level) {
        if (parentNode == null) {
            node.setBomTreeRootId(node.getBomId());
            node.setBomTreePath(String.valueOf(node.getBomId()));
            node.setLevel(level);
            return true;
        }
        node.appendToParent(parentNode, level);
        if (isNest(node.getBomTreePath())) {
            reportBomNest(node.getBomTreePath());
            // Clearing the path and zeroing the root id keeps a cyclic path from being left on the
            // rejected node.
            node.setBomTreePath(null);
            node.setBomTreeRootId(0L);
            return false;
        }
        return true;
    }

    /**
     * Passes the full cyclic path to CalcCheckerHelper, which records a cycle check against the
     * calculation parameter.
     */
    private void reportBomNest(String bomTreePath) {
        CalcCheckerHelper.createCyclePathCheck(standCostCalcParam,bomTreePath);
    }

    /**
     * Splits the path on @ and returns true at the first repeated id; a single-id path is never a
     * nest. Example: 1@2@3@2 returns true when the second 2 is reached. Ids compare as strings,
     * and the path must not be null.
     */
    public static boolean isNest(String bomTreePath) {
        String[] bomIds = bomTreePath.split("@");
        if (bomIds.length > 1) {
            Set<String> bomSet = new HashSet<>(16);
            for (String bomId : bomIds) {
                if (bomSet.contains(bomId)) {
                    return true;
                }
                bomSet.add(bomId);
            }
        }
        return false;
    }

    /**
     * Only the material id is passed, so any node of that material in the result counts, whatever
     * its aux property or configured code.
     */
    public boolean materialIsExpanded(Material material) {
        return bomExpandResult.bomContainsMaterial(material.getMaterialId());
    }

    public BOMExpandDataSet getBomExpandResult() {
        return bomExpandResult;
    }

    /**
     * Acts only when exactly one flag is given: FALSE writes to the server log, and TRUE writes to
     * the business logger when the parameter and its logger exist. With no flag or several flags,
     * nothing is written.
     */
    private void write2Log(String desc, Boolean... isWriteToDb) {
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.FALSE)) {
            logger.info(String.format("BOM展开:%s", desc));
        }
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.TRUE) && standCostCalcParam != null && standCostCalcParam.getBizLogger() != null) {
            standCostCalcParam.getBizLogger().writeInfo(ResManager.loadKDString("BOM展开", "BOMExpand_2", "macc-cad-algox"), desc);
        }
    }

    /**
     * Same flag rules as write2Log, but the catalog serves as the format string for the server log
     * and as the title for the business log.
     */
    private void write2LogCustom(String catalog, String desc, Boolean... isWriteToDb) {
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.FALSE)) {
            logger.info(String.format(catalog, desc));
        }
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.TRUE) && standCostCalcParam != null && standCostCalcParam.getBizLogger() != null) {
            standCostCalcParam.getBizLogger().writeInfo(catalog, desc);
        }
    }

    /**
     * Drops the full data set's maps and then the field itself, so the loaded data can be
     * reclaimed once the result holds the expanded nodes.
     */
    private void clearMap() {
        fullBomExpandDataSet.setCalculateMaterials(null);
        fullBomExpandDataSet.setBomIdAndNodeMap(null);
        fullBomExpandDataSet.setMatKeycolAndNodeMap(null);
        fullBomExpandDataSet.setParentBomIdAndNodeMap(null);
        fullBomExpandDataSet = null;
    }

    /**
     * 保存物料展开记录
     */
    private void saveCalcMatExpandRecord() {
        // Any failure is caught and logged with the cost type id, so a failed record save never
        // aborts a roll-up that has already expanded.
        try {
            // Only one record is written per task: nothing happens when a record is found for the
            // task id.
            boolean exists = QueryServiceHelper.exists("cad_calcmatexpandrecord",
                    new QFilter[]{new QFilter("calctask", "=", standCostCalcParam.getTaskId())});
            if (!exists) {
                DynamicObject successRecord = BusinessDataServiceHelper.newDynamicObject("cad_calcmatexpandrecord");
                successRecord.set("calctask", standCostCalcParam.getTaskId());
                // Counts distinct material ids among non-leaf nodes. Example: a material appearing
                // twice as a parent plus one leaf material gives a count of 1.
                Set<Long> materialIds = bomExpandResult.getNodeList().stream().filter(item->!item.isLeaf()).map(item->item.getMaterial().getMaterialId()).collect(Collectors.toSet());
                successRecord.set("successmatexpandcount",materialIds.size());
                // For current-level calculation, the count is overwritten with the number of
                // distinct scope materials not flagged as purchase-priced.
                if(standCostCalcParam.isCalcCurLevel()){
                    //去除重复物料
                    Set<Long> scopeMaterialIds = new HashSet<>(10);
                    for(Material material : standCostCalcParam.getMaterials()){
                        if(!material.isPurPrice()){
                            scopeMaterialIds.add(material.getMaterialId());
                        }
                    }
                    successRecord.set("successmatexpandcount",scopeMaterialIds.size());
                }
                SaveServiceHelper.save(new DynamicObject[]{successRecord});
            }
        } catch (Exception e) {
            logger.error(String.format("成本类型%s保存卷算bom展开物料数量失败。",standCostCalcParam.getCostTypeId()),e);
        }
    }

    /**
     * Normalises the parameter before loading: fills the material scope if absent, checks the
     * limit, registers keycols and scope strings, optionally locks, moves purchase-priced
     * materials out, adds co-product keycols, sets the hs cost type and, for configured materials,
     * builds configured BOM data per manufacturing org.
     */
    private void preDealCalcData(StandCostCalcParam calcParam){
        // Runs only when the caller supplied no materials. getScopeTypeAndMaterials returns
        // exactly one entry, so the loop sets the scope type and material list once.
        if(CadEmptyUtils.isEmpty(calcParam.getMaterials())){
            Map<Integer, List<Material>> scopeTypeAndMaterials = getScopeTypeAndMaterials(calcParam.getCostTypeId(),
                    calcParam.getScopetype(),
                    calcParam.getMatEntryInfos(),
                    calcParam.getMatGroupStd(),
                    calcParam.isConfigMat(),
                    calcParam.getCalcDate(),calcParam.isStartBomRuleCalc());
            for(Map.Entry<Integer, List<Material>> entry : scopeTypeAndMaterials.entrySet()){
                calcParam.setScopetype(entry.getKey());
                calcParam.setMaterials(entry.getValue());
            }
        }
        // Defaults the app number, which checkLock uses as part of the lock key.
        if(calcParam.getAppNum() == null){
            calcParam.setAppNum("sca");
        }
        // 获取系统参数默认为100000
        int calcLimitSize = CadBgParamUtils.getCadParamForInt("calcLimitSize",
                100000);
        // 判断卷算数量是超过上限, 超过不能卷算
        if (isExceedLimitMat(calcParam.getMaterials().size(), calcLimitSize)) {
            // The count is taken before purchase-priced materials are removed and co-products
            // added; it throws only when the size is strictly above the limit, so exactly 100000
            // passes with the default.
            throw new KDBizException(String.format(ResManager
                    .loadKDString("当前指定卷算的物料超过%s个，请重新选择", "BOMExpand_4", "macc-cad-algox"),
                    calcLimitSize));
        }
        // Filled by setCalcMaterialInfos only when configured materials are calculated; it maps
        // material id to the configured code ids found in scope.
        Map<Long, List<Long>> matConfigCodeIdMap = new HashMap<>(16);
        List<String> wizardMatScopInfos = new ArrayList<>(10);
        // Appends to the parameter's own keycols list and track-number map in place, and fills the
        // two local collections.
        setCalcMaterialInfos(calcParam.getMaterials(),calcParam.getKeycols(),
                calcParam.getMatConfigCodeTrackNumMap(),wizardMatScopInfos,
                matConfigCodeIdMap,calcParam.isConfigMat());
        calcParam.setWizardMatScopInfos(wizardMatScopInfos);
        // Built from the full material list, before purchase-priced materials are taken out below.
        calcParam.setCheckSuccessProducts(getCalcMatKeycols(calcParam.getMaterials()));
        // Locking happens only for check type 1; checkLock also returns early for scope type 0, or
        // when neither current-level nor track calculation is set.
        if (calcParam.getCheckType() == 1) {
            checkLock(calcParam.getCostTypeId(),calcParam.getKeycols(),calcParam.getScopetype(),calcParam.isCalcCurLevel(),calcParam.isTrackCalc(),
                    calcParam.getAppNum());
        }
        // Scope strings pass through a HashSet, so duplicates collapse before the record update.
        StdCalculateHelper.updateRecordMatInfoBeforeCalc(calcParam.getTaskId(), calcParam.getCheckTaskId(), calcParam.getScopetype(),
                new HashSet<String>(wizardMatScopInfos));
        //获取交互式配置参数
        int defaultConfigParam = CadBgParamUtils.getCadParamForInt("getDefaultConfig",0);
        //接口获取默认配置号
        calcParam.setGetDefaultConfig(defaultConfigParam==1&&!calcParam.isTrackCalc()&&calcParam.isCalcCurLevel());
        // In non-track calculation, purchase-priced materials move from the material list to
        // calcPurMaterials by keycol; the iterator's remove avoids
        // ConcurrentModificationException. Track calculation keeps them in the list.
        if(!calcParam.isTrackCalc()){
            Iterator<Material> materialIterator = calcParam.getMaterials().iterator();
            while (materialIterator.hasNext()){
                Material material = materialIterator.next();
                if(material.isPurPrice()){
                    calcParam.getCalcPurMaterials().add(material.getKeycol());
                    materialIterator.remove();
                }
            }
        }
        //将协同物料加入待卷算列表
        List<String> copEntryMaterialKeycols = getCoMaterialKeycols(calcParam);
        // Co-product keycols are added after checkLock, so any lock covers only the scope keycols.
        calcParam.setCoByMaterialKeycols(copEntryMaterialKeycols);
        calcParam.getKeycols().addAll(copEntryMaterialKeycols);

        // prepareData passes the field itself as calcParam, so reading the field here addresses
        // the same parameter.
        List<Long> hsCostTypes = kd.macc.cad.common.helper.CostTypeHelper.getHsCostByMn(standCostCalcParam.getCostTypeId());
        if (!CadEmptyUtils.isEmpty(hsCostTypes)) {
            calcParam.setHsCostTypeId(hsCostTypes.get(0));
        }
        // The remaining steps only apply to configured materials.
        if(!calcParam.isConfigMat()){
            return;
        }

        // Steps depend on each other: product orgs narrow the BOM query, the resulting
        // org-to-material map is joined with configured codes, and both maps drive
        // dealConfigBomStruct.
        Set<Long> productOrgs = StdCalculateHelper.getProductOrgsByImitateCostType(standCostCalcParam.getCostTypeId(),standCostCalcParam.getCalcDate());
        Map<Long, List<Long>> manuOrgMatMap = getManuOrgMatsByBom(standCostCalcParam.getBomRuleSetting(), productOrgs,
                matConfigCodeIdMap);
        Map<Long, List<Long>> manuOrgConfigCodeMap = getManuOrgConfigCodeMap(matConfigCodeIdMap, manuOrgMatMap);
        //选配bom结构处理
        dealConfigBomStruct(calcParam, manuOrgMatMap, manuOrgConfigCodeMap);

    }

    /**
     * Strictly greater than the limit counts as exceeding; equal does not.
     */
    private Boolean isExceedLimitMat(int count, int calcLimitSize) {
        if (count > calcLimitSize) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }


    /**
     * Joins org-to-material with material-to-config-codes. Example: org 1 has materials m1 and m2,
     * m1 has codes c1 and c2, m2 has none, so org 1 gets [c1, c2]. Orgs with no matching material
     * get no key, and either input being empty gives an empty map.
     */
    private Map<Long, List<Long>> getManuOrgConfigCodeMap(
            Map<Long, List<Long>> matConfigCodeIdMap,
            Map<Long, List<Long>> manuOrgMatMap) {
        Map<Long, List<Long>> manuOrgConfigCodeMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(matConfigCodeIdMap) || CadEmptyUtils.isEmpty(manuOrgMatMap)) {
            return manuOrgConfigCodeMap;
        }
        // Each material appears under at most one org, because getManuOrgMatsByBom keeps only a
        // material's first row.
        for (Map.Entry<Long, List<Long>> entry : manuOrgMatMap.entrySet()) {
            Long manuOrg = entry.getKey();
            List<Long> matIds = entry.getValue();
            for (Long matId : matIds) {
                if (!matConfigCodeIdMap.containsKey(matId)) {
                    continue;
                }
                manuOrgConfigCodeMap.computeIfAbsent(manuOrg, p -> new ArrayList<>())
                        .addAll(matConfigCodeIdMap.get(matId));
            }
        }
        return manuOrgConfigCodeMap;
    }

    /**
     * 通过物料清单获取生产组织-物料的映射关系
     */
    private Map<Long, List<Long>> getManuOrgMatsByBom(Long bomRuleSettingId,
                                                      Set<Long> productOrgs,
                                                      Map<Long, List<Long>> matConfigCodeIdMap) {
        // Without a rule setting, the result is empty, so no org gets configured BOM work.
        Map<Long, List<Long>> manuOrgMatMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(bomRuleSettingId)) {
            return manuOrgMatMap;
        }
        DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(bomRuleSettingId);
        String entity = bomRuleSettingObj.getString("srcbom");
        String filterStr = bomRuleSettingObj.getString("filter_tag");
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        List<QFilter> filterList = new ArrayList<>(10);
        // The saved filter is built against the cad_costbom metadata, whichever entity srcbom
        // names; with no filter rows it adds nothing.
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType("cad_costbom");
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            filterBuilder.buildFilter();
            filterList.add(filterBuilder.getQFilter());
        }
        String orgField = "manuorg";
        String matField = "material";
        // For pdm_mftbom the org comes from createorg and the material from its master id; any
        // other source uses manuorg and material.
        if ("pdm_mftbom".equals(entity)) {
            orgField = "createorg";
            matField = "material.masterid";
        }
        QFilter orgFilter = new QFilter(orgField, "in", productOrgs);
        filterList.add(orgFilter);
        // The key set is filled only for configured materials, which preDealCalcData has ensured
        // before calling here.
        filterList.add(new QFilter(matField,"in",matConfigCodeIdMap.keySet()));

        filterList.add(new QFilter("enable", "=", "1"));
        filterList.add(new QFilter("status", "=", "C"));

        DynamicObjectCollection entryEntitys = bomRuleSettingObj.getDynamicObjectCollection("entryentity");
        // The sort starts with ctrlstrategy descending, and each rule entry with a field is
        // appended after a comma. Example: entries version asc and createtime desc give
        // ctrlstrategy desc,version asc,createtime desc.
        StringBuilder orderStr = new StringBuilder();
        orderStr.append("ctrlstrategy desc");
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject dynamicObject = entryEntitys.get(i);
            String srcfield = dynamicObject.getString("srcfield");
            String sequence = dynamicObject.getString("sequence");
            if (CadEmptyUtils.isEmpty(srcfield)) {
                continue;
            }
            if (CadEmptyUtils.isEmpty(orderStr.toString())) {
                orderStr.append(srcfield);
                orderStr.append(" ");
                orderStr.append(sequence);
            } else {
                orderStr.append(",");
                orderStr.append(srcfield);
                orderStr.append(" ");
                orderStr.append(sequence);
            }
        }
        // Only audited, enabled BOMs of the product orgs and scoped materials are read, in the
        // order built above.
        DataSet bomDataSet = QueryServiceHelper.queryDataSet("getManuOrgByBom", entity,
                orgField + ",auxproperty,configuredcode," + matField,
                filterList.toArray(new QFilter[0]), orderStr.toString());
        // The first row per material wins, so the sort order decides which org a material is
        // assigned to. Rows without an org are skipped before the material is marked, so a later
        // row with an org can still claim it.
        Set<Long> existMats = new HashSet<>(100);
        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            Long org = row.getLong(orgField);
            if (CadEmptyUtils.isEmpty(org)) {
                continue;
            }
            long material = row.getLong(matField);
            if (existMats.contains(material)) {
                continue;
            }
            existMats.add(material);
            manuOrgMatMap.computeIfAbsent(org, p -> new ArrayList<>()).add(row.getLong(matField));
        }
        return manuOrgMatMap;
    }

    /**
     * Takes batch locks on the scope keycols under the stdcalc prefix, per cost type and app
     * number. If some keys are locked elsewhere, it describes those materials, releases this batch
     * and throws; otherwise the locks stay held on return.
     */
    private void checkLock(Long costTypeId, List<String> keycols, int scopeType,
                           Boolean calcCurLevel, Boolean trackCalc,
                           String appNum) {
        // Scope type 0 never locks here.
        if (scopeType == 0) {
            return;
        }
        if (!calcCurLevel && !trackCalc) {
            return;
        }
        // The keycols list is copied into a set, so duplicate keycols request one lock.
        RedisBatchLock redisBatchLock = new RedisBatchLock("stdcalc",
                costTypeId, new HashSet<String>(keycols), appNum);
        redisBatchLock.lock();
        Set<String> lockFailedKeys = redisBatchLock.getLockFailedKeys();
        //准确的记录被互斥的物料
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(lockFailedKeys);
        // Only a non-empty description list aborts; failed keys that match no material row do not
        // stop the calculation.
        String lockMsg = "";
        while (bomMatDataSetByKeyCol.hasNext()) {
            Row row = bomMatDataSetByKeyCol.next();
            String matnumber = row.getString("matnumber");
            String matname = row.getString("matname");
            String auxproperty = row.getString("auxproperty");
            String configuredcodenum = row.getString("configuredcodenum");
            String msg = "";
            // The message form depends on which of aux property and configured code are present;
            // several materials are joined with the Chinese enumeration comma.
            if (!CadEmptyUtils.isEmpty(auxproperty) && !CadEmptyUtils.isEmpty(configuredcodenum)) {
                msg = String.format(ResManager
                                .loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性id：%3$s；配置号：%4$s】",
                                        "BOMExpand_5", "macc-cad-algox"), matnumber, matname,
                        auxproperty, configuredcodenum);
            } else if (!CadEmptyUtils.isEmpty(auxproperty)) {
                msg = String.format(ResManager
                                .loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性id：%3$s】",
                                        "BOMExpand_6", "macc-cad-algox"),
                        matnumber, matname, auxproperty);
            } else if (!CadEmptyUtils.isEmpty(configuredcodenum)) {
                msg = String.format(ResManager
                                .loadKDString("物料【编号：%1$s；名称：%2$s；配置号：%3$s】",
                                        "BOMExpand_7", "macc-cad-algox"), matnumber,
                        matname, configuredcodenum);
            } else {
                msg = String.format(ResManager
                                .loadKDString("物料【编号：%1$s；名称：%2$s】", "BOMExpand_8",
                                        "macc-cad-algox"), matnumber, matname);
            }
            if (CadEmptyUtils.isEmpty(lockMsg)) {
                lockMsg = msg;
            } else {
                lockMsg += "、" + msg;
            }
        }
        if (!CadEmptyUtils.isEmpty(lockMsg)) {
            String errorMsg = ResManager
                    .loadKDString("%1$s正在进行卷算，请稍后再执行。", "BOMExpand_9",
                            "macc-cad-algox");
            // Unlocks before throwing, so keys this call did acquire are not left held.
            redisBatchLock.unlock();
            logger.info(String.format(errorMsg, lockMsg));
            throw new KDBizException(String.format(errorMsg, lockMsg));
        }
    }



    /**
     * Two modes. In default-config mode, each org's materials get material-only keycols; those
     * keys leave calcPurMaterials, and the org's default config codes are fetched and turned into
     * BOM data sets. In track mode, each org's configured codes fetch BOM JSON strings that are
     * stored per org. Otherwise nothing is done.
     */
    private void dealConfigBomStruct(StandCostCalcParam calcParam,
                                     Map<Long, List<Long>> manuOrgMatMap,
                                     Map<Long, List<Long>> manuOrgConfigCodeMap) {
        if(calcParam.isGetDefaultConfig()&&calcParam.isConfigMat()){
            for (Map.Entry<Long, List<Long>> entry : manuOrgMatMap.entrySet()) {
                Long manuOrg = entry.getKey();
                List<Long> materialIds = entry.getValue();
                List<String> defaultConfigKeycols = new ArrayList<>(10);
                for(Long materialId : materialIds){
                    Map<String,Object> values = new HashMap<>(5);
                    values.put("material",materialId);
                    // Only the material id goes into the key, so the keycol carries no aux
                    // property or configured code.
                    String calcKey = CalcKeyHelper.getCalcKey(values,new ArrayList<>(),true).getKeycol();
                    defaultConfigKeycols.add(calcKey);
                }
                calcParam.getDefaultConfigKeycols().addAll(defaultConfigKeycols);

                // The test runs on the list accumulated across orgs after this org's keys are
                // added, so it throws only when no org so far produced a key.
                if (CadEmptyUtils.isEmpty(calcParam.getDefaultConfigKeycols())) {
                    throw new KDBizException(ResManager
                            .loadKDString("没有需要计算的配置件。 ", "BOMExpand_11",
                                    "macc-cad-algox"));
                }
                // A removal through the list's remove method, so each default-config key stops
                // being treated as purchase-priced.
                defaultConfigKeycols.forEach(calcParam.getCalcPurMaterials()::remove);
                getConfigBomInfoJsStrExt(calcParam, manuOrg, new HashSet<>(materialIds), calcParam
                        .getCalcDate());
            }
        }else if(calcParam.isTrackCalc()){
            //追溯卷算配置件的bom
            Set<Long> failMatIds = Sets.newHashSetWithExpectedSize(16);
            // Track mode: failed material ids collect across all orgs and are reported once after
            // the loop.
            for (Map.Entry<Long, List<Long>> entry : manuOrgConfigCodeMap.entrySet()) {
                Long manuOrg = entry.getKey();
                List<Long> configCodeIds = entry.getValue();

                List<String> configBomInfoJsStr = kd.macc.cad.common.helper.StdCalculateHelper.getConfigBomInfoJsStrNew(manuOrg,
                        configCodeIds, calcParam.getCalcDate(),false,failMatIds);
                // The stored JSON strings are keyed by org; an org appearing again would replace
                // its earlier list.
                calcParam.getManuOrgConfigBomInfoJsStrList().put(manuOrg, configBomInfoJsStr);
            }
            if(failMatIds.size()>0){
                logErrorMaterialInfoForConfig(failMatIds,
                        ResManager.loadKDString("物料[%s]没有获取到选配清单。", "BOMExpand_12", "macc-cad-algox"));
            }
        }
    }

    /**
     * 获取卷算的物料 由于之前还没有调用获取配置物料的接口，所以没有获取带有配置属性的keycol
     */
    private List<String> getCalcMatKeycols(List<Material> materials) {
        if (CadEmptyUtils.isEmpty(materials)) {
            return new ArrayList<>();
        }
        // Without a track number the material's own keycol is used. With one, a key is built from
        // material, configured code and lot, plus aux property only when aux is used and affects
        // price; track number and project stay out of the key.
        List<String> calcMatKeycols = new ArrayList<>(10);
        for (Material material : materials) {
            long tracknumber = material.getTracknumber();
            if (CadEmptyUtils.isEmpty(tracknumber)) {
                calcMatKeycols.add(material.getKeycol());
                continue;
            }
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", material.getMaterialId());
            keycolMap.put("configuredcode", material.getConfiguredcode());
            keycolMap.put("lot", material.getLot());
            if (material.isIsuseauxpty() && material.isAffectPrice()) {
                keycolMap.put("auxproperty", material.getMaterialAuxPropId());
            }
            String keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();
            calcMatKeycols.add(keycol);
        }
        return calcMatKeycols;
    }

    private void setCalcMaterialInfos(List<Material> materials,List<String> keycols,
                                      Map<String, Set<Long>> matConfigCodeTrackNumMap,
                                      List<String> wizardMatScopInfos,
                                      Map<Long, List<Long>> matConfigCodeIdMap, Boolean configMat) {
        // Null or empty material lists leave all four output collections unchanged.
        if (CadEmptyUtils.isEmpty(materials)) {
            return;
        }
        for (Material material : materials) {
            Long matId = material.getMaterialId();
            Long auxpty = material.getMaterialAuxPropId();
            Long configuredCodeId = material.getConfiguredcode();
            // 追踪号
            Long trackNumberId = material.getTracknumber();
            Long projectId = material.getProject();
            String lot = material.getLot();//批号
            String matcalcprop = material.getMaterialAttr();

            // A single space marks that no track keycol applies; it ends up as the last field of
            // the scope string.
            String configKeycolForTrack = " ";
            // 卷算范围中物料的keycol 如果存在物料的编码DADFAF1231235的配置属性为3，并配置属性追踪号9221,
            // 则会出现的情况是物料编码DADFAF1231235的配置属性为3，并配置属性配置号100
            // 为了防止物料追踪号被卷算后，影响物料配置属性为3的此物料卷算，则加上这个数据。
            // 并会保存到卷算核算范围的keycol中。
            if (!CadEmptyUtils.isEmpty(trackNumberId)) {
                // Tracked materials register a keycol built only from material and configured
                // code, so every track number of one configured material shares a key.
                Map<String, Object> values = new HashMap<>(16);
                values.put("material", material.getMaterialId());
                values.put("configuredcode", material.getConfiguredcode());
                Keycol calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true);
                configKeycolForTrack = calcKey.getKeycol();
                keycols.add(configKeycolForTrack);
            } else {
                keycols.add(material.getKeycol());
            }
            // 有追踪号从追踪号找物料 没有追踪号 从配置号中找物料
            if (!CadEmptyUtils.isEmpty(trackNumberId)) {
                // The track map groups track numbers under that shared config keycol.
                matConfigCodeTrackNumMap.computeIfAbsent(configKeycolForTrack, p -> new HashSet<>()).add(trackNumberId);
            } else if (!CadEmptyUtils.isEmpty(configuredCodeId)) {
                // Without a track number but with a configured code, the material's own keycol is
                // registered, with the same empty track value added to its set.
                matConfigCodeTrackNumMap.computeIfAbsent(material.getKeycol(), p -> new HashSet<>())
                        .add(trackNumberId);
            }
            if (configMat) {
                // Every scoped material adds its configured code id, so one material id can map to
                // several codes.
                matConfigCodeIdMap.computeIfAbsent(matId, p -> new ArrayList<>()).add(configuredCodeId);
            }

            // 把卷算核算范围保存起来
            String matInfoStr = matId + "@" + auxpty + "@" + configuredCodeId + "@" + trackNumberId + "@" + lot + "@" + projectId + "@" + matcalcprop
                    + "@" + material.getKeycol() + "@" + configKeycolForTrack;
            // Nine @-separated fields in fixed order: material, aux property, configured code,
            // track number, lot, project, calc attribute, own keycol, track keycol.
            wizardMatScopInfos.add(matInfoStr);
        }
    }

    /**
     * 从物料keycol中获取物料id
     */
    private Set<Long> getMaterialIds(List<String> keycols) {
        // Resolves keycols through cad_keycol; keycols with no row contribute nothing, and
        // duplicates collapse in the set.
        Set<Long> materialIds = new HashSet<>(10);
        QFilter filter = new QFilter("keycol", "in", keycols);
        DynamicObjectCollection keycolObjs = QueryServiceHelper.query("cad_keycol", "material", new QFilter[]{filter});
        for (DynamicObject keycolObj : keycolObjs) {
            long material = keycolObj.getLong("material");
            materialIds.add(material);
        }
        return materialIds;
    }

    /**
     * Two queries: bom settings of this cost type whose keycol is in scope and whose BOM is an
     * audited, enabled co-product BOM, then the co-product entry keycols of those cost BOMs. It
     * must run after keycols are filled, and the same keycol can come back more than once.
     * The rows of both queries also fill the parameter's co-product maps, before the checks read them.
     */
    private List<String> getCoMaterialKeycols(StandCostCalcParam calcParam){
        //获取协同物料信息
        QFilter filter = new QFilter("costtype", "=", calcParam.getCostTypeId());
        filter.and(new QFilter("keycol", "in", calcParam.getKeycols()));
        QFilter bomFilter = new QFilter("bom.iscoproduct", "=", "1");
        bomFilter.and("status", "=", "C");
        bomFilter.and("enable", "=", "1");
        DynamicObjectCollection bomSettingInfoList = QueryServiceHelper.query("cad_bomsetting",
                "keycol,bom", new QFilter[]{filter,bomFilter});
        // bomFilter is reassigned here to select those BOMs by id for the second query.
        List<Object> bomIds = DynamicObjectHelper.getFieldList(bomSettingInfoList, "bom");
        bomFilter = new QFilter("id", "in", bomIds);
        List<String> coMaterialKeycols = new ArrayList<>(10);
        DynamicObjectCollection bomInfoList = QueryServiceHelper.query("cad_costbom",
                "id,copentry.copentrykeycol copentrykeycol,copentry.copentrymaterial.masterid copentrymaterialid,"
                        + "copentry.copentryqty copentryqty",new QFilter[]{bomFilter});
        for(DynamicObject dynamicObject : bomInfoList){
            coMaterialKeycols.add(dynamicObject.getString("copentrykeycol"));
        }
        setMainAndCoByProductMaps(calcParam, bomSettingInfoList, bomInfoList, coMaterialKeycols);
        return coMaterialKeycols;
    }

    /**
     * Main product keycol -> co-product keycol -> quantity, from the co-product entries of the main
     * products' co-product BOMs, sorted as NewStdCalculateHelper sorts co-products: one with its own
     * audited, enabled BOM setting has a BOM, one set up as purchase-priced (calc property B) takes
     * its purchase price, the rest are without BOM.
     */
    private void setMainAndCoByProductMaps(StandCostCalcParam calcParam, DynamicObjectCollection bomSettingInfoList,
                                           DynamicObjectCollection bomInfoList, List<String> coMaterialKeycols) {
        QFilter filter = new QFilter("costtype", "=", calcParam.getCostTypeId());
        Set<Long> materialIdsWithBom = NewStdCalculateHelper.getMaterialIdsWithBom(filter, bomInfoList);
        QFilter purFilter = new QFilter("keycol", "in", coMaterialKeycols);
        purFilter.and("status", "=", "C");
        purFilter.and("matcalcprop", "=", "B");
        Set<String> purPriceKeycols = new HashSet<>(10);
        for (DynamicObject purSetting : QueryServiceHelper.query("cad_bomsetting", "keycol", new QFilter[]{filter, purFilter})) {
            purPriceKeycols.add(purSetting.getString("keycol"));
        }
        for (DynamicObject bomSetting : bomSettingInfoList) {
            String mainKeycol = bomSetting.getString("keycol");
            for (DynamicObject bomInfo : bomInfoList) {
                String coKeycol = bomInfo.getString("copentrykeycol");
                if (bomInfo.getLong("id") != bomSetting.getLong("bom") || CadEmptyUtils.isEmpty(coKeycol)) {
                    continue;
                }
                if (materialIdsWithBom.contains(bomInfo.getLong("copentrymaterialid"))) {
                    List<String> coKeycols = calcParam.getMainAndCoByProductWithBomMap().computeIfAbsent(mainKeycol, k -> new ArrayList<>());
                    if (!coKeycols.contains(coKeycol)) {
                        coKeycols.add(coKeycol);
                        calcParam.getCoByProductWithBom().add(coKeycol);
                    }
                } else {
                    Map<String, Map<String, BigDecimal>> map = purPriceKeycols.contains(coKeycol)
                            ? calcParam.getMainAndCoByProductWithPurPriceMap() : calcParam.getMainAndCoByProductWithOutBomMap();
                    map.computeIfAbsent(mainKeycol, k -> new HashMap<>()).put(coKeycol, bomInfo.getBigDecimal("copentryqty"));
                }
            }
        }
    }

    /**
     * 批量获取默认配置号
     */
    private void getConfigBomInfoJsStrExt(StandCostCalcParam calcParam, Long manuOrg, Set<Long> materialIds, Date calcDate) {
        // An empty set skips the remote call entirely.
        if(CadEmptyUtils.isEmpty(materialIds)){
            return;
        }
        // One request object per material, each tagged with the same manufacturing org.
        JSONArray array = new JSONArray();
        for(Long materialId : materialIds){
            JSONObject json = new JSONObject();
            json.put("material",materialId);
            json.put("org",manuOrg);
            array.add(json);
        }

        // Materials the service answered for, and the non-empty config code ids it returned.
        Set<Long> hasConfigMaterialId = Sets.newHashSetWithExpectedSize(16);
        List<Long> configCodeIds = new ArrayList<>();
        try {
            logger.info("调用接口，获取默认配置号开始。参数：生产组织：{}，物料：{}。",manuOrg,materialIds);
            // The request is sent as JSON text and the response read as JSON; a missing data array
            // returns early, so no missing materials are reported in that case.
            String jsonObjectString = (String) DispatchServiceHelper.invokeService("zhny.mmc.pdm.servicehelper", "pdm",
                    "ConfigCodeSearchService", "getDefaultConfigCode",
                    new Object[]{array.toString()});
            logger.info("调用接口，获取默认配置号结束。接口返回结果：{}",jsonObjectString);
            JSONObject jsonObject = JSONObject.parseObject(jsonObjectString);
            JSONArray configList = (JSONArray)jsonObject.get("data");
            if(configList == null){
                return;
            }
            for (int i = 0; i < configList.size(); i++) {
                JSONObject config = (JSONObject) configList.get(i);
                Long configId = (Long) config.get("id");
                //物料id,配置号
                hasConfigMaterialId.add(config.getLong("material"));
                // A material is recorded as answered even when its config id is empty, so it is
                // not reported as missing though it contributes no code.
                if (CadEmptyUtils.isEmpty(configId)) {
                    continue;
                }
                configCodeIds.add(configId);
            }
            logger.info("调用接口，获取默认配置号完成。配置号：{}",configCodeIds);
        }catch (NumberFormatException e) {
            logger.error("调用接口，获取默认配置号失败。",e);
            throw new KDBizException(ResManager.loadKDString("调用获取默认配置号接口失败", "BOMExpand_13", "macc-cad-algox"));
        }

        // 再次判断是否都去到了配置号
        materialIds.removeAll(hasConfigMaterialId);
        // materialIds is the caller's fresh HashSet copy, so the removeAll above leaves the
        // org-to-material map intact.
        logger.info("BOMExpand hasConfigMaterialId:{}",hasConfigMaterialId);
        logger.info("BOMExpand materialIds:{}",materialIds);

        // Whatever remains got no default configuration code and is logged by number and name.
        if (!materialIds.isEmpty()) {
            // 记录没有配置号的物料
            logErrorMaterialInfoForConfig(materialIds,
                    ResManager.loadKDString("物料[%s]没有获取到默认配置号。", "BOMExpand_14", "macc-cad-algox"));
        }

        if (CadEmptyUtils.isEmpty(configCodeIds)) {
            return;
        }
        // More codes than the configured maximum (20000 by default) stops the roll-up; exactly the
        // maximum passes.
        int configBomMaxSize = CadBgParamUtils.getCadParamForInt("configBomMaxSize", 20000);
        if (configCodeIds.size() > configBomMaxSize) {
            throw new KDBizException(ResManager
                    .loadKDString("当前卷算物料获取默认的配置号超过%s个，请重新选择。", "BOMExpand_15", "macc-cad-algox", configBomMaxSize));
        }
        logger.info("获取配置bom总数量,{}",configCodeIds.size());
        Set<Long> failMatId = Sets.newHashSetWithExpectedSize(16);
        // 批次计数
        int[] count = {1};
        // Setting null first makes the first non-empty batch result start the org's data set, and
        // it replaces any data set left from an earlier call for the same org.
        calcParam.getManuOrgConfigBomInfoDataSet().put(manuOrg,null);
        // 获取单次查询配置BOM的条数
        int partitionSize = CadBgParamUtils.getCadParamForInt("configBomPartitionSize", 200);
        // Guava splits the codes into batches of the configured size. Example: 450 codes with the
        // default 200 give batches of 200, 200 and 50, so three service calls. The one-element
        // array lets the lambda advance the batch number.
        Lists.partition(configCodeIds, partitionSize).forEach(configCodeIdSubList -> {
            logger.info("解析第{}批bom结构开始。", count[0]);
            List<String> configBomInfoJsStrExts = kd.macc.cad.common.helper.StdCalculateHelper.getConfigBomInfoJsStrNew(manuOrg, configCodeIdSubList, calcDate,false,failMatId);
            for(String configBomInfoJsStrExt : configBomInfoJsStrExts){
                if(CadEmptyUtils.isEmpty(configBomInfoJsStrExt)){
                    continue;
                }
                //将字符串转化为临时表,保存
                List<Object[]> objects = AnalysisBOMStructHelper.analysisBOMResultExt(calcParam, configBomInfoJsStrExt);
                DataSet configBomDataSet = AnalysisBOMStructHelper.createConfigBomDataSet(objects);
                //合并数据,按生产组织区分,暂时去重
                if(calcParam.getManuOrgConfigBomInfoDataSet().get(manuOrg) == null){
                    // The first data set gets distinct; later ones are added with union, which
                    // does not remove duplicates.
                    calcParam.getManuOrgConfigBomInfoDataSet().put(manuOrg,configBomDataSet.distinct());
                }else{
                    DataSet dataSet = calcParam.getManuOrgConfigBomInfoDataSet().get(manuOrg).union(configBomDataSet);
                    calcParam.getManuOrgConfigBomInfoDataSet().put(manuOrg,dataSet);
                }
            }
            logger.info("解析第{}批bom结构结束。", count[0]);
            count[0]++;
        });

        // Failures from all batches are reported together after the last batch.
        if(failMatId.size()>0){
            logErrorMaterialInfoForConfig(failMatId,
                    ResManager.loadKDString("物料[%s]没有获取到选配清单。", "BOMExpand_12", "macc-cad-algox"));
        }
    }

    /**
     * 记录卷算物料不存在选配清单
     */
    private void logErrorMaterialInfoForConfig(Set<Long> materialIds,String msg){
        // Looks up number and name for each id and joins them as number/name with the Chinese
        // enumeration comma, e.g. M01/Bolt、M02/Nut, then fills the single %s in msg.
        QFilter qf = new QFilter("id", "in", materialIds);
        DataSet ds = QueryServiceHelper.queryDataSet("macc-cad.BOMExpand","bd_material",
                "number,name",
                qf.toArray(), null);
        StringBuilder matMsg = new StringBuilder();
        while (ds.hasNext()) {
            Row row = ds.next();
            String number = row.getString("number");
            String name = row.getString("name");
            if (matMsg.length() == 0) {
                matMsg.append(number).append('/').append(name);
            } else {
                matMsg.append('、').append(number).append('/').append(name);
            }
        }
        logger.info("调用接口，获取默认配置号完成。物料：{}，没有获取到选配清单。",matMsg);
        // The TRUE flag sends this only to the business logger under the default-config catalog;
        // the server log line above is written separately.
        write2LogCustom(ResManager.loadKDString("默认配置号卷算", "BOMExpand_16",
                        "macc-cad-algox"),
                String.format(msg, matMsg),Boolean.TRUE);

    }


    /**
     * Returns exactly one entry keyed by the given scope type. Only scope type 1 collects
     * materials, from explicit entries and from material groups; any other type maps to an empty
     * list.
     */
    private Map<Integer, List<Material>> getScopeTypeAndMaterials(Long costTypeId, int scopeType, List<String> matEntryInfos,
                                                                  Long matGroupStd, Boolean configMat, Date calcDate,Boolean startRuleCalc) {
        Map<Integer, List<Material>> scopeTypeAndMaterials = new HashMap<>(16);
        List<Material> materials = new ArrayList<>(200);
        // Explicit entries and group-derived materials are concatenated without removing
        // duplicates.
        if (scopeType == 1) { //0：按卷算范围，1：按物料
            materials.addAll(getMaterials(matEntryInfos));
            materials.addAll(getMaterialByGroupIds(costTypeId, matEntryInfos, matGroupStd, configMat, calcDate,startRuleCalc));
        }
        scopeTypeAndMaterials.put(scopeType, materials);
        return scopeTypeAndMaterials;
    }

    //获取物料信息
    private List<Material> getMaterials(List<String> matEntryInfos){
        // Each entry is @-separated: material id, aux property, configured code, track number,
        // project, lot, calc attribute, then a group id read by getMaterialByGroupIds. Example:
        // 12@@@@@LOT1@B gives material 12 with lot LOT1, purchase-priced, with no aux property.
        List<Material> materials = new ArrayList<>(matEntryInfos.size());
        if (CadEmptyUtils.isEmpty(matEntryInfos)) {
            return materials;
        }
        for (String matEntryInfo : matEntryInfos) {
            // Indexing up to position 6 relies on the entry still having seven fields after
            // String.split drops trailing empty ones.
            String[] split = matEntryInfo.split("@");
            if (CadEmptyUtils.isEmpty(split[0])) {
                continue;
            }
            Material material = new Material();
            material.setMaterialId(Long.parseLong(split[0]));
            // A present aux property also sets both aux flags, so the keycol built below includes
            // it.
            if (!CadEmptyUtils.isEmpty(split[1])) {
                material.setIsuseauxpty(true);
                material.setAffectPrice(true);
                material.setMaterialAuxPropId(Long.parseLong(split[1]));
            }
            if (!CadEmptyUtils.isEmpty(split[2])) {
                material.setConfiguredcode(Long.parseLong(split[2]));
            }
            if (!CadEmptyUtils.isEmpty(split[3])) {
                material.setTracknumber(Long.parseLong(split[3]));
            }
            if (!CadEmptyUtils.isEmpty(split[4])) {
                material.setProject(Long.parseLong(split[4]));
            }
            if (!CadEmptyUtils.isEmpty(split[5])) {
                material.setLot(split[5]);
            }
            String matcalcprop = split[6];
            // Attribute B marks the material as purchase-priced; preDealCalcData later moves such
            // materials out in non-track calculation.
            if ("B".equals(matcalcprop)) {
                material.setPurPrice(Boolean.TRUE);
            }
            material.setMaterialAttr(matcalcprop);
            // Called after all fields are set, since the keycol is derived from them.
            material.setKeycol();
            materials.add(material);
        }
        return materials;
    }

    //通过物料分组获取物料
    private List<Material> getMaterialByGroupIds(Long costTypeId, List<String> matEntryInfos, Long matGroupStdId, Boolean configMat, Date calcDate, Boolean startRuleCalc) {
        // Entries without a group id are ignored; the groups' classified materials are filtered by
        // configuration property and converted to master ids before either branch builds
        // materials.
        List<Material> materials = new ArrayList<>();
        if (CadEmptyUtils.isEmpty(matEntryInfos)) {
            return materials;
        }
        DynamicObject matGroupStd = BusinessDataServiceHelper.loadSingleFromCache(matGroupStdId, "bd_materialgroupstandard");
        DynamicObjectCollection matGroupItems = new DynamicObjectCollection();
        List<Long> matGroupIds = new ArrayList<>(10);
        // Only field 7 of each entry is read here, the group id.
        for (String matEntryInfo : matEntryInfos) {
            String[] split = matEntryInfo.split("@");
            if (CadEmptyUtils.isEmpty(split[7])) {
                continue;
            }
            matGroupIds.add(Long.parseLong(split[7]));
        }
        DynamicObject[] dyos = BusinessDataServiceHelper.load(matGroupIds.toArray(), EntityMetadataCache.getDataEntityType("bd_materialgroup"));
        matGroupItems.addAll(Arrays.asList(dyos));
        if (CadEmptyUtils.isEmpty(matGroupItems)) {
            return materials;
        }
        // Classified under the given group standard; the false argument is passed through as it
        // is.
        Set<Long> classifiedMaterialIds = MaterialGroupHelper.getClassifiedMaterialId(matGroupItems, false, matGroupStd);
        // Replaces the set with master ids of the materials that pass the configuration-property
        // filter.
        classifiedMaterialIds = getDetailMatIds(classifiedMaterialIds, configMat);
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("status", "=", "C");
        QFilter matFilter = new QFilter("material", "in", classifiedMaterialIds);
        Set<Long> productOrgs = StdCalculateHelper.getProductOrgsByImitateCostType(costTypeId, calcDate);
        Map<Long, String> matInfoMap = getMatInfoMap(productOrgs, classifiedMaterialIds);

        // With rule calculation, materials come straight from the master ids; the attribute comes
        // from manufacturing info, and materials with none default to B and so to purchase
        // pricing. Without it, materials come from audited bom settings of this cost type.
        if(startRuleCalc){
            for (Long classifiedMaterialId : classifiedMaterialIds) {
                Material material = new Material();
                material.setMaterialId(classifiedMaterialId);
                material.setMaterialAttr(matInfoMap.get(classifiedMaterialId) == null ? "B" : matInfoMap.get(classifiedMaterialId));
                if ("B".equals(material.getMaterialAttr())) {
                    material.setPurPrice(Boolean.TRUE);
                }
                material.setKeycol();
                materials.add(material);
            }
        }else{
            // Each bom setting row yields one material, so a material with several settings
            // appears several times.
            DynamicObjectCollection bomSettingInfoList = QueryServiceHelper.query("cad_bomsetting",
                    "material.id material,bomversion.id matversion,auxprop.id auxpty,"
                            + "configuredcode,tracknumber,project,lot,matcalcprop,"
                            + "material.isuseauxpty isuseauxpty,"
                            + "material.auxptyentry.isaffectprice isaffectprice,"
                            + "material.isenablematerialversion isenablematerialversion",
                    new QFilter[]{filter, matFilter});
            for (DynamicObject dynamicObject : bomSettingInfoList) {
                Material material = toMaterial(dynamicObject);
                String matcalcprop = dynamicObject.getString("matcalcprop");
                material.setMaterialAttr(matcalcprop);
                if ("B".equals(matcalcprop)) {
                    material.setPurPrice(Boolean.TRUE);
                }
                materials.add(material);
            }
        }
        return materials;
    }

    /**
     * Narrows the ids by configuration property, one value for configured materials and two others
     * otherwise, and returns master ids.
     */
    private Set<Long> getDetailMatIds(Set<Long> classifiedMaterialIds, Boolean configMat) {
        QFilter idFilter = new QFilter("id", "in", classifiedMaterialIds);
        if (configMat) {
            idFilter.and(new QFilter("configproperties", "=", "2"));
        } else {
            idFilter.and(new QFilter("configproperties", "in", new String[]{"1", "3"}));
        }
        DynamicObjectCollection results = QueryServiceHelper.query("bd_material", "masterid", new QFilter[]{idFilter});
        Set<Long> matIds = new HashSet<>(200);
        for (DynamicObject result : results) {
            matIds.add(result.getLong("masterid"));
        }
        return matIds;
    }

    /**
     * Reads audited, enabled manufacturing info of the given master ids that belongs to the
     * product orgs or has control strategy 5, and maps each row's attribute code to a letter.
     */
    private Map<Long, String> getMatInfoMap(Set<Long> productOrgs, Set<Long> ids) {
        QFilter orgFilter = new QFilter("createorg", "in", productOrgs);
        orgFilter.or(new QFilter("ctrlstrategy", "=", "5"));
        QFilter matInfoFilter = new QFilter("masterid", "in", ids);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection results = QueryServiceHelper.query("bd_materialmftinfo",
                "masterid,materialattr",
                new QFilter[]{orgFilter, matInfoFilter, statusFilter, enableFilter});
        Map<Long, String> matInfoMap = new HashMap<>(16);
        // The four listed codes map to four letters and any other code to B; with several rows per
        // master id, the last row read wins.
        for (DynamicObject result : results) {
            String materialAttr = result.getString("materialattr");//A自制、B外购、C委外、D虚拟件
            if ("10030".equals(materialAttr)) {
                matInfoMap.put(result.getLong("masterid"), "A");
            } else if ("10040".equals(materialAttr)) {
                matInfoMap.put(result.getLong("masterid"), "B");
            } else if ("10050".equals(materialAttr)) {
                matInfoMap.put(result.getLong("masterid"), "C");
            } else if ("10020".equals(materialAttr)) {
                matInfoMap.put(result.getLong("masterid"), "D");
            } else {
                matInfoMap.put(result.getLong("masterid"), "B");
            }
        }
        return matInfoMap;
    }

    /**
     * Builds a material from a bom setting row; the calc attribute and purchase flag are left for
     * the caller to set.
     */
    private Material toMaterial(DynamicObject dyo) {
        Material material = new Material();
        material.setMaterialId(dyo.getLong("material"));
        material.setConfiguredcode(dyo.getLong("configuredcode"));
        material.setIsuseauxpty(dyo.getBoolean("isuseauxpty"));
        material.setAffectPrice(dyo.getBoolean("isaffectprice"));
        // The aux property is kept only when the material uses aux properties and they affect
        // price, matching the rule in getCalcMatKeycols.
        if (material.isIsuseauxpty() && material.isAffectPrice()) {
            material.setMaterialAuxPropId(dyo.getLong("auxpty"));
        }
        material.setTracknumber(dyo.getLong("tracknumber"));
        material.setLot(dyo.getString("lot"));
        material.setProject(dyo.getLong("project"));
        // The keycol is derived last, after every field that may feed into it has been set.
        material.setKeycol();
        return material;
    }
}
