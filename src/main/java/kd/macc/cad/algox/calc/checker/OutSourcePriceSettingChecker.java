/*
 * Reports each keycol that should be priced from the outsourcing standard price list but has no
 * entry among the price objects named in the calculation parameters. doCheck reads the
 * StandCostCalcParam from the context and gathers outsourced BOM keycols plus the wizard's
 * appointed materials. It then drops those covered by getOutSourceSetting and turns each BOM
 * material row of the rest into a localized detail message. If at least one message is produced,
 * the single-check context is marked as failed.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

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

/**
 *	需要取委外标准价的物料，未维护产品委外标准价目表
 *
 */
public class OutSourcePriceSettingChecker extends AbstractSingleCalcCheckAction {
	@Override
	public void doCheck() {
		CalcCheckContext context = getContext();
		// Without the standard-cost parameter there is nothing to check, so the method ends with
		// no details and leaves the pass flag untouched.
		if (context.getParams().get("standCostCalcParam") == null) {
			return;
		}
		StandCostCalcParam standCostCalcParam =
				(StandCostCalcParam)getContext().getParams().get("standCostCalcParam");
		Set<String> outSourceKeycols = new HashSet<>(10);
		//取配置物料信息BOM信息
		Map<String, Set<Long>> configBomKeycolPidsMap=new HashMap<>(16);
		// computeIfAbsent runs before the pid test, so a keycol seen only with pid 0 still gets an
		// empty pid set. Rows with pid 0 are also kept by id; both maps are used only by the
		// top-level lookup below.
		Map<Long, ConfigBomInfo> idConfigBomMap=new HashMap<>(16);
		for(ConfigBomInfo configBomInfo:standCostCalcParam.getConfigBomInfoList()) {
			if (configBomInfo.isOutSource()) {
				outSourceKeycols.add(configBomInfo.getKeycol());
			}
			Set<Long> pids=configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), 
					p->new HashSet<>());
			if(!(configBomInfo.getPid().longValue()==0)) {
				pids.add(configBomInfo.getPid());
			}
			if(configBomInfo.getPid().longValue()==0) {
				
				idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
			}
		}
		//获取策略中指定选择物料信息
		Set<String> appointMats = StandCalcCheckHelper
				.getAppointMat(standCostCalcParam.getWizardMatScopInfos(), Lists.newArrayList("C"));
		// Appointed materials join the same set, so a keycol that is both outsourced and appointed
		// is checked once.
		outSourceKeycols.addAll(appointMats);
		Set<String> hasPriceKeycols = getOutSourceSetting(standCostCalcParam.getOutPriceObjIds(), outSourceKeycols);
		// Example: outsourced {K1,K2} plus appointed {K3}, with the price list returning {K2},
		// leaves K1 and K3 to be reported.
		outSourceKeycols.removeAll(hasPriceKeycols);
		if (CadEmptyUtils.isEmpty(outSourceKeycols)) {
			return;
		}
		DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(outSourceKeycols);
		Set<Long> auxptyIds = new HashSet<>(16);
		// The BOM data set is read twice. The copy is drained first to collect auxiliary-property
		// ids for one batch lookup, and the original is kept for the message loop.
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
		// Fills the three maps in place. auxptyMap gives the JSON text for an auxiliary-property
		// id, typeNameMap gives the label for a JSON key, and auxpValueMap gives the text for a
		// value id.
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
			
			// The message shape depends on which fields are present: auxiliary property and
			// configured code, auxiliary property only, configured code only, or neither.
			if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredCode)) {
				String auxValueStr = auxptyMap.get(auxpropId);
				JSONObject value = (JSONObject) JSON.parse(auxValueStr);
				// If auxptyMap has no JSON text for the id, parsing yields null and the row is
				// skipped without a message.
				if (value == null) {
					continue;
				}
				StringBuilder auxStr = new StringBuilder();
				// Each JSON entry becomes "label:text;". For example, {"a":"7"} gives "A:X;", with
				// A taken from typeNameMap and X from auxpValueMap under 7. The substring up to
				// the last ';' then drops the trailing separator.
				for (Map.Entry<String, Object> val : value.entrySet()) {
					auxStr.append(typeNameMap.get(val.getKey())).append(':')
							.append(auxpValueMap.get(Long.parseLong(val.getValue().toString())))
							.append(';');
				}

				error = String.format(
						ResManager.loadKDString(
								"物料【编号：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s】，未维护产品委外标准价目表。",
								"OutSourcePriceSettingChecker_7", "macc-cad-algox", new Object[0]),
						new Object[] { row.getString("matnumber"),
								row.getString("matname"), auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")),
								row.getString("configuredcodenum") });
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
				error = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性：%3$s】，未维护产品委外标准价目表。",
						"OutSourcePriceSettingChecker_8", "macc-cad-algox", new Object[0]), new Object[] { row.getString("matnumber"),
								row.getString("matname"), auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")) });
			} else if (!CadEmptyUtils.isEmpty(configuredCode)) {
				error = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；配置号：%3$s】，未维护产品委外标准价目表。",
						"OutSourcePriceSettingChecker_5", "macc-cad-algox", new Object[0]),
						new Object[] { row.getString("matnumber"), row.getString("matname"), row.getString("configuredcodenum") });
			} else {
				error = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s】，未维护产品委外标准价目表。",
						"OutSourcePriceSettingChecker_6", "macc-cad-algox", new Object[0]),
						new Object[] { row.getString("matnumber"), row.getString("matname") });
			}
			//当前层次计算时，寻找失败物料的最顶阶成品
			if(standCostCalcParam.isCalcCurLevel())
			{
				StringBuilder path = new StringBuilder();//用于报错的实体显示 endkeycol:最末阶成品keycol
				StringBuilder tempPath = new StringBuilder(keycol); //最末阶成品查找方向 拿失败的keycol往上找到最末阶成品
				// In current-level calculation, the failing keycol, both maps and the context's
				// failed-product keycols go to the helper. path starts empty and tempPath starts
				// with this keycol.
				StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap,
						getContext().getFailProductKeycols(), path, tempPath);
			}
			detailinfo.setCheckDetailResult(error);
			this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);
		}
		bomMatDataSetByKeyCol.close();

		
		// Only a non-empty detail list fails the check, and the summary is a localized "view
		// details" prompt.
		if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
			return;
		}
		String result = ResManager.loadKDString("查看详情", "OutSourcePriceSettingChecker_1", "macc-cad-algox", new Object[0]);
		getSingleCheckContext().setCheckResult(result);
		getSingleCheckContext().setPass(false);
	}
	
	/**
	 * Returns the distinct keycols of outsourcing price objects whose id is in outPriceObjIds and
	 * whose keycol is in outSourceKeyCols. Both conditions are ANDed in one query.
	 */
	private Set<String> getOutSourceSetting(List<Long> outPriceObjIds,Set<String> outSourceKeyCols){
		Set<String> outSourceKeycols = Sets.newHashSetWithExpectedSize(16);
		QFilter filter = new QFilter("id", "in",outPriceObjIds);
        filter.and(new QFilter("keycol", "in", outSourceKeyCols));
		DynamicObjectCollection outPriceObjs = StdCalculateHelper.getOutPriceObjs(filter.toArray());
		for (DynamicObject priceObj:outPriceObjs) {
			String keycol = priceObj.getString("keycol");
			if (outSourceKeycols.contains(keycol)) {
				continue;
			}
			outSourceKeycols.add(keycol);
		}
		return outSourceKeycols;
	}

}
