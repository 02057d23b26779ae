/*
 * Flags outsourced materials in a standard-cost run that have no outsourced standard price entry,
 * and fails the check with one detail line per such material. doCheck gathers outsourced keycols
 * from the config BOM list and from wizard material scopes of type "C". It then drops the keycols
 * that getOutSourceSetting finds among the run's price objects and loads BOM material rows for
 * what remains. A copy of that DataSet is scanned first to collect auxiliary property ids, so
 * their type and value names can be loaded in one call before the rows are turned into messages.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * @Description  检查委外物料是否未维护委外标准价目
 */
public class OutSourceMaterialNoSetPrice extends AbstractSingleCalcCheckAction {


    @Override
    public void doCheck() {
        CalcCheckContext context = this.getContext();
        // With no standCostCalcParam in the context params, the check adds no details and leaves
        // the result untouched.
        if(context.getParams().get("standCostCalcParam") == null) {
            return;
        }
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) this.getContext().getParams().get("standCostCalcParam");
        Set<String> outSourceKeycols = new HashSet<>(10);
        Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
        Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);

        // One pass builds three lookups: outsourced keycols, each keycol's set of non-zero parent
        // ids, and root entries (pid 0) keyed by their own id; the last two feed the upward walk
        // in the isCalcCurLevel step.
        for(ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()) {
            if(configBomInfo.isOutSource()) {
                outSourceKeycols.add(configBomInfo.getKeycol());
            }
            // The set is created even when pid is 0, so a keycol seen only as a root still maps to
            // an empty parent set.
            Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(),p->new HashSet<>());
            if(configBomInfo.getPid() != 0L) {
                pids.add(configBomInfo.getPid());
            }
            if(configBomInfo.getPid() == 0L) {
                idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
            }
        }
        // Materials appointed in the wizard scope under type "C" are checked as outsourced too,
        // even when no BOM entry marks them so.
        Set<String> appointMats = StandCalcCheckHelper.getAppointMat(standCostCalcParam.getWizardMatScopInfos(),Lists.newArrayList("C"));
        outSourceKeycols.addAll(appointMats);
        Set<String> hasPriceKeycols = getOutSourceSetting(standCostCalcParam.getOutPriceObjIds(),outSourceKeycols);
        // What remains is the set of outsourced keycols with no matching price object; if it is
        // empty, the check passes without querying BOM rows.
        outSourceKeycols.removeAll(hasPriceKeycols);
        if(CadEmptyUtils.isEmpty(outSourceKeycols)) {
            return;
        }
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(outSourceKeycols);
        try {
            Set<Long> auxptyIds = new HashSet<>(16);
            // The copy is read here so that bomMatDataSetByKeyCol is still unread for the message loop
            // below; the set removes duplicate auxiliary ids.
            DataSet cpDataSet = bomMatDataSetByKeyCol.copy();
            while(cpDataSet.hasNext()) {
                Row row = cpDataSet.next();
                Long auxpty = row.getLong("auxproperty");
                if(!CadEmptyUtils.isEmpty(auxpty)) {
                    auxptyIds.add(auxpty);
                }
            }
            cpDataSet.close();
            Map<Long, String> auxptyMap = new HashMap<>(16);
            Map<String, String> typeNameMap = new HashMap<>(16);
            Map<Long, String> auxpValueMap = new HashMap<>(16);
            // Fills the three maps in place: auxiliary property id to its JSON text, type key to type
            // name, and value id to value name.
            BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);
            while(bomMatDataSetByKeyCol.hasNext()) {
                Row row = bomMatDataSetByKeyCol.next();
                String keycol = row.getString("keycol");
                Long material = row.getLong("material");
                Long auxpropId = row.getLong("auxproperty");
                Long configuredCode = row.getLong("configuredcode");
                if(CadEmptyUtils.isEmpty(material)) {
                    continue;
                }
                String error = "";
                String auxValueStr;
                CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
                // The message variant depends on which of auxiliary property and configured code are
                // present: both, auxiliary only, configured code only, or neither.
                if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredCode)) {
                    auxValueStr = auxptyMap.get(auxpropId);
                    // The auxiliary JSON maps type keys to value ids; if it parses to null, the row is
                    // skipped and no message is added.
                    JSONObject value = (JSONObject)JSON.parse(auxValueStr);
                    if (value == null) {
                        continue;
                    }
                    StringBuilder auxStr = new StringBuilder();
                    // Each entry becomes "typeName:valueName;" and the text is then cut at the last
                    // ';', so {"t1":"7","t2":"9"} with names A, x, B and y gives "A:x;B:y".
                    for (Map.Entry<String, Object> val : value.entrySet()) {
                        auxStr.append(typeNameMap.get(val.getKey()))
                                .append(':').append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                    }
                    error = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s】，未维护产品委外标准价目表。",
                            "OutSourceMaterialNoSetPrice_5",
                            "macc-cad-algox"), row.getString("matnumber"),
                            row.getString("matname"),auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")),
                            row.getString("configuredcodenum"));
                } else if (!CadEmptyUtils.isEmpty(auxpropId)) {
                    auxValueStr = auxptyMap.get(auxpropId);
                    JSONObject value = (JSONObject)JSON.parse(auxValueStr);
                    if(value == null) {
                        continue;
                    }
                    StringBuilder auxStr = new StringBuilder();
                    for (Map.Entry<String, Object> val : value.entrySet()) {
                        auxStr.append(typeNameMap.get(val.getKey()))
                                .append(':').append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                    }
                    error = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性：%3$s】，未维护产品委外标准价目表。",
                            "OutSourceMaterialNoSetPrice_6",
                            "macc-cad-algox"), row.getString("matnumber"),
                            row.getString("matname"),auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));
                } else if (!CadEmptyUtils.isEmpty(configuredCode)) {
                    error = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；配置号：%3$s】，未维护产品委外标准价目表。",
                            "OutSourceMaterialNoSetPrice_2",
                            "macc-cad-algox"), row.getString("matnumber"),
                            row.getString("matname"),row.getString("configuredcodenum"));
                } else {
                    error = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s】，未维护产品委外标准价目表。",
                            "OutSourceMaterialNoSetPrice_3",
                            "macc-cad-algox"), row.getString("matnumber"),
                            row.getString("matname"));
                }
                // 此处需要计算本阶 上阶项
                if(standCostCalcParam.isCalcCurLevel()){
                    // Only when the run calculates the current level: the helper receives this keycol
                    // as the starting tempPath, an empty path, the parent-id map, the root map and the
                    // context's fail-product keycol collection.
                    StringBuilder path = new StringBuilder();
                    StringBuilder tempPath = new StringBuilder(keycol);
                    StandCalcCheckHelper.getCalcTopLevelMat(keycol,configBomKeycolPidsMap,idConfigBomMap,getContext().getFailProductKeycols(),path,tempPath);
                }
                // Every row that reaches this point adds one detail entry, and each branch above has
                // set its message.
                detailinfo.setCheckDetailResult(error);
                this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);
            }
        } finally {
            bomMatDataSetByKeyCol.close();
        }
        // With no details, the check ends without setting a result text or pass flag.
        if(CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        String result = ResManager.loadKDString("查看详情", "OutSourceMaterialNoSetPrice_4",
                "macc-cad-algox");
        // Any detail fails the whole check under a single "view details" summary text.
        this.getSingleCheckContext().setCheckResult(result);
        this.getSingleCheckContext().setPass(false);
    }

    /**
     * 查询参与运算的物料是否维护标准价目
     * @param outPriceObjIds 委外标准价目id
     * @param outSourceKeyCols 参与运算委外物料keycol
     * @return 已维护委外标准价目的keycol
     */
    private Set<String> getOutSourceSetting(List<Long> outPriceObjIds, Set<String> outSourceKeyCols) {
        Set<String> outSourceKeycols = Sets.newHashSetWithExpectedSize(16);
        // Both conditions must hold, so a keycol counts as priced only when it sits on a price
        // object selected for this run.
        QFilter filter = new QFilter("id", "in", outPriceObjIds);
        filter.and(new QFilter("keycol","in",outSourceKeyCols));
        DynamicObjectCollection outPriceObjs = StdCalculateHelper.getOutPriceObjs(filter.toArray());
        for (DynamicObject priceObj : outPriceObjs) {
            String keycol = priceObj.getString("keycol");
            // A keycol found on several price objects is returned once.
            if(outSourceKeycols.contains(keycol)){
                continue;
            }
            outSourceKeycols.add(keycol);
        }
        return outSourceKeycols;
    }

    /**
     * Builds a calc key from material and configured code, adding the auxiliary property only when
     * the entry both uses auxiliary properties and lets them affect price; CalcKeyHelper turns
     * these values into the keycol string.
     */
    private String getKeyCol(ConfigBomInfo configBomInfo) {
        Map<String, Object> values = new HashMap<>(5);
        values.put("material", configBomInfo.getMaterial());
        if (configBomInfo.isUseAuxpty() && configBomInfo.isAffectPrice()) {
            values.put("auxproperty", configBomInfo.getAuxpty());
        }
        values.put("configuredcode", configBomInfo.getConfiguredCode());
        Keycol calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList(), false);
        return calcKey.getKeycol();
    }
}
