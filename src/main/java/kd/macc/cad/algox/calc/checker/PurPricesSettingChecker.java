/*
 * Flags purchased BOM nodes for which no valid purchase cost can be found during standard cost
 * calculation, adding one detail message per affected material row and failing the check. doCheck
 * reads the StandCostCalcParam from the check context and gathers purchase-priced keycols,
 * dropping customer-supplied ones and adding the wizard's purchase materials. It looks these up
 * first in purchase price records and then in material cost info records; in the "sca" app each
 * keycol is first mapped to a dimension-based actual keycol. Keycols still unmatched are expanded
 * into material rows and formatted with auxiliary property and configuration text. When only the
 * current level is calculated, each one is traced toward its top-level products through parent
 * maps built from the same BOM list.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.MatDimensionHelper;
import kd.macc.cad.common.utils.LogUtils;

/**
 * @Description 采购物料由于采购价格未设置，未获取到有效的采购价格
 */
public class PurPricesSettingChecker extends AbstractSingleCalcCheckAction {
	private static Log logger = LogFactory.getLog(PurPricesSettingChecker.class);

	private String algokey = PurPricesSettingChecker.class.getName();

	/**
	 * Returns without touching the pass flag when there is no standCostCalcParam or nothing is
	 * missing; the result is marked failed only when the detail list is non-empty at the end.
	 */
	@Override
	public void doCheck() {
		CalcCheckContext context = getContext();
		if (context.getParams().get("standCostCalcParam") == null) {
			return;
		}
		StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");
		// 采购
		Set<String> purKeycols = new HashSet<>(10);
		// 所有节点
		Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
		// idConfigBomMap holds only root nodes (pid 0) by id, while configBomKeycolPidsMap
		// collects every non-zero parent id per keycol; both are read only to trace affected
		// top-level products.
		Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
		for (ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()) {
			if (configBomInfo.isPurPrice()) {
				// The continue also skips the parent-map bookkeeping below, so customer-supplied
				// purchased nodes never enter configBomKeycolPidsMap or idConfigBomMap.
				if (standCostCalcParam.getCustomSuppliedMaterials().contains(configBomInfo.getKeycol())) { // 自供
					continue;
				}
				purKeycols.add(configBomInfo.getKeycol());
			}
			Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(),
					p -> new HashSet<Long>());
			if (configBomInfo.getPid().longValue() != 0) {
				pids.add(configBomInfo.getPid());
			}
			if (configBomInfo.getPid().longValue() == 0) {
				idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
			}
		}
		// 合并向导编制中的采购物料的节点
		purKeycols.addAll(standCostCalcParam.getCalcPurMaterials());
		logger.info("standCostCalcParam.getPruPriceObjIds():{}", standCostCalcParam.getPruPriceObjIds());
		DataSet bomMatDataSetByKeyCol = null;
		// In the "sca" app, prices are matched on an actual keycol derived from each material's
		// calculation dimension for the cost type, not on the BOM keycol itself.
		if ("sca".equals(standCostCalcParam.getAppNum())) {
			// Groups the cad_keycol rows of all purchased keycols by material id, so a material
			// with several keycols yields a list.
			Map<Long, List<DynamicObject>> materialKeyColObjMap = getMaterialKeyColObjMap(new ArrayList<>(purKeycols));
			Map<Long, DynamicObject> dimensionByMatIds = MatDimensionHelper
					.getDimensionByMatIds(standCostCalcParam.getCostTypeId(), materialKeyColObjMap.keySet());
			Map<String, String> actualKeycolMap = BomRuleSettingStdCalcHelper.getActualKeycolMap(materialKeyColObjMap,
					dimensionByMatIds);
			logger.info("considerCalcDimen1 actualKeycolMap:{},{},{}", actualKeycolMap, actualKeycolMap.keySet(),
					actualKeycolMap.values());
			// Only purchase price records whose id is in getPruPriceObjIds and whose keycol is one
			// of the actual keycols count as found.
			Set<String> purPriceKeycols = this.getPurPriceSetting(standCostCalcParam.getPruPriceObjIds(),
					new HashSet<>(actualKeycolMap.values()));
			// 【PurPrice】【PurMatCostInfo】
			logger.info("considerCalcDimen1 purPriceKeycols:{}", purPriceKeycols);
			Set<String> nofoundKeycols = Sets.newHashSetWithExpectedSize(16);
			String actualKey;
			// The missing set holds actual keycols, not BOM keycols, so the cost info lookup and
			// the material rows below are keyed on them; for example, if BOM keycol K1 maps to
			// actual A1 and no price record has A1, A1 is reported.
			for (String purKeycol : purKeycols) {
				actualKey = actualKeycolMap.get(purKeycol);
				if (purPriceKeycols.contains(actualKey)) {
					continue;
				}
				nofoundKeycols.add(actualKey);
			}
			if (CadEmptyUtils.isEmpty(nofoundKeycols)) {
				return;
			}
			// Material cost info records act as a fallback: an actual keycol found there is no
			// longer treated as missing.
			Set<String> purMatCostInfoKeyCols = this.getPurPriceSettingKeyCols(
					standCostCalcParam.getPurMatCostInfoMap(), nofoundKeycols);
			nofoundKeycols.removeAll(purMatCostInfoKeyCols);
			if (nofoundKeycols.isEmpty()) {
				return;
			}
			bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(nofoundKeycols);
		} else {
			// 【PurPrice】
			Set<String> nofoundKeycols = Sets.newHashSet(purKeycols);
			Set<String> purPriceKeycols = this.getPurPriceSettingKeyCols(standCostCalcParam.getPruPriceObjIds(),
					purKeycols);
			nofoundKeycols.removeAll(purPriceKeycols);
			// 【PurMatCostInfo】
			Set<String> purMatCostInfoKeyCols = this.getPurPriceSettingKeyCols(
					standCostCalcParam.getPurMatCostInfoMap(), nofoundKeycols);
			// Keycols found in material cost info are no longer missing; they are also merged into
			// purPriceKeycols, which is then only logged.
			nofoundKeycols.removeAll(purMatCostInfoKeyCols);
			purPriceKeycols.addAll(purMatCostInfoKeyCols);
			LogUtils.logInfoIdColl("PurPricesSettingChecker-considerCalcDimen0", logger, "purPriceKeycols",
					purPriceKeycols);
			LogUtils.logInfoIdColl("PurPricesSettingChecker-considerCalcDimen0", logger, "purMatCostInfoKeyCols",
					purMatCostInfoKeyCols);
			if (nofoundKeycols.isEmpty()) {
				return;
			}
			bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(nofoundKeycols);
		}

		Set<Long> auxptyIds = new HashSet<>(16);
		// Iterating a copy collects all auxiliary property ids up front for a single helper call,
		// while the original DataSet stays available for the reporting loop below.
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
		// The helper fills the three maps in place: auxptyMap gives the JSON text of an auxiliary
		// property id, typeNameMap the display name of each JSON key, and auxpValueMap the display
		// name of each value id parsed from that JSON.
		BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);
		while (bomMatDataSetByKeyCol.hasNext()) {
			Row row = bomMatDataSetByKeyCol.next();
			String keycol = row.getString("keycol");
			Long material = row.getLong("material");
			Long auxpropId = row.getLong("auxproperty");
			Long configuredCode = row.getLong("configuredcode");
			// Rows without a material produce no message.
			if (CadEmptyUtils.isEmpty(material)) {
				continue;
			}
			String error = "";
			CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
			// One of four messages is chosen by which of auxiliary property and configured code
			// are present; a row whose auxiliary JSON parses to null is skipped without a message.
			if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredCode)) {
				String auxValueStr = auxptyMap.get(auxpropId);
				JSONObject value = (JSONObject) JSON.parse(auxValueStr);
				if (value == null) {
					continue;
				}
				StringBuilder auxStr = new StringBuilder();
				// Each key/value pair becomes "type:value;" and the final semicolon is cut off via
				// lastIndexOf, e.g. two pairs resolving to Color/Red and Size/L give
				// "Color:Red;Size:L".
				for (Map.Entry<String, Object> val : value.entrySet()) {
					auxStr.append(typeNameMap.get(val.getKey())).append(':')
							.append(auxpValueMap.get(Long.parseLong(val.getValue().toString())))
							.append(';');
				}
				error = String.format(
						ResManager.loadKDString(
								"物料【编号：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s】，未获取到有效成本。", "PurPricesSettingChecker_13",
								"macc-cad-algox", new Object[0]),
						row.getString("matnumber"), row.getString("matname"),
						auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")),
						row.getString("configuredcodenum"));
			} else if (!CadEmptyUtils.isEmpty(auxpropId)) {
				// Same formatting as above, without the configuration number.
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
						ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性：%3$s】，未获取到有效成本。", "PurPricesSettingChecker_14",
								"macc-cad-algox", new Object[0]),
						row.getString("matnumber"), row.getString("matname"),
						auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));
			} else if (!CadEmptyUtils.isEmpty(configuredCode)) {
				error = String.format(
						ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；配置号：%3$s】，未获取到有效成本。",
								"PurPricesSettingChecker_15", "macc-cad-algox", new Object[0]),
						row.getString("matnumber"), row.getString("matname"), row.getString("configuredcodenum"));
			} else {
				error = String.format(
						ResManager.loadKDString("物料【编号：%1$s；名称：%2$s】，未获取到有效成本。", "PurPricesSettingChecker_16",
								"macc-cad-algox", new Object[0]),
						row.getString("matnumber"), row.getString("matname"));
			}
			detailinfo.setCheckDetailResult(error);
			// Every formatted row adds its own detail entry, so a keycol with several material
			// rows yields several messages.
			getSingleCheckContext().getCheckDetailResult().add(detailinfo);
			// 查找受影响的顶层成品
			if (standCostCalcParam.isCalcCurLevel()) {
				// Fresh path builders are created per row, seeded with the row's keycol, and
				// passed with the parent and root maps built at the start and the context's
				// failed-product keycols.
				StringBuilder path = new StringBuilder();
				StringBuilder tempPath = new StringBuilder(keycol);
				StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap,
						getContext().getFailProductKeycols(), path, tempPath);
			}
		}
		bomMatDataSetByKeyCol.close();

		// The result text and failed flag are set only if some detail entry exists, so rows that
		// were all skipped leave the pass flag as it was.
		if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
			return;
		}
		// 此处会在结果中显示
		String result = ResManager.loadKDString("查看详情", "PurPricesSettingChecker_4", "macc-cad-algox", new Object[0]);
		getSingleCheckContext().setCheckResult(result);
		getSingleCheckContext().setPass(false);
	}

	/**
	 * Queries purchase price records in id batches of 200,000 and returns the union of matching
	 * keycols; e.g. 450,000 ids run three queries of 200,000, 200,000 and 50,000, and an empty id
	 * list runs none and returns an empty set.
	 */
	private Set<String> getPurPriceSetting(List<Long> purPriceObjIds, Set<String> purPriceKeyCols) {
		// 如果找到值成立，未找到不成立
		Set<String> purPriceKeycols = Sets.newHashSet();
		Iterator<List<Long>> purPriceObjIdBatchs = Lists.partition(purPriceObjIds, 200000).iterator();
		while (purPriceObjIdBatchs.hasNext()) {
			List<Long> purPriceObjIdList = purPriceObjIdBatchs.next();
			QFilter filter = new QFilter("id", "in", purPriceObjIdList);
			filter.and(new QFilter("keycol", "in", purPriceKeyCols));
			DynamicObjectCollection purPriceObjs = StdCalculateHelper.getPurPriceObjsOnlyKeycol(filter.toArray());
			for (DynamicObject priceObj : purPriceObjs) {
				String keycol = priceObj.getString("keycol");
				purPriceKeycols.add(keycol);
			}
		}
		return purPriceKeycols;
	}

	/**
	 * Fallback against material cost info: the map's values are the record ids, deduplicated into
	 * a set, and one unbatched query returns those keycols of notFoundSet that have a record.
	 */
	private Set<String> getPurPriceSettingKeyCols(Map<String, Long> purMatCostInfoMap, Set<String> notFoundSet) {
		// 如果找到值成立，未找到不成立
		Set<String> purPriceKeycols = Sets.newHashSet();
		QFilter filter = new QFilter("id", "in", Sets.newHashSet(purMatCostInfoMap.values()));
		filter.and(new QFilter("keycol", "in", notFoundSet));
		DynamicObjectCollection purPriceObjs = StdCalculateHelper.getMatCostInfoObjsOnlyKeycol(filter.toArray());
		for (DynamicObject priceObj : purPriceObjs) {
			String keycol = priceObj.getString("keycol");
			purPriceKeycols.add(keycol);
		}
		return purPriceKeycols;
	}

	/**
	 * Overload taking a List of purchase price ids; it runs one unbatched query through
	 * getPurPriceObjs, unlike getPurPriceSetting, and the set keeps each keycol once even when
	 * several records share it.
	 */
	private Set<String> getPurPriceSettingKeyCols(List<Long> purPriceObjIds, Set<String> purPriceKeyCols) {
		// 如果找到值成立，未找到不成立
		Set<String> purPriceKeycols = Sets.newHashSetWithExpectedSize(16);
		QFilter filter = new QFilter("id", "in", purPriceObjIds);
		filter.and(new QFilter("keycol", "in", purPriceKeyCols));
		DynamicObjectCollection purPriceObjs = StdCalculateHelper.getPurPriceObjs(filter.toArray());
		for (DynamicObject priceObj : purPriceObjs) {
			String keycol = priceObj.getString("keycol");
			if (purPriceKeycols.contains(keycol)) {
				continue;
			}
			purPriceKeycols.add(keycol);
		}
		return purPriceKeycols;
	}

	/**
	 * Reads cad_keycol rows for the given keycols, exposing auxproperty under the alias assist,
	 * and groups them by material id; the key set is what the dimension lookup in doCheck
	 * receives.
	 */
	private Map<Long, List<DynamicObject>> getMaterialKeyColObjMap(List<String> keyCols) {
		QFilter filter = new QFilter("keycol", "in", keyCols);
		DynamicObjectCollection dyKeyCols = QueryServiceHelper.query("cad_keycol",
				"keycol,material,matvers,auxproperty assist,project,tracknumber,configuredcode,lot",
				new QFilter[] { filter });

		Map<Long, List<DynamicObject>> materialKeyColObjMap = new HashMap<>(16);
		for (DynamicObject dyKeyCol : dyKeyCols) {
			materialKeyColObjMap.computeIfAbsent(dyKeyCol.getLong("material"), p -> new ArrayList<>()).add(dyKeyCol);
		}
		return materialKeyColObjMap;
	}
}
