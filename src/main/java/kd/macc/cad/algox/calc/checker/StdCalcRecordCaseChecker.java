/*
 * Blocks a standard cost calculation when saved cost records already reach five for the same
 * dimensions. It reads the calculation parameter from the check context. It then counts the
 * cad_stdcalcrecord rows of the cost type, restricted to the calculation's keycols, per material
 * and dimension combination. Each group of five or more becomes a readable detail message through
 * getErrorInfo. In level-by-level runs, each failing keycol is also traced upward with the parent
 * maps built from the config BOM list, and any detail marks the check as failed.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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

public class StdCalcRecordCaseChecker extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {
        // 检查相同维度的标准成本档案是否已存在5套及以上，存在则无法计算
        CalcCheckContext context = getContext();
        // Without the parameter there is nothing to check, so the method ends without adding any
        // detail.
        if (context.getParams().get("standCostCalcParam") == null) {
            return;
        }


        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");

        if (!standCostCalcParam.isSaveRecord()) {
            // 无需保存档案
            return;
        }

        // When records are replaced automatically, the count limit is not checked at all.
        if (standCostCalcParam.isAutoReplaceRecord()) {
            return;
        }

        // Each keycol maps to the non-zero parent ids of its entries, so a keycol seen only with
        // pid 0 maps to an empty set. Entries with pid 0 are roots indexed by their own id, and
        // getCalcTopLevelMat walks both maps upward.
        Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
        Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
        for (ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()) {
            Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), p -> new HashSet<>());
            if (configBomInfo.getPid() != 0) {
                pids.add(configBomInfo.getPid());
            }
            if (configBomInfo.getPid() == 0) {
                idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
            }
        }
        QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        // With an empty config BOM list the keycol condition is left out, so every record of the
        // cost type is counted.
        if (!CadEmptyUtils.isEmpty(configBomKeycolPidsMap)) {
            filter.and(new QFilter("keycol", "in", configBomKeycolPidsMap.keySet()));
        }
        DataSet recordDataSet = QueryServiceHelper.queryDataSet("StdCalcRecordCaseChecker.doCheck",
                "cad_stdcalcrecord",
                "name,material,material.number materialnumber,material.name materialname,auxpty,configuredcode.number configuredcode,tracknumber.number tracknumber,project.number project,lot,keycol",
                new QFilter[]{filter}, null);
        // Grouping by every dimension column and counting name gives one row per dimension
        // combination, and that row's name column then holds the record count.
        DataSet dataSet = recordDataSet.groupBy(new String[]{"material", "materialnumber", "materialname", "auxpty", "configuredcode", "tracknumber", "project", "lot", "keycol"})
                .count("name")
                .finish();

        Set<Long> auxptyIds = new HashSet<>(16);
        // Collecting attribute ids from a copy leaves dataSet itself available for the main loop
        // below.
        DataSet cpDataSet = dataSet.copy();
        while (cpDataSet.hasNext()) {
            Row row = cpDataSet.next();
            Long auxpty = row.getLong("auxpty");
            auxptyIds.add(auxpty);
        }
        cpDataSet.close();

        Map<Long, String> auxptyMap = new HashMap<>(16);
        // 收集映射关系，属性id : 属性名称
        Map<String, String> typeNameMap = new HashMap<>(16);
        // 收集映射关系，属性值id : 属性值
        Map<Long, String> auxpValueMap = new HashMap<>(16);

        // Fills the three maps for the collected ids; getErrorInfo later uses them to render
        // attribute names and values.
        BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);

        while (dataSet.hasNext()) {
            Row row = dataSet.next();

            Integer recordCount = row.getInteger("name");
            // Five is the limit: a group with 4 records passes, while one with 5 or more adds a
            // detail.
            if (recordCount >= 5) {
                CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
                String errorInfo = getErrorInfo(row, auxptyMap, typeNameMap, auxpValueMap);
                String error =
                        String.format(ResManager.loadKDString("%s已存在5套档案，请删除后进行计算。",
                                "StdCalcRecordCaseChecker_2", "macc-cad-algox", new Object[0]),
                                errorInfo);

                String keycol = row.getString("keycol");
                detailinfo.setCheckDetailResult(error);
                getSingleCheckContext().getCheckDetailResult().add(detailinfo);

                // Only level-by-level runs trace the failing keycol up to its top-level products.
                // The context's failed-product keycols are handed over, and tempPath starts seeded
                // with the keycol itself.
                if (standCostCalcParam.isCalcCurLevel()) {
                    StringBuilder path = new StringBuilder();
                    StringBuilder tempPath = new StringBuilder(keycol);
                    StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path, tempPath);
                }
            }
        }
        dataSet.close();
        recordDataSet.close();
        // If no group reached the limit, the single check context keeps its result and pass state
        // unchanged.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        String result = ResManager.loadKDString("查看详情", "StdCalcRecordCaseChecker_1", "macc-cad-algox", new Object[0]);
        getSingleCheckContext().setCheckResult(result);
        getSingleCheckContext().setPass(false);
    }


    /**
     * Collects the keycol of every cad_bomsetting row of the cost type; repeated keycols collapse
     * into one set entry.
     */
    private Set<String> getAllKeyCols(Long costType) {

        QFilter filter = new QFilter("costtype", "=", costType);
        DynamicObjectCollection bomSettings =
                QueryServiceHelper.query("cad_bomsetting", "keycol", new QFilter[]{filter});

        Set<String> keycols = new HashSet<>(200);
        for (DynamicObject bomSetting : bomSettings) {
            keycols.add(bomSetting.getString("keycol"));
        }
        return keycols;
    }


    /**
     * Builds the message for one grouped row: number and name first, then each non-empty dimension
     * as its own labelled segment, closed with '】'. For example, a row whose only set dimension is
     * lot L1 yields 物料【编号：N；名称：X；批号：L1】.
     */
    private String getErrorInfo(Row record, Map<Long, String> auxptyMap, Map<String, String> typeNameMap, Map<Long, String> auxpValueMap) {
        String number = record.getString("materialnumber");
        String name = record.getString("materialname");
        Long auxproperty = record.getLong("auxpty");

        String projectnum = record.getString("project");
        String tracknumbernum = record.getString("tracknumber");
        String configuredcodenum = record.getString("configuredcode");
        String lot = record.getString("lot");
        String error = String.format(
                ResManager.loadKDString("物料【编号：%1$s；名称：%2$s", "StdCalcRecordCaseChecker_3", "macc-cad-algox", new Object[0]),
                number, name);

        // The attribute text is a JSON object mapping attribute id to value id. Each pair renders
        // as name:value; with the trailing semicolon kept, so {"a":"7"} becomes
        // typeNameMap[a]:auxpValueMap[7];. A null parse result leaves the segment text empty.
        if (!CadEmptyUtils.isEmpty(auxproperty)) {
            String auxValueStr = auxptyMap.get(auxproperty);
            JSONObject value = (JSONObject) JSON.parse(auxValueStr);
            StringBuilder auxStr = new StringBuilder();
            if (value != null) {
                for (Map.Entry<String, Object> val : value.entrySet()) {
                    auxStr.append(typeNameMap.get(val.getKey()))
                            .append(':')
                            .append(auxpValueMap.get(Long.parseLong(val.getValue().toString())))
                            .append(';');
                }
            }
            error = error + String.format(ResManager.loadKDString("；辅助属性：%s", "StdCalcRecordCaseChecker_4", "macc-cad-algox", new Object[0]), auxStr);
        }
        if (!CadEmptyUtils.isEmpty(configuredcodenum)) {
            error = error + String.format(ResManager.loadKDString("；配置号：%s", "StdCalcRecordCaseChecker_5", "macc-cad-algox", new Object[0]), configuredcodenum);
        }
        if (!CadEmptyUtils.isEmpty(tracknumbernum)) {
            error = error + String.format(ResManager.loadKDString("；跟踪号：%s", "StdCalcRecordCaseChecker_6", "macc-cad-algox", new Object[0]), tracknumbernum);
        }
        if (!CadEmptyUtils.isEmpty(projectnum)) {
            error = error + String.format(ResManager.loadKDString("；项目号：%s", "StdCalcRecordCaseChecker_7", "macc-cad-algox", new Object[0]), projectnum);
        }
        if (!CadEmptyUtils.isEmpty(lot)) {
            error = error + String.format(ResManager.loadKDString("；批号：%s", "StdCalcRecordCaseChecker_8", "macc-cad-algox", new Object[0]), lot);
        }
        error = error + '】';
        return error;
    }
}
