/*
 * Reports materials whose message calls them not expanded to the most detailed level. The keycols
 * to check are the virtual entries of the config BOM list plus the wizard's type-D scope
 * materials, minus keycols of entries with an empty pid. BOM material rows for those keycols are
 * loaded and their auxiliary attributes resolved to names. Each row with a material becomes a
 * detail whose wording depends on whether it carries an attribute, a configured code, both or
 * neither. Level-by-level runs also trace each flagged keycol upward, and any detail fails the
 * check.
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

public class VirtualMaterialToDetailChecker extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {
        CalcCheckContext context = getContext();
        if (context.getParams().get("standCostCalcParam") == null) {
            return;
        }

        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");

        List<ConfigBomInfo> configBomInfoList = standCostCalcParam.getConfigBomInfoList();
        // pidKeycols gathers keycols of entries with an empty pid, which are excluded later;
        // virtualKeycols gathers the keycols to check.
        Set<String> pidKeycols = new HashSet<>(16);
        Set<String> virtualKeycols = new HashSet<>(10);
        Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
        Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
        for (ConfigBomInfo configBomInfo : configBomInfoList) {
            if (configBomInfo.isVirtual()) {
                virtualKeycols.add(configBomInfo.getKeycol());
            }
            if (CadEmptyUtils.isEmpty(configBomInfo.getPid())) {
                pidKeycols.add(configBomInfo.getKeycol());
            }

            // Each keycol maps to its non-zero parent ids, and pid-0 entries are indexed by id;
            // getCalcTopLevelMat walks these to reach top-level products.
            Set<Long> parentIds = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), p -> new HashSet<>());
            if (configBomInfo.getPid() != 0) {
                parentIds.add(configBomInfo.getPid());
            }
            if (configBomInfo.getPid() == 0) {
                idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
            }
        }

        // 向导中指定范围（类型D）的物料也纳入校验
        Set<String> appointMats = StandCalcCheckHelper.getAppointMat(standCostCalcParam.getWizardMatScopInfos(), Lists.newArrayList("D"));
        // Appointed materials are added before the exclusion below, so a keycol with an empty pid
        // is dropped even when the wizard names it.
        virtualKeycols.addAll(appointMats);

        // 排除pid为空的顶层物料
        virtualKeycols.removeAll(pidKeycols);

        if (CadEmptyUtils.isEmpty(virtualKeycols)) {
            // 没有需校验的物料
            return;
        }

        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(virtualKeycols);

        Set<Long> auxptyIds = new HashSet<>(16);
        // Reading the copy keeps the original rows for the reporting loop; rows without an
        // attribute contribute no id.
        DataSet cpDataSet = bomMatDataSetByKeyCol.copy();
        while (cpDataSet.hasNext()) {
            Row row = cpDataSet.next();
            Long auxpty = row.getLong("auxproperty");
            if (!CadEmptyUtils.isEmpty(auxpty)) {
                auxptyIds.add(auxpty);
            }
        }
        cpDataSet.close();

        Map<Long, String> auxptyMap = new HashMap<>(16);
        // 收集映射关系，属性id : 属性名称
        Map<String, String> typeNameMap = new HashMap<>(16);
        // 收集映射关系，属性值id : 属性值
        Map<Long, String> auxpValueMap = new HashMap<>(16);

        // Fills the attribute text, attribute-name and value-name maps used to render each row's
        // attribute segment.
        BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);

        while (bomMatDataSetByKeyCol.hasNext()) {
            Row row = bomMatDataSetByKeyCol.next();
            String keycol = row.getString("keycol");
            Long material = row.getLong("material");
            Long auxpropId = row.getLong("auxproperty");
            Long configuredCode = row.getLong("configuredcode");

            if (CadEmptyUtils.isEmpty(material)) {
                // 物料为空，不处理
                continue;
            }
            String error = "";
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();

            // With both an attribute and a configured code, the four-field message is used. If the
            // attribute text parses to null, the row is skipped entirely and no detail is recorded
            // for it.
            if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredCode)) {
                String auxValueStr = auxptyMap.get(auxpropId);
                JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                if (value == null) {
                    continue;
                }

                StringBuilder auxStr = new StringBuilder();
                for (Map.Entry<String, Object> val : value.entrySet()) {
                    auxStr.append(typeNameMap.get(val.getKey()))
                            .append(':')
                            .append(auxpValueMap.get(Long.parseLong(val.getValue().toString())))
                            .append(';');
                }
                // The substring drops the final separator, so Color:Red;Size:L; is shown as
                // Color:Red;Size:L.
                error = String.format(
                        ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s】，未展开到最明细。",
                                "VirtualMaterialToDetailChecker_2", "macc-cad-algox", new Object[0]),
                        row.getString("matnumber"),
                        row.getString("matname"),
                        auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")),
                        row.getString("configuredcodenum"));

            } else if (!CadEmptyUtils.isEmpty(auxpropId)) {
                String auxValueStr = auxptyMap.get(auxpropId);
                JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                if (value == null) {
                    continue;
                }

                StringBuilder auxStr = new StringBuilder();
                for (Map.Entry<String, Object> val : value.entrySet()) {
                    auxStr.append(typeNameMap.get(val.getKey()))
                            .append(':')
                            .append(auxpValueMap.get(Long.parseLong(val.getValue().toString())))
                            .append(';');
                }

                error = String.format(
                        ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性：%3$s】，未展开到最明细。",
                                "VirtualMaterialToDetailChecker_3", "macc-cad-algox", new Object[0]),
                        row.getString("matnumber"),
                        row.getString("matname"),
                        auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));
            } else if (!CadEmptyUtils.isEmpty(configuredCode)) {
                error = String.format(
                        ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；配置号：%3$s】，未展开到最明细。",
                                "VirtualMaterialToDetailChecker_4", "macc-cad-algox", new Object[0]),
                        row.getString("matnumber"),
                        row.getString("matname"),
                        row.getString("configuredcodenum"));
            } else {
                error = String.format(
                        ResManager.loadKDString("物料【编号：%1$s；名称：%2$s】，未展开到最明细。",
                                "VirtualMaterialToDetailChecker_5", "macc-cad-algox", new Object[0]),
                        row.getString("matnumber"),
                        row.getString("matname"));
            }

            detailinfo.setCheckDetailResult(error);
            getSingleCheckContext().getCheckDetailResult().add(detailinfo);

            // Only level-by-level runs trace the flagged keycol up to its top-level products,
            // passing the context's failed-product keycols. tempPath starts seeded with the keycol
            // itself.
            if (standCostCalcParam.isCalcCurLevel()) {
                StringBuilder path = new StringBuilder();
                StringBuilder tempPath = new StringBuilder(keycol);
                StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path, tempPath);
            }
        }
        bomMatDataSetByKeyCol.close();

        // When no row produced a detail, the check result and pass state are left unchanged.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            return;
        }

        String result = ResManager.loadKDString("查看详情", "VirtualMaterialToDetailChecker_1", "macc-cad-algox", new Object[0]);
        getSingleCheckContext().setCheckResult(result);
        getSingleCheckContext().setPass(false);
    }
}
