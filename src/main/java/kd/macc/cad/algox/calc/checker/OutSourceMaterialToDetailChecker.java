/*
 * Flags outsourced materials in a standard-cost run that appear only below some parent in the
 * config BOM. Each is reported as not expanded to the most detailed level, which fails the check.
 * Outsourced keycols come from BOM entries marked outsourced and from wizard scopes of type "C",
 * and any keycol that also appears on an entry with an empty pid is dropped. The remaining keycols
 * are resolved to BOM material rows. Auxiliary property names are loaded from a first pass over a
 * copy of those rows, and a second pass builds one message per row.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
 * @Description  检查委外物料是否未展开到最明细
 */
public class OutSourceMaterialToDetailChecker extends AbstractSingleCalcCheckAction {


    @Override
    public void doCheck() {
        CalcCheckContext context = this.getContext();
        // Without standCostCalcParam, nothing is checked and no result is set.
        if(context.getParams().get("standCostCalcParam") == null) {
            return;
        }
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) this.getContext().getParams().get("standCostCalcParam");
        List<ConfigBomInfo> configBomInfoList = standCostCalcParam.getConfigBomInfoList();
        Set<String> pidKeycols = new HashSet<>(16);
        Set<String> outSourceKeycols =new HashSet<>(10);
        Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
        Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);

        // Besides the outsourced set, the pass records the keycols of entries with an empty pid,
        // each keycol's non-zero parent ids, and root entries (pid 0) by id for the upward walk.
        for(ConfigBomInfo configBomInfo : configBomInfoList) {
            if(configBomInfo.isOutSource()) {
                outSourceKeycols.add(configBomInfo.getKeycol());
            }
            if(CadEmptyUtils.isEmpty(configBomInfo.getPid())) {
                pidKeycols.add(configBomInfo.getKeycol());
            }
            Set<Long> parentIds = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(),p->new HashSet<>());
            if(configBomInfo.getPid() != 0L) {
                parentIds.add(configBomInfo.getPid());
            }
            if(configBomInfo.getPid() == 0L) {
                idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
            }
        }
        Set<String> appointMats = StandCalcCheckHelper.getAppointMat(standCostCalcParam.getWizardMatScopInfos(),Lists.newArrayList("C"));
        outSourceKeycols.addAll(appointMats);
        // A keycol counts as a root here if any entry carrying it has an empty pid; for example, a
        // material listed once as a root and once under a parent is not reported.
        outSourceKeycols.removeAll(pidKeycols);
        // If nothing is left, the check passes without loading BOM rows.
        if(CadEmptyUtils.isEmpty(outSourceKeycols)) {
            return;
        }
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(outSourceKeycols);
        try {
            Set<Long> auxptyIds = new HashSet<>(16);
            // The copy is consumed here so that the original DataSet stays unread for the message
            // loop.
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
            // Fills the maps in place: auxiliary id to JSON text, type key to type name, and value id
            // to value name.
            BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);
            while(bomMatDataSetByKeyCol.hasNext()) {
                Row row = bomMatDataSetByKeyCol.next();
                String keycol = row.getString("keycol");
                Long material = row.getLong("material");
                Long auxpropId = row.getLong("auxproperty");
                Long configuredCode = row.getLong("configuredcode");
                // Rows with no material are skipped and produce no message.
                if(CadEmptyUtils.isEmpty(material)) {
                    continue;
                }
                String error = "";
                String auxValueStr;
                CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
                // There are four message variants, chosen by whether auxiliary property and configured
                // code are present.
                if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredCode)) {
                    auxValueStr = auxptyMap.get(auxpropId);
                    // A null parse skips the row without a message.
                    JSONObject value = (JSONObject)JSON.parse(auxValueStr);
                    if (value == null) {
                        continue;
                    }
                    StringBuilder auxStr = new StringBuilder();
                    // Builds "typeName:valueName;" for each JSON entry and cuts at the last ';', so
                    // {"t1":"7"} with names A and x yields "A:x".
                    for (Map.Entry<String, Object> val : value.entrySet()) {
                        auxStr.append(typeNameMap.get(val.getKey()))
                                .append(':').append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                    }
                    error = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s】，未展开到最明细。",
                            "OutSourceMaterialToDetailChecker_2",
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
                    error = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性：%3$s】，未展开到最明细。",
                            "OutSourceMaterialToDetailChecker_3",
                            "macc-cad-algox"), row.getString("matnumber"),
                            row.getString("matname"),auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));
                } else if (!CadEmptyUtils.isEmpty(configuredCode)) {
                    error = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；配置号：%3$s】，未展开到最明细。",
                            "OutSourceMaterialToDetailChecker_4",
                            "macc-cad-algox"), row.getString("matnumber"),
                            row.getString("matname"),row.getString("configuredcodenum"));
                } else {
                    error = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s】，未展开到最明细。",
                            "OutSourceMaterialToDetailChecker_5",
                            "macc-cad-algox"), row.getString("matnumber"),
                            row.getString("matname"));
                }
                // The detail is recorded before the current-level walk, one for each row that reached
                // this point.
                detailinfo.setCheckDetailResult(error);
                this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);
                // 此处需要计算本阶 上阶项
                if(standCostCalcParam.isCalcCurLevel()){
                    // Only for current-level runs: the helper gets this keycol as the starting
                    // tempPath, an empty path, the parent-id and root maps, and the context's
                    // fail-product keycol collection.
                    StringBuilder path = new StringBuilder();
                    StringBuilder tempPath = new StringBuilder(keycol);
                    StandCalcCheckHelper.getCalcTopLevelMat(keycol,configBomKeycolPidsMap,idConfigBomMap,getContext().getFailProductKeycols(),path,tempPath);
                }
            }
        } finally {
            bomMatDataSetByKeyCol.close();
        }
        // With no details, the check ends without touching the result or pass flag.
        if(CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        String result = ResManager.loadKDString("查看详情", "OutSourceMaterialToDetailChecker_1",
                "macc-cad-algox");
        // Any detail fails the check under one "view details" summary.
        this.getSingleCheckContext().setCheckResult(result);
        this.getSingleCheckContext().setPass(false);
    }
}
