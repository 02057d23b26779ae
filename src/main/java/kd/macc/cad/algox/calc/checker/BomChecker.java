/*
 * Checks, before a standard-cost calculation, whether the selected materials have BOMs and records
 * a failure message for each gap. The calculation parameter comes from the check context, and
 * `doCheck` branches on scope type. With scope type 0, one generic error is recorded, but only
 * when no BOM id, purchase-only material or config BOM entry was selected. For other scope types
 * it gathers the key columns that still need a BOM and loads their material rows through
 * `BomRuleSettingStdCalcHelper`. It then adds one detail message per row with a material id. Any
 * recorded detail marks the single check as failed, with a "view details" result.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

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

public class BomChecker extends AbstractSingleCalcCheckAction {
	@Override
	public void doCheck() {
		CalcCheckContext context = getContext();
		// Without a calculation parameter there is nothing to check, so the check stays in
		// whatever pass state the context already holds.
		if (context.getParams().get("standCostCalcParam") == null) {
			return;
		}
		StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");
		if (standCostCalcParam.getScopetype() == 0) {
			Set<Long> bomIdSet = standCostCalcParam.getBomIdSet();
			Set<String> calcPurMaterials = standCostCalcParam.getCalcPurMaterials();
			if(CadEmptyUtils.isEmpty(bomIdSet) && !CadEmptyUtils.isEmpty(calcPurMaterials)) {//如果只选了仅采购属性产品，不校验BOM相关的
				return;
			}
			if(CadEmptyUtils.isEmpty(bomIdSet) && !CadEmptyUtils.isEmpty(standCostCalcParam.getConfigBomInfoList())) {
				return;
			}
			// Reaching the error below therefore needs an empty BOM id set, no purchase-only
			// materials and an empty config BOM list.
			if(!CadEmptyUtils.isEmpty(bomIdSet)) {
				return;
			}
			CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
			String error = ResManager.loadKDString("请检查BOM/BOM设置数据是否正确。", "BomChecker_0", "macc-cad-algox", new Object[0]);
			detailinfo.setCheckDetailResult(error);

			getSingleCheckContext().getCheckDetailResult().add(detailinfo);
		} else {

			Set<String> needBomKeycols = new HashSet<>(10);
			Map<String, Set<Long>> mapKcsBoms = new HashMap<>(16);
			Map<Long, ConfigBomInfo> mapIdConfigBom = new HashMap<>(16);
			Set<String> rootKeycols = new HashSet<>(16);
			// Each config entry is a BOM node keyed by keycol. Non-purchase keycols need a BOM,
			// and a non-zero pid is recorded as the keycol's parent BOM. Zero-pid entries are
			// top-level BOMs indexed by id for the upward walk below.
			for (ConfigBomInfo config : standCostCalcParam.getConfigBomInfoList()) {
				//是否采购件
				if (!config.isPurPrice()) {
					needBomKeycols.add(config.getKeycol());
				}
				//是否有Pid
				if (CadEmptyUtils.isEmpty(config.getPid())) {
					rootKeycols.add(config.getKeycol());
				}
				Set<Long> bomIds = mapKcsBoms.computeIfAbsent(config.getKeycol(), p -> new HashSet<>());
				if (config.getPid().longValue() != 0) {
					bomIds.add(config.getPid());
				}
				//获取顶层bom的设置信息
				if (config.getPid().longValue() == 0) {
					mapIdConfigBom.put(config.getId(), config);
				}

			}
			// 需要计算的物料
			Set<String> mats = new HashSet<>(10);
			// Config-material and track calculations pass a null filter, while the others pass the
			// list A, C, D.
			if (standCostCalcParam.isConfigMat() || standCostCalcParam.isTrackCalc()) {
				mats = StandCalcCheckHelper.getAppointMat(standCostCalcParam.getWizardMatScopInfos(), null);
			} else {
				mats = StandCalcCheckHelper.getAppointMat(standCostCalcParam.getWizardMatScopInfos()
						, Lists.newArrayList("A", "C", "D"));
			}
			needBomKeycols.addAll(mats);
			// 不需要校验关键列
			needBomKeycols.removeAll(rootKeycols);
			if (CadEmptyUtils.isEmpty(needBomKeycols)) {
				return;
			}
			// 获取物料和辅助属性
			DataSet matDs = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(needBomKeycols);
			//获取辅助属性id
			Set<Long> auxptyIds = new HashSet<>(16);
			// Iterating a copy leaves `matDs` available for the second pass, which builds the
			// messages.
			DataSet dataSet = matDs.copy();
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long auxpid = row.getLong("auxproperty");
				if (CadEmptyUtils.isEmpty(auxpid)) {
					continue;
				}
				auxptyIds.add(auxpid);
			}
			dataSet.close();

			Map<Long, String> auxptyMap = new HashMap<>(16);
			Map<String, String> typeNameMap = new HashMap<>(16);
			Map<Long, String> auxpValueMap = new HashMap<>(16);
			// The helper fills the three maps: auxiliary-property id to its JSON text, property
			// key to display name, and value id to display value.
			BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);

			while (matDs.hasNext()) {
				Row row = matDs.next();
				String keycol = row.getString("keycol");
				Long materialId = row.getLong("material");
				Long auxpty = row.getLong("auxproperty");
				Long configuredcode = row.getLong("configuredcode");
				if (CadEmptyUtils.isEmpty(materialId)) {
					continue;
				}
				String error = "";
				CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
				// Four message variants depend on whether the auxiliary property and the
				// configured code are present. Each variant adds those fields when they are
				// non-empty.
				if (!CadEmptyUtils.isEmpty(auxpty) && !CadEmptyUtils.isEmpty(configuredcode)) {
					String auxptyvalue = auxptyMap.get(auxpty);
					JSONObject auxpropobj = (JSONObject) JSON.parse(auxptyvalue);
					// An auxiliary-property id with no parsable JSON skips the row entirely, so no
					// message is recorded for that material.
					if (auxpropobj == null) {
						continue;
					}
					StringBuilder auxStr = new StringBuilder();
					// Each JSON entry maps a property key to a value id. For example, two entries
					// yield "Color:Red;Size:L;", and the substring before the last ';' gives
					// "Color:Red;Size:L".
					for (Map.Entry<String, Object> entry : auxpropobj.entrySet()) {
						auxStr.append(typeNameMap.get(entry.getKey())).append(':').append(auxpValueMap.get(Long.parseLong(entry.getValue().toString()))).append(';');
					}
					error = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s】，未获取到BOM。", "BomChecker_2", "macc-cad-algox", new Object[0]), row.getString("matnumber"), row.getString("matname")
							,auxStr.toString().substring(0,auxStr.toString().lastIndexOf(";")) ,row.getString("configuredcodenum"));

				} else if (!CadEmptyUtils.isEmpty(auxpty)) {
					String auxptyvalue = auxptyMap.get(auxpty);
					JSONObject auxpropobj = (JSONObject) JSON.parse(auxptyvalue);
					if (auxpropobj == null) {
						continue;
					}
					StringBuilder auxStr = new StringBuilder();
					for (Map.Entry<String, Object> entry : auxpropobj.entrySet()) {
						auxStr.append(typeNameMap.get(entry.getKey())).append(':').append(auxpValueMap.get(Long.parseLong(entry.getValue().toString()))).append(';');
					}
					error = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性：%3$s】，未获取到BOM。", "BomChecker_3", "macc-cad-algox", new Object[0]), row.getString("matnumber"), row.getString("matname")
							,auxStr.toString().substring(0,auxStr.toString().lastIndexOf(";")));
				} else if (!CadEmptyUtils.isEmpty(configuredcode)) {
					error = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；配置号：%3$s】，未获取到BOM。", "BomChecker_4", "macc-cad-algox", new Object[0]), row.getString("matnumber"), row.getString("matname"), row.getString("configuredcodenum"));
				} else {
					error = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s】，未获取到BOM。", "BomChecker_5", "macc-cad-algox", new Object[0]), row.getString("matnumber"), row.getString("matname"));
				}

				detailinfo.setCheckDetailResult(error);

				getSingleCheckContext().getCheckDetailResult().add(detailinfo);
				// For current-level calculation, the helper walks upward from this keycol using
				// the child-to-parent-BOM map and the top-level config index. It also receives the
				// context's fail-product keycols.
				if (standCostCalcParam.isCalcCurLevel()) {
					StringBuilder path = new StringBuilder();
					StringBuilder tempPath = new StringBuilder(keycol);
					StandCalcCheckHelper.getCalcTopLevelMat(keycol, mapKcsBoms, mapIdConfigBom,
							getContext().getFailProductKeycols(), path, tempPath);
				}
			}
			matDs.close();
		}
		// The result list holds details from either branch, so a single recorded message is enough
		// to fail the check.
		if (!CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())){
			String result = ResManager.loadKDString("查看详情", "BomChecker_1", "macc-cad-algox", new Object[0]);
			getSingleCheckContext().setCheckResult(result);
			getSingleCheckContext().setPass(false);
		}
	}
}
