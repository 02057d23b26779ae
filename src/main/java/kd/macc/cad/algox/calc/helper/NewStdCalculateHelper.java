/*
 * Post-processing for a standard cost roll-up, keyed by cost type and by each material key
 * (keycol). It clears earlier results before a run and turns result rows from
 * cad_calcsimulationresult or cad_trackstdcalcresult into cad_matcostinfo records. It also spreads
 * main-product cost onto co/by-products, writes check results and updates task-record statistics.
 * In the cost-info path, afterCalc chooses the tracking-number or the normal reader. Result
 * entries are grouped and summed per key and cost element, old cost info is deleted by keycol, and
 * saveMatCostInfo builds one header per run of equal keycols. All shared input travels in the
 * parameter object, and several steps act only when it reports the last batch.
 */
package kd.macc.cad.algox.calc.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.algox.BizLogger;
import kd.macc.cad.algox.calc.checker.CheckerConstant;
import kd.macc.cad.algox.calc.pojo.CoByMatInfoClassification;
import kd.macc.cad.algox.calc.pojo.CoByMaterialInfo;
import kd.macc.cad.algox.constants.MatCostInfoDataSourceEnum;
import kd.macc.cad.algox.function.StandCostCalculate;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.algox.input.CalcStandCostCalcParam;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.DataSetUtils;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

public class NewStdCalculateHelper {
    
    /**
     * Shared query key handed to the DataSet queries below; it carries the name of
     * StdCalculateHelper, not of this class.
     */
    private static String ALGOKEY = StdCalculateHelper.class.getName();
    /**
     * Entity name of the material cost info records that every save and delete of cost info in
     * this class targets; also a case label in getExistMaxExpdate.
     */
    private static final String ENTITY_BD_MATCOSTINFO = "cad_matcostinfo";
    private static final Log logger = LogFactory.getLog(NewStdCalculateHelper.class);

    /**
     * 清除上次计算的数据
     */
    public static void clearCalcResult(StandCostCalcParam standCostCalcParam) {
        // Scope type 0 deletes every prior result of the cost type that matches the record
        // condition; any other scope deletes only results linked to the requested keycols and the
        // subtrees they sit in. The cost type filter is part of every delete below.
        QFilter costtypeFilter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        // Only cost info produced by the roll-up (datasource stdcostcalculate) is removed, so cost
        // info for the same cost type from any other source is kept.
        QFilter srcFilter = new QFilter("datasource", "=", "stdcostcalculate");
        // 保存记录时按记录名称过滤，否则过滤无计算记录的结果
        QFilter recordFilter = null;
        // A named run targets results of that record name; an unnamed run targets results with no
        // record, meaning calcrecord is null or not positive, so the two kinds never delete each
        // other's data.
        if (standCostCalcParam.isSaveRecord()) {
            recordFilter = new QFilter("calcrecord.name", "=", standCostCalcParam.getRecordName());
        } else {
            recordFilter = new QFilter("calcrecord", "is null", null);
            recordFilter.or(new QFilter("calcrecord", "<=", 0L));
        }
        if (standCostCalcParam.getScopetype() == 0) {
            DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[] { costtypeFilter, recordFilter });
            // 清除标准成本
            if (standCostCalcParam.isSaveRecord()) {
                // recordFilter is rebuilt because cad_stdcalcrecord matches on its own name field,
                // not on the calcrecord.name path used for results.
                recordFilter = new QFilter("name", "=", standCostCalcParam.getRecordName());
                DeleteServiceHelper.delete("cad_stdcalcrecord", new QFilter[] { costtypeFilter, recordFilter });
            } else {
                DeleteServiceHelper.delete(ENTITY_BD_MATCOSTINFO, new QFilter[] { costtypeFilter, srcFilter });
            }
        } else {
            // 本身不需要下阶计算的组装件
            Set<String> isNotDownCalcKeycols = DownCalculateHelper.getIsNotDownCalcMatKeycols(standCostCalcParam.getCostTypeId(), standCostCalcParam.getBizLogger());
            // The keycols of assemblies flagged as not needing lower-level calculation act as cut
            // points when subtree nodes are collected below. For configured materials the default
            // configuration keycols replace the plain ones in the material filter.
            QFilter matFilter = new QFilter("keycol", "in", standCostCalcParam.getKeycols());
            if (standCostCalcParam.isConfigMat()) {
                matFilter = new QFilter("keycol", "in", standCostCalcParam.getDefaultConfigKeycols());
            }
            // Earlier results of the requested materials are loaded only to learn which subtree
            // roots they belong to; no result means there is nothing to clear.
            DynamicObject[] resultColl = BusinessDataServiceHelper.load("cad_calcsimulationresult",
                "id,treeentry.id,treeentry.subroot", new QFilter[] { matFilter });
            Set<String> rootNodes = new HashSet<>(10);
            if (resultColl == null) {
                return;
            }
            // Gathers every subroot a requested material appears under; a part used in two
            // assemblies contributes both roots.
            for (DynamicObject result : resultColl) {
                DynamicObjectCollection coll = result.getDynamicObjectCollection("treeentry");
                for (DynamicObject subEntry : coll) {
                    String rootnode = subEntry.getString("subroot");
                    rootNodes.add(rootnode);
                }
            }
            // A second query reads every result row in those subtrees together with each tree
            // entry's path, so ancestors and siblings of the requested materials become visible
            // too.
            QFilter rootFilter = new QFilter("treeentry.subroot", "in", rootNodes);
            DynamicObjectCollection calResults = QueryServiceHelper.query("cad_calcsimulationresult",
                "id,material.masterid,keycol,treeentry.id,treeentry.subroot,treeentry.subtreepath",
                new QFilter[] { rootFilter, costtypeFilter });
            if (calResults == null) {
                return;
            }
            // 本身不需要下阶计算的组装件作为根节点时的本根
            Set<String> isNotDownCalcMatRoots = Sets.newHashSetWithExpectedSize(16);
            // A not-down-calc assembly counts as a root only in the tree entry where its subtree
            // path equals its subroot, that is where it is itself the top node.
            for (DynamicObject calResult : calResults) {
                if (isNotDownCalcKeycols.contains(calResult.getString("keycol"))) {
                    if (calResult.getString("treeentry.subroot").equals(calResult.getString("treeentry.subtreepath"))) {
                        isNotDownCalcMatRoots.add(calResult.getString("treeentry.subroot"));
                    }
                }
            }
            Set<String> root = new HashSet<>(10);
            // Each subtree path is "@"-joined; nodes are added from the start and the walk stops
            // after the first not-down-calc root. For a path A@B@C where B is such a root, A and B
            // are collected and C is not.
            for (DynamicObject calResult : calResults) {
                String treepath = calResult.getString("treeentry.subtreepath");
                String[] strs = treepath.split("@");
                for (int i = 0; i < strs.length; i++) {
                    if (isNotDownCalcMatRoots.contains(strs[i])) {
                        root.add(strs[i]);
                        break;
                    }
                    root.add(strs[i]);
                }
            }
            // Current-level runs and named records delete only the requested materials' results;
            // an unnamed full run removes whole subtrees by their roots.
            if (standCostCalcParam.isCalcCurLevel()) {
                DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[] { costtypeFilter, recordFilter, matFilter });
            } else {
                if (standCostCalcParam.isSaveRecord())
                    DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[] { costtypeFilter, recordFilter, matFilter });
                else {
                    // One batch parameter row per collected root, in the order subroot, cost type
                    // id, matching the two placeholders of the delete statement.
                    List<Object[]> deleteList = new LinkedList<>();
                    for (String subRoot : root) {
                        deleteList.add(new Object[] { subRoot, standCostCalcParam.getCostTypeId() });
                    }
                    DBRoute dbRoute = new DBRoute("cal");
                    // The sharding hint on fcosttypeid covers the raw SQL inside the block and is
                    // released by try-with-resources when the block ends.
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cad_calcsimulars",
                        new HintCondition[] { new HintCondition("fcosttypeid", "=", standCostCalcParam.getCostTypeId()) }))
                    {
                        //删除明细
                        String deleteSql = "delete from t_cad_calcsimtreeentry where fsubroot=? and fsubcosttypeid=? ";
                        // Tree entries are removed directly in one batch; the headers they
                        // belonged to are dealt with in the next step.
                        if (deleteList.size() > 0) DB.executeBatch(dbRoute, deleteSql, deleteList);
                        //查询已无树形分录的计算结果
                        DataSet effectDs = DB.queryDataSet(ALGOKEY + ".getEffectIds", dbRoute, "select fid from t_cad_calcsimulars t1 where not exists (select 1 from t_cad_calcsimtreeentry t2 where t1.fid=t2.fid) and fcalcrecordid <= 0 and fcosttypeid=" + standCostCalcParam.getCostTypeId());
                        Set<Long> effIdSet = Sets.newHashSetWithExpectedSize(16);
                        for (Row row : effectDs) {
                            effIdSet.add(row.getLong("fid"));
                        }
                        effectDs.close();
                        //删除数据
                        if (effIdSet.size() > 0) {
                            // The emptied headers go through the entity delete service in one
                            // call, keyed by their ids.
                            DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[] { new QFilter("id", "in", effIdSet) });
                        }
                    }
                }
            }
            // 清除标准成本
            if (standCostCalcParam.isSaveRecord()) {
                // The standard cost cleanup matches the scope 0 branch but also applies the
                // material filter, so only the requested keys lose their record or cost info.
                recordFilter = new QFilter("name", "=", standCostCalcParam.getRecordName());
                DeleteServiceHelper.delete("cad_stdcalcrecord", new QFilter[] { costtypeFilter, recordFilter, matFilter });
            } else {
                DeleteServiceHelper.delete(ENTITY_BD_MATCOSTINFO, new QFilter[] { costtypeFilter,matFilter,srcFilter });
            }
        }
    }
    
    /**
     * 清除上次计算的数据到结构部分
     */
    public static void clearCalcResultForStruct(StandCostCalcParam standCostCalcParam) {
        // The map goes from keycol to tracking number ids; keycols without tracking numbers are
        // skipped, and the method does nothing when no tracking number remains at all.
        Map<String, Set<Long>> matConfigCodeTrackNumMap = standCostCalcParam.getMatConfigCodeTrackNumMap();
        if (CadEmptyUtils.isEmpty(matConfigCodeTrackNumMap)) {
            return;
        }
        Set<Long> trackNumIds = new HashSet<>(200);
        Set<String> keycols = new HashSet<>(200);
        for (Map.Entry<String, Set<Long>> entry : matConfigCodeTrackNumMap.entrySet()) {
            Set<Long> trackNums = entry.getValue();
            if (CadEmptyUtils.isEmpty(trackNums)) {
                continue;
            }
            trackNumIds.addAll(trackNums);
            keycols.add(entry.getKey());
        }
        if (CadEmptyUtils.isEmpty(trackNumIds)) {
            return;
        }
        // Reads the key dimensions of the source keycols; the keycols set is then cleared and
        // reused for the derived keys.
        QFilter kcFilter = new QFilter("keycol", "in", keycols);
        DynamicObjectCollection dyKeyCols = QueryServiceHelper.query("cad_keycol", "material,matvers mversion,auxproperty assist,project,tracknumber,configuredcode,lot", new QFilter[] {kcFilter});
        keycols.clear();
        Map<String, Object> values = new HashMap<>(7);
        // Builds a key for every pairing of tracking number and source key, so 2 tracking numbers
        // and 3 keycols give up to 6 keys. Each key is built from material, aux property, project,
        // the tracking number, configured code and lot; the values map is reused and cleared on
        // each pass.
        for (Long trackNumId : trackNumIds) {
            for (DynamicObject entry : dyKeyCols) {
                values.clear();
                values.put("material", entry.getLong("material"));
                values.put("auxproperty", entry.getLong("assist"));
                values.put("project", entry.getLong("project"));
                values.put("tracknumber", trackNumId);
                values.put("configuredcode", entry.getLong("configuredcode"));
                values.put("lot", entry.getString("lot"));
                String keycol = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), Boolean.FALSE).getKeycol();
                keycols.add(keycol);
            }
        }
        // The combined filter narrows to the cost type, the tracking numbers and the derived keys.
        // Tracking results are deleted only where both effect and expiry date are empty; cost info
        // is deleted without that date condition.
        QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        filter.and(new QFilter("tracknumber", "in", trackNumIds));
        filter.and(new QFilter("keycol", "in", keycols));
        // 清除历史计算结果
        QFilter dateFilter = new QFilter("effectdate", "is null", null);
        dateFilter.and(new QFilter("expdate", "is null", null));
        DeleteServiceHelper.delete("cad_trackstdcalcresult", new QFilter[] {filter, dateFilter});
        QFilter deleteFilter = new QFilter("keycol", "in", keycols);
        DeleteServiceHelper.delete(ENTITY_BD_MATCOSTINFO, new QFilter[] {filter, deleteFilter});
    }
    
    /**
     * 算法已经返回计算结果后，后续处理
     */
    public static void afterCalc(CalcStandCostCalcParam standCostCalcParam) {
        // A null parameter is ignored. Tracking-number runs take their data from
        // cad_trackstdcalcresult, all other runs from cad_calcsimulationresult; the log entry is
        // written only when a logger is present.
        if (standCostCalcParam == null) return;
        BizLogger bizLogger = standCostCalcParam.getBizLogger();
        // 更新标准成本
        if (standCostCalcParam.isTrackCalc()) {
            updateMatCostInfoByTrackNumCalcRs(standCostCalcParam);
        }
        else {
            updateMatCostInfoByCalcRs(standCostCalcParam);
        }
        if (bizLogger != null) bizLogger.writeInfo(ResManager.loadKDString("卷算后续处理", "NewStdCalculateHelper_0", "macc-cad-algox", new Object[0]),
            ResManager.loadKDString("更新物料成本信息成功", "NewStdCalculateHelper_1", "macc-cad-algox", new Object[0]));
    }
    
    /**
     * 将最后一次算出来的数据更新为本身数据
     * 
     */
    public static void updateMainData(StandCostCalcParam standCostCalcParam) {
        // Acts only on the last batch and only with a cost type. For each master material, aux
        // property, version and keycol it keeps the newest result of the task, clears the main-data
        // flag on the results of those materials and then sets it on the kept ones.
        if (!standCostCalcParam.isLastBatchCalculate()) {
            return;
        }
        if (CadEmptyUtils.isEmpty(standCostCalcParam.getCostTypeId())) {
            return;
        }
        QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        // Sorting by calcdate descending makes the first row seen for each key the newest result.
        DataSet calcResultDataSet = QueryServiceHelper.queryDataSet(StdCalculateHelper.class.getName() + ".updateMainData",
            "cad_calcsimulationresult", "id,material.masterid materialid,auxproperty,matvers,keycol",
            new QFilter[] {filter ,new QFilter("task", "=", standCostCalcParam.getTaskId())}, "calcdate desc");
        if (calcResultDataSet == null) {
            return;
        }
        Map<String, Long> matCalcResultIdsMap = new HashMap<>(); // 最后计算的物料集合
        Set<Long> materials = new HashSet<>(10);
        String split = "@";
        for (Row row : calcResultDataSet) {
            String key = row.getLong("materialid") + split + row.getLong("auxproperty") + split
                + row.getLong("matvers") + split + row.getString("keycol");
            // Only the first id per key is kept, and because of the descending sort it is the
            // latest one; materials collects every master material id of the task.
            if (!matCalcResultIdsMap.containsKey(key)) {
                matCalcResultIdsMap.put(key, row.getLong("id"));
            }
            materials.add(row.getLong("materialid"));
        }
        // Resetting must come before setting: the reset loads all results of those materials in
        // the cost type, which includes the newest ones, so the opposite order would clear the
        // flag that was just set.
        List<String> calcResultMats = new ArrayList<>(matCalcResultIdsMap.keySet());
        
        // 将计算结果设置为非本身数据
        Lists.partition(calcResultMats, 10000).forEach(list -> {
            QFilter matFilter = new QFilter("material", "in", materials);
            DynamicObject[] calcResults = BusinessDataServiceHelper.load("cad_calcsimulationresult",
                "id,ismaindata", new QFilter[] {matFilter, filter});
            for (DynamicObject calcResult : calcResults) {
                calcResult.set("ismaindata", 0);
            }
            SaveServiceHelper.update(calcResults);
        });
        
        // 将最后计算的数据计算结果设置为本身数据
        List<Long> calcResultIds = new ArrayList<>(matCalcResultIdsMap.values());
        Lists.partition(calcResultIds, 10000).forEach(list -> {
            QFilter idFilter = new QFilter("id", "in", matCalcResultIdsMap.values());
            DynamicObject[] calcResultInfos = BusinessDataServiceHelper.load("cad_calcsimulationresult",
                "id,ismaindata", new QFilter[] {idFilter});
            for (DynamicObject calcResultInfo : calcResultInfos) {
                calcResultInfo.set("ismaindata", 1);
            }
            SaveServiceHelper.save(calcResultInfos);
        });
    }
    
    /**
     * Returns the keycols of main products whose datatype "1" entries sum to less than zero. It
     * also creates results for co-products that need no BOM, taking their cost from the main
     * product's result.
     */
    public static Set<String> deductCoByProductCost(CalcStandCostCalcParam standCostCalcParam) {
        // Returned empty when this is not the last batch, when there is no cost type or when no
        // main result is found.
        Set<String> calMatWithCopProByLessZero = new HashSet<>(10); // 标准成本小于0的主联副物料
        if (!standCostCalcParam.isLastBatchCalculate()) {
            return calMatWithCopProByLessZero;
        }
        if (CadEmptyUtils.isEmpty(standCostCalcParam.getCostTypeId())) {
            return calMatWithCopProByLessZero;
        }
        QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        QFilter taskFilter = new QFilter("task", "=", standCostCalcParam.getTaskId());
        // Main-product keycols from all three co-product maps: without BOM, with BOM and with
        // purchase price.
        Set<String> keycols = new HashSet<>(standCostCalcParam.getMainAndCoByProductWithOutBomMap().keySet());
        keycols.addAll(standCostCalcParam.getMainAndCoByProductWithBomMap().keySet());
        keycols.addAll(standCostCalcParam.getMainAndCoByProductWithPurPriceMap().keySet());
        QFilter matFilter = new QFilter("keycol", "in", keycols);
        // Only current main data of this task and cost type counts, so older results of the same
        // keys do not enter the sum.
        QFilter ismaindata = new QFilter("ismaindata", "=", 1); // 是否本身数据(calcSimulateResult)
        String selectPropertiesForMainMaterial = "id,calcdate,costtype,task,keycol,material.masterid,auxproperty,configuredcode,tracknumber,project,"
            + "lot,rootnode,treepath,iscalccurlevel,priceplan,entryentity.resource,entryentity.element," + "entryentity.subelement,entryentity.submaterial,"
            + "entryentity.submatvers,entryentity.subauxproperty,entryentity.subkeycol,entryentity.subkeycolid,"
            + "entryentity.qty,entryentity.stdprice,entryentity.price,entryentity.activity,"
            + "entryentity.datatype,entryentity.calcbasis,calcrecord,"
            + "entryentity.resourcetype,entryentity.pricerule,entryentity.priceid,"
            + "entryentity.operation,entryentity.operationdesc,entryentity.workcenter,"
            + "treeentry.subcosttype,treeentry.subroot,treeentry.subtreepath,treeentry.subcalcdate";
        DynamicObject[] mainMaterialCostInfoList = BusinessDataServiceHelper.load("cad_calcsimulationresult", selectPropertiesForMainMaterial,
            new QFilter[] {matFilter, filter, taskFilter, ismaindata});
        if (CadEmptyUtils.isEmpty(mainMaterialCostInfoList)) {
            return calMatWithCopProByLessZero;
        }
        // Adds stdprice over the entries whose datatype is "1". Entries of -5 and 3 give -2, so
        // that keycol is recorded and a failure is logged with its material number.
        for (DynamicObject mainMaterialCost : mainMaterialCostInfoList) {
            DynamicObjectCollection mainEntrys = mainMaterialCost.getDynamicObjectCollection("entryentity");
            BigDecimal subTotal = BigDecimal.ZERO;
            for (DynamicObject mainEntry : mainEntrys) {
                if (mainEntry.getString("datatype").equals("1")) {
                    subTotal = subTotal.add(mainEntry.getBigDecimal("stdprice"));
                }
            }
            if (subTotal.compareTo(BigDecimal.ZERO) < 0) {
                calMatWithCopProByLessZero.add(mainMaterialCost.getString("keycol"));
                standCostCalcParam.getBizLogger().writeInfo(ResManager.loadKDString("卷算", "NewStdCalculateHelper_2", "macc-cad-algox", new Object[0]),
                    String.format(ResManager.loadKDString("含有联副产品的主产品标准成本小于0，物料%s卷算失败", "NewStdCalculateHelper_3", "macc-cad-algox", new Object[0]), mainMaterialCost.getString("material.number")));
            }
        }
        List<DynamicObject> copMaterialCosts = new ArrayList<>(10);
        // Only main products listed in the without-BOM map produce co-product results; the map
        // values give each co-product's quantity, which divides the main product's cost.
        for (DynamicObject mainMaterialCost : mainMaterialCostInfoList) {
            Map<String, BigDecimal> coByProductQtyMap = standCostCalcParam.getMainAndCoByProductWithOutBomMap()
                .get(mainMaterialCost.getString("keycol"));
            // 联副产品无需构建BOM的算法处理
            if (CadEmptyUtils.isEmpty(coByProductQtyMap)) {
                continue;
            }
            // 通过keycol获取联副产品信息
            Map<String, Object[]> keycolMatMap = getKeycolMatMap(coByProductQtyMap.keySet());
            // Co-product keycols with no cad_keycol row are skipped, since their material and aux
            // property are unknown.
            for (Map.Entry<String, BigDecimal> entry : coByProductQtyMap.entrySet()) {
                String coByProductKeycol = entry.getKey();
                Object[] coByProductInfo = keycolMatMap.get(coByProductKeycol);
                if (CadEmptyUtils.isEmpty(coByProductInfo)) {
                    continue;
                }
                BigDecimal qty = entry.getValue();
                DynamicObject coByProductCost = createCoByProductCosts(coByProductInfo, qty, mainMaterialCost, standCostCalcParam.getPriceprecision());
                copMaterialCosts.add(coByProductCost);
            }
        }
        // The co-product results are saved before the checker cleanup. When the checker option is
        // on, results of this task and cost info are then deleted for the main products with a
        // negative total.
        if (!CadEmptyUtils.isEmpty(copMaterialCosts)) {
            SaveServiceHelper.save(copMaterialCosts.toArray(new DynamicObject[0]));
        }
        if (standCostCalcParam.isExecutByProductsStdCostChecker()) {
            if (!CadEmptyUtils.isEmpty(calMatWithCopProByLessZero)) {
                QFilter copMatfilter = new QFilter("keycol", "in", calMatWithCopProByLessZero);
                DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[] {filter, taskFilter, copMatfilter});
                DeleteServiceHelper.delete(ENTITY_BD_MATCOSTINFO, new QFilter[] {filter, copMatfilter});
            }
        }
        return calMatWithCopProByLessZero;
    }

    /**
     * Maps keycol to a two-slot array of material id and aux property id; if a keycol appears on
     * several rows, the last row read wins.
     */
    private static Map<String, Object[]> getKeycolMatMap(Set<String> keycols) {
        QFilter filter = new QFilter("keycol", "in", keycols);
        DynamicObjectCollection dyos = QueryServiceHelper.query("cad_keycol", "id,keycol,material,auxproperty", new QFilter[] {filter});
        Map<String, Object[]> keycolMatMap = new HashMap<>(16);
        for (DynamicObject dyo : dyos) {
            Object[] value = new Object[2];
            value[0] = dyo.getLong("material");
            value[1] = dyo.getLong("auxproperty");
            keycolMatMap.put(dyo.getString("keycol"), value);
        }
        return keycolMatMap;
    }

    /**
     * Builds one co-product result from the main product's result: header fields are copied, while
     * material and aux property come from the co-product. Each non-zero qty and stdPrice is
     * multiplied by 1/qty at the calculation scale (StandCostCalculate.CALC_SCALE), as the main
     * product's share is; qty must not be zero or BigDecimal.divide throws ArithmeticException.
     */
    private static DynamicObject createCoByProductCosts(Object[] coByProductInfo, BigDecimal qty, DynamicObject mainMaterialCost, int priceprecision) {
        DynamicObject copMaterialCost = BusinessDataServiceHelper.newDynamicObject("cad_calcsimulationresult");
        copMaterialCost.set("task", mainMaterialCost.getLong("task"));
        copMaterialCost.set("calcdate", mainMaterialCost.getDate("calcdate"));
        copMaterialCost.set("costtype", mainMaterialCost.getLong("costtype.id"));
        copMaterialCost.set("material", coByProductInfo[0]);
        copMaterialCost.set("auxproperty", coByProductInfo[1]);
        copMaterialCost.set("configuredcode", mainMaterialCost.getLong("configuredcode.id"));
        copMaterialCost.set("tracknumber", mainMaterialCost.getLong("tracknumber.id"));
        copMaterialCost.set("lot", mainMaterialCost.getString("lot"));
        copMaterialCost.set("project", mainMaterialCost.getLong("project.id"));
        copMaterialCost.set("rootnode", mainMaterialCost.getString("rootnode"));
        copMaterialCost.set("treepath", mainMaterialCost.getString("treepath"));
        copMaterialCost.set("iscalccurlevel", mainMaterialCost.get("iscalccurlevel"));
        // New co-product results are marked as main data and as non-leaf.
        copMaterialCost.set("ismaindata", 1);
        copMaterialCost.set("isleaf", "0");
        copMaterialCost.set("calcrecord", mainMaterialCost.getLong("calcrecord.id"));
        // 计算key
        Keycol calcKey = CalcKeyHelper.getCalcKey(copMaterialCost, true);
        // The key is derived only after all dimension fields are set, because getCalcKey reads
        // them from the object being built.
        copMaterialCost.set("keycol", calcKey.getKeycol());
        copMaterialCost.set("keycolid", calcKey.getId());
        copMaterialCost.set("priceplan", mainMaterialCost.getLong("priceplan.id"));
        // 分录数据
        DynamicObjectCollection mainEntrys = mainMaterialCost.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection entrys = copMaterialCost.getDynamicObjectCollection("entryentity");
        // Every main entry is copied one to one. Zero qty or stdPrice values are not rescaled or
        // set, so they keep their default.
        for (DynamicObject mainEntry : mainEntrys) {
            DynamicObject entry = entrys.addNew();
            entry.set("resource", mainEntry.getLong("resource.id"));
            entry.set("element", mainEntry.getLong("element.id"));
            entry.set("subelement", mainEntry.getLong("subelement.id"));
            entry.set("submaterial", mainEntry.getLong("submaterial.id"));
            entry.set("submatvers", mainEntry.getLong("submatvers.id"));
            entry.set("subauxproperty", mainEntry.getLong("subauxproperty.id"));
            entry.set("datatype", mainEntry.getString("datatype"));
            entry.set("activity", mainEntry.getString("activity"));
            entry.set("calcbasis", mainEntry.getString("calcbasis"));
            entry.set("subkeycol", mainEntry.getString("subkeycol"));
            entry.set("subkeycolid", mainEntry.getLong("subkeycolid.id"));
            entry.set("resourcetype", mainEntry.getString("resourcetype"));
            entry.set("pricerule", mainEntry.getLong("pricerule.id"));
            entry.set("priceid", mainEntry.getLong("priceid"));
            entry.set("operation", mainEntry.getLong("operation.id"));
            entry.set("operationdesc", mainEntry.getString("operationdesc"));
            entry.set("workcenter", mainEntry.getLong("workcenter.id"));
            //qty如果是0, 这样计算完的结果还是0
            if (mainEntry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) < 0 || mainEntry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) > 0) {
                entry.set("qty", mainEntry.getBigDecimal("qty").multiply(BigDecimal.ONE.divide(qty, StandCostCalculate.CALC_SCALE, BigDecimal.ROUND_HALF_UP)));
            }
            entry.set("price", mainEntry.getBigDecimal("price"));
            //价格如果是0, 这样计算完的结果还是0
            if (mainEntry.getBigDecimal("stdPrice").compareTo(BigDecimal.ZERO) < 0 || mainEntry.getBigDecimal("stdPrice").compareTo(BigDecimal.ZERO) > 0) {
                entry.set("stdPrice", mainEntry.getBigDecimal("stdPrice").multiply(BigDecimal.ONE.divide(qty, StandCostCalculate.CALC_SCALE, BigDecimal.ROUND_HALF_UP)));
            }
        }
        // Tree entries are copied unchanged, so the co-product sits in the same subtrees as its
        // main product and is reached by the subtree deletes in clearCalcResult.
        DynamicObjectCollection mainTreeEntrys = mainMaterialCost.getDynamicObjectCollection("treeentry");
        DynamicObjectCollection treeEntrys = copMaterialCost.getDynamicObjectCollection("treeentry");
        for (DynamicObject mainTreeEntry : mainTreeEntrys) {
            DynamicObject treeEntry = treeEntrys.addNew();
            treeEntry.set("subcosttype", mainTreeEntry.getLong("subcosttype.id"));
            treeEntry.set("subroot", mainTreeEntry.getString("subroot"));
            treeEntry.set("subtreepath", mainTreeEntry.getString("subtreepath"));
            treeEntry.set("subcalcdate", mainTreeEntry.getDate("subcalcdate"));
        }
        return copMaterialCost;
    }
    
    /**
     * For main products whose co-products are priced by purchase price, creates one result per
     * co-product from its purchase price record and the main product's result header and tree.
     */
    public static void dealByProductCost(CalcStandCostCalcParam standCostCalcParam) {
        Map<String, Map<String, BigDecimal>> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap();
        if (CadEmptyUtils.isEmpty(mainAndCoByProductWithPurPriceMap)) {
            return;
        }
        QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        QFilter mainFilter = new QFilter("keycol", "in", mainAndCoByProductWithPurPriceMap.keySet());
        QFilter taskFilter = new QFilter("task", "=", standCostCalcParam.getTaskId());
        QFilter ismaindata = new QFilter("ismaindata", "=", 1);// 是否本身数据(calcSimulateResult)
        String selectPropertiesForMainMaterial = "id,calcdate,costtype,task,keycol,material,auxproperty,configuredcode,tracknumber,"
            + "project,lot,rootnode,treepath,iscalccurlevel,calcrecord," + "treeentry.subcosttype,treeentry.subroot,treeentry.subtreepath,treeentry.subcalcdate";
        DynamicObject[] mainMaterialCostInfoList = BusinessDataServiceHelper.load("cad_calcsimulationresult", selectPropertiesForMainMaterial,
            new QFilter[] { filter, mainFilter, taskFilter, ismaindata });
        //主联副产品的计算结果，本根结果
        Map<String, DynamicObject> mainMatResultInfoMap = new HashMap<>(16);
        // keycol to main result of this task; if two rows share a keycol, the later one wins.
        for (DynamicObject dynamicObject : mainMaterialCostInfoList) {
            String keycol = dynamicObject.getString("keycol");
            mainMatResultInfoMap.put(keycol, dynamicObject);
        }
        //联副产品采购价格对象
        Set<String> byProducts = new HashSet<>(10);
        // Every co-product keycol across all main products; batches shrink this set as prices are
        // found.
        for (Map.Entry<String, Map<String, BigDecimal>> entry : mainAndCoByProductWithPurPriceMap.entrySet()) {
            Map<String, BigDecimal> value = entry.getValue();
            byProducts.addAll(value.keySet());
        }
        //采购价格对象
        final int calcPurPriceBatchSize = CadBgParamUtils.getCadParamForInt("calcPurPriceBatchSize", 200000);
        // Purchase price ids are processed in batches sized by the parameter
        // calcPurPriceBatchSize, which defaults to 200000; batches with no matching record are
        // skipped.
        for (List<Long> purPriceObjIds : Lists.partition(standCostCalcParam.getPruPriceObjIds(), calcPurPriceBatchSize)) {
            QFilter idFilter = new QFilter("id", "in", purPriceObjIds);
            QFilter kcFilter = new QFilter("keycol", "in", byProducts);
            DynamicObject[] purprices = BusinessDataServiceHelper.load("cad_purprices", "id,keycol,material,auxpty,matversion,configuredcode,tracknumber,project,"
                + "lot,entryentity.element,entryentity.subelement,entryentity.price", new QFilter[] {idFilter ,kcFilter});
            if (CadEmptyUtils.isEmpty(purprices)) {
                continue;
            }
            Map<String, DynamicObject> purPriceObjMap = new HashMap<>(16);
            for (DynamicObject purPrice : purprices) {
                String keycol = purPrice.getString("keycol");
                purPriceObjMap.put(keycol, purPrice);
            }
            // Found keycols are removed from the filter, so each co-product takes its price from
            // the first batch that holds it and later batches do not load it again.
            byProducts.removeAll(purPriceObjMap.keySet());
            List<DynamicObject> results = new ArrayList<>(10);
            for (Map.Entry<String, Map<String, BigDecimal>> mainAndCoByProductWithPurPrice : mainAndCoByProductWithPurPriceMap.entrySet()) {
                String key = mainAndCoByProductWithPurPrice.getKey();
                DynamicObject mainMaterialCost = mainMatResultInfoMap.get(key);
                if (mainMaterialCost == null) {
                    continue;
                }
                // Each co-product with a price record in this batch gets one new result;
                // co-products priced in other batches are skipped here.
                Map<String, BigDecimal> coByProductQtys = mainAndCoByProductWithPurPrice.getValue();
                for (Map.Entry<String, BigDecimal> coByProduct : coByProductQtys.entrySet()) {
                    String coByProductKeycol = coByProduct.getKey();
                    DynamicObject purprice = purPriceObjMap.get(coByProductKeycol);
                    if (purprice == null) {
                        continue;
                    }
                    // Material, aux property, configured code, tracking number, lot and project
                    // come from the purchase price; task, date, cost type and tree position come
                    // from the main product.
                    long material = purprice.getLong("material.id");
                    long auxpty = purprice.getLong("auxpty.id");
                    DynamicObject copMaterialCost = BusinessDataServiceHelper.newDynamicObject("cad_calcsimulationresult");
                    copMaterialCost.set("task", standCostCalcParam.getTaskId());
                    copMaterialCost.set("calcdate", mainMaterialCost.getDate("calcdate"));
                    copMaterialCost.set("costtype", mainMaterialCost.getLong("costtype.id"));
                    copMaterialCost.set("material", material);
                    copMaterialCost.set("auxproperty", auxpty);
                    copMaterialCost.set("configuredcode", purprice.getLong("configuredcode.id"));
                    copMaterialCost.set("tracknumber", purprice.getLong("tracknumber.id"));
                    copMaterialCost.set("lot", purprice.getString("lot"));
                    copMaterialCost.set("project", purprice.getLong("project.id"));
                    copMaterialCost.set("rootnode", mainMaterialCost.getString("rootnode"));
                    copMaterialCost.set("treepath", mainMaterialCost.getString("treepath"));
                    copMaterialCost.set("iscalccurlevel", mainMaterialCost.get("iscalccurlevel"));
                    copMaterialCost.set("ismaindata", 1);
                    copMaterialCost.set("isleaf", "0");
                    copMaterialCost.set("calcrecord", mainMaterialCost.getLong("calcrecord.id"));
                    // 计算key
                    Keycol calcKey = CalcKeyHelper.getCalcKey(copMaterialCost, true);
                    copMaterialCost.set("keycol", calcKey.getKeycol());
                    copMaterialCost.set("keycolid", calcKey.getId());
                    // 分录数据
                    DynamicObjectCollection entryEntitys =   purprice.getDynamicObjectCollection("entryentity");
                    DynamicObjectCollection entrys = copMaterialCost.getDynamicObjectCollection("entryentity");
                    // Each purchase price entry becomes an entry with qty 1 and stdPrice rounded
                    // half up to price precision; sumPrice adds the rounded values. With precision
                    // 2, prices 1.005 and 2.004 give 1.01 and 2.00, so the sum is 3.01.
                    BigDecimal sumPrice = BigDecimal.ZERO;
                    for (DynamicObject entryEntity : entryEntitys) {
                        DynamicObject entry = entrys.addNew();
                        entry.set("element", entryEntity.getLong("element.id"));
                        entry.set("subelement", entryEntity.getLong("subelement.id"));
                        entry.set("submaterial", material);
                        entry.set("submatvers", purprice.getLong("matversion.id"));
                        entry.set("subauxproperty", auxpty);
                        entry.set("datatype", "2");
                        entry.set("subkeycol", calcKey.getKeycol());
                        entry.set("subkeycolid", calcKey.getId());//子key id
                        entry.set("qty", BigDecimal.ONE);
                        entry.set("price", entryEntity.getBigDecimal("price"));
                        BigDecimal stdPrice = entryEntity.getBigDecimal("price").setScale(standCostCalcParam.getPriceprecision(), BigDecimal.ROUND_HALF_UP);
                        entry.set("stdPrice", stdPrice);
                        sumPrice = sumPrice.add(entry.getBigDecimal("stdPrice"));
                    }
                    // A summary entry with datatype "1" carries the total as price and stdPrice
                    // under the fixed element and subelement ids written below;
                    // deductCoByProductCost sums datatype "1" entries.
                    DynamicObject sumentry =   entrys.addNew();
                    sumentry.set("element", 773126985240072192L);
                    sumentry.set("subelement", 773175233367685120L);
                    sumentry.set("datatype","1");
                    sumentry.set("qty", 1L);
                    sumentry.set("price", sumPrice);
                    sumentry.set("stdPrice", sumPrice);
                    DynamicObjectCollection mainTreeEntrys = mainMaterialCost.getDynamicObjectCollection("treeentry");
                    DynamicObjectCollection treeEntrys = copMaterialCost.getDynamicObjectCollection("treeentry");
                    for (DynamicObject mainTreeEntry : mainTreeEntrys) {
                        DynamicObject treeEntry = treeEntrys.addNew();
                        treeEntry.set("subcosttype", mainTreeEntry.getLong("subcosttype.id"));
                        treeEntry.set("subroot", mainTreeEntry.getString("subroot"));
                        treeEntry.set("subtreepath", mainTreeEntry.getString("subtreepath"));
                        treeEntry.set("subcalcdate", mainTreeEntry.getDate("subcalcdate"));
                    }
                    results.add(copMaterialCost);
                }
            }
            if (!CadEmptyUtils.isEmpty(results)) {
                SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 更新物料成本信息
     * 
     */
    public static void updateMatCostInfoByCalcRs(CalcStandCostCalcParam standCostCalcParam) {
        // A null parameter or a cost type whose type is "0" or missing is skipped. Otherwise the
        // method writes cost info from the task's results and, on the last batch, from purchase
        // prices as well.
        if (standCostCalcParam == null) return;
        Long costTypeId = standCostCalcParam.getCostTypeId(); // 目标成本类型id
        boolean iscalccurlevel = standCostCalcParam.isCalcCurLevel();
        DynamicObject costType = CostTypeHelper.getCostType(costTypeId, null);
        String costTypeAttr = costType.getString("type");
        if ("0".equals(costTypeAttr) || costTypeAttr == null) return;
        DataSet calcResultDataSet = null;
        GroupbyDataSet groupbyDataSet = null;
        DataSet summedDataSet = null;
        try {
            // 指定物料卷算-更新物料成本信息
            if (standCostCalcParam.isLastBatchCalculate()) {
                // On the last batch, not-down-calc assemblies among the requested keys get cost
                // info from purchase prices before the main write.
                updateCostInfoForSpecificMatCalc(standCostCalcParam, costTypeId, costType);
            }
            QFilter tarcostTypeFilter = new QFilter("costtype", "=", costTypeId);
            // Reads only main data headers that are not leaves, belong to this task and have
            // entries of datatype 2, 3 or 4; current-level runs are limited to results flagged as
            // current level.
            QFilter datatype = new QFilter("entryentity.datatype", "in", new String[] {"2", "3", "4"});
            datatype.and(new QFilter("ismaindata", "=", 1));
            QFilter isLeaf = new QFilter("isleaf", "=", "0");
            QFilter taskFilter = new QFilter("task", "=", standCostCalcParam.getTaskId());
            if (standCostCalcParam.isCalcCurLevel()) {
                taskFilter.and("iscalccurlevel", "=", 1);
            }
            calcResultDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_calcsimulationresult",
                "calcdate,costtype,costtype.currency,level,keycol,keycolid,ismaindata,"
                    + "material,auxproperty,matvers,project,tracknumber,configuredcode,lot,bom,processroute," + "treepath,isleaf,rootnode,"
                    + "entryentity.calcbasis,entryentity.resource,entryentity.element,"
                    + "entryentity.subelement,entryentity.qty,entryentity.price,entryentity.stdprice,"
                    + "entryentity.subkeycol,entryentity.submaterial,entryentity.submatvers,"
                    + "entryentity.subauxproperty,entryentity.subproject,"
                    + "entryentity.subtracknumber,entryentity.subconfiguredcode,entryentity.sublot,entryentity.datatype",
                new QFilter[] {tarcostTypeFilter, taskFilter, datatype, isLeaf}, null);
            if (calcResultDataSet == null || calcResultDataSet.isEmpty()) {
                return;
            }
            // Grouping by the header dimensions plus element and subelement makes each group one
            // cost info entry line.
            groupbyDataSet = calcResultDataSet.groupBy(
                ("calcdate,costtype,costtype.currency,keycol,keycolid,material,isleaf,auxproperty,matvers,project,"
                    + "tracknumber,configuredcode,lot,bom,entryentity.element,entryentity.subelement").split(","));
            if (groupbyDataSet == null) {
                return;
            }
            // stdprice sums datatype 2 and 3 entries; stepamt sums 2 and 4. A group with entries
            // (2,10), (3,5) and (4,7) gets stdprice 15 and stepamt 17.
            groupbyDataSet.sum("case when entryentity.datatype in ('2','3') then entryentity.stdprice else 0 end",
                "stdprice");
            groupbyDataSet.sum("case when entryentity.datatype in ('2','3') then entryentity.qty else 0 end", "qty");
            groupbyDataSet.sum("case when entryentity.datatype in ('2','4') then entryentity.stdprice else 0 end",
                "stepamt");
            // saveMatCostInfo starts a new header each time keycol differs from the previous row,
            // so this ordering decides how rows fall into headers.
            summedDataSet = groupbyDataSet.finish().select(
                ("calcdate,costtype,costtype.currency,keycol,keycolid,material,isleaf,auxproperty,matvers,project,"
                    + "tracknumber,configuredcode,lot,bom,entryentity.element,entryentity.subelement,"
                    + "stdprice,stepamt")).orderBy(
                ("material,auxproperty,matvers,keycol").split(","));
            // The copy is read for the keys to delete, which leaves summedDataSet unread for the
            // save.
            DataSet cpDataSet = summedDataSet.copy();
            if (summedDataSet.isEmpty()) {
                return;
            }
            List<String> keycolForDelete = new ArrayList<>(10);
            while (cpDataSet.hasNext()) {
                Row row = cpDataSet.next();
                String keycol = row.getString("keycol");
                if (StringUtils.isNotEmpty(keycol)) {
                    keycolForDelete.add(keycol);
                }
            }
            // 清除旧的物料成本数据
            QFilter filter1 = new QFilter("costtype", "=", costTypeId);
            // Old cost info is deleted per keycol in chunks of 10000 to keep each IN list bounded.
            for (List<String> keycols : Lists.partition(keycolForDelete, 10000)) {
                QFilter deleteFilter = new QFilter("keycol", "in", keycols);
                DeleteServiceHelper.delete(ENTITY_BD_MATCOSTINFO, new QFilter[] { filter1, deleteFilter });
            }
            // 范围类型为0时，清除成本类型的全部物料成本信息
            if (standCostCalcParam.getScopetype() == 0) {
                // With scope type 0 every cost info of the cost type is deleted as well; this
                // happens before the save, so the new records are not affected.
                DeleteServiceHelper.delete(ENTITY_BD_MATCOSTINFO, new QFilter[] {filter1});
            }
            // The BOM and routing setting maps supply the first-level fields of each new header,
            // keyed by keycol.
            Map<String, String> bomSetRelatParam = getBomSetRelatPara(costTypeId);
            Map<String, String> routeSetRelatParam = getRouteSetRelatPara(costTypeId);
            // Writes the roll-up rows as not outsourced, with the current time as fallback effect
            // date.
            saveMatCostInfo(summedDataSet, bomSetRelatParam, routeSetRelatParam, costType, false, new Date(), iscalccurlevel, false);
            if (!standCostCalcParam.isLastBatchCalculate()) {
                return;
            }
            // Purchased materials are handled only on the last batch; scope type 1 first removes
            // their cost info, except for keys found in simulated results.
            if (standCostCalcParam.getScopetype() == 1) {
                deletePurPriceMatCostInfo(standCostCalcParam, costTypeId, costTypeAttr, tarcostTypeFilter, filter1);
            }
            // Only audited purchase prices (billstatus C) are read; current-level runs limit them
            // to the requested keycols.
            QFilter statusFilter = new QFilter("billstatus", "=", "C");
            if (standCostCalcParam.isCalcCurLevel()) {
                statusFilter.and("keycol", "in", standCostCalcParam.getKeycols());
            }
            // Each batch result is merged into one DataSet by union, and null means no batch ran.
            int calcPurPriceBatchSize = CadBgParamUtils.getCadParamForInt("calcPurPriceBatchSize", 200000);
            DataSet purPriceDataSet = null;
            for (List<Long> purPriceObjIds : Lists.partition(standCostCalcParam.getPruPriceObjIds(), calcPurPriceBatchSize)) {
                QFilter idFilter = new QFilter("id", "in", purPriceObjIds);
                DataSet resultDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_purprices",
                    "costtype,costtype.currency,material,keycol,keycolid,matversion matvers,auxpty auxproperty," + "project,tracknumber,configuredcode,lot,"
                        + "entryentity.element,entryentity.subelement,entryentity.price stdprice,"
                        + "entryentity.price as stepamt",
                    new QFilter[] {idFilter, statusFilter}, "material,auxpty,matversion,keycol");
                if (purPriceDataSet == null) {
                    purPriceDataSet = resultDataSet;
                } else {
                    purPriceDataSet = purPriceDataSet.union(resultDataSet);
                }
            }
            // 保存外购物料的成本信息
            if (purPriceDataSet != null) {
                // Saved as outsourced, so BOM and routing fields stay empty; for simulated cost
                // types (type "1") keys already present in simulated results are skipped inside
                // saveMatCostInfo.
                saveMatCostInfo(purPriceDataSet, bomSetRelatParam, routeSetRelatParam, costType, true, new Date(), iscalccurlevel, false);
            }
        } finally {
            // Both data sets are closed even on an early return inside the try.
            DataSetUtils.close(summedDataSet, calcResultDataSet);
        }
    }
    
    /**
     * 更新物料成本信息
     * 
     */
    public static void updateMatCostInfoByTrackNumCalcRs(CalcStandCostCalcParam standCostCalcParam) {
        if (standCostCalcParam == null) return;
        Long costTypeId = standCostCalcParam.getCostTypeId(); // 目标成本类型id
        boolean iscalccurlevel = standCostCalcParam.isCalcCurLevel();
        DynamicObject costType = CostTypeHelper.getCostType(costTypeId, null);
        String costTypeAttr = costType.getString("type");
        // Same type guard as the normal path; the tracking path has no purchase price step and no
        // scope-based delete.
        if ("0".equals(costTypeAttr) || costTypeAttr == null) return;
        DataSet calcResultDataSet = null;
        GroupbyDataSet groupbyDataSet = null;
        DataSet summedDataSet = null;
        try {
            QFilter tarcostTypeFilter = new QFilter("costtype", "=", costTypeId);
            // Reads only top-level entries (entrylevel 0) whose sub-entries have datatype 2, 3 or
            // 4. The aliases map the nested names onto the flat names used by the normal path, so
            // the grouping and saveMatCostInfo treat both sources alike.
            QFilter datatype = new QFilter("entryentity.subentryentity.datatype", "in", new String[] {"2", "3", "4"});
            QFilter levelFilter = new QFilter("entryentity.entrylevel", "=", 0);
            QFilter taskFilter = new QFilter("task", "=", standCostCalcParam.getTaskId());
            logger.info("跟踪号卷算-物料成本信息处理，查询跟踪号结果表。");
            calcResultDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_trackstdcalcresult",
                "calcdate,costtype,costtype.currency,entryentity.entrykeycol keycol,entryentity.entrykeycolid keycolid,"
                    + "entryentity.entryismaindata ismaindata,entryentity.entrymaterial material,entryentity.entryauxproperty auxproperty,"
                    + "entryentity.entrymatvers matvers,entryentity.entryproject project,"
                    + "entryentity.entrytracknumber tracknumber,entryentity.entryconfiguredcode configuredcode,"
                    + "entryentity.entrylot lot,entryentity.entrybomid bom,entryentity.entryprocessrouteid processroute,"
                    + "entryentity.entrytreepath treepath,entryentity.entryisleaf isleaf,entryentity.entryrootnode rootnode,"
                    + "entryentity.subentryentity.calcbasis,entryentity.subentryentity.resource,"
                    + "entryentity.subentryentity.element entryentity.element,"
                    + "entryentity.subentryentity.subelement entryentity.subelement,entryentity.subentryentity.qty,"
                    + "entryentity.subentryentity.price,entryentity.subentryentity.stdprice,"
                    + "entryentity.subentryentity.subkeycol,entryentity.subentryentity.submaterial,entryentity.subentryentity.submatvers,"
                    + "entryentity.subentryentity.subauxproperty,entryentity.subentryentity.subproject,"
                    + "entryentity.subentryentity.subtracknumber,entryentity.subentryentity.subconfiguredcode,"
                    + "entryentity.subentryentity.sublot,entryentity.subentryentity.datatype",
                new QFilter[] {tarcostTypeFilter, datatype, levelFilter, taskFilter}, null);
            if (calcResultDataSet == null || calcResultDataSet.isEmpty()) {
                return;
            }
            // Same grouping as the normal path, with processroute added so it can be read per key
            // below.
            groupbyDataSet = calcResultDataSet.groupBy(
                ("calcdate,costtype,costtype.currency,keycol,keycolid,material,isleaf,auxproperty,matvers,project,"
                    + "tracknumber,configuredcode,lot,bom,processroute,entryentity.element,entryentity.subelement").split(","));
            if (groupbyDataSet == null) {
                return;
            }
            // Same split as the normal path: stdprice from datatype 2 and 3, stepamt from 2 and 4.
            groupbyDataSet.sum(
                "case when entryentity.subentryentity.datatype in ('2','3') then entryentity.subentryentity.stdprice else 0 end",
                "stdprice");
            groupbyDataSet.sum("case when entryentity.subentryentity.datatype in ('2','3') then entryentity.subentryentity.qty else 0 end",
                "qty");
            groupbyDataSet
                .sum("case when entryentity.subentryentity.datatype in ('2','4') then entryentity.subentryentity.stdprice else 0 end",
                    "stepamt");
            summedDataSet = groupbyDataSet.finish().select(
                ("calcdate,costtype,costtype.currency,keycol,keycolid,material,isleaf,auxproperty,matvers,project,"
                    + "tracknumber,configuredcode,lot,bom,processroute,entryentity.element,entryentity.subelement,"
                    + "stdprice,stepamt")).orderBy(
                ("material,auxproperty,matvers,keycol").split(","));
            if (summedDataSet == null || summedDataSet.isEmpty()) {
                return;
            }
            // BOM and routing parameters come from the results instead of the settings, and the
            // first row per key wins. "1@1@1@0@" plus the bom id follows the five-part layout
            // saveMatCostInfo splits, and "1@" plus the route the two-part one; the text "null" is
            // turned into 0 there.
            Map<String, String> bomSetRelatParam = new HashMap<>(16);
            Map<String, String> routeSetRelatParam = new HashMap<>(16);
            List<String> keycolForDelete = new ArrayList<>(10);
            for (Row row : summedDataSet.copy()) {
                String keycol = row.getString("keycol");
                if (StringUtils.isNotEmpty(keycol)) {
                    keycolForDelete.add(keycol);
                }
                if (!bomSetRelatParam.containsKey(keycol)) {
                    String matVal = "1@1@1@0@" + row.getString("bom");
                    bomSetRelatParam.put(keycol, matVal);
                }
                if (!routeSetRelatParam.containsKey(keycol)) {
                    routeSetRelatParam.put(keycol, "1@" + row.getString("processroute"));
                }
            }
            // 清除旧的物料成本数据
            logger.info("跟踪号卷算-物料成本信息处理，清除原有物料成本信息。");
            // Old cost info for the keys of this run is deleted in chunks of 10000 before the
            // save.
            QFilter filter = new QFilter("costtype", "=", costTypeId);
            for (List<String> keycols : Lists.partition(keycolForDelete, 10000)) {
                QFilter deleteFilter = new QFilter("keycol", "in", keycols);
                DeleteServiceHelper.delete(ENTITY_BD_MATCOSTINFO, new QFilter[] { filter, deleteFilter });
            }
            logger.info("跟踪号卷算-物料成本信息处理，保存物料成本信息。");
            saveMatCostInfo(summedDataSet, bomSetRelatParam, routeSetRelatParam, costType, false, new Date(), iscalccurlevel, false);
        } finally {
            DataSetUtils.close(summedDataSet, calcResultDataSet);
        }
    }
    
    /**
     * 指定物料卷算-更新物料成本信息
     */
    private static void updateCostInfoForSpecificMatCalc(CalcStandCostCalcParam standCostCalcParam, Long costTypeId, DynamicObject costType) {
        // Runs only for scope types 1 and 2. retainAll narrows the not-down-calc keys to the
        // requested ones; when none remain nothing is done.
        if (standCostCalcParam.getScopetype() == 1 || standCostCalcParam.getScopetype() == 2) {
            Set<String> isNotDownCalcKeycols = DownCalculateHelper.getIsNotDownCalcMatKeycols(standCostCalcParam.getCostTypeId(), 
                    standCostCalcParam.getBizLogger());
            List<String> matKeycols = standCostCalcParam.getKeycols();
            isNotDownCalcKeycols.retainAll(matKeycols);
            if (CadEmptyUtils.isEmpty(isNotDownCalcKeycols)) {
                return;
            }
            QFilter costTypeFilter = new QFilter("costtype", "=", costTypeId);
            QFilter keycolFilter = new QFilter("keycol", "in", isNotDownCalcKeycols);
            if (standCostCalcParam.isCalcCurLevel()) keycolFilter.and("keycol", "in", standCostCalcParam.getKeycols());
            // Deletes existing cost info of those keys in the cost type, then rebuilds it from
            // audited purchase prices.
            DeleteServiceHelper.delete(ENTITY_BD_MATCOSTINFO, new QFilter[] { costTypeFilter, keycolFilter });
            Map<String, String> bomSetRelatParam = getBomSetRelatPara(costTypeId);
            Map<String, String> routeSetRelatParam = getRouteSetRelatPara(costTypeId);
            QFilter statusFilter = new QFilter("billstatus", "=", "C");
            QFilter purPriceKeycolFilter = new QFilter("keycol", "in", isNotDownCalcKeycols);
            if (standCostCalcParam.isCalcCurLevel()) {
                purPriceKeycolFilter.and("keycol", "in", standCostCalcParam.getKeycols());
            }
            // stepamt is a constant 0 here, while the purchased-material save in
            // updateMatCostInfoByCalcRs copies price into stepamt.
            String selectFields = "costtype,costtype.currency,keycol,keycolid,material,matversion matvers,auxpty auxproperty,"
                + "project,tracknumber,configuredcode,lot,"
                + "entryentity.element,entryentity.subelement,entryentity.price stdprice,0 as stepamt";
            boolean iscalccurlevel = standCostCalcParam.isCalcCurLevel();
            DataSet purPriceDataSet = null;
            int calcPurPriceBatchSize = CadBgParamUtils.getCadParamForInt("calcPurPriceBatchSize", 200000);
            for (List<Long> purPriceObjIds : Lists.partition(standCostCalcParam.getPruPriceObjIds(), calcPurPriceBatchSize)) {
                QFilter idFilter = new QFilter("id", "in", purPriceObjIds);
                DataSet resultDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_purprices", selectFields, new QFilter[] { idFilter, statusFilter, purPriceKeycolFilter }, "keycol");
                if (purPriceDataSet == null) {
                    purPriceDataSet = resultDataSet;
                } else {
                    purPriceDataSet = purPriceDataSet.union(resultDataSet);
                }
            }
            // No purchase price batch means nothing is saved and the deleted cost info is not
            // rebuilt.
            if (purPriceDataSet == null) {
                return;
            }
            saveMatCostInfo(purPriceDataSet, bomSetRelatParam, routeSetRelatParam, costType, true, new Date(), iscalccurlevel, false);
        }
    }
    
    /**
     * 指定物料卷算-删除外购物料的成本信息
     */
    private static void deletePurPriceMatCostInfo(CalcStandCostCalcParam standCostCalcParam, Long costTypeId, String costTypeAttr, QFilter tarcostTypeFilter, QFilter filter) {
        logger.info("指定物料卷算-删除外购物料的成本信息-开始");
        // For simulated cost types (type "1") keys present in non-leaf simulated results are
        // spared; for other types the set stays empty and every key found in the purchase prices
        // is deleted.
        boolean isUpdateBySimulated = "1".equals(costTypeAttr);
        Set<String> simulatedKeycols = new HashSet<>(2000);
        if (isUpdateBySimulated) {
            simulatedKeycols = getSimulatedResultKeycols(costTypeId);
        }
        logger.info("指定物料卷算-删除外购物料的成本信息-模拟表中存在的物料：" + simulatedKeycols.toString());
        QFilter matFilter = null;
        // In current-level runs only purchase prices of the requested keycols are considered.
        if (standCostCalcParam.isCalcCurLevel()) matFilter = new QFilter("keycol", "in", standCostCalcParam.getKeycols());
        DataSet purPriceDataSet = null;
        int calcPurPriceBatchSize = CadBgParamUtils.getCadParamForInt("calcPurPriceBatchSize", 200000);
        for (List<Long> purPriceObjIds : Lists.partition(standCostCalcParam.getPruPriceObjIds(), calcPurPriceBatchSize)) {
            QFilter idFilter = new QFilter("id", "in", purPriceObjIds);
            DataSet resultDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_purprices", "keycol", new QFilter[] { idFilter, matFilter }, null);
            if (purPriceDataSet == null) {
                purPriceDataSet = resultDataSet;
            } else {
                purPriceDataSet = purPriceDataSet.union(resultDataSet);
            }
        }
        if (purPriceDataSet == null) {
            return;
        }
        List<String> purPriceKeycolsForDelete = new ArrayList<>(10);
        // A key is deleted only when it has no simulated result.
        for (Row row : purPriceDataSet) {
            String keycol = row.getString("keycol");
            boolean isExist = simulatedKeycols.contains(row.getString("keycol"));
            if (isExist) {
                continue;
            }
            purPriceKeycolsForDelete.add(keycol);
        }
        logger.info("指定物料卷算-删除外购物料的成本信息-需要删除的外购物料：" + purPriceKeycolsForDelete.toString());
        // Deletes run in chunks of 10000 keys under the caller's cost type filter.
        for (List<String> materialKeycols : Lists.partition(purPriceKeycolsForDelete, 10000)) {
            QFilter keycolFilter = new QFilter("keycol", "in", materialKeycols);
            DeleteServiceHelper.delete(ENTITY_BD_MATCOSTINFO, new QFilter[] { filter, keycolFilter });
        }
        logger.info("指定物料卷算-删除外购物料的成本信息-结束");
    }
    
    /**
     * Builds cost info headers from rows ordered so that equal keycols are next to each other.
     * Each change of keycol starts a header, and every row adds one entry. Returns
     * "costTypeId@keycol" mapped to the new header id.
     */
    public static Map<String, Long> saveMatCostInfo(DataSet matcostDataSet, Map<String, String> bomSetRelatParam, Map<String, String> routeSetRelatParam, DynamicObject costType, boolean isOutSource, Date effectedDate, boolean isCalcCurLevel, boolean isUpdateExecute) {
        HashMap<String, Long> matCostInfo = new HashMap<>(10);
        String costTypeAttr = costType.getString("type");
        Long costTypeId = Long.valueOf(costType.getPkValue().toString());
        Long executorId = RequestContext.getOrCreate().getCurrUserId();
        // Rows of keys already in simulated results are skipped only for outsourced rows of a
        // simulated cost type.
        boolean isUpdateOutSourceBySimulated = "1".equals(costTypeAttr) && isOutSource;
        
        // 模拟成本类型更新外购物料时，跳过模拟结果中已存在的物料
        Set<String> simulatedKeycols = new HashSet<>(2000);
        if (isUpdateOutSourceBySimulated) {
            simulatedKeycols = getSimulatedResultKeycols(costTypeId);
        }
        
        // Precision applied to standardcost and stepamt of every entry.
        int priceprecision = CostTypeHelper.getPriceprecision(costTypeId);
        
        // lastkey and currkey detect key changes; materialCostInfo is the header being filled and
        // index numbers its entries from 1.
        String lastkey = "";
        String currkey = "";
        List<DynamicObject> materialCostinfolist = new ArrayList<>();
        DynamicObject materialCostInfo = null;
        int index = 1;
        boolean useMatVersion = CostTypeHelper.isUseMatVersion(costTypeId);
        Map<Long, Date> existExpdates = new HashMap<>(16);
        
        Set<Long> calcKeyColIds = new HashSet<>(16);
        // Only for cost types of type "0": the key ids of all rows are collected, and the latest
        // expiry date per key id below the fixed upper bound becomes the effect date of renewed
        // cost info.
        if ("0".equals(costTypeAttr)) {
            DataSet keyColIdDataSet = matcostDataSet.copy().select("keycolid");
            for (Row row : keyColIdDataSet) {
                calcKeyColIds.add(row.getLong("keycolid"));
            }
            existExpdates = getExistMaxExpdate(ENTITY_BD_MATCOSTINFO, costTypeId, calcKeyColIds);
        }
        // Keys that already have cost info of this cost type; the query also requires the cost
        // type to be of type "0".
        Set<String> curCostTypeKeycolSet = getMatCostInfoByCostType(costTypeId, calcKeyColIds);
        for (Row row : matcostDataSet) {
            // Skips keys already in simulated results before any header is started.
            if (isUpdateOutSourceBySimulated) {
                boolean isExist = simulatedKeycols.contains(row.getString("keycol"));
                if (isExist) {
                    continue;
                }
            }

            String materialid = row.getString("material");
            String matvers = row.getString("matvers");
            String auxproperty = row.getString("auxproperty");
            currkey = row.getString("keycol");
            // A new header starts when the key changes, and the finished previous header is added
            // to the list first. Keys K1, K1, K2 give a K1 header with two entries and a K2 header
            // with one.
            if ("".equals(lastkey) || !lastkey.equals(currkey)) {
                if (!"".equals(lastkey) && !lastkey.equals(currkey)) {
                    materialCostinfolist.add(materialCostInfo);
                }
                materialCostInfo = BusinessDataServiceHelper.newDynamicObject(ENTITY_BD_MATCOSTINFO);
                setMaterialCostInfoDataSource(isOutSource, materialCostInfo, costTypeAttr, row, isUpdateExecute);
                index = 1;
                // id and masterid get the same new global id.
                Long id = DBServiceHelper.genGlobalLongId();
                materialCostInfo.set("id", id);
                materialCostInfo.set("masterid", id);
                materialCostInfo.set("material", Long.parseLong(materialid));
                materialCostInfo.set("costtype", costTypeId);
                materialCostInfo.set("currency", row.getLong("costtype.currency"));
                // matversion is written only when the cost type uses material versions.
                if (useMatVersion) materialCostInfo.set("matversion", Long.parseLong(matvers));
                materialCostInfo.set("auxpty", Long.parseLong(auxproperty));
                materialCostInfo.set("project", row.get("project"));          
                materialCostInfo.set("tracknumber", row.get("tracknumber"));   
                materialCostInfo.set("configuredcode", row.get("configuredcode"));   
                materialCostInfo.set("lot", row.get("lot"));
                Long keycolId = 0L;
                // Without a key on the row, the key is derived from the dimensions just set;
                // otherwise the row's key and key id are reused.
                if (org.apache.commons.lang3.StringUtils.isEmpty(currkey)) {
                    Keycol calcKey = CalcKeyHelper.getCalcKey(materialCostInfo, true);
                    keycolId = calcKey.getId();
                    materialCostInfo.set("keycol", calcKey.getKeycol());
                    materialCostInfo.set("keycolid", keycolId);
                }
                else {
                    keycolId = row.getLong("keycolid");
                    materialCostInfo.set("keycol", currkey);
                    materialCostInfo.set("keycolid", keycolId);
                }
                // Written as audited and enabled, with the current user as creator and auditor.
                materialCostInfo.set("status", "C");
                materialCostInfo.set("enable", "1");
                materialCostInfo.set("creator", executorId);
                materialCostInfo.set("auditor", executorId);
                materialCostInfo.set("source", "1");
                materialCostInfo.set("createtime", new Date());
                materialCostInfo.set("audittime", new Date());
                Date effectDate = null;
                // A key that already has cost info takes its latest expiry date, or effectedDate
                // when none is found; a new key takes the default effect date from TimeUtils.
                // Expiry is set to the TimeUtils default in both cases.
                if (curCostTypeKeycolSet.contains(currkey)) {
                    effectDate = existExpdates.get(keycolId) == null ? effectedDate : existExpdates.get(keycolId);
                } else {
                    effectDate = TimeUtils.getDefaultEffectDate();
                }
                materialCostInfo.set("effectdate", effectDate);
                materialCostInfo.set("expdate", TimeUtils.getDefaultExpDate());
                
                if (isCalcCurLevel) {
                    materialCostInfo.set("iscalccurlevel", 1);                  
                }
                
                // 首层成本 bom设置中的数据
                String bomRelatParams = bomSetRelatParam.get(currkey);
                // BOM fields apply only to non-outsourced rows and use the layout
                // yieldrate@submaterialloss@validperiod@bomtype@bom; "null" parts become 0.
                // "1@0@1@null@123" sets bomtype 0 and bom 123.
                if (!isOutSource && bomRelatParams != null && bomRelatParams.length() > 1) {
                    String[] bomRelatParamInfos = bomRelatParams.split("@");
                    materialCostInfo.set("consideryieldrate", bomRelatParamInfos[0]);
                    materialCostInfo.set("considersubmaterialloss", bomRelatParamInfos[1]);
                    materialCostInfo.set("considervalidperiod", bomRelatParamInfos[2]);
                    materialCostInfo.set("bomtype", bomRelatParamInfos[3].equals("null") ? 0L : Long.parseLong(bomRelatParamInfos[3]));
                    materialCostInfo.set("bom", bomRelatParamInfos[4].equals("null") ? 0L : Long.parseLong(bomRelatParamInfos[4]));
                }
                
                // 首层成本 工艺路线设置中的数据
                String comRouteSetParaInfo = routeSetRelatParam.get("0");
                // A routing setting stored under "0" (router type C in getRouteSetRelatPara) takes
                // precedence over the per-key one for every row; the layout is
                // considerpreparetime@route.
                String routeSetRelatParamInfo =comRouteSetParaInfo != null && comRouteSetParaInfo.length() > 1 ? comRouteSetParaInfo : routeSetRelatParam.get(currkey);
                if (!isOutSource && routeSetRelatParamInfo != null && routeSetRelatParamInfo.length() > 1) {
                    String[] routerInfos = routeSetRelatParamInfo.split("@");
                    materialCostInfo.set("considerpreparetime", routerInfos[0]);
                    materialCostInfo.set("processroute", routerInfos[1].equals("null") ? 0L : Long.parseLong(routerInfos[1]));
                }
                // Only the start of each header adds to the return map, so a key appears once per
                // call.
                matCostInfo.put(costTypeId + "@" + currkey, id);
            }
            // Guards entry creation when no header exists yet.
            if (materialCostInfo == null) {
                continue;
            }
            
            // Each row becomes one entry with its element and subelement. stdprice and stepamt are
            // rounded half up to the precision, and null becomes zero at that scale; with
            // precision 2, 3.14159 becomes 3.14.
            DynamicObjectCollection matGroupColl = materialCostInfo.getDynamicObjectCollection("entryentity");
            DynamicObject entry = matGroupColl.addNew();
            entry.set("seq", index++);
            entry.set("element", row.getLong("entryentity.element"));
            entry.set("subelement", row.getLong("entryentity.subelement"));
            BigDecimal stdprice = row.getBigDecimal("stdprice");
            entry.set("standardcost",
                stdprice != null ? stdprice.setScale(priceprecision, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO.setScale(priceprecision));
            BigDecimal stepamt = row.getBigDecimal("stepamt");
            entry.set("stepamt", stepamt != null ? stepamt.setScale(priceprecision, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO.setScale(priceprecision));
            lastkey = currkey;
        }

        // The last header is added after the loop, since inside the loop headers are added only on
        // a key change; nothing is saved when no header was created.
        if (materialCostInfo != null) {
            materialCostinfolist.add(materialCostInfo);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ENTITY_BD_MATCOSTINFO);
            SaveServiceHelper.save(mainEntityType, materialCostinfolist.toArray(new DynamicObject[0]));
        }
        logger.info("跟踪号卷算-物料成本信息处理，保存物料成本信息成功。条数：{}", materialCostinfolist.size());
        return matCostInfo;
    }
    /**
     * 获取模拟表中存在的物料
     */
    private static Set<String> getSimulatedResultKeycols(Long costTypeId) {
        // Keys of non-leaf simulated results of the cost type, used to exclude outsourced rows and
        // purchase price deletions.
        Set<String> simulatedKeycols = new HashSet<>(2000);
        
        QFilter costTypeFilter = new QFilter("costtype", "=", costTypeId);
        QFilter isLeaf = new QFilter("isleaf", "=", "0");
        DataSet rows = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.calc.helper.StdCalculateHelper.getMatIdForSimulatedResult",
            "cad_calcsimulationresult", "material,keycol", new QFilter[] { costTypeFilter, isLeaf }, null);
        if (rows != null) {
            for (Row row : rows) {
                simulatedKeycols.add(row.getString("keycol"));
            }
        }
        return simulatedKeycols;
    }

    /**
     * 设置物料成本信息的数据来源
     */
    private static void setMaterialCostInfoDataSource(boolean isOutSource, DynamicObject materialCostInfo, String costTypeAttr, Row row, boolean isUpdateExecute) {
        // Outsourced rows get manual-outsource or stdcostcalculate depending on isUpdateExecute.
        // Other rows get a value only when they are not leaves: type "1" gives stdcostcalculate
        // and type "0" gives costupdate; otherwise datasource stays unset.
        if (isOutSource) {
            if (isUpdateExecute) {
                materialCostInfo.set("datasource", MatCostInfoDataSourceEnum.MANUAL_OUTSOURCE.getValue());
            } else {
                materialCostInfo.set("datasource", MatCostInfoDataSourceEnum.STDCOSTCALCULATE.getValue());
            }
        } else {
            Boolean isLeaf = row.getBoolean("isleaf");
            if (!isLeaf && "1".equals(costTypeAttr)) {
                materialCostInfo.set("datasource", MatCostInfoDataSourceEnum.STDCOSTCALCULATE.getValue());
            }
            if (!isLeaf && "0".equals(costTypeAttr)) {
                materialCostInfo.set("datasource", MatCostInfoDataSourceEnum.COSTUPDATE.getValue());
            }
        }
    }

    /**
     * Keys of cost info restricted to the given key ids; only cost types of type "0" match, so for
     * other types the set is empty.
     */
    private static Set<String> getMatCostInfoByCostType(Long costTypeId, Set<Long> calcKeyColIds) {
        Set<String> matInfo = new HashSet<>(16);
        String algoKey = "kd.macc.cad.algox.calc.helper.getMatCostInfoByCostType";
        QFilter qfCostType = new QFilter("costtype", "=", costTypeId);
        QFilter qfType = new QFilter("costtype.type", "=", "0");
        QFilter keyColIds = new QFilter("keycolid", "in", calcKeyColIds);

        String selectFields = "material,matversion,auxpty,keycol";
        DataSet matCostInfo = QueryServiceHelper.queryDataSet(algoKey, ENTITY_BD_MATCOSTINFO, selectFields,
                new QFilter[] {qfCostType, qfType, keyColIds}, null);
        Iterator<Row> it = matCostInfo.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            matInfo.add(row.getString("keycol"));
        }
        return matInfo;
    }

    /**
     * BOM-based variant that identifies products by master material id. Returns the co-product ids
     * involved in a negative main entry, and only on the last batch with a cost type.
     */
    public static Set<Long> deductByProductCost(StandCostCalcParam standCostCalcParam) {
        Set<Long> calCopProCostLqMat = new HashSet<>(10); // 标准成本小于0的主联副物料
        if (!standCostCalcParam.isLastBatchCalculate()) {
            return calCopProCostLqMat;
        }
        if (CadEmptyUtils.isEmpty(standCostCalcParam.getCostTypeId())) {
            return calCopProCostLqMat;
        }
        QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        // Settings of this cost type whose BOM is a co-product BOM and whose status is C.
        QFilter bomFilter = new QFilter("bom.iscoproduct", "=", "1");
        bomFilter.and("status", "=", "C");
        String selectFields = "material.masterid materialid,bom,bom.copentry.copentrymaterial.masterid copentrymaterialid, bom.copentry.copentryqty copentryqty";
        DynamicObjectCollection coProductBomSettings = QueryServiceHelper.query("cad_bomsetting", selectFields, new QFilter[] { filter, bomFilter });
        Set<Long> boms = new HashSet<>(10);
        // Co-product lines are read from the cost BOMs of those settings, giving main material,
        // co-product material and quantity per row.
        coProductBomSettings.forEach(p->boms.add(p.getLong("bom")));
        DynamicObjectCollection bomSettingInfoList = QueryServiceHelper.query("cad_costbom", "material.masterid materialid,"
            + "copentry.copentrymaterial.masterid copentrymaterialid, copentry.copentryqty copentryqty", new QFilter[] {new QFilter("id", "in", boms)});
        Set<Long> coByMaterialIds = new HashSet<>();
        Map<Long, CoByMatInfoClassification> mainMatAndCoByMatClassificationMap = new HashMap<>();
        // Co-products with their own audited, enabled down-calc BOM setting count as having a BOM;
        // all others are without.
        Set<Long> materialIdsWithBom = getMaterialIdsWithBom(filter, bomSettingInfoList);
        assembleClassificationMap(bomSettingInfoList, mainMatAndCoByMatClassificationMap, materialIdsWithBom);
        for (Map.Entry<Long, CoByMatInfoClassification> entrySet : mainMatAndCoByMatClassificationMap.entrySet()) {
            CoByMatInfoClassification coByMatInfoClassification = entrySet.getValue();
            coByMaterialIds.addAll(coByMatInfoClassification.getTotalCoByMaterialIds());
        }
        // Loads the current main result of each with-BOM co-product so its entries can be
        // deducted.
        setCostInfoForCoByMaterials(filter, coByMaterialIds, mainMatAndCoByMatClassificationMap);
        DynamicObject[] mainMaterialCostInfoList = getMainMaterialsCostInfo(filter, mainMatAndCoByMatClassificationMap);
        // Each main product's result is deducted and saved separately; the ids of co-products
        // found negative are merged.
        for (DynamicObject mainMaterialCost : mainMaterialCostInfoList) {
            CoByMatInfoClassification coByMatInfoClassification = mainMatAndCoByMatClassificationMap.get(mainMaterialCost.getLong("material.masterid"));
            Set<Long> copProCostLqMat = deductCost(filter, mainMaterialCost, coByMatInfoClassification, standCostCalcParam.getBizLogger());
            calCopProCostLqMat.addAll(copProCostLqMat);
        }
        return calCopProCostLqMat;
    }

    /**
     * Main entries are reduced in place. Costs of co-products with a BOM are subtracted entry by
     * entry, and co-products without a BOM take a share of the main cost.
     */
    private static Set<Long> deductCost(QFilter filter, DynamicObject mainMaterialCost, CoByMatInfoClassification coByMatInfoClassification, BizLogger bizLogger) {
        DynamicObjectCollection mainEntrys = mainMaterialCost.getDynamicObjectCollection("entryentity"); // 主产品成本项数据
        List<DynamicObject> copMaterialCosts = new ArrayList<>(10);
        Set<DynamicObject> addMainEntrys = new HashSet<>();
        Set<DynamicObject> deductedCopEntrys = new HashSet<>();
        Set<Long> calMatWithCopProByLessZero = new HashSet<>(10);
        Set<Long> calCopProCostLqMat = new HashSet<>(10);
        
        // multipleQty is the product of the without-BOM quantities, and totalCount adds
        // multipleQty/qty for each. With quantities 2 and 3: product 6, total 6+3+2 (about
        // 10.9999999998 after 10-digit rounding).
        BigDecimal multipleQty = BigDecimal.ONE;
        BigDecimal totalCount = BigDecimal.ONE;
        if (!coByMatInfoClassification.getCoByMaterialWithoutBomIdAndQtyMap().isEmpty()) {
            for (Map.Entry<Long, BigDecimal> matIdAndQty : coByMatInfoClassification.getCoByMaterialWithoutBomIdAndQtyMap().entrySet()) {
                BigDecimal cqty = matIdAndQty.getValue();
                multipleQty = multipleQty.multiply(cqty);
            }
            totalCount = multipleQty;
            for (Map.Entry<Long, BigDecimal> matIdAndQty : coByMatInfoClassification.getCoByMaterialWithoutBomIdAndQtyMap().entrySet()) {
                BigDecimal cqty = BigDecimal.ONE.divide(matIdAndQty.getValue(), StandCostCalculate.CALC_SCALE, BigDecimal.ROUND_HALF_UP);
                totalCount = totalCount.add(multipleQty.multiply(cqty));
            }
        }
        for (DynamicObject mainEntry : mainEntrys) {
            // 配置联副产品成本扣减
            for (DynamicObject copProductCostInfo : coByMatInfoClassification.getCostInfoSetForCoByMaterialWithBom()) {
                if (copProductCostInfo == null) {
                    break;
                }
                Long coByMaterialId = copProductCostInfo.getLong("material_id");
                BigDecimal coByMaterialQty = coByMatInfoClassification.getCoByMaterialWithBomIdAndQtyMap().get(coByMaterialId); // 联副产品的数量
                DynamicObjectCollection copEntrys = copProductCostInfo.getDynamicObjectCollection("entryentity");
                for (DynamicObject copEntry : copEntrys) {
                    // A matching entry loses the co-product entry times the co-product quantity:
                    // stdprice 100 minus 10 times 3 leaves 70. A negative qty or stdprice records
                    // the main material and the co-product.
                    if (isEqualEntry(mainEntry, copEntry)) {
                        mainEntry.set("qty", mainEntry.getBigDecimal("qty").subtract(copEntry.getBigDecimal("qty").multiply(coByMaterialQty)));
                        mainEntry.set("stdprice", mainEntry.getBigDecimal("stdprice").subtract(copEntry.getBigDecimal("stdprice").multiply(coByMaterialQty)));
                        if (mainEntry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) < 0 || mainEntry.getBigDecimal("stdprice").compareTo(BigDecimal.ZERO) < 0) {
                            calMatWithCopProByLessZero.add(mainMaterialCost.getLong("material_id"));
                            calCopProCostLqMat.add(coByMaterialId);
                        }
                        // Co-product entries without a match are collected for appending; once an
                        // entry has matched any main entry it is removed and never appended.
                        deductedCopEntrys.add(copEntry); // 用于记录已经扣减的分录
                        addMainEntrys.remove(copEntry); // 若addMainEntrys中包含该分录，则移除该分录
                        continue;
                    }
                    // 记录未扣减的分录，后续需要添加至主产品分录中
                    if (!deductedCopEntrys.contains(copEntry)) {
                        addMainEntrys.add(copEntry);
                    }
                }
            }
            // 无配置联副产品鸡兔同笼算法处理
            if (!coByMatInfoClassification.getCoByMaterialWithoutBomIdAndQtyMap().isEmpty()) {
                // The main entry keeps multipleQty/totalCount, about 6/11 for quantities 2 and 3.
                // Zero values are left unchanged.
                BigDecimal qty = mainEntry.getBigDecimal("qty"); // 主产品分录数量
                BigDecimal stdPrice = mainEntry.getBigDecimal("stdprice"); // 主产品分录标准成本
                // 主产品成本项的数量乘以联副产品的乘积，除以(联副产品的乘积+1/联副产品的一级数量之和)
                if (qty.compareTo(BigDecimal.ZERO) < 0 || qty.compareTo(BigDecimal.ZERO) > 0) 
                    mainEntry.set("qty", qty.multiply(multipleQty).divide(totalCount, StandCostCalculate.CALC_SCALE, BigDecimal.ROUND_HALF_UP));
                if (stdPrice.compareTo(BigDecimal.ZERO) < 0 || stdPrice.compareTo(BigDecimal.ZERO) > 0) 
                    mainEntry.set("stdprice", stdPrice.multiply(multipleQty).divide(totalCount, StandCostCalculate.CALC_SCALE, BigDecimal.ROUND_HALF_UP));
            }
        }
        // 构建无需BOM联副产品的计算结果
        if (!coByMatInfoClassification.getCoByMaterialWithoutBomIdAndQtyMap().isEmpty()) {
            // Co-product results are built from the already reduced main entries divided by each
            // quantity, giving shares of about 3/11 and 2/11 for quantities 2 and 3.
            Set<DynamicObject> copProductCosts = getCopProductCosts(mainMaterialCost, coByMatInfoClassification);
            copMaterialCosts.addAll(copProductCosts);
        }
        // Each unmatched co-product entry is appended to the main product with negated qty and
        // stdprice; price takes the co-product stdprice.
        for (DynamicObject addMainEntry : addMainEntrys) {
            DynamicObject newMainEntry = mainEntrys.addNew();
            List<String> fields = Arrays.asList("element.id", "subelement.id", "submaterial.masterid", "submatvers.id", "subauxproperty.id", "datatype", "calcbasis");
            for (String field : fields) {
                newMainEntry.set(field.replaceAll(".id", "").replaceAll(".maste", ""), addMainEntry.get(field));
            }
            newMainEntry.set("qty", BigDecimal.ZERO.subtract(addMainEntry.getBigDecimal("qty")));
            newMainEntry.set("stdprice", BigDecimal.ZERO.subtract(addMainEntry.getBigDecimal("stdprice")));
            newMainEntry.set("price", addMainEntry.getBigDecimal("stdprice"));
        }
        // The main result and the new co-product results are saved before any cleanup.
        SaveServiceHelper.save(new DynamicObject[] { mainMaterialCost });
        SaveServiceHelper.save(copMaterialCosts.toArray(new DynamicObject[0]));
        // A negative entry logs the failure and deletes the results and cost info of the affected
        // main materials in this cost type.
        if (!CadEmptyUtils.isEmpty(calMatWithCopProByLessZero)) {
            bizLogger.writeInfo(ResManager.loadKDString("卷算", "NewStdCalculateHelper_2", "macc-cad-algox", new Object[0]),
                String.format(ResManager.loadKDString("含有联副产品的主产品标准成本小于0，物料%s卷算失败", "NewStdCalculateHelper_3", "macc-cad-algox", new Object[0]), mainMaterialCost.getString("material.number")));
            QFilter matFilter = new QFilter("material", "in", calMatWithCopProByLessZero);
            DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[] {filter, matFilter});
            DeleteServiceHelper.delete(ENTITY_BD_MATCOSTINFO, new QFilter[] {filter, matFilter});
        }
        return calCopProCostLqMat;
    }
    
    /**
     * Writes one check detail for each BOM material row of the given keys, with a message variant
     * chosen by whether an aux property and a configured code are present. Under the current-level
     * option it drops those keys from the successful products.
     */
    public static void dealCheckResultInfo(String srcEntity,
            Long checkTaskId, Set<String> materialKcs, 
            CalcStandCostCalcParam standCostCalcParam, String appNum) {
        if (CadEmptyUtils.isEmpty(materialKcs)) return;
        List<CalcCheckDetailResultInfo> infos = new ArrayList<>(10);
        Set<String> upperMats = new HashSet<>(10);
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(materialKcs);
        Set<Long> auxptyIds = new HashSet<>(16); 
        // A copy collects the aux property ids, so the original data set can still be read for the
        // messages.
        DataSet cpDataSet = bomMatDataSetByKeyCol.copy();
        while (cpDataSet.hasNext()) {
            Row row = cpDataSet.next();
            Long auxpty = row.getLong("auxproperty");
            if (CadEmptyUtils.isEmpty(auxpty)) continue;
            auxptyIds.add(auxpty);
        }
        Map<Long, String> auxptyMap = new HashMap<>(16); // 辅助属性id和辅助属性信息的存储map
        Map<String, String> typeNameMap = new HashMap<>(16); // 辅助属性类id和辅助属性类展示名称的存储map
        Map<Long, String> auxpValueMap = new HashMap<>(16); // 辅助属性值id和辅助属性值信息的存储map
        // Fills three lookup maps: aux property id to JSON text, type id to display name, and
        // value id to value text.
        BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);
        while (bomMatDataSetByKeyCol.hasNext()) {
            Row row = bomMatDataSetByKeyCol.next();
            String keycol = row.getString("keycol");
            Long material = row.getLong("material");
            Long auxpropId = row.getLong("auxproperty");
            Long configuredCode = row.getLong("configuredcode");
            if (CadEmptyUtils.isEmpty(material)) 
                continue;
            String error = "";
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredCode)) {
                String auxValueStr = auxptyMap.get(auxpropId);
                // The aux JSON maps type id to value id; each pair becomes "Type:Value;" and the
                // last semicolon is cut. Rows whose parse yields null are skipped.
                JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                if (value == null) {
                    continue;
                }
                StringBuilder auxStr = new StringBuilder();
                for (Map.Entry<String, Object> val : value.entrySet()) {
                    auxStr.append(typeNameMap.get(val.getKey())).append(':')
                        .append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                }
                error = String.format(ResManager.loadKDString("产品【编号：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s】对应BOM的联副产品设置不正确。", "NewStdCalculateHelper_10", "macc-cad-algox", new Object[0]), row.getString("matnumber"), row.getString("matname"), 
                    auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")), row.getString("configuredcodenum"));
            }
            else if (!CadEmptyUtils.isEmpty(auxpropId)) {
                String auxValueStr = auxptyMap.get(auxpropId);
                JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                if (value == null) {
                    continue;
                }
                StringBuilder auxStr = new StringBuilder();
                for (Map.Entry<String, Object> val : value.entrySet()) {
                    auxStr.append(typeNameMap.get(val.getKey())).append(':')
                        .append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                }
                error = String.format(ResManager.loadKDString("产品【编号：%1$s；名称：%2$s；辅助属性：%3$s】对应BOM的联副产品设置不正确。", "NewStdCalculateHelper_11", "macc-cad-algox", new Object[0]), row.getString("matnumber"), row.getString("matname"), 
                    auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));
            }
            else if (!CadEmptyUtils.isEmpty(configuredCode)) {
                error = String.format(ResManager.loadKDString("产品【编号：%1$s；名称：%2$s；配置号：%3$s】对应BOM的联副产品设置不正确。", "NewStdCalculateHelper_12", "macc-cad-algox", new Object[0]), row.getString("matnumber"), row.getString("matname"), 
                    row.getString("configuredcodenum"));
            }
            else
                error = String.format(ResManager.loadKDString("产品【编号：%1$s；名称：%2$s】对应BOM的联副产品设置不正确。", "NewStdCalculateHelper_13", "macc-cad-algox", new Object[0]), row.getString("matnumber"), row.getString("matname"));
            detailinfo.setCheckDetailResult(error);
            infos.add(detailinfo);
            upperMats.add(keycol);
        }
        // In current-level runs upperMats is passed to getMostHighLevelMaterialBySpeciMatNew, and
        // the resulting set is removed from the successful products.
        if (standCostCalcParam.isCalcCurLevel() && !CadEmptyUtils.isEmpty(upperMats)) {
            BomRuleSettingStdCalcHelper.getMostHighLevelMaterialBySpeciMatNew(srcEntity, new HashSet<>(upperMats), upperMats, standCostCalcParam.getBomIdSet(), 0);
            standCostCalcParam.getCheckSuccessProducts().removeAll(upperMats);
        }
        // 获取该任务是否存在该检查项
        QFilter checkItemFilter = new QFilter("checkitem", "in", new Long[] {CheckerConstant.ACA_BYPRODUCTSSTDCOSTINVALI_ITEM,
            CheckerConstant.SCA_BYPRODUCTSSTDCOSTINVALI_ITEM});
        // Reuses an existing check result of this task for either check item constant, or starts a
        // new one; appNum "sca" selects the SCA item.
        QFilter taskFilter = new QFilter("calctaskrecord", "=", checkTaskId);
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle("cad_calccheckresult",
            "checkitem,calctaskrecord,checkresult,checkresultdesc,entryentity.seq,entryentity.errordesc,"
                + "entryentity.suggest",
            new QFilter[] {checkItemFilter, taskFilter});
        if (checkResult == null) {
            checkResult = BusinessDataServiceHelper.newDynamicObject("cad_calccheckresult");
        }
        checkResult.set("checkitem", "sca".equals(appNum) ? CheckerConstant.SCA_BYPRODUCTSSTDCOSTINVALI_ITEM : CheckerConstant.ACA_BYPRODUCTSSTDCOSTINVALI_ITEM);
        checkResult.set("calctaskrecord", checkTaskId);
        DynamicObjectCollection checkRsDetails = checkResult.getDynamicObjectCollection("entryentity");
        // Details follow the order of infos, numbered from 1, each with the same suggestion text.
        int index = 0;
        for (CalcCheckDetailResultInfo info : infos) {
            DynamicObject detailInfo = checkRsDetails.addNew();
            detailInfo.set("seq", ++index);
            detailInfo.set("errordesc", info.getCheckDetailResult());
            detailInfo.set("suggest",
                ResManager.loadKDString("请检查主联副产品对应的【BOM】是否正确", "NewStdCalculateHelper_14", "macc-cad-algox", new Object[0]));
        }
        checkResult.set("checkresultdesc", ResManager.loadKDString("查看详情", "NewStdCalculateHelper_6", "macc-cad-algox", new Object[0]));
        // The result level is the one set for this item in the check task of type cad_stdcalcnew,
        // or an empty string when none is configured.
        checkResult.set("checkresult", getStdCalcCheckLevel("sca".equals(appNum) ? CheckerConstant.SCA_BYPRODUCTSSTDCOSTINVALI_ITEM : CheckerConstant.ACA_BYPRODUCTSSTDCOSTINVALI_ITEM));
        SaveServiceHelper.save(new DynamicObject[] {checkResult});
    }
    
    private static String getStdCalcCheckLevel(Long id){
        QFilter filter = new QFilter("caltype", "=", "cad_stdcalcnew");
        filter.and(new QFilter("entryentity.checkitem", "=", id));
        DynamicObject checkTask = QueryServiceHelper.queryOne("cad_checktask", "entryentity.level level", new QFilter[] {filter});
        if (checkTask == null) {
            return "";
        }
        return checkTask.getString("level");
    }
    
    /**
     * One new result per without-BOM co-product: header fields from the main product, entries
     * copied with non-zero qty and stdPrice divided by the co-product quantity at 10 digits.
     */
    private static Set<DynamicObject> getCopProductCosts(DynamicObject mainMaterialCost, CoByMatInfoClassification coByMatInfoClassification) {
        List<CoByMaterialInfo> coByMaterialInfoListWithoutBom = coByMatInfoClassification.getCoByMaterialInfoListWithoutBom();
        Set<DynamicObject> copMaterialCosts = new HashSet<>(10);
        for (CoByMaterialInfo coByMaterialInfo : coByMaterialInfoListWithoutBom) {
            DynamicObject copMaterialCost = BusinessDataServiceHelper.newDynamicObject("cad_calcsimulationresult");
            copMaterialCost.set("task", mainMaterialCost.getLong("task"));
            copMaterialCost.set("calcdate", mainMaterialCost.getDate("calcdate"));
            copMaterialCost.set("costtype", mainMaterialCost.getLong("costtype.id"));
            copMaterialCost.set("material", coByMaterialInfo.getId());
            copMaterialCost.set("rootnode", mainMaterialCost.getString("rootnode"));
            copMaterialCost.set("treepath", mainMaterialCost.getString("treepath"));
            copMaterialCost.set("iscalccurlevel", mainMaterialCost.get("iscalccurlevel"));
            copMaterialCost.set("ismaindata", 1);
            copMaterialCost.set("isleaf", "0");
            // 分录数据
            DynamicObjectCollection mainEntrys = mainMaterialCost.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection entrys = copMaterialCost.getDynamicObjectCollection("entryentity");
            for (DynamicObject mainEntry : mainEntrys) {
                DynamicObject entry = entrys.addNew();
                entry.set("resource", mainEntry.getLong("resource.id"));
                entry.set("element", mainEntry.getLong("element.id"));
                entry.set("subelement", mainEntry.getLong("subelement.id"));
                entry.set("datatype", mainEntry.getString("datatype"));
                entry.set("activity", mainEntry.getString("activity"));
                entry.set("calcbasis", mainEntry.getString("calcbasis"));
                //qty如果是0, 这样计算完的结果还是0
                if (mainEntry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) < 0 || mainEntry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) > 0) {
                    entry.set("qty", mainEntry.getBigDecimal("qty").multiply(BigDecimal.ONE.divide(coByMaterialInfo.getQty(), StandCostCalculate.CALC_SCALE, BigDecimal.ROUND_HALF_UP)));
                }
                entry.set("price", mainEntry.getBigDecimal("price"));
                //价格如果是0, 这样计算完的结果还是0
                if (mainEntry.getBigDecimal("stdPrice").compareTo(BigDecimal.ZERO) < 0 || mainEntry.getBigDecimal("stdPrice").compareTo(BigDecimal.ZERO) > 0) {
                    entry.set("stdPrice", mainEntry.getBigDecimal("stdPrice").multiply(BigDecimal.ONE.divide(coByMaterialInfo.getQty(), StandCostCalculate.CALC_SCALE, BigDecimal.ROUND_HALF_UP)));
                }
            }
            copMaterialCosts.add(copMaterialCost);
        }
        return copMaterialCosts;
    }

    /**
     * Two entries match only when all seven fields agree as strings; null reads as "0", so a null
     * and a 0 match.
     */
    private static boolean isEqualEntry(DynamicObject mainEntry, DynamicObject copEntry) {
        List<String> fields = Arrays.asList("element.id", "subelement.id", "submaterial.masterid", "submatvers.id", "subauxproperty.id", "datatype", "calcbasis");
        for (String field : fields) {
            String mainEntryValue = mainEntry.getString(field) == null ? "0" : mainEntry.getString(field);
            String copEntryValue = copEntry.getString(field) == null ? "0" : copEntry.getString(field);
            if (!mainEntryValue.equals(copEntryValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Results of the cost type for the main master material ids; entries carry the fields that
     * deductCost compares and changes.
     */
    private static DynamicObject[] getMainMaterialsCostInfo(QFilter filter, Map<Long, CoByMatInfoClassification> mainMatAndCoByMatClassificationMap) {
        QFilter matFilter = new QFilter("material", "in", mainMatAndCoByMatClassificationMap.keySet());
        String selectPropertiesForMainMaterial = "id,calcdate,costtype,task,material.masterid materialId,rootnode,treepath,iscalccurlevel,"
            + "entryentity.resource,entryentity.element," + "entryentity.subelement,entryentity.submaterial,"
            + "entryentity.submatvers,entryentity.subauxproperty,"
            + "entryentity.qty,entryentity.stdprice,entryentity.price,entryentity.activity,"
            + "entryentity.datatype,entryentity.calcbasis";
        
        return BusinessDataServiceHelper.load("cad_calcsimulationresult", selectPropertiesForMainMaterial, new QFilter[] { matFilter, filter });
    }

    /**
     * Attaches to each with-BOM co-product its main-data result; when several results match, the
     * last one read is kept.
     */
    private static void setCostInfoForCoByMaterials(QFilter filter, Set<Long> coByMaterialIds, Map<Long, CoByMatInfoClassification> mainMatAndCoByMatClassificationMap) {
        QFilter coByMaterialIdsFilter = new QFilter("material", "in", coByMaterialIds);
        coByMaterialIdsFilter.and(new QFilter("ismaindata", "=", 1));
        String selectProperties = "id,material.masterid copmaterialid,entryentity.element,entryentity.subelement,"
            + "entryentity.submaterial,entryentity.submatvers,entryentity.subauxproperty,"
            + "entryentity.qty,entryentity.stdprice,entryentity.price,entryentity.datatype,entryentity.calcbasis";
        DynamicObject[] coByMaterialCostInfoList = BusinessDataServiceHelper.load("cad_calcsimulationresult", selectProperties,
            new QFilter[] {coByMaterialIdsFilter, filter});
        for (Map.Entry<Long, CoByMatInfoClassification> entrySet : mainMatAndCoByMatClassificationMap.entrySet()) {
            CoByMatInfoClassification coByMatInfoClassification = entrySet.getValue();
            for (CoByMaterialInfo coByMaterialInfo : coByMatInfoClassification.getCoByMaterialInfoListWithBom()) {
                for (DynamicObject coByMaterialCostInfo : coByMaterialCostInfoList) {
                    if (coByMaterialCostInfo.getString("material.masterid").equals(String.valueOf(coByMaterialInfo.getId()))) {
                        coByMaterialInfo.setCostInfo(coByMaterialCostInfo);
                    }
                }
            }
        }
    }
    
    /**
     * One co-product info per BOM row, grouped under its main master material id and sorted into
     * with-BOM or without-BOM lists; every co-product is also added to the total lists.
     */
    private static void assembleClassificationMap(DynamicObjectCollection bomSettingInfoList,
        Map<Long, CoByMatInfoClassification> mainMatAndCoByMatClassificationMap, Set<Long> materialIdsWithBom) {
        for (DynamicObject bomSettingInfo : bomSettingInfoList) {
            Long mainMaterialId = bomSettingInfo.getLong("materialid");
            Long coByMaterialId = bomSettingInfo.getLong("copentrymaterialid");
            BigDecimal coByMaterialQty = bomSettingInfo.getBigDecimal("copentryqty");
            CoByMaterialInfo coByMaterialInfo = new CoByMaterialInfo(); // 联副产品信息
            coByMaterialInfo.setId(coByMaterialId);
            coByMaterialInfo.setQty(coByMaterialQty);
            CoByMatInfoClassification coByMatInfoClassification = mainMatAndCoByMatClassificationMap.get(mainMaterialId);
            if (coByMatInfoClassification == null) {
                coByMatInfoClassification = new CoByMatInfoClassification();
                mainMatAndCoByMatClassificationMap.put(mainMaterialId, coByMatInfoClassification);
            }
            if (materialIdsWithBom.contains(coByMaterialId)) {
                coByMatInfoClassification.getCoByMaterialInfoListWithBom().add(coByMaterialInfo);
            } else {
                coByMatInfoClassification.getCoByMaterialInfoListWithoutBom().add(coByMaterialInfo);
            }
            coByMatInfoClassification.getTotalCoByMaterialIds().add(coByMaterialId);
            coByMatInfoClassification.getTotalCoByMaterialInfoList().add(coByMaterialInfo);
        }
    }
    
    /**
     * From co-product ids, finds audited, enabled down-calc BOM settings in the cost type, then
     * returns the master material ids of those BOMs.
     */
    public static Set<Long> getMaterialIdsWithBom(QFilter filter, DynamicObjectCollection bomSettingInfoList) {
        Set<Long> coByMaterialIds = new HashSet<>(); // 联副产品设置的Set，需要去重
        for (DynamicObject bomSettingInfo : bomSettingInfoList) {
            Long coByMaterialId = bomSettingInfo.getLong("copentrymaterialid");
            coByMaterialIds.add(coByMaterialId);
        }
        QFilter matFilter = new QFilter("material", "in", coByMaterialIds);
        matFilter.and("status", "=", "C");
        matFilter.and("enable", "=", "1");
        matFilter.and("isdowncalc", "=", "1");
        DynamicObjectCollection bomSettingList = QueryServiceHelper.query("cad_bomsetting", "bom", new QFilter[] { filter, matFilter });
        Set<Long> coByMaterialBomIds = new HashSet<>(); // 联副产品BOM
        for (DynamicObject bomSettingInfo : bomSettingList) {
            Long bomId = bomSettingInfo.getLong("bom");
            coByMaterialBomIds.add(bomId);
        }
        DynamicObjectCollection coByMaterialIdListWithBom = QueryServiceHelper.query("cad_costbom", "material.masterid material", new QFilter[] { new QFilter("id", "in", coByMaterialBomIds) });
        return coByMaterialIdListWithBom.stream().map(item -> item.getLong("material")).collect(Collectors.toSet());
    }
    
    /**
     * 获取bom设置中的相关参数
     */
    public static Map<String, String> getBomSetRelatPara(Long costTypeId) {
        // Null or 0 cost type gives an empty map. The first setting per key wins and is stored as
        // yieldrate@submaterialloss@validperiod@bomtype@bom.
        Map<String, String> relatedParams = new HashMap<>(10);
        if (costTypeId == null || costTypeId == 0) {
            return relatedParams;
        }
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection bomSettings = QueryServiceHelper.query("cad_bomsetting",
                "keycol,material,bomversion,auxprop,consideryieldrate,"
                        + "considersubmaterialloss,considervalidperiod,bomtype,bom",
                new QFilter[] { filter });
        if (CadEmptyUtils.isEmpty(bomSettings)) {
            return relatedParams;
        }
        for (DynamicObject bomSetting : bomSettings) {
            String matkey = bomSetting.getString("keycol");
            if (!relatedParams.containsKey(matkey)) {
                StringBuilder matVal = new StringBuilder();
                matVal.append(bomSetting.getString("consideryieldrate")).append("@");
                matVal.append(bomSetting.getString("considersubmaterialloss")).append("@");
                matVal.append(bomSetting.getString("considervalidperiod")).append("@");
                matVal.append(bomSetting.getString("bomtype")).append("@");
                matVal.append(bomSetting.getString("bom"));
                relatedParams.put(matkey, matVal.toString());
            }
        }
        return relatedParams;
    }
    
    /**
     * 获取工艺路线设置中的相关参数 
     */
    public static Map<String, String> getRouteSetRelatPara(Long costTypeId) {
        Map<String, String> relatedParams = new HashMap<>(10);
        if (costTypeId == null || costTypeId == 0) {
            return relatedParams;
        }
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection routeSettings = QueryServiceHelper.query("cad_routersetting",
                "materialentry.material.masterid matid,materialentry.auxpty auxpty,materialentry.keycol keycol,considerpreparetime,routertype,router",
                new QFilter[] { filter });
        if (CadEmptyUtils.isEmpty(routeSettings)) {
            return relatedParams;
        }
        // Router type C is stored under "0" and overrides every key in saveMatCostInfo; a later
        // type C setting replaces an earlier one.
        for (DynamicObject routeSetting : routeSettings) {
            if ("C".equals(routeSetting.getString("routertype"))) {
                relatedParams.put("0", routeSetting.getString("considerpreparetime") + "@" + routeSetting.getString("router"));
            } else {
                if (!relatedParams.containsKey(routeSetting.getString("keycol"))) {
                    relatedParams.put(routeSetting.getString("keycol"), routeSetting.getString("considerpreparetime") + "@" + routeSetting.getString("router"));
                }
            }
        }
        return relatedParams;
    }
    
    public static String dealCheckResultForAfterCalc(CalcStandCostCalcParam standCostCalcParam, Set<String> byProductCostInvalidSet) {
        String noPassCheckItem = null;
        // Check details are written only when the checker is on and some keys failed; the BOM
        // source entity comes from the BOM rule setting when it exists.
        if (standCostCalcParam.isExecutByProductsStdCostChecker() && !CadEmptyUtils.isEmpty(byProductCostInvalidSet)) {
            DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(standCostCalcParam.getBomRuleSetting());
            String srcEntity = "cad_costbom";
            if (bomRuleSettingObj != null) {
                srcEntity = bomRuleSettingObj.getString("srcbom");
            }
            dealCheckResultInfo(srcEntity, standCostCalcParam.getCheckTaskId(), byProductCostInvalidSet, standCostCalcParam, standCostCalcParam.getAppNum());
        }
        // 存在未通过的检查项时，清除本次计算结果
        if (standCostCalcParam.isExecutByProductsStdCostChecker()) {
            // With no failing check item the result is returned at once and nothing is deleted.
            noPassCheckItem = CalcCheckerHelper.getNoPassCheckItem(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), null);
            if (CadEmptyUtils.isEmpty(noPassCheckItem)) {
                return noPassCheckItem;
            }
            
            // Otherwise this task's results, tracking results, purchase prices and any named
            // record are deleted; in current-level runs products that passed the check keep their
            // results.
            QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
            if (standCostCalcParam.isCalcCurLevel()) {
                filter.and(new QFilter("keycol", "not in", standCostCalcParam.getCheckSuccessProducts()));
            }
            QFilter taskFilter = new QFilter("task", "=", standCostCalcParam.getTaskId());
            DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[] { filter, taskFilter });
            DeleteServiceHelper.delete("cad_trackstdcalcresult", new QFilter[] {filter, taskFilter});
            if (standCostCalcParam.isSaveRecord()) {
                QFilter recordFilter = new QFilter("name", "=", standCostCalcParam.getRecordName());
                DeleteServiceHelper.delete("cad_stdcalcrecord", new QFilter[] { filter, recordFilter });
            }
            DeleteServiceHelper.delete("cad_calcpurprices", new QFilter[] { filter, taskFilter });
        }
        return noPassCheckItem;
    }
    
    /**
     * @param taskId 卷算任务id
     * @param checkTaskId 检查任务id
     * @param successCount 卷算时，成功数量
     * @param failMatCount 卷算时失败数量
     * @param failCheckCount 检查时失败数量
     */
    public static void updateRecord(Long taskId, Long checkTaskId, Long successCount, Long failMatCount, int[] failCheckCount) {
        // failCheckCount must hold at least three values: failed checks, remaining checks and
        // check time in milliseconds.
        try (TXHandle h = TX.notSupported()) {
            QFilter filter = new QFilter("id", "in", Arrays.asList(new Long[] {taskId, checkTaskId}));
            DynamicObject[] records = BusinessDataServiceHelper.load("cad_calctaskrecord", "id,starttime,time,status,nextpagepara", 
                new QFilter[] {filter});
            if (CadEmptyUtils.isEmpty(records)) return;
            net.sf.json.JSONObject jsonObject = new net.sf.json.JSONObject();
            jsonObject.put("successCount", successCount);
            jsonObject.put("failMatCount", failMatCount);
            jsonObject.put("failCheckCount", failCheckCount[0]);
            jsonObject.put("remaindCheckCount", failCheckCount[1]);
            for (DynamicObject record : records) {
                // The roll-up task time is whole seconds since its start, and 0 becomes 1.
                long time = TimeUtils.getSecond(record.getDate("starttime"), new Date());
                if (taskId.equals(record.getLong("id"))) {
                    record.set("time", time == 0 ? 1L : time);
                    record.set("nextpagepara", jsonObject.toString());
                } else {
                    // Check time converts milliseconds to seconds rounding up: 2500 gives 3, 2000
                    // gives 2, 999 gives 1 and 0 gives 1.
                    int custime = failCheckCount[2];
                    long sec = custime / 1000;
                    long submsec = custime%1000;
                    if (sec == 0L || submsec != 0) {
                        sec++;
                    }
                    record.set("time", sec);
                }
                // Both records get status "2" when a check failed, "4" when checks remain and "3"
                // otherwise.
                if (failCheckCount[0] > 0) record.set("status", "2");                    
                else if (failCheckCount[1] > 0) record.set("status", "4");                     
                else record.set("status", "3");
            }
            SaveServiceHelper.update(records);
        }
    }
    
    /**
     * Latest effect date per key id for the cost type; ids come from Longs and are joined into the
     * IN list, while the cost type is bound as a parameter.
     */
    public static Map<Long, Date> getMatCostMaxEffectDate(Long tarCostTypeId, Set<Long> keyColIds){
        Map<Long, Date> result = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(keyColIds)) return result;
        Set<String> colIds = new HashSet<>(keyColIds.size());
        for (Long keyColId: keyColIds) {
            colIds.add(String.valueOf(keyColId));
        }
        String sql = "SELECT FKEYCOLID,MAX(FEFFECTDATE) FEFFECTDATE FROM T_BD_MATCOSTINFO WHERE FCOSTTYPEID = ? AND FKEYCOLID IN (" + String.join(",", colIds) + ") GROUP BY FKEYCOLID;";
        Object[] params = new Object[] {new SqlParameter(":FCOSTTYPEID", Types.BIGINT, tarCostTypeId)};
        String algoKey = "NewStdCalculateHelper.getMatCostMaxEffectDate.T_BD_MATCOSTINFO";
        DBRoute route = DBRoute.of("cal");
        DataSet datas = DB.queryDataSet(algoKey, route, sql, params);
        if (datas == null || datas.isEmpty()) {
            return result;
        }
        Iterator<Row> it = datas.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            result.put(row.getLong("FKEYCOLID"), row.getDate("FEFFECTDATE"));
        }
        DataSetUtils.close(datas);
        return result;
    }
    
    /**
     * Maps known entity names to tables, and any other name gives an empty map. The query returns
     * the latest expiry per key id, counting only expiries below the fixed upper bound.
     */
    public static Map<Long, Date> getExistMaxExpdate(String entityName, Long tarCostTypeId, Set<Long> keyColIds) {
        Map<Long, Date> result = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(entityName) || CadEmptyUtils.isEmpty(keyColIds)) {
            return result;
        }
        String tableName = null;
        switch (entityName) {
            case ENTITY_BD_MATCOSTINFO:
                tableName = "T_BD_MATCOSTINFO";
                break;
            case "cad_calceffectiveresult":
                tableName = "T_CAD_CALCEFFECTIVERESULT";
                break;
            case "cad_trackstdcalcresult":
                tableName = "T_CAD_TRACKCALCRESUT";
                break;
            case "cad_bomsetting":
                tableName = "T_CAD_BOMSETTING";
                break;
            case "cad_calcpurprices":
                tableName = "T_CAD_PURPRICES";
                break;
            case "cad_outsourceprice":
                tableName = "T_CAD_OUTSOURCEPRICE";
                break;
            default:
                break;
        }
        if (CadEmptyUtils.isEmpty(tableName)) {
            return result;
        }
        String algoKey = "NewStdCalculateHelper.getExistMaxExpdate." + tableName;
        DBRoute route = DBRoute.of("cal");
        
        Set<String> colIds = new HashSet<>(keyColIds.size());
        for (Long keyColId: keyColIds) {
            colIds.add(String.valueOf(keyColId));
        }
        String sql = "SELECT FKEYCOLID,MAX(FEXPDATE) FEXPDATE  FROM " + tableName + " WHERE FCOSTTYPEID = ? AND FKEYCOLID IN (" + String.join(",", colIds) + ") AND FEXPDATE<'2999-12-31 23:59:59'  GROUP BY FKEYCOLID;";
        Object[] params = new Object[] {new SqlParameter(":FCOSTTYPEID", Types.BIGINT, tarCostTypeId)};
        DataSet datas = DB.queryDataSet(algoKey, route, sql, params);
        if (datas == null || datas.isEmpty()) {
            return result;
        }
        Iterator<Row> it = datas.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            result.put(row.getLong("FKEYCOLID"), row.getDate("FEXPDATE"));
        }
        DataSetUtils.close(datas);
        return result;
    }
    
    /**
     * Only cad_resourceout and cad_resourcerate are served; each returns the latest expiry date
     * per group of the listed columns.
     */
    public static Map<String, Date> getExistMaxExpdateByResource(String entityName, Long tarCostTypeId) {
        Map<String, Date> result = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(entityName)) {
            return result;
        }
        if  (!"cad_resourcerate".equals(entityName) && !"cad_resourceout".equals(entityName)) {
            return result;
        }
        String tableName = null;
        String sql = "";
        String fields = "";
        switch (entityName) {
            case "cad_resourceout":
                tableName = "T_CAD_RESOURCEOUT";
                fields = "fmaterialid,fauxptyid,fresourceid";
                sql = "SELECT " + fields + ",MAX(fexpdate) FEXPDATE FROM " + tableName + " WHERE FCOSTTYPEID = ? GROUP BY " + fields;
                break;
            case "cad_resourcerate":
                tableName = "T_CAD_RESOURCERATE";
                fields = "fworkcenterid,fresourceid";
                sql = "SELECT " + fields + ",MAX(fexpdate) FEXPDATE FROM " + tableName + " WHERE FCOSTTYPEID = ? GROUP BY " + fields;
                break;
            default:
                break;
        }
        if (CadEmptyUtils.isEmpty(tableName)) {
            return result;
        }
        String algoKey = "NewStdCalculateHelper.getExistMaxExpdateByResource." + tableName;
        DBRoute route = DBRoute.of("cal");
        
        Object[] params = new Object[] {new SqlParameter(":FCOSTTYPEID", Types.BIGINT, tarCostTypeId)};
        DataSet datas = DB.queryDataSet(algoKey, route, sql, params);
        if (datas == null || datas.isEmpty()) {
            return result;
        }
        Iterator<Row> it = datas.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            // The group columns become a key through getKey, so a resource-out row with material
            // 10, no aux property and resource 20 gives "10#0#20#".
            result.put(getKey(fields.split(","), row), row.getDate("FEXPDATE"));
        }
        DataSetUtils.close(datas);
        return result;
    }

    /**
     * Joins column values with "#" after each one; null columns are written as "0".
     */
    private static String getKey(String[] fields, Row row) {
        StringBuilder sg = new StringBuilder();
        for (String field: fields) {
            sg.append(row.get(field) != null ? row.getString(field) : "0");
            sg.append("#");
        }
        return sg.toString();
    }
}
