/*
 * Flags by-products that a standard cost calculation prices from the material standard price list
 * but that have no price in force, with billstatus "C", for the run's cost type. doCheck gathers
 * the by-product keycols from the calculation parameter's main-to-by-product map, queries price
 * rows for them, and drops every keycol that returned a row. For each keycol left it loads the
 * material, auxiliary property, configuration, tracking, project and lot details and adds one
 * detail line describing them. In per-level calculation, the main products that own an unpriced
 * by-product are passed to a helper together with the configured BOM links and the context's
 * failing-product collection. The check is then marked failed.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

public class ByProductUnPurPricesChecker extends AbstractSingleCalcCheckAction{
    public ByProductUnPurPricesChecker() {
    }

    /**
     * Returns early when the parameter is absent, the map is empty, every by-product is priced, or
     * no keycol record is found; on those paths the pass state is never set here.
     */
    protected void doCheck() {
        CalcCheckContext context = this.getContext();
        if (context.getParams().get("standCostCalcParam") == null) {
            return;
        }
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam)this.getContext().getParams().get("standCostCalcParam");

        // Keys are main-product keycols; each value maps that main product's by-product keycols to
        // a BigDecimal, and an empty inner map means there is nothing to check for that main
        // product.
        Map<String, Map<String, BigDecimal>> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap();
        //没有取数数据
        if (CadEmptyUtils.isEmpty(mainAndCoByProductWithPurPriceMap)) {
            return ;
        }
        // Duplicates collapse here, so a by-product shared by several main products is queried and
        // reported once.
        Set<String> byProducts = new HashSet<>(10);

        for (Map.Entry<String, Map<String, BigDecimal>> entry : mainAndCoByProductWithPurPriceMap.entrySet()) {

            Map<String, BigDecimal> value = entry.getValue();
            //不包含联产品
            if (value.size() == 0) {
                continue;
            }
            byProducts.addAll(value.keySet());
        }
        // A price row counts only when effectdate <= now < expdate, so a row whose expdate equals
        // now fails the strict ">" test and is treated as missing.
        Date now = new Date();
        Long costTypeId = standCostCalcParam.getCostTypeId();
        QFilter qFilter = new QFilter("keycol", "in", byProducts);
        qFilter.and("costtype", "=", costTypeId);
        qFilter.and("effectdate", "<=", now);
        qFilter.and("expdate", ">", now);
        qFilter.and("billstatus", "=", "C");
        DataSet purDataSet = QueryServiceHelper.queryDataSet("ByProductUnPurPricesChecker_2",
                "cad_purprices",
                "costtype,keycol,material.id purMatId",
                new QFilter[]{qFilter},
                null);

        // Only the keycol column is read; a single returned row is enough to mark a keycol as
        // priced.
        Set<String> hasPriceByProducts = new HashSet<>(10);
        while (purDataSet.hasNext()) {
            Row row = purDataSet.next();
            hasPriceByProducts.add(row.getString("keycol"));
        }
        purDataSet.close();
        //取出没有标准价格的联产品
        byProducts.removeAll(hasPriceByProducts);
        if (CadEmptyUtils.isEmpty(byProducts)) {
            return;
        }

        QFilter keycolFilter = new QFilter("keycol", "in", byProducts);
        DynamicObjectCollection keycolDyos = QueryServiceHelper.query("cad_keycol", "material.number matnumber,material.name matname,auxproperty,project.number project,tracknumber.number tracknumber,configuredcode.number configuredcode,lot", new QFilter[]{keycolFilter});
        if(CadEmptyUtils.isEmpty(keycolDyos)){
            return;
        }
        // All auxiliary property ids are resolved in one helper call that fills the three maps
        // below, instead of one lookup per row.
        Set<Long> auxptyIds = new HashSet<>(10);
        for (DynamicObject keyColDyo : keycolDyos) {
            auxptyIds.add(keyColDyo.getLong("auxproperty"));
        }
        Map<Long,String> auxptyMap =  new HashMap<>(16);
        Map<String,String> typeNameMap =  new HashMap<>(16);
        Map<Long,String> auxpValueMap =  new HashMap<>(16);

        BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds,auxptyMap,typeNameMap,auxpValueMap);

        String checkDesc = ResManager.loadKDString("请维护副产品的物料标准价目表", "ByProductUnPurPricesChecker_0", "macc-cad-algox", new Object[0]);
        String unCheckDesc = ResManager.loadKDString("物料【%s】对应副产品从物料标准价目表取数，但未找到对应的物料标准价目表。", "ByProductUnPurPricesChecker_9", "macc-cad-algox", new Object[0]);

        String numberLabel = ResManager.loadKDString("编号：", "ByProductUnPurPricesChecker_7", "macc-cad-algox", new Object[0]);
        String nameLabel = ResManager.loadKDString("；名称：", "ByProductUnPurPricesChecker_8", "macc-cad-algox", new Object[0]);

        for (DynamicObject keycolDyo : keycolDyos) {
            String matNumber = keycolDyo.getString("matnumber");
            String matName = keycolDyo.getString("matname");
            Long auxproperty = keycolDyo.getLong("auxproperty");
            String configuredcode = keycolDyo.getString("configuredcode");
            String tracknumber = keycolDyo.getString("tracknumber");
            String project = keycolDyo.getString("project");
            String lot = keycolDyo.getString("lot");

            StringBuilder sg = new StringBuilder();
            sg.append(numberLabel)
                    .append(matNumber)
                    .append(nameLabel)
                    .append(matName);

            // The auxiliary property text is read as a JSON object: each key looks up a type name
            // in typeNameMap, and each value, parsed as a long id, looks up a value text in
            // auxpValueMap, giving "type:value;" per entry; a non-numeric value makes
            // Long.parseLong throw.
            if(!CadEmptyUtils.isEmpty(auxproperty)){
                String auxValueStr = auxptyMap.get(auxproperty);
                JSONObject value = (JSONObject)JSON.parse(auxValueStr);

                // When the text does not parse to an object, the whole row is skipped, so that
                // keycol gets no detail line.
                if(value==null){
                    continue;
                }

                StringBuilder auxStr = new StringBuilder();

                for (Map.Entry<String, Object> val :value.entrySet()) {
                    auxStr.append(typeNameMap.get(val.getKey()))
                            .append(':').append(auxpValueMap.get(Long.parseLong(val.getValue().toString())))
                            .append(';');
                }

                sg.append(String.format(ResManager.loadKDString("；辅助属性：%s", "ByProductUnPurPricesChecker_2", "macc-cad-algox", new Object[0]),auxStr));
            }
            if(!CadEmptyUtils.isEmpty(configuredcode)){
                sg.append(String.format(ResManager.loadKDString("；配置号：%s", "ByProductUnPurPricesChecker_3", "macc-cad-algox", new Object[0]),configuredcode));
            }
            if(!CadEmptyUtils.isEmpty(tracknumber)){
                sg.append(String.format(ResManager.loadKDString("；跟踪号：%s", "ByProductUnPurPricesChecker_4", "macc-cad-algox", new Object[0]),tracknumber));
            }
            if(!CadEmptyUtils.isEmpty(project)){
                sg.append(String.format(ResManager.loadKDString("；项目号：%s", "ByProductUnPurPricesChecker_5", "macc-cad-algox", new Object[0]),project));
            }
            if(!CadEmptyUtils.isEmpty(lot)){
                sg.append(String.format(ResManager.loadKDString("；批号：%s", "ByProductUnPurPricesChecker_6", "macc-cad-algox", new Object[0]),lot));
            }

            // One detail line per keycol row; the combined material description fills the
            // placeholder of unCheckDesc.
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCheckDetailResult(String.format(unCheckDesc, sg.toString()));
            this.getSingleCheckContext().getCheckDetailResult().add(info);
        }
        // No detail lines means every unpriced keycol was skipped above, so the check is not
        // failed.
        if(CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())){
            return;
        }

        // Parent links are only needed in per-level calculation, where the helper receives each
        // failing main product along with these maps.
        if (standCostCalcParam.isCalcCurLevel()){
            Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
            Map<Long, ConfigBomInfo> idConfigBomMap  = new HashMap<>(16);
            // Entries with pid 0 are roots and are indexed by id; every other entry adds its pid
            // to its keycol's parent set, so a keycol under several parents keeps all of them.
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

            // Uses the reduced byProducts set, so every main product that holds an unpriced
            // by-product is collected.
            Set<String> noPassKeycols = new HashSet<>(10);
            for (Map.Entry<String, Map<String, BigDecimal>> entry : mainAndCoByProductWithPurPriceMap.entrySet()) {

                Map<String, BigDecimal> value = entry.getValue();
                //不包含联产品
                if (value.size() == 0) {
                    continue;
                }
                for (String byProduct : byProducts) {
                    if(value.containsKey(byProduct)){
                        noPassKeycols.add(entry.getKey());
                    }
                }
            }
            for (String keycol : noPassKeycols) {
                StringBuilder path = new StringBuilder();
                StringBuilder tempPath = new StringBuilder(keycol);
                StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap,
                        idConfigBomMap,
                        this.getContext().getFailProductKeycols(), path, tempPath);
            }
        }

        // Reached whenever at least one detail line was added, whether or not the per-level branch
        // ran.
        this.getSingleCheckContext().setPass(false);
        this.getSingleCheckContext().setCheckResult(checkDesc);
    }
}
