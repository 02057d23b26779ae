/*
 * Reports self-made, non-root BOM nodes as not expanded to the most detailed level, adding one
 * message per material row the BOM helper returns for them and failing the check. doCheck reads
 * StandCostCalcParam from the check context, collects produce keycols plus appointed materials
 * from the wizard scope, and removes root keycols. It loads the material rows for the rest and
 * formats each with auxiliary property and configuration text. When only the current level is
 * calculated, each reported keycol is also traced toward its top-level products through parent and
 * root maps built from the same BOM list.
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
 * @Description 生产采购计算，自制件未展开到最明细。
 */
public class SelfContMaterialToDetailChecker extends AbstractSingleCalcCheckAction {
	/**
	 * Returns early, leaving the pass flag untouched, when there is no standCostCalcParam or no
	 * non-root self-made keycol remains.
	 */
	@Override
	public void doCheck() {
		CalcCheckContext context = getContext();
		if (context.getParams().get("standCostCalcParam") == null) {
			return;
		}
		StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");
		List<ConfigBomInfo> configBomInfoList = standCostCalcParam.getConfigBomInfoList();
		// pidKeycols gathers keycols of nodes whose pid CadEmptyUtils treats as empty; these roots
		// are removed from the candidates later.
		Set<String> pidKeycols = new HashSet<>(16);
		// 自制
		Set<String> produceKeycols = new HashSet<>(10);
		// 所有节点
		Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
		Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
		for (ConfigBomInfo configBomInfo : configBomInfoList) {
			if (configBomInfo.isProduce()) {
				produceKeycols.add(configBomInfo.getKeycol());
			}
			if (CadEmptyUtils.isEmpty(configBomInfo.getPid())) {
				pidKeycols.add(configBomInfo.getKeycol());
			}
			// Every node is recorded here regardless of type: non-zero parent ids per keycol, and
			// pid-0 nodes by id, for tracing top-level products later.
			Set<Long> parentIds = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(),
					p -> new HashSet<Long>());
			if (configBomInfo.getPid().longValue() != 0) {
				parentIds.add(configBomInfo.getPid());
			}
			if (configBomInfo.getPid().longValue() == 0) {
				idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
			}
		}
		// 计算范围为指定物料时，需要考虑指定物料
		Set<String> appointMats = StandCalcCheckHelper.getAppointMat(standCostCalcParam.getWizardMatScopInfos(),
				Lists.newArrayList("A"));
		// Appointed materials are added before the root removal, so an appointed keycol that is
		// also a root is still excluded.
		produceKeycols.addAll(appointMats);
		// 排除顶层节点
		produceKeycols.removeAll(pidKeycols);
		if (CadEmptyUtils.isEmpty(produceKeycols)) {
			return;
		}

		DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(produceKeycols);

		Set<Long> auxptyIds = new HashSet<>(16);
		// The copy is iterated to collect auxiliary property ids for one helper call, keeping the
		// original DataSet for the reporting loop.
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
		Map<String, String> typeNameMap = new HashMap<>(16);
		Map<Long, String> auxpValueMap = new HashMap<>(16);
		// The helper fills these maps in place: property id to JSON text, JSON key to type name,
		// and value id to value name.
		BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);

		while (bomMatDataSetByKeyCol.hasNext()) {
			Row row = bomMatDataSetByKeyCol.next();
			String keycol = row.getString("keycol");
			Long material = row.getLong("material");
			Long auxpropId = row.getLong("auxproperty");
			Long configuredCode = row.getLong("configuredcode");
			if (CadEmptyUtils.isEmpty(material)) {
				continue;
			}
			String error = "";
			CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
			// Message choice follows which of auxiliary property and configured code are present;
			// rows whose auxiliary JSON parses to null are skipped silently.
			if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredCode)) {
				String auxValueStr = auxptyMap.get(auxpropId);
				JSONObject value = (JSONObject) JSON.parse(auxValueStr);
				if (value == null) {
					continue;
				}
				StringBuilder auxStr = new StringBuilder();
				// Each entry adds "type:value;" and the last semicolon is dropped before
				// formatting.
				for (Map.Entry<String, Object> val : value.entrySet()) {
					auxStr.append(typeNameMap.get(val.getKey())).append(':')
							.append(auxpValueMap.get(Long.parseLong(val.getValue().toString())))
							.append(';');
				}
				error = String.format(
						ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s】，未展开到最明细。",
								"SelfContMaterialToDetailChecker_2", "macc-cad-algox", new Object[0]),
						row.getString("matnumber"), row.getString("matname"),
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
					auxStr.append(typeNameMap.get(val.getKey())).append(':')
							.append(auxpValueMap.get(Long.parseLong(val.getValue().toString())))
							.append(';');
				}
				error = String.format(
						ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性：%3$s】，未展开到最明细。",
								"SelfContMaterialToDetailChecker_3", "macc-cad-algox", new Object[0]),
						row.getString("matnumber"), row.getString("matname"),
						auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));
			} else if (!CadEmptyUtils.isEmpty(configuredCode)) {
				error = String.format(
						ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；配置号：%3$s】，未展开到最明细。",
								"SelfContMaterialToDetailChecker_4", "macc-cad-algox", new Object[0]),
						row.getString("matnumber"), row.getString("matname"), row.getString("configuredcodenum"));
			} else {
				error = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s】，未展开到最明细。",
						"SelfContMaterialToDetailChecker_5", "macc-cad-algox", new Object[0]),
						row.getString("matnumber"), row.getString("matname"));
			}
			detailinfo.setCheckDetailResult(error);
			// Each row adds its own entry; with current-level calculation the keycol also goes to
			// the helper with fresh path builders and the context's failed-product keycols.
			getSingleCheckContext().getCheckDetailResult().add(detailinfo);
			// 查找受影响的顶层成品
			if (standCostCalcParam.isCalcCurLevel()) {
				StringBuilder path = new StringBuilder();
				StringBuilder tempPath = new StringBuilder(keycol);
				StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap,
						getContext().getFailProductKeycols(), path, tempPath);
			}
		}
		bomMatDataSetByKeyCol.close();

		// The pass flag changes only when at least one message was added.
		if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
			return;
		}
		// 此处会在结果中显示
		String result = ResManager.loadKDString("查看详情", "SelfContMaterialToDetailChecker_1", "macc-cad-algox",
				new Object[0]);
		getSingleCheckContext().setCheckResult(result);
		getSingleCheckContext().setPass(false);
	}
}
