/*
 * Runs the validity check before a standard-cost calculation: the twelve checkers of calc/checker
 * share one check context holding the calculation parameter. Each failed checker gets a check
 * result on the param's check task, and the top-level products the checkers found failing are
 * moved from the param's successful products to its failed materials.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.macc.cad.algox.calc.checker.BomChecker;
import kd.macc.cad.algox.calc.checker.ByProductUnPurPricesChecker;
import kd.macc.cad.algox.calc.checker.ByProductsRefMultMatChecker;
import kd.macc.cad.algox.calc.checker.CheckerConstant;
import kd.macc.cad.algox.calc.checker.OutSourceMaterialNoSetPrice;
import kd.macc.cad.algox.calc.checker.OutSourceMaterialToDetailChecker;
import kd.macc.cad.algox.calc.checker.OutSourcePriceSettingChecker;
import kd.macc.cad.algox.calc.checker.PurPriceMaterialNoSetPrice;
import kd.macc.cad.algox.calc.checker.PurPricesSettingChecker;
import kd.macc.cad.algox.calc.checker.ResourceRateSettingChecker;
import kd.macc.cad.algox.calc.checker.SelfContMaterialToDetailChecker;
import kd.macc.cad.algox.calc.checker.StdCalcRecordCaseChecker;
import kd.macc.cad.algox.calc.checker.VirtualMaterialToDetailChecker;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.check.SingleCheckContext;

public class StandCalcCheckHelper {

    /** Runs every checker for the param and records the results. */
    public static void doCheck(StandCostCalcParam standCostCalcParam) {
        String appNum = standCostCalcParam.getAppNum();
        CalcCheckContext context = new CalcCheckContext();
        context.getParams().put("standCostCalcParam", standCostCalcParam);
        runCheck(context, new BomChecker(), CheckerConstant.getItem(appNum,
                CheckerConstant.SCA_BOM_ITEM, CheckerConstant.ACA_BOM_ITEM));
        runCheck(context, new ByProductUnPurPricesChecker(), CheckerConstant.getItem(appNum,
                CheckerConstant.SCA_BYPRODUCTUNPURPRICES_ITEM, CheckerConstant.ACA_BYPRODUCTUNPURPRICES_ITEM));
        runCheck(context, new ByProductsRefMultMatChecker(), CheckerConstant.getItem(appNum,
                CheckerConstant.SCA_BYPRODUCTSREFMULTMAT_ITEM, CheckerConstant.ACA_BYPRODUCTSREFMULTMAT_ITEM));
        runCheck(context, new OutSourceMaterialNoSetPrice(), CheckerConstant.getItem(appNum,
                CheckerConstant.SCA_OUTSOURCEMATNOSETPRICE_ITEM, CheckerConstant.ACA_OUTSOURCEMATNOSETPRICE_ITEM));
        runCheck(context, new OutSourceMaterialToDetailChecker(), CheckerConstant.getItem(appNum,
                CheckerConstant.SCA_OUTSOURCEMATTODETAIL_ITEM, CheckerConstant.ACA_OUTSOURCEMATTODETAIL_ITEM));
        runCheck(context, new OutSourcePriceSettingChecker(), CheckerConstant.getItem(appNum,
                CheckerConstant.SCA_OUTSOURCEPRICESETTING_ITEM, CheckerConstant.ACA_OUTSOURCEPRICESETTING_ITEM));
        runCheck(context, new PurPriceMaterialNoSetPrice(), CheckerConstant.getItem(appNum,
                CheckerConstant.SCA_PURPRICEMATNOSETPRICE_ITEM, CheckerConstant.ACA_PURPRICEMATNOSETPRICE_ITEM));
        runCheck(context, new PurPricesSettingChecker(), CheckerConstant.getItem(appNum,
                CheckerConstant.SCA_PURPRICESSETTING_ITEM, CheckerConstant.ACA_PURPRICESSETTING_ITEM));
        runCheck(context, new ResourceRateSettingChecker(), CheckerConstant.getItem(appNum,
                CheckerConstant.SCA_RESOURCERATESETTING_ITEM, CheckerConstant.ACA_RESOURCERATESETTING_ITEM));
        runCheck(context, new SelfContMaterialToDetailChecker(), CheckerConstant.getItem(appNum,
                CheckerConstant.SCA_SELFCONTMATTODETAIL_ITEM, CheckerConstant.ACA_SELFCONTMATTODETAIL_ITEM));
        runCheck(context, new StdCalcRecordCaseChecker(), CheckerConstant.getItem(appNum,
                CheckerConstant.SCA_RECORDCASE_ITEM, CheckerConstant.ACA_RECORDCASE_ITEM));
        runCheck(context, new VirtualMaterialToDetailChecker(), CheckerConstant.getItem(appNum,
                CheckerConstant.SCA_VIRTUALMATTODETAIL_ITEM, CheckerConstant.ACA_VIRTUALMATTODETAIL_ITEM));
        // Failed products are known only in current-level runs, where the checkers trace them.
        Set<String> failProductKeycols = context.getFailProductKeycols();
        if (!CadEmptyUtils.isEmpty(failProductKeycols)) {
            standCostCalcParam.getCheckFailMaterials().addAll(failProductKeycols);
            if (standCostCalcParam.getCheckSuccessProducts() != null) {
                standCostCalcParam.getCheckSuccessProducts().removeAll(failProductKeycols);
            }
        }
    }

    /**
     * The check of a structure (track-number) run after its own BOM expansion: the same checkers,
     * which read the structure routes from the param themselves.
     */
    public static void doCheckForStruct(StandCostCalcParam standCostCalcParam) {
        doCheck(standCostCalcParam);
    }

    private static void runCheck(CalcCheckContext context, AbstractSingleCalcCheckAction checker, Long checkItem) {
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) context.getParams().get("standCostCalcParam");
        SingleCheckContext result = checker.check(context, checkItem, CheckerConstant.ITEM_NAMES.get(checkItem));
        if (result.isPass()) {
            return;
        }
        List<String> errors = new ArrayList<>(result.getCheckDetailResult().size());
        for (CalcCheckDetailResultInfo info : result.getCheckDetailResult()) {
            errors.add(info.getCheckDetailResult());
        }
        CalcCheckerHelper.saveCheckResult(standCostCalcParam.getCheckTaskId(), checkItem, result.getCheckResult(), errors);
    }

    /**
     * Keycols of the materials the user appointed in the wizard scope, limited to the given material
     * attributes (all when types is null). A scope string holds nine "@"-separated fields: material,
     * aux property, configured code, track number, lot, project, material attribute, keycol and the
     * track keycol (" " when the material has no track number, which then stands for it).
     */
    public static Set<String> getAppointMat(List<String> wizardMatScopInfos, List<String> types) {
        Set<String> mats = new HashSet<>(16);
        if (CadEmptyUtils.isEmpty(wizardMatScopInfos)) {
            return mats;
        }
        for (String matScopInfo : wizardMatScopInfos) {
            String[] infos = matScopInfo.split("@");
            if (infos.length < 9 || (types != null && !types.contains(infos[6]))) {
                continue;
            }
            mats.add(infos[8].trim().isEmpty() ? infos[7] : infos[8]);
        }
        return mats;
    }

    /**
     * Traces a failing keycol up the config BOM to the top-level products that contain it and adds
     * them to failProductKeycols. keycolPidsMap gives each keycol the ids of the top-level config
     * entries (pid 0) it hangs under, idConfigBomMap those entries by id. path collects the
     * top-level keycols found, tempPath the chain walked so far (to stop at cycles). A keycol with
     * no top-level entry above or at it is a product itself and is added as it is.
     */
    public static void getCalcTopLevelMat(String keycol, Map<String, Set<Long>> keycolPidsMap,
            Map<Long, ConfigBomInfo> idConfigBomMap, Set<String> failProductKeycols, StringBuilder path,
            StringBuilder tempPath) {
        if (!findTopLevel(keycol, keycolPidsMap, idConfigBomMap, ConfigBomInfo::getKeycol, failProductKeycols,
                path, tempPath)) {
            failProductKeycols.add(keycol);
            path.append(keycol).append(',');
        }
    }

    /** The same trace keyed by material id (the maps are keyed by material). */
    public static void getCalcTopLevelMat(Long matId, Map<Long, Set<Long>> matPidsMap,
            Map<Long, ConfigBomInfo> idConfigBomMap, Set<String> failProductKeycols, StringBuilder path,
            StringBuilder tempPath) {
        findTopLevel(matId, matPidsMap, idConfigBomMap, ConfigBomInfo::getMaterial, failProductKeycols, path,
                tempPath);
    }

    private static <K> boolean findTopLevel(K key, Map<K, Set<Long>> pidsMap, Map<Long, ConfigBomInfo> idConfigBomMap,
            Function<ConfigBomInfo, K> keyOf, Set<String> failProductKeycols, StringBuilder path, StringBuilder tempPath) {
        boolean found = false;
        // The key is itself a top-level product when a top-level entry carries it.
        for (ConfigBomInfo top : idConfigBomMap.values()) {
            if (key.equals(keyOf.apply(top))) {
                failProductKeycols.add(top.getKeycol());
                path.append(top.getKeycol()).append(',');
                found = true;
            }
        }
        Set<Long> pids = pidsMap.get(key);
        if (pids == null) {
            return found;
        }
        for (Long pid : pids) {
            ConfigBomInfo parent = idConfigBomMap.get(pid);
            if (parent == null) {
                continue;
            }
            K parentKey = keyOf.apply(parent);
            if (("@" + tempPath + "@").contains("@" + parentKey + "@")) {
                continue;
            }
            int length = tempPath.length();
            tempPath.append('@').append(parentKey);
            found |= findTopLevel(parentKey, pidsMap, idConfigBomMap, keyOf, failProductKeycols, path, tempPath);
            tempPath.setLength(length);
        }
        return found;
    }
}
