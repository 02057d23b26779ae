/*
 * Detects by-products that appear under more than one main product in the map of main products
 * whose by-products have no bill of materials, since such a by-product then has no single standard
 * cost. doCheck inverts that map into by-product to main products, then loads material number and
 * name for the flagged by-products and their main products. It adds one detail line per flagged
 * by-product that lists its main products. In per-level calculation, each listed main product is
 * also passed to a helper with the configured BOM links and the context's failing-product
 * collection. Any detail line fails the check.
 */
package kd.macc.cad.algox.calc.checker;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

/**
 * 联产品有多个主产品
 */
public class ByProductsRefMultMatChecker extends AbstractSingleCalcCheckAction {

    /**
     * Returns early when the parameter is absent or the map is empty, without setting the pass
     * state.
     */
    @Override
    public void doCheck() {
        CalcCheckContext context = this.getContext();
        if (context.getParams().get("standCostCalcParam") == null) {
            return;
        }
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam)this.getContext().getParams().get("standCostCalcParam");
        Map<String, Map<String, BigDecimal>> mainAndCoByProductWithOutBomMap = standCostCalcParam.getMainAndCoByProductWithOutBomMap();
        if (CadEmptyUtils.isEmpty(mainAndCoByProductWithOutBomMap)) {
            return;
        }

        //联产品对应设置的主产品
        Map<String,Set<String>> byProductAndMainProductMap = new HashMap<>(16);
        // Inversion example: A -> {X} and B -> {X, Y} give X -> {A, B} and Y -> {B}, so only X has
        // more than one main product.
        for (Map.Entry<String, Map<String, BigDecimal>> entry : mainAndCoByProductWithOutBomMap.entrySet()) {
          String key = entry.getKey();
          Map<String, BigDecimal> value = entry.getValue();
          for (Map.Entry<String, BigDecimal> vEntry : value.entrySet()) {
              Set<String> mainProducts = byProductAndMainProductMap.computeIfAbsent(vEntry.getKey(), p -> new HashSet<>());
              mainProducts.add(key);
          }
        }

        // Holds the flagged by-products together with all their main products, so one query
        // fetches every material that the messages need.
        Set<String> keycols =new HashSet<>(10);
        for (Map.Entry<String, Set<String>> entry : byProductAndMainProductMap.entrySet()) {
            String byProduct = entry.getKey();
            Set<String> mainProducts = entry.getValue();
            if (mainProducts.size()<=1){
                continue;
            }
            keycols.add(byProduct);
            keycols.addAll(mainProducts);
        }
        Map<String,Object[]> matInfosMap = new HashMap<>(16);
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(keycols);
        // Each keycol keeps an array of number, name, auxiliary property, configured code and
        // tracking number; a keycol returned on several rows keeps the last one read.
        while (bomMatDataSetByKeyCol.hasNext()) {
            Row row = bomMatDataSetByKeyCol.next();
            String keycol = row.getString("keycol");
            String matName = row.getString("matname");
            String matNumber = row.getString("matnumber");
            Long auxpty = row.getLong("auxproperty");
            String configuredcodenum = row.getString("configuredcodenum");
            String tracknumbernum = row.getString("tracknumbernum");
            matInfosMap.put(keycol,new Object[]{matNumber,matName,auxpty,configuredcodenum,tracknumbernum});
        }
        bomMatDataSetByKeyCol.close();

        // Built even outside per-level calculation; roots with pid 0 are indexed by id, and every
        // other entry adds its pid to its keycol's parent set.
        Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
        Map<Long, ConfigBomInfo> idConfigBomMap  = new HashMap<>(16);
        for (ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()) {
            //子件对应PID
            Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), p -> new HashSet<>());
            if (configBomInfo.getPid() != 0) {
                pids.add(configBomInfo.getPid());
            }
            if (configBomInfo.getPid() == 0) {
                idConfigBomMap.put(configBomInfo.getId(),configBomInfo);
            }
        }
        for (Map.Entry<String, Set<String>> entry : byProductAndMainProductMap.entrySet()) {
            String byProduct = entry.getKey();
            Set<String> mainProducts = entry.getValue();
            // Same filter as in the collection loop, so only flagged by-products produce a
            // message.
            if (mainProducts.size()<=1){
                continue;
            }

            Object[] objects = matInfosMap.get(byProduct);
            // A flagged by-product with no material record produces no detail line.
            if (CadEmptyUtils.isEmpty(objects)){
                continue;
            }

            String productInfoMess = String.format(ResManager.loadKDString("【编号：%1$s；名称：%2$s】", "ByProductsRefMultMatChecker_4", "macc-cad-algox", new Object[0]), objects[0], objects[1]);
            StringBuilder mainProductMess = new StringBuilder();
            for (String mainProduct : mainProducts) {
                if (standCostCalcParam.isCalcCurLevel()) {
                    StringBuilder path = new StringBuilder();
                    StringBuilder tempPath = new StringBuilder(mainProduct);
                    StandCalcCheckHelper.getCalcTopLevelMat(mainProduct, configBomKeycolPidsMap,
                            idConfigBomMap,
                            this.getContext().getFailProductKeycols(), path, tempPath);
                }
                 Object[] mainObjects = matInfosMap.get(mainProduct);
                // A main product with no material record is left out of the list, as a by-product
                // without one is left out of the report.
                if (CadEmptyUtils.isEmpty(mainObjects)) {
                    continue;
                }
                // Each main-product segment ends in a separator, which the substring below drops.
                mainProductMess.append(String.format(ResManager.loadKDString("【编号：%1$s；名称：%2$s】、", "ByProductsRefMultMatChecker_5", "macc-cad-algox", new Object[0]),
                        mainObjects[0],mainObjects[1]));
            }
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            String error =  String.format(ResManager.loadKDString("联产品%1$s在物料%2$s中被设置，且该联产品没有自己的成本，标准成本不唯一。", "ByProductsRefMultMatChecker_6", "macc-cad-algox", new Object[0]),
                    productInfoMess,mainProductMess.substring(0,Math.max(0,mainProductMess.length()-1)));
            detailinfo.setCheckDetailResult(error);
            this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);
        }

        // Nothing reported means every flagged by-product lacked a material record, so the check
        // is left unfailed.
        if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())){
            return;
        }
        String result = ResManager.loadKDString("查看详情", "ByProductsRefMultMatChecker_3", "macc-cad-algox", new Object[0]);
        this.getSingleCheckContext().setCheckResult(result);
        this.getSingleCheckContext().setPass(false);
    }
}
