/*
 * Standard cost roll-up is driven from here, in three forms: the normal roll-up after a validity
 * check, the track-number (structure) roll-up, and the purchased-part price roll-up. The normal
 * path clears old process-route cost rows and recomputes route costs. It then either expands BOMs
 * now or reuses the batched BOM trees cached by checkData, narrows the trees by root id, and hands
 * each set to an AlgoX job that groups rows by bomTreeRootId. The StandCostCalcParam passed in is
 * shared state: methods here set flags on it, clear its lists and attach the bizLogger field to
 * it. doCheckCalculate runs the check, then calculate, which runs calculateInner and then
 * calculateForPurMaterial; its finally block releases the cost-type mutex or the Redis batch lock.
 */
package kd.macc.cad.algox;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.algox.Data.BOMExpandDataSet;
import kd.macc.cad.algox.Data.BOMExpandNode;
import kd.macc.cad.algox.Data.CheckResult;
import kd.macc.cad.algox.calc.checker.CheckerConstant;
import kd.macc.cad.algox.calc.helper.CalcCheckerHelper;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.calc.helper.CostTypeHelper;
import kd.macc.cad.algox.calc.helper.NewStdCalculateHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.algox.function.BOMExpand;
import kd.macc.cad.algox.function.NewFinishFunction;
import kd.macc.cad.algox.function.ProcessRouteCost;
import kd.macc.cad.algox.function.StandCostCalculationFunction;
import kd.macc.cad.algox.input.CalcStandCostCalcParam;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.lock.RedisBatchLock;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.DateUtils;

public class StandCostCalculateService {

    private static final Log logger = LogFactory.getLog(StandCostCalculateService.class);

    /**
     * Each entry point (calculate, calculateForStruct, checkData, doCheckCalculate) replaces this
     * logger. calculateInner writes to it directly; the param-based calculateForPurMaterial takes
     * the param's logger when it is called on its own.
     */
    private BizLogger bizLogger = null;

    /**
     * 标准成本卷算入口
     * @param standCostCalcParam 卷算参数
     */
    public void calculate(StandCostCalcParam standCostCalcParam) {
        // The logger is tied to the task and cost type and also stored on the param, so helpers
        // and AlgoX functions that read it from the param write to the same task log.
        bizLogger = new BizLogger();
        bizLogger.setTaskId(standCostCalcParam.getTaskId());
        bizLogger.setCostTypeId(standCostCalcParam.getCostTypeId());
        // Whether the cost type uses material versions is looked up here, before any BOM expansion
        // reads the flag.
        standCostCalcParam.setUseMatVersion(CostTypeHelper.isUseMatVersion(standCostCalcParam.getCostTypeId()));
        standCostCalcParam.setBizLogger(bizLogger);
        bizLogger.writeInfo(ResManager.loadKDString("卷算","StandCostCalculateService_0",
                        "macc-cad-algox"),
                ResManager.loadKDString("开始进行卷算","StandCostCalculateService_1",
                        "macc-cad-algox"));
        try {
            // The cached CheckResult from the validity check is passed through; calculateInner
            // expands BOMs again when it is null.
            calculateInner(standCostCalcParam, standCostCalcParam.getCheckResult());
            // 局部产品卷算时， 判断合法性检查是否有不通过项
            if (standCostCalcParam.getScopetype() == 1 && !standCostCalcParam.isCalcCurLevel()) {
                String noPassCheckItem = CalcCheckerHelper.getNoPassCheckItem(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), null);
                if (!CadEmptyUtils.isEmpty(noPassCheckItem)) {
                    return;
                }
            }
            // Purchased parts are rolled up only after the manufactured BOM trees have been
            // written.
            calculateForPurMaterial(standCostCalcParam);
        } catch (Exception exp) {
            logger.error("卷算出错:" + exp.getMessage(), exp);
            bizLogger.writeError(ResManager.loadKDString("卷算","StandCostCalculateService_0",
                            "macc-cad-algox"), exp);
            // The exception is logged to both the system log and the task log, then rethrown so
            // callers such as doCheckCalculate can mark the task as failed.
            throw exp;
        } finally {
            // Progress is forced to 100 with status 1 and the report is refreshed only when the
            // param carries no check type. This runs on success, failure and the early return
            // alike.
            if (CadEmptyUtils.isEmpty(standCostCalcParam.getCheckType())) {
                TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                        standCostCalcParam.getTaskId(), 100, 1);
                StdCalculateHelper.updateReport(standCostCalcParam);
            }
        }
    }

    /**
     * Track-number cost roll-up. It has no prior validity check, so it prepares its own data,
     * expands BOMs, computes route costs for the generated routes and rolls up only the trees that
     * contain the requested track-number or co-product keys.
     */
    public void calculateForStruct(StandCostCalcParam standCostCalcParam){

        // Without configuration BOM information there is nothing to expand; in that case no report
        // is created and progress is not touched.
        if(CadEmptyUtils.isEmpty(standCostCalcParam.getManuOrgConfigBomInfoJsStrList())){
            return;
        }
        //清除历史工序费用信息
        clearProcessRouterCost(standCostCalcParam);
        //跟踪号成本卷算合法性检查
        StdCalculateHelper.createReport(standCostCalcParam,ResManager.loadKDString("跟踪号成本自动卷算合法性检查","StandCostCalculateService_10",
                        "macc-cad-algox"),
                ResManager.loadKDString("跟踪号成本自动卷算","StandCostCalculateService_11",
                        "macc-cad-algox"));
        // A copy of the wizard scope set is passed because the same list is cleared after the
        // structure check further down.
        StdCalculateHelper.updateRecordMatInfoBeforeCalc(standCostCalcParam.getTaskId(),
                standCostCalcParam.getCheckTaskId(),
                standCostCalcParam.getScopetype(),
                new HashSet<>(standCostCalcParam.getWizardMatScopInfos()));

        // The logger is created only after the report exists, and it is attached to the param
        // before BOMExpand reads it.
        bizLogger = new BizLogger();
        bizLogger.setTaskId(standCostCalcParam.getTaskId());
        bizLogger.setCostTypeId(standCostCalcParam.getCostTypeId());
        standCostCalcParam.setBizLogger(bizLogger);
        BOMExpand bomExpand = new BOMExpand();
        bomExpand.setStandCostCalcParam(standCostCalcParam);
        //独立计算，没有合法性检查，需要查询计算时要用到的一些数据
        bomExpand.prepareDataForStruct();
        //展开bom
        bomExpand.expand();
        //获取bom展开后展开的结果
        BOMExpandDataSet dataSet =  bomExpand.getBomExpandResult();
        //整理一些信息，包括产品结构树版本生成结构树数据逻辑
        StandCalcCheckHelper.doCheckForStruct(standCostCalcParam);
        // The scope list is emptied once it has been recorded and checked, so it does not carry
        // over to later steps.
        standCostCalcParam.getWizardMatScopInfos().clear();

        //根据自动生产的工艺路线以及BOM展开时产生的配置码、跟踪号计算所有工艺路线的工序费用信息
        ProcessRouteCost processRouteCost = new ProcessRouteCost();
        processRouteCost.setStandCostCalcParam(standCostCalcParam);
        //计算所有工艺路线生产费用并写库
        processRouteCost.calcAllProcessRouteCostForStruct();
        //清空工艺路线缓存
        standCostCalcParam.getRouterIdAndRouterObjMapForStruct().clear();

        //Bom树节点生成
        int []countArray = dataSet.countBomTree();
        int nonPartTreeCount =countArray[0];
        int partTreeCount =countArray[1];
        DataSet bomExpandDataSet = dataSet.toDataSet();
        // The emptiness check is inside the try, so an empty expansion still reaches the finally
        // block that sets progress and updates the report.
        try {
            if (bomExpandDataSet.isEmpty()) {
                return;
            }
            // 清空结果表
            NewStdCalculateHelper.clearCalcResultForStruct(standCostCalcParam);
            bizLogger.writeInfo(ResManager.loadKDString("卷算","StandCostCalculateService_0",
                            "macc-cad-algox"),
                    ResManager.loadKDString("清除上一次结果","StandCostCalculateService_2",
                            "macc-cad-algox"));
            //存在公共件BOM时，需要先卷算包含公共件但公共件BOM树是其他树的一部分的树节点。
            Map<Long, Set<Long>> partBomInTrees = dataSet.getPartBomInTrees();
            bizLogger.writeInfo(ResManager.loadKDString("构建BOM树、嵌套检查","StandCostCalculateService_3",
                            "macc-cad-algox"),
                    String.format (ResManager.loadKDString("非公共件BOM树%1$s个，公共件BOM树%2$s个","StandCostCalculateService_9",
                            "macc-cad-algox"),nonPartTreeCount,partTreeCount));

            int bomTreeCount = nonPartTreeCount + partTreeCount;
            // The whole expansion is rolled up in one pass, so it is marked as the last batch
            // before buildCalcParam copies the flag.
            standCostCalcParam.getConfigBomInfoList().clear();
            standCostCalcParam.setLastBatchCalculate(true);
            //包含有BOM设置的联副产品的BOM树根节点
            Set<String> bomTreeRootIdWithByPro = new HashSet<>(10);
            //只需卷算的BOM树根节点
            Set<String> onlyCalcBomTreeRootIds = new HashSet<>(10);
            // Tree roots are collected only when co-products with their own BOM or track-number
            // keys are present. Rows whose keycol is a co-product with BOM mark their root for the
            // first pass, and all other matching rows mark roots to be rolled up.
            if (!CadEmptyUtils.isEmpty(standCostCalcParam.getCoByProductWithBom())
                    ||!CadEmptyUtils.isEmpty(standCostCalcParam.getMatConfigCodeTrackNumMap().keySet()))  {
                //跟踪号成本获取BOM树
                getBomTreeRootId(bomExpandDataSet.copy(), 
                        standCostCalcParam.getCoByProductWithBom(),
                        standCostCalcParam.getMatConfigCodeTrackNumMap().keySet(), 
                        bomTreeRootIdWithByPro,
                        onlyCalcBomTreeRootIds);
            }
            //获取不需要重新就卷算的子节点，配置就卷算的话，这部分父节点不需要处理
            Set<String> notNeedCalBomTreeRootId = new HashSet<>(10);
            // When only the current level is rolled up, trees that contain a material failing the
            // check are excluded from both root sets.
            if (standCostCalcParam.isCalcCurLevel()) {
                notNeedCalBomTreeRootId = getNotNeedCalBomTreeRootId(bomExpandDataSet.copy(), standCostCalcParam.getCheckFailMaterials());
            }
            //不需要计算的部分不应参与计算
            onlyCalcBomTreeRootIds.removeAll(notNeedCalBomTreeRootId);
            bomTreeRootIdWithByPro.removeAll(notNeedCalBomTreeRootId);
            // Unlike calculateInner, an empty only-calc set ends the run here, because the
            // track-number roll-up never processes all trees.
            if (CadEmptyUtils.isEmpty(onlyCalcBomTreeRootIds)) {
                logger.info("需要卷算的跟踪号物料根节点为空，结束计算。");
                return;
            }
            if (CadEmptyUtils.isEmpty(bomTreeRootIdWithByPro)) {
                // Only trees whose root matched a track-number or co-product key are kept.
                bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId in ("+ String.join(",",onlyCalcBomTreeRootIds)+")");
                batchCalByBomTreeDataSet(standCostCalcParam,partBomInTrees,processRouteCost,bomExpandDataSet);
            }
            else {
                // Trees holding co-products with BOM are separated and rolled up first. The
                // remaining filter still restricts the second pass to the only-calc roots, less
                // those already rolled up in the first. copy() gives each filter its own set to read.
                DataSet bomExpandDataSetWithByPro = bomExpandDataSet.copy().filter("bomTreeRootId in ("+ String.join(",",bomTreeRootIdWithByPro)+")");
                bomExpandDataSet = bomExpandDataSet.copy().filter("bomTreeRootId in ("+ String.join(",",onlyCalcBomTreeRootIds)+")")
                        .filter("bomTreeRootId not in ("+ String.join(",",bomTreeRootIdWithByPro)+")");
                if(!bomExpandDataSetWithByPro.isEmpty()) {
                    //先卷算联副产品所在的树
                    batchCalByBomTreeDataSet(standCostCalcParam,partBomInTrees,processRouteCost,bomExpandDataSetWithByPro);
                }
                if(!bomExpandDataSet.isEmpty()) {
                    //再卷算其它物料树
                    batchCalByBomTreeDataSet(standCostCalcParam,partBomInTrees,processRouteCost,bomExpandDataSet);
                }


            }
            // Progress is advanced by the number of BOM trees counted above, both common-part and
            // non-common-part.
            TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(),
                    standCostCalcParam.getTaskId(), bomTreeCount);
        } catch (Exception exp) {
            logger.error("销售订单成本卷算出错:" + exp.getMessage(), exp);
            bizLogger.writeError(ResManager.loadKDString("卷算","StandCostCalculateService_0",
                            "macc-cad-algox"), exp);
            throw exp;
        } finally {
            // Progress is set to 100 with status 1 whether the roll-up finished, returned early or
            // failed.
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                    standCostCalcParam.getTaskId(), 100, 1);
            StdCalculateHelper.updateReport(standCostCalcParam);
        }

    }


    /**
     * 卷算主流程
     * @param standCostCalcParam 卷算参数
     * @param checkResult        合法性检查缓存的BOM树，为空时重新展开BOM
     */
    public void calculateInner(StandCostCalcParam standCostCalcParam, CheckResult checkResult) {
        // These counts stay 0 until one of the two branches below fills them, from a new expansion
        // or from the cached check result.
        int nonPartTreeCount = 0;
        int partTreeCount = 0;
        Map<Long, Set<Long>> partBomInTrees = null;
        // 清空标准成本工序费用结果
        clearProcessRouterCost(standCostCalcParam);
        ProcessRouteCost processRouteCost = new ProcessRouteCost();
        processRouteCost.setStandCostCalcParam(standCostCalcParam);
        // The rule-based route calculation is used when route rules are enabled on the param;
        // otherwise the plain calculation runs. Either way the results stay on processRouteCost
        // for the calculation functions.
        if (standCostCalcParam.isStartRouteRuleCalc()) {
            processRouteCost.calcAllProcessRouteCostNew();
        } else {
            processRouteCost.calcAllProcessRouteCost();
        }
        // 清除工艺路线实体缓存信息
        standCostCalcParam.getRouterIdAndRouterObjMap().clear();
        standCostCalcParam.getRouterIdAndRouterObjMapForStruct().clear();
        //与工序费用表 计算 的进度占比
        TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(),
                standCostCalcParam.getTaskId(), 10);
        // With no cached check result, BOMs are expanded now and the whole expansion is handled as
        // a single batch.
        if (checkResult == null) {
            BOMExpandDataSet bomExpandResult = checkDataInner(standCostCalcParam);
            //Bom树节点生成
            int[] countArray = bomExpandResult.countBomTree();
            nonPartTreeCount = countArray[0];
            partTreeCount = countArray[1];
            DataSet bomExpandDataSet = bomExpandResult.toDataSet();
            // An empty expansion returns before results are cleared, so earlier results stay in
            // place and progress is not set to 95.
            if (bomExpandDataSet.isEmpty()) {
                return;
            }
            // 清空结果表
            if (standCostCalcParam.isTrackCalc()) {
                NewStdCalculateHelper.clearCalcResultForStruct(standCostCalcParam);
            } else {
                NewStdCalculateHelper.clearCalcResult(standCostCalcParam);
            }
            bizLogger.writeInfo(ResManager.loadKDString("卷算","StandCostCalculateService_0",
                            "macc-cad-algox"),
                    ResManager.loadKDString("清除上一次结果","StandCostCalculateService_2",
                            "macc-cad-algox"));
            // 处理公共件
            partBomInTrees = bomExpandResult.getPartBomInTrees();
            bizLogger.writeInfo(ResManager.loadKDString("构建BOM树、嵌套检查","StandCostCalculateService_3",
                            "macc-cad-algox"),
                    String.format (ResManager.loadKDString("非公共件BOM树%1$s个，公共件BOM树%2$s个","StandCostCalculateService_9",
                            "macc-cad-algox"),nonPartTreeCount,partTreeCount));

            int bomTreeCount = nonPartTreeCount + partTreeCount;
            standCostCalcParam.setLastBatchCalculate(true);
            //包含有BOM设置的联副产品的BOM树根节点
            Set<String> bomTreeRootIdWithByPro = new HashSet<>(10);
            //只需卷算的BOM树根节点
            Set<String> onlyCalcBomTreeRootIds = new HashSet<>(10);
            // Roots are collected when co-products with BOM exist or only the current level is
            // rolled up. The param keycols act as the filter keys, so with no keycols and no
            // co-products the only-calc set stays empty.
            if (!CadEmptyUtils.isEmpty(standCostCalcParam.getCoByProductWithBom())
                    ||standCostCalcParam.isCalcCurLevel()) {
                getBomTreeRootId(bomExpandDataSet.copy(), standCostCalcParam.getCoByProductWithBom(),
                        new HashSet<>(standCostCalcParam.getKeycols()), bomTreeRootIdWithByPro,onlyCalcBomTreeRootIds);
            }
            //获取不需要重新就卷算的子节点，配置就卷算的话，这部分父节点不需要处理
            Set<String> notNeedCalBomTreeRootId = new HashSet<>(10);
            if (standCostCalcParam.isCalcCurLevel()) {
                notNeedCalBomTreeRootId = getNotNeedCalBomTreeRootId(bomExpandDataSet.copy(), standCostCalcParam.getCheckFailMaterials());
            }
            bomTreeRootIdWithByPro.removeAll(notNeedCalBomTreeRootId);
            // With no co-product trees left, failing trees are excluded, and the run is then
            // restricted to only-calc roots if there are any. Example: roots {A,B,C}, not-needed
            // {B}, only-calc empty, so A and C are rolled up in one pass.
            if (CadEmptyUtils.isEmpty(bomTreeRootIdWithByPro)) {
                if (!CadEmptyUtils.isEmpty(notNeedCalBomTreeRootId)) {
                    bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId not in ("
                            + String.join(",", notNeedCalBomTreeRootId) + ")");
                }
                if (!CadEmptyUtils.isEmpty(onlyCalcBomTreeRootIds)) {
                    bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId in ("
                            + String.join(",", onlyCalcBomTreeRootIds) + ")");
                }
                batchCalByBomTreeDataSet(standCostCalcParam, partBomInTrees, processRouteCost, bomExpandDataSet);
            } else {
                // Co-product trees are rolled up first. They are then added to the exclusion set
                // together with the failing trees, so the second pass skips both. Example: roots
                // {A,B,C}, co-product {A}, not-needed {B}: the first pass runs A and the second
                // runs C.
                DataSet bomExpandDataSetWithByPro = bomExpandDataSet.filter("bomTreeRootId in ("
                        + String.join(",", bomTreeRootIdWithByPro) + ")");
                bomTreeRootIdWithByPro.addAll(notNeedCalBomTreeRootId);
                bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId not in ("
                        + String.join(",", bomTreeRootIdWithByPro) + ")");
                if (!bomExpandDataSetWithByPro.isEmpty()) {
                    //先卷算联副产品所在的树
                    batchCalByBomTreeDataSet(standCostCalcParam,partBomInTrees,processRouteCost,bomExpandDataSetWithByPro);
                }
                //再卷算其它物料树
                if (!CadEmptyUtils.isEmpty(onlyCalcBomTreeRootIds)) {
                    // The second pass is narrowed to the only-calc roots only when that set is
                    // non-empty; otherwise every tree not yet excluded is rolled up.
                    bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId in ("
                            + String.join(",", onlyCalcBomTreeRootIds) + ")");
                }
                if (!bomExpandDataSet.isEmpty()) {
                    batchCalByBomTreeDataSet(standCostCalcParam,partBomInTrees,processRouteCost,bomExpandDataSet);
                }
            }
            // 更新进度条
            TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(),
                    standCostCalcParam.getTaskId(), bomTreeCount);
        } else {  // 从合法性检查中获取 bomTree 缓存
            // bomTree缓存
            List<DataSet> checkDataSetCaches = checkResult.getCheckDataSetCaches();
            // Counts and the common-part map come from checkData, so the BOMs are not expanded a
            // second time.
            nonPartTreeCount = checkResult.getNonPartTreeCount();
            partTreeCount = checkResult.getPartTreeCount();
            partBomInTrees = checkResult.getPartBomInTrees();
            bizLogger.writeInfo(ResManager.loadKDString("从缓存中加载BOM树","StandCostCalculateService_7",
                            "macc-cad-algox"),
                    String.format (ResManager.loadKDString("非公共件BOM树%1$s个，公共件BOM树%2$s个","StandCostCalculateService_9",
                            "macc-cad-algox"),nonPartTreeCount,partTreeCount));
            logger.info("非公共件BOM树" + nonPartTreeCount + "个，公共件BOM树" + partTreeCount + "个");
            // 卷算共占 70% 进度, 根据批次数量计算每批对应的百分比
            double percentPerEach = 70D / checkDataSetCaches.size();
            // Results are cleared only when at least one batch exists, so a check with no trees
            // leaves earlier results untouched.
            if (checkDataSetCaches.size() > 0) {
                // 清空结果表
                if (standCostCalcParam.isTrackCalc()) {
                    NewStdCalculateHelper.clearCalcResultForStruct(standCostCalcParam);
                } else {
                    NewStdCalculateHelper.clearCalcResult(standCostCalcParam);
                }
                bizLogger.writeInfo(ResManager.loadKDString("卷算","StandCostCalculateService_0",
                                "macc-cad-algox"),
                        ResManager.loadKDString("清除上一次结果","StandCostCalculateService_2",
                                "macc-cad-algox"));
            }
            // 当前第几批卷算
            int index = 1;
            logger.info("卷算开始");
            for (int cacheIndex = 0; cacheIndex < checkDataSetCaches.size(); cacheIndex++) {
                // index counts only the non-null batches that are actually rolled up, while
                // cacheIndex follows list positions.
                logger.info("第{}批卷算开始",index);
                DataSet bomExpandDataSet = checkDataSetCaches.get(cacheIndex);
                if (bomExpandDataSet != null) {
                    // 标识最后一批
                    if (cacheIndex == checkDataSetCaches.size() -1) {
                        standCostCalcParam.setLastBatchCalculate(true);
                    }

                    // The progress added is this batch's share, taken from the list position, not
                    // from index, so the shares of the batches add up to 70.
                    long progressPercent = Math.round(percentPerEach * (cacheIndex + 1))
                            - Math.round(percentPerEach * cacheIndex);
                    //卷算流程
                    Set<String> bomTreeRootIdWithByPro = new HashSet<>(10);
                    Set<String> onlyCalcBomTreeRootIds = new HashSet<>(10);
                    // The same root selection as the non-cached branch is applied to each batch
                    // separately. This works because checkData never splits one tree across
                    // batches.
                    if (!CadEmptyUtils.isEmpty(standCostCalcParam.getCoByProductWithBom())
                            ||standCostCalcParam.isCalcCurLevel()) {
                        getBomTreeRootId(bomExpandDataSet.copy(), standCostCalcParam.getCoByProductWithBom(),
                                new HashSet<>(standCostCalcParam.getKeycols()), bomTreeRootIdWithByPro,onlyCalcBomTreeRootIds);
                    }
                    Set<String> notNeedCalBomTreeRootId = new HashSet<>(10);
                    if (standCostCalcParam.isCalcCurLevel()) {
                        notNeedCalBomTreeRootId = getNotNeedCalBomTreeRootId(bomExpandDataSet.copy(), standCostCalcParam.getCheckFailMaterials());
                    }
                    bomTreeRootIdWithByPro.removeAll(notNeedCalBomTreeRootId);
                    if (CadEmptyUtils.isEmpty(bomTreeRootIdWithByPro)) {
                        logger.info("第{}批卷算，没有有BOM设置的联副产品",index);
                        if (!CadEmptyUtils.isEmpty(notNeedCalBomTreeRootId)) {
                            bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId not in ("
                                    + String.join(",", notNeedCalBomTreeRootId) + ")");
                        }
                        if (!CadEmptyUtils.isEmpty(onlyCalcBomTreeRootIds)) {
                            bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId in ("
                                    + String.join(",", onlyCalcBomTreeRootIds) + ")");
                        }
                        batchCalByBomTreeDataSet(standCostCalcParam,partBomInTrees,processRouteCost,bomExpandDataSet);
                    } else {
                        logger.info("第{}批卷算，存在有BOM设置的联副产品",index);
                        DataSet bomExpandDataSetWithByPro = bomExpandDataSet.filter("bomTreeRootId in ("
                                + String.join(",", bomTreeRootIdWithByPro) + ")");
                        bomTreeRootIdWithByPro.addAll(notNeedCalBomTreeRootId);
                        bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId not in ("
                                + String.join(",", bomTreeRootIdWithByPro) + ")");
                        if (!bomExpandDataSetWithByPro.isEmpty()) {
                            //先卷算联副产品所在的树
                            batchCalByBomTreeDataSet(standCostCalcParam,partBomInTrees,processRouteCost,bomExpandDataSetWithByPro);
                        }
                        //再卷算其它物料树
                        if (!CadEmptyUtils.isEmpty(onlyCalcBomTreeRootIds)) {
                            bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId in ("
                                    + String.join(",", onlyCalcBomTreeRootIds) + ")");
                        }
                        if (!bomExpandDataSet.isEmpty()) {
                            batchCalByBomTreeDataSet(standCostCalcParam, partBomInTrees, processRouteCost, bomExpandDataSet);
                        }
                    }
                    index++;
                    // 更新进度条
                    TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(),
                            standCostCalcParam.getTaskId(), (int)progressPercent);
                }
            }
            logger.info("卷算结束");
        }
        // 更新进度条
        TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), 
                standCostCalcParam.getTaskId(), 95, 1);
    }

    /**
     * Collects BOM tree roots for the given keys: roots of rows whose keycol is a co-product with
     * BOM go into the first set, and roots of other matching rows go into the second set. The key
     * sets may overlap; a duplicated key counts as a co-product.
     */
    private void getBomTreeRootId(DataSet bomExpandDataSet, 
                                List<String> coByProductWithBom, 
                                Set<String> filterKeycols, 
                                Set<String> bomTreeRootIdWithByPro, 
                                Set<String> onlyCalcBomTreeRootIds) {
        Set<String> keycols = new HashSet<>(10);
        for (String s : coByProductWithBom) {
            // Each key is wrapped in single quotes so the joined list can be used inside the
            // keycol in (...) filter expression.
            keycols.add("'" + s + "'");
        }
        for (String s : filterKeycols) {
            keycols.add("'" + s + "'");
        }
        // With no keys, no filter is built and both output sets are left as they were.
        if (CadEmptyUtils.isEmpty(keycols)) {
            return;
        }
        DataSet dataSet = bomExpandDataSet.filter("keycol in ("+ String.join(",",keycols)+")").select("keycol,bomTreeRootId");
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String keycol = row.getString("keycol");
            String bomTreeRootId = row.getString("bomTreeRootId");
            // Rows without a tree root cannot be tied to a tree and are skipped.
            if (CadEmptyUtils.isEmpty(bomTreeRootId)) {
                continue;
            }
            if (bomTreeRootIdWithByPro != null && coByProductWithBom.contains(keycol)) {
                bomTreeRootIdWithByPro.add(bomTreeRootId);
            } else {
                if (onlyCalcBomTreeRootIds != null) {
                    onlyCalcBomTreeRootIds.add(bomTreeRootId);
                }
            }
        }
    }

    /**
     * Returns the roots of every tree that contains at least one material from the failed-check
     * set. An empty or absent set gives an empty result, so nothing is excluded.
     */
    private Set<String> getNotNeedCalBomTreeRootId(DataSet bomExpandDataSet, Set<String> checkFailMaterials) {
        Set<String> notNeedCalBomTreeRootId = new HashSet<>(10);
        if (CadEmptyUtils.isEmpty(checkFailMaterials)) {
            return notNeedCalBomTreeRootId;
        }
        Set<String> keycols = new HashSet<>(10);
        for (String s : checkFailMaterials) {
            keycols.add("'" + s + "'");
        }
        // Keys are quoted the same way as in getBomTreeRootId. A root appears once in the result
        // even if several failed materials lie in the same tree.
        DataSet dataSet = bomExpandDataSet.filter("keycol in ("+ String.join(",",keycols)+")")
                .select("bomTreeRootId");
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String bomTreeRootId = row.getString("bomTreeRootId");
            if (CadEmptyUtils.isEmpty(bomTreeRootId)) {
                continue;
            }
            notNeedCalBomTreeRootId.add(bomTreeRootId);
        }
        return notNeedCalBomTreeRootId;
    }

    /*
        按BOM树分组卷算，并写入结果表
     */
    private void batchCalByBomTreeDataSet(StandCostCalcParam standCostCalcParam, 
                                           Map<Long, Set<Long>> partBomInTrees, 
                                           ProcessRouteCost processRouteCost, DataSet bomExpandDataSet) {
        // One AlgoX session is created per call, so each pass, such as the co-product pass and the
        // remaining-tree pass, runs as its own job.
        JobSession session = AlgoX.createSession("kd.macc.cad.algox.StandCostCal.calculate");
        Input bomExpandInput = new DataSetInput(bomExpandDataSet);
        DataSetX fullDs = session.fromInput(bomExpandInput);

        // 从参数中获取批次大小
        Object batch = StdCalculateHelper.getParamValue("batch");
        // The write batch size comes from the "batch" parameter and defaults to 500 rows. A
        // non-numeric value makes parseInt throw and ends the roll-up.
        int writeToDBBatch = batch == null ? 500 : Integer.parseInt(String.valueOf(batch));
        // A snapshot of the param is built for the job, so values such as the last-batch flag are
        // read at this moment.
        CalcStandCostCalcParam calcStandCostCalcParam = buildCalcParam(standCostCalcParam);

        // 2.计算非公共件，包括公共件
        logger.info("2.计算非公共件，包括公共件");
        StandCostCalculationFunction fun2NonPart = new StandCostCalculationFunction();
        fun2NonPart.setProcessRouteCost(processRouteCost);
        fun2NonPart.setStandCostCalcParam(calcStandCostCalcParam);
        fun2NonPart.setOutputType(StandCostCalculationFunction.OutputType.ToDB);
        fun2NonPart.setPartBomInTrees(partBomInTrees);
        fun2NonPart.setWriteToDBBatch(writeToDBBatch);
        // Grouping by bomTreeRootId hands every node of one tree to a single reduceGroup call, so
        // a tree is always rolled up as a whole and written to the database in batches of
        // writeToDBBatch rows.
        DataSetX mainDs = fullDs.groupBy(new String[] {"bomTreeRootId"}).reduceGroup(fun2NonPart);

        NewFinishFunction finishFunction = new NewFinishFunction();
        finishFunction.setStandCostCalcParam(calcStandCostCalcParam);
        // The finish function is applied to the rows emitted by the tree calculation, and the
        // IgnoreOutput sink below means nothing is collected back from the job.
        mainDs = mainDs.reduceGroup(finishFunction);
        mainDs.output(new IgnoreOutput());
        // commit runs the job and waits up to 5 hours. Only after it returns is dealFinalResult
        // called, so post-processing sees the results written by the job.
        session.commit(5, TimeUnit.HOURS);
        NewStdCalculateHelper.updateMainData(standCostCalcParam);
        // 卷算结果后处理
        finishFunction.dealFinalResult();
    }

    /**
     * Used by the validity check: expands BOMs once and stores the trees in batches, with their
     * counts and common-part map, so calculateInner can reuse them through the returned
     * CheckResult. The logger here gets a task id but no cost type.
     */
    public CheckResult checkData(StandCostCalcParam standCostCalcParam) {
        bizLogger = new BizLogger();
        bizLogger.setTaskId(standCostCalcParam.getTaskId());
        standCostCalcParam.setBizLogger(bizLogger);
        CheckResult result = new CheckResult();
        // BOM展开
        BOMExpandDataSet bomExpandDataSet = checkDataInner(standCostCalcParam);
        // 根据 bomTree 拆成多个批次存储到缓存中，同一个 bomTree 不会跨到批次 中
        toCachedDataSetByBomTreeId(result, bomExpandDataSet);
        // 物料id缓存
        matIdsToCache(standCostCalcParam, result, bomExpandDataSet);
        // 树的数量
        int[] countArr = bomExpandDataSet.countBomTree();
        result.setNonPartTreeCount(countArr[0]);
        result.setPartTreeCount(countArr[1]);
        result.setPartBomInTrees(bomExpandDataSet.getPartBomInTrees());
        return result;
    }

    /**
     * Runs the full data preparation, including the validity-check data, before expansion. This is
     * the non-structure counterpart of prepareDataForStruct.
     */
    private BOMExpandDataSet checkDataInner(StandCostCalcParam standCostCalcParam) {
        // bom 展开
        BOMExpand bomExpand = new BOMExpand();
        bomExpand.setStandCostCalcParam(standCostCalcParam);
        bomExpand.prepareData();
        bomExpand.expand();
        return bomExpand.getBomExpandResult();
    }

    /**
     * 按BOM树分批缓存展开结果
     * @param result
     * @param bomExpandDataSet
     */
    private void toCachedDataSetByBomTreeId(CheckResult result, BOMExpandDataSet bomExpandDataSet) {
        // 按照BomTree 进行分割缓存。 batchCalcSize作为指定一个bom展开的批次大小
        Map<Long, List<BOMExpandNode>> bomTreeIdAndNodesMap =
                bomExpandDataSet.getNodeList().stream().collect(Collectors.groupingBy(BOMExpandNode::getBomTreeRootId));
        // The threshold is read from the batch-size parameter table, ignoring rows set to 0. The
        // first row returned is used, and 500000 nodes applies when no row exists.
        DynamicObjectCollection batchCalcSizes = QueryServiceHelper.query("cad_stdcalbatchsizeparam","batchsize", new QFilter[]{
                new QFilter("batchsize","!=",0)
        });
        result.setCheckDataSetCaches(Lists.newArrayList());
        // 默认批次大小
        int batchCalcSize = 500000;
        if (!CadEmptyUtils.isEmpty(batchCalcSizes)) {
            batchCalcSize = batchCalcSizes.get(0).getInt("batchsize");
        }
        int index = 0;
        List<BOMExpandNode> batchBomExpandNodes = new ArrayList<>(10);
        // bomTree 树的数量
        int bomTreeSize = bomTreeIdAndNodesMap.size();
        // 按照一棵树一棵树进行累加， 当超过设置值时，则换个批次
        // 当前批次的树的数量
        int batchCalcBomTreeSize = 0;
        for (Map.Entry<Long, List<BOMExpandNode>> entry : bomTreeIdAndNodesMap.entrySet()) {
            index ++;
            // 记录批次中树的数量
            batchCalcBomTreeSize ++;
            List<BOMExpandNode> bomExpandNodes = entry.getValue();
            // 第一颗树添加到批次中
            boolean isFirstBomTree = index == 1, isNotLastBomTree = index != bomTreeSize,
                    isNotFirstAndLastBomTree = index != 1 && isNotLastBomTree;
            // A lone tree is both first and last, so it skips this step and is added and closed as
            // a batch by the last-tree step.
            if (isFirstBomTree && isNotLastBomTree) {
                batchBomExpandNodes.addAll(bomExpandNodes);
            }
            int nextBatchBomExpandNodesSize = batchBomExpandNodes.size() + bomExpandNodes.size();
            // 非第一棵且非最后一棵树 且 即将加入批次中的数量不超过设置的阈值, 则加入批次中
            if (isNotFirstAndLastBomTree && nextBatchBomExpandNodesSize < batchCalcSize) {
                batchBomExpandNodes.addAll(bomExpandNodes);
            }
            // 非第一棵且非最后一棵树 且 加入批次中的数量超过设置的阈值, 则加入后作为一个批次卷算
            if (isNotFirstAndLastBomTree && nextBatchBomExpandNodesSize >= batchCalcSize) {
                batchBomExpandNodes.addAll(bomExpandNodes);
                logger.info(String.format("按%s棵BOM树进行批次卷算，卷算的物料总数为：%s个", batchCalcBomTreeSize, batchBomExpandNodes.size()));
                result.getCheckDataSetCaches().add(bomExpandDataSet.toCacheDataSet(batchBomExpandNodes));
                batchBomExpandNodes.clear();
                batchCalcBomTreeSize = 0;
            }
            // 最后一棵树加入批次中构成一个批次
            if (index == bomTreeIdAndNodesMap.size()) {
                batchBomExpandNodes.addAll(bomExpandNodes);
                logger.info(String.format("按%s棵BOM树进行批次卷算，卷算的物料总数为：%s个", batchCalcBomTreeSize, batchBomExpandNodes.size()));
                result.getCheckDataSetCaches().add(bomExpandDataSet.toCacheDataSet(batchBomExpandNodes));
                batchCalcBomTreeSize = 0;
            }
        }
    }

    /**
     * Collects the distinct material keycols of all expanded nodes. For partial-product scope
     * (scopetype 1) it stores them in the param under "specifyMaterialIds"; for other scopes
     * nothing is stored.
     */
    private void matIdsToCache(StandCostCalcParam standCostCalcParam, CheckResult result, BOMExpandDataSet bomExpandDataSet) {
        List<BOMExpandNode> nodeList = bomExpandDataSet.getNodeList();
        if (CadEmptyUtils.isEmpty(nodeList)) {
            return;
        }
        Set<String> materialKeycols = nodeList.stream()
                .map(item -> item.getMaterial().getKeycol()).collect(Collectors.toSet());

        if (standCostCalcParam.getScopetype() == 1) {
            standCostCalcParam.getParams().put("specifyMaterialIds", materialKeycols);
        }
    }

    /**
     * 卷算前，清除两天前创建的工序费用结果
     * @param standCostCalcParam
     */
    private void clearProcessRouterCost(StandCostCalcParam standCostCalcParam) {
        // 清空标准成本工序费用结果
        QFilter timeFilter = new QFilter("createtime", "<", DateUtils.getPreSeveralBeginDay(TimeServiceHelper.now(),2));
        DeleteServiceHelper.delete("cad_calprocessroutecost", new QFilter[]{timeFilter});
    }

    /**
     * 标准成本自动执行卷算
     * @param standCostCalcParam
     */
    public void doCheckCalculate(StandCostCalcParam standCostCalcParam) {
        
        try {
            // This logger has no task or cost type set. calculate replaces it, so logs from
            // calculate and later go to calculate's own logger.
            bizLogger = new BizLogger();
            standCostCalcParam.setUseMatVersion(CostTypeHelper.isUseMatVersion(standCostCalcParam.getCostTypeId()));
            StdCalculateHelper.createReport(standCostCalcParam,ResManager.loadKDString("卷算合法性检查","StandCostCalculateService_8",
                            "macc-cad-algox"),
                    ResManager.loadKDString("卷算","StandCostCalculateService_0",
                            "macc-cad-algox"));
            // beforeCalc and doCheck must run before the failed-item lookup, because the lookup
            // reads the check results stored for checkTaskId.
            StdCalculateHelper.beforeCalc(standCostCalcParam, bizLogger);
            // 开始新校验
            StandCalcCheckHelper.doCheck(standCostCalcParam);

            // When only the current level is rolled up, only the check items that affect the whole
            // run are considered. Failures in other items only remove their trees later, through
            // the failed-material set.
            if (standCostCalcParam.isCalcCurLevel()) {
                // 影响全部卷算的检查项
                List<Long> affectAllCheckItems = Lists.newArrayList(CheckerConstant.SCA_COSTTYPEREFCOSTUPDATEBILL_ITEM,
                        CheckerConstant.ACA_COSTTYPEREFCOSTUPDATEBILL_ITEM, CheckerConstant.SCA_DIRECTRANKCODECYCLE_ITEM,
                        CheckerConstant.ACA_DIRECTRANKCODECYCLE_ITEM, CheckerConstant.SCA_RECORDCASE_ITEM, CheckerConstant.ACA_RECORDCASE_ITEM);
                String noPassCheckItem = CalcCheckerHelper.getNoPassCheckItem(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), affectAllCheckItems);
                boolean isExecutByProductsChecker = standCostCalcParam.isExecutByProductsStdCostChecker();
                // A failed item stops the run for track-number runs, or when the run is not driven
                // by the per-product checker. In that case the task ends with status 2 before any
                // roll-up.
                if ((standCostCalcParam.isTrackCalc() || !isExecutByProductsChecker) && !CadEmptyUtils.isEmpty(noPassCheckItem)) {
                    standCostCalcParam.getBizLogger().writeError(ResManager.loadKDString("卷算失败","StandCostCalculateService_12",
                                    "macc-cad-algox"),
                            new KDBizException(String.format(ResManager.loadKDString("合法性检查不通过。检查项：%s","StandCostCalculateService_13",
                                            "macc-cad-algox"), noPassCheckItem)));
                    TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                            standCostCalcParam.getTaskId(), 100, 2);
                    return;
                } else if (CadEmptyUtils.isEmpty(standCostCalcParam.getCheckSuccessProducts())) {
                    TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                            standCostCalcParam.getTaskId(), 100, 2);
                    return;
                }
            } else {
                // For full runs, every check item is considered.
                String noPassCheckItem = CalcCheckerHelper.getNoPassCheckItem(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), null);
                boolean isExecutByProductsChecker = standCostCalcParam.isExecutByProductsStdCostChecker();
                if ((standCostCalcParam.isTrackCalc() || !isExecutByProductsChecker) &&
                    !CadEmptyUtils.isEmpty(noPassCheckItem)) {
                    standCostCalcParam.getBizLogger().writeError(ResManager.loadKDString("卷算失败","StandCostCalculateService_12",
                            "macc-cad-algox"),
                            new KDBizException(String.format(ResManager.loadKDString("合法性检查不通过。检查项：%s","StandCostCalculateService_13",
                                    "macc-cad-algox"), noPassCheckItem)));
                    TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                            standCostCalcParam.getTaskId(), 100, 2);
                    return;
                }

            }
            // 清空后续使用
            standCostCalcParam.getConfigBomInfoList().clear();
            standCostCalcParam.getWizardMatScopInfos().clear();
            calculate(standCostCalcParam);
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                    standCostCalcParam.getTaskId(), 100, 1);
        } catch (Exception e) {
            // 插入错误日志
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                    standCostCalcParam.getTaskId(), 100, 2);
            logger.error(e);
            bizLogger.writeError(ResManager.loadKDString("卷算失败","StandCostCalculateService_12",
                            "macc-cad-algox"), e);
        } finally {
            // 删除互斥
            if (standCostCalcParam.getScopetype() == 0 ||
                    (!standCostCalcParam.isCalcCurLevel() && !standCostCalcParam.isTrackCalc())) {
                CalcMutexHelper.releaseXMutex("stdcalc",new HashSet<Long>(){
                    {
                        add(standCostCalcParam.getCostTypeId());
                    }
                });
            } else {
                RedisBatchLock redisBatchLock = new RedisBatchLock("stdcalc", standCostCalcParam.getCostTypeId(),
                        new HashSet<>(standCostCalcParam.getKeycols()), standCostCalcParam.getAppNum());
                redisBatchLock.unlock(new HashSet<>(standCostCalcParam.getKeycols()));
            }
            // The report is refreshed after the lock is released, on every path.
            StdCalculateHelper.updateReport(standCostCalcParam);
        }
    }

    /**
     * Rolls up purchased-part prices for the materials listed on the param. It removes previous
     * results for those materials, loads the matching price records in chunks, and writes both the
     * roll-up results and the material cost information.
     */
    public void calculateForPurMaterial(StandCostCalcParam standCostCalcParam) {
        if (CadEmptyUtils.isEmpty(standCostCalcParam.getCalcPurMaterials())){
            return;
        }
        // The purchased-part step counts as 5 progress units before the final 100.
        TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(),
                standCostCalcParam.getTaskId(), 5);
        bizLogger = bizLogger == null ? standCostCalcParam.getBizLogger() : bizLogger;
        try {
            // 清空结果表
            logger.error("外购件卷算：清除上一次结果");
            // 先清除 标准成本物料价格卷算结果
            QFilter costtypeFilter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
            QFilter purKCFilter = new QFilter("keycol", "in", standCostCalcParam.getCalcPurMaterials());

            // When a roll-up record is saved, results and the record entry with the same name are
            // deleted for these materials. Otherwise only results that are not linked to any
            // record are deleted, meaning a null link or an id of 0 or less.
            if (standCostCalcParam.isSaveRecord()) {
                QFilter recordFilter = new QFilter("calcrecord.name", "=", standCostCalcParam.getRecordName());
                DeleteServiceHelper.delete("cad_calcpurprices",
                        new QFilter[] {costtypeFilter, recordFilter, purKCFilter});
                //删除标准成本卷算记录
                recordFilter = new QFilter("name", "=", standCostCalcParam.getRecordName());
                DeleteServiceHelper.delete("cad_stdcalcrecord",
                        new QFilter[] {costtypeFilter, recordFilter, purKCFilter});
            } else {
                QFilter recordFilter = new QFilter("calcrecord", "is null", null);
                recordFilter.or(new QFilter("calcrecord", "<=", 0L));
                DeleteServiceHelper.delete("cad_calcpurprices",
                        new QFilter[] {costtypeFilter, recordFilter, purKCFilter});
            }
            bizLogger.writeInfo(ResManager.loadKDString("外购件卷算","StandCostCalculateService_14",
                            "macc-cad-algox"),
                    ResManager.loadKDString("清除上一次结果","StandCostCalculateService_2",
                            "macc-cad-algox"));
            // 加载的字段
            String selectPurFields = "id,costtype,billno,currency,datasrc,material,matversion,auxpty,lot,configuredcode,tracknumber,project,pricerule,amount,keycol,keycolid,entryentity.element,entryentity.subelement,entryentity.price,entryentity.rate";
            // 找出所有查找条件匹配的记录
            List<Long> purPriceObjIds = StdCalculateHelper.getPurPriceObjIds(standCostCalcParam.getCostTypeId(),standCostCalcParam.getHsCostTypeId(),
                    standCostCalcParam.getCustomSuppliedMaterials(), standCostCalcParam.getPriceRuleScheme(),
                    standCostCalcParam.getCalcDate(),standCostCalcParam.getPurMatCostInfoMap());
            // 分批写入记录，可以配参
            int calcPurPriceBatchSize = CadBgParamUtils.getCadParamForInt("calcPurPriceBatchSize", 200000);
            // Chunks default to 200000 ids and can be configured. An empty id list produces no
            // chunks, so nothing is written.
            for (List<Long> purPriceObjIdList : Lists.partition(purPriceObjIds, calcPurPriceBatchSize)) {
                // 按id和物料关键列加载外购件价格记录
                QFilter filter = new QFilter("id", "in", purPriceObjIdList);
                // The keycol filter keeps only records of the materials being rolled up, even when
                // an id matched.
                filter.and(new QFilter("keycol", "in", standCostCalcParam.getCalcPurMaterials()));
                DynamicObject[] purPrices = BusinessDataServiceHelper.load("cad_purprices",
                        selectPurFields, new QFilter[] {filter});
                if (CadEmptyUtils.isEmpty(purPrices)) {
                    continue;
                }
                // 写入结果表
                logger.error("外购件卷算：写结果表");
                StdCalculateHelper.writeToCalcPurPrices(standCostCalcParam, purPrices);
                // 写入物料成本信息
                logger.error("外购件卷算：写物料成本信息");
                StdCalculateHelper.writeToMatCostInfo(standCostCalcParam.getCostTypeId(),
                        new ArrayList<>(standCostCalcParam.getCalcPurMaterials()), purPrices, Boolean.FALSE);
            }
            bizLogger.writeInfo(ResManager.loadKDString("外购件卷算","StandCostCalculateService_14",
                            "macc-cad-algox"),
                    ResManager.loadKDString("完成","StandCostCalculateService_15",
                            "macc-cad-algox"));
        } catch (Exception exp) {
            logger.error("外购件成本卷算出错:" + exp.getMessage(), exp);
            bizLogger.writeError(ResManager.loadKDString("外购件卷算","StandCostCalculateService_14",
                            "macc-cad-algox"), exp);
            throw exp;
        } finally {
            // Progress is set to 100 with status 1 even if the step failed and rethrew.
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                    standCostCalcParam.getTaskId(), 100, 1);
            StdCalculateHelper.updateReport(standCostCalcParam);
        }
        
    }
    
    /**
     * 保存后卷算外购件成本，写入结果表和物料成本信息
     * @param costTypeId 成本域
     * @param  purPriceObjIds 外购件 id 列表
     */
    public void calculateForPurMaterial(Long costTypeId, List<Long> purPriceObjIds, Date calcDate, String entity) {
        if (CadEmptyUtils.isEmpty(purPriceObjIds)) {
            return;
        }

        try {
            // A new global id serves as the task id stored with the written results.
            Long taskId = DB.genGlobalLongId();
            String selectPurFields = "id,costtype,billno,datasrc,currency,material,auxpty,lot,configuredcode,tracknumber,project,pricerule,amount,keycol,keycolid,entryentity.element,entryentity.subelement,entryentity.price,entryentity.rate";
            if ("cad_batmodifyprice".equals(entity)) {
                // Batch price modification records are loaded without billno or entryentity.rate,
                // so only this narrower field list is read for that entity.
                selectPurFields = "id,costtype,datasrc,currency,material,auxpty,lot,configuredcode,tracknumber,project,pricerule,amount,keycol,keycolid,entryentity.element,entryentity.subelement,entryentity.price";
            }
            DynamicObject[] purPrices = BusinessDataServiceHelper.load(entity,
                    selectPurFields, new QFilter[] {new QFilter("id", "in", purPriceObjIds)});
            if (CadEmptyUtils.isEmpty(purPrices)) {
                return;
            }
            // Keycols are collected per record and may repeat when several records share a
            // material. This list limits both the clearing and the material cost update.
            List<String> purPricesMatKc = new ArrayList<>(10);
            for (DynamicObject purPrice : purPrices) {
                purPricesMatKc.add(purPrice.getString("keycol"));
            }
            // 清空结果表
            logger.error("外购件成本卷算：清除上一次结果");
            StdCalculateHelper.clearCalcPurPricesResult(costTypeId, purPricesMatKc);
            // 写入结果表
            logger.error("外购件成本卷算：写结果表");
            StdCalculateHelper.writeToCalcPurPrices(calcDate, taskId, purPrices);
            // 卷算物料成本信息
            logger.error("外购件成本卷算：写物料成本信息");
            StdCalculateHelper.writeToMatCostInfo(costTypeId, purPricesMatKc, purPrices,Boolean.TRUE);
        } catch (Exception exp) {
            logger.error("外购件成本卷算出错:" + exp.getMessage(), exp);
            throw exp;
        }
    }

    /**
     * Copies the fields the AlgoX calculation functions need into a separate param object. Values
     * are read when this is called, so flags such as lastBatchCalculate must already be set on the
     * source param.
     */
    private CalcStandCostCalcParam buildCalcParam(StandCostCalcParam standCostCalcParam) {
        CalcStandCostCalcParam calcStandCostCalcParam = new CalcStandCostCalcParam();
        calcStandCostCalcParam.setCostTypeId(standCostCalcParam.getCostTypeId());
        calcStandCostCalcParam.setHsCostTypeId(standCostCalcParam.getHsCostTypeId());
        calcStandCostCalcParam.setCalcDate(standCostCalcParam.getCalcDate());
        calcStandCostCalcParam.setTaskId(standCostCalcParam.getTaskId());
        calcStandCostCalcParam.setCheckTaskId(standCostCalcParam.getCheckTaskId());
        calcStandCostCalcParam.setScopetype(standCostCalcParam.getScopetype());
        calcStandCostCalcParam.setPriceRuleScheme(standCostCalcParam.getPriceRuleScheme());
        calcStandCostCalcParam.setCalcCurLevel(standCostCalcParam.isCalcCurLevel());
        calcStandCostCalcParam.setBomRuleSetting(standCostCalcParam.getBomRuleSetting());
        calcStandCostCalcParam.setTrackCalc(standCostCalcParam.isTrackCalc());
        calcStandCostCalcParam.setStartBomRuleCalc(standCostCalcParam.isStartBomRuleCalc());
        calcStandCostCalcParam.setStartRouteRuleCalc(standCostCalcParam.isStartRouteRuleCalc());
        calcStandCostCalcParam.setDebug(standCostCalcParam.isDebug());
        calcStandCostCalcParam.setBizLogger(standCostCalcParam.getBizLogger());
        calcStandCostCalcParam.setSaveRecord(standCostCalcParam.isSaveRecord());
        calcStandCostCalcParam.setRecordCount(standCostCalcParam.getRecordCount());
        calcStandCostCalcParam.setRecordName(standCostCalcParam.getRecordName());
        calcStandCostCalcParam.setAutoReplaceRecord(standCostCalcParam.isAutoReplaceRecord());
        calcStandCostCalcParam.setCoByMaterialKeycols(standCostCalcParam.getCoByMaterialKeycols());
        calcStandCostCalcParam.setKeycols(standCostCalcParam.getKeycols());
        calcStandCostCalcParam.setExecutByProductsStdCostChecker(
                standCostCalcParam.isExecutByProductsStdCostChecker());
        calcStandCostCalcParam.setCoByProductWithBom(standCostCalcParam.getCoByProductWithBom());
        calcStandCostCalcParam.setLastBatchCalculate(standCostCalcParam.isLastBatchCalculate());
        calcStandCostCalcParam.setMainAndCoByProductWithBomMap(
                standCostCalcParam.getMainAndCoByProductWithBomMap());
        calcStandCostCalcParam.setMatConfigCodeTrackNumMap(standCostCalcParam.getMatConfigCodeTrackNumMap());
        calcStandCostCalcParam.setOutPriceObjIds(standCostCalcParam.getOutPriceObjIds());
        calcStandCostCalcParam.setPriceprecision(standCostCalcParam.getPriceprecision());
        calcStandCostCalcParam.setPruPriceObjIds(standCostCalcParam.getPruPriceObjIds());
        calcStandCostCalcParam.setUseMatVersion(standCostCalcParam.isUseMatVersion());
        calcStandCostCalcParam.setPurMatCostInfoMap(standCostCalcParam.getPurMatCostInfoMap());
        calcStandCostCalcParam.setCustomSuppliedMaterials(standCostCalcParam.getCustomSuppliedMaterials());
        calcStandCostCalcParam.setMainAndCoByProductWithOutBomMap(
                standCostCalcParam.getMainAndCoByProductWithOutBomMap());
        calcStandCostCalcParam.setMainAndCoByProductWithPurPriceMap(
                standCostCalcParam.getMainAndCoByProductWithPurPriceMap());
        calcStandCostCalcParam.setResourcePriceRuleMap(standCostCalcParam.getResourcePriceRuleMap());
        calcStandCostCalcParam.setResourcePriceIdMap(standCostCalcParam.getResourcePriceIdMap());
        calcStandCostCalcParam.setAppNum(standCostCalcParam.getAppNum());
        calcStandCostCalcParam.setVirtualMaterials(standCostCalcParam.getVirtualMaterials());
        calcStandCostCalcParam.setDefaultConfigKeycols(standCostCalcParam.getDefaultConfigKeycols());
        calcStandCostCalcParam.setCheckSuccessProducts(standCostCalcParam.getCheckSuccessProducts());
        calcStandCostCalcParam.setBomIdSet(standCostCalcParam.getBomIdSet());
        return calcStandCostCalcParam;
    }
}
