/*
 * Rolls up standard costs over a BOM calculation tree, giving each node cost rows typed 2 for its
 * own costs, 3 for detail merged from children, 4 for child totals copied into the parent and 1
 * for its total. calculate loads element metadata and derives child unit quantities, then
 * sumCalculate loads route costs, purchase prices or manual material cost info, outsourcing prices
 * and co/by-product costs into instance maps before recursing from the root. The parameter object,
 * the route holder and the tree must be set first, and the parameter before setTree. Price rules
 * and price ids per keycol are written into the parameter's maps.
 */
package kd.macc.cad.algox.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.algox.Data.CalculationNode;
import kd.macc.cad.algox.Data.CalculationNodeSubElement;
import kd.macc.cad.algox.Data.CalculationTree;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.input.CalcStandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.MatDimensionHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * 标准成本计算
 */
public class StandCostCalculate {
	private static final Log logger = LogFactory.getLog(StandCostCalculate.class);
	/**
	 * Holds 100; partMaterialCost divides by it so that chargestdrate is read as a percent, e.g.
	 * rate 3 on a base of 25 gives 0.75.
	 */
	private static final BigDecimal HUNDRED = new BigDecimal(100);
	/**
	 * Scale for intermediate divisions (unit quantities, batch prices, co-product ratios); costs
	 * are instead rounded to the parameter's price precision with rounding mode HALF_UP,
	 * throughout.
	 */
	public static final int CALC_SCALE = 10;

	/**
	 * Read by nearly every method, so it must be set before setTree and calculate.
	 */
	private CalcStandCostCalcParam standCostCalcParam = null;

	public CalcStandCostCalcParam getStandCostCalcParam() {
		return standCostCalcParam;
	}

	public void setStandCostCalcParam(CalcStandCostCalcParam standCostCalcParam) {
		this.standCostCalcParam = standCostCalcParam;
	}

	/**
	 * Tree whose root sumOneNode starts from and whose node list calcUnitQty walks; it also
	 * supplies the cost BOM settings by BOM id.
	 */
	private CalculationTree tree = null;

	/**
	 * Route lookup: prepareProcessRouterCost loads it with route cost rows keyed
	 * router@material@auxpty, and calcMaterialCost reads them back through the route key it finds
	 * for a keycol.
	 */
	private ProcessRouteCost processRouteCost = null;

	public ProcessRouteCost getProcessRouteCost() {
		return processRouteCost;
	}

	public void setProcessRouteCost(ProcessRouteCost processRouteCost) {
		this.processRouteCost = processRouteCost;
	}

	/**
	 * Reads isDebug from the parameter object, so setStandCostCalcParam has to be called first.
	 */
	public void setTree(CalculationTree tree) {
		this.tree = tree;
		if(getStandCostCalcParam().isDebug()) {
			logger.info("计算BOM树=======");
			tree.toLog();
		}
	}

	public CalculationTree getTree() {
		return tree;
	}

	// 产品委外价
	private Map<String, List<DynamicObject>> matKeycolOutPriceMap = new HashMap<>(16);

	// 物料标准价数据
	private Map<String, List<DynamicObject>> matKeycolPurPriceMap = new HashMap<>(16);

	// 有BOM设置的联副产品的成本
	private Map<String, List<CalculationNodeSubElement>> byMatKeycolByProdPriceObjMap = new HashMap<>(16);

	// 主联副产品的外购标准价
	private Map<String, List<CalculationNodeSubElement>> mainMatKeycolByProdPurPriceObjMap = new HashMap<>(16);

	/**
	 * Keyed by main product keycol; deductCost stores the main product's quantity after
	 * co/by-product deduction or ratio scaling, and sumOneNode multiplies that child's price by it
	 * when copying the child's total into a parent, e.g. price 10 with a stored 0.8 becomes 8.
	 */
	private Map<String, BigDecimal> mainMaterialAndQty = new HashMap<>(16);

	/**
	 * Sub-element id to its type code, filled by getSubItemList(); sumOneNode groups child rows by
	 * this code and drops rows whose sub-element has no entry here.
	 */
	private Map<Long, String> subElementTypeMap = new HashMap<>(16);

	/**
	 * Order matters: getSubItemList() fills the sub-element maps and defaults, getItemList fills
	 * itemMap read in calcOneSubItemPrice, and calcUnitQty sets the unit quantities that
	 * sumOneNode multiplies by when merging children.
	 */
	public void calculate() {
		getSubItemList();
		// 获取成本要素
		getItemList();
		// 计算子项的单位用量
		calcUnitQty();
		//计算整棵树
		long curTime = TimeServiceHelper.now().getTime();
		// curTime is taken before the roll-up so the tracked log entry covers the whole
		// sumCalculate duration.
		sumCalculate();
		if (standCostCalcParam.isTrackCalc()) {
			write2LogNew(ResManager.loadKDString("单个BOM树卷算", "StandCostCalculate_25",
					"macc-cad-algox", new Object[0]), curTime, TimeServiceHelper.now().getTime(),
				Boolean.TRUE);
		}
	}

	// 默认的直接材料成本要素和子要素
	private long commonSubElement = 0L;
	/**
	 * Fallback element and sub-element for rows whose material has no default pair;
	 * getSubItemList() sets them from an enabled default sub-element of type 001, the last such
	 * row read winning, and both stay 0 if there is none.
	 */
	private long commonElement = 0L;

	/**
	 * 卷算整棵树
	 */
	private void sumCalculate() {
		long curTime = TimeServiceHelper.now().getTime();
		// Both co/by-product cost maps are loaded before the tree is walked because deductCost
		// reads them at every node.
		byMatKeycolByProdPriceObjMap = getByMatKeycolByProdPriceObjMap();
		mainMatKeycolByProdPurPriceObjMap = getMatKeycolAndByProdPurPriceObjMap();
		if (standCostCalcParam.isTrackCalc()) {
			write2LogNew(ResManager.loadKDString("获取工艺路线成本", "StandCostCalculate_26",
					"macc-cad-algox", new Object[0]), curTime, TimeServiceHelper.now().getTime(),
				Boolean.TRUE);
		}
		CalculationNode root = tree.getRoot();
		//获取所有的采购件keycol
		List<String> purMaterialKeyCols = new ArrayList<>(10);
		List<String> selfMaterialKeyCols = new ArrayList<>(10);
		Set<Long> materialIds = new HashSet<>(10);
		// One preorder pass splits keycols into leaves (priced from purchase prices) and
		// non-leaves (priced from routes and outsourcing) and gathers every material id; the lists
		// keep duplicates when a material appears in several places.
		getPurMaterialKeyCols(root, purMaterialKeyCols, selfMaterialKeyCols, materialIds);
		// Runs before customer-supplied and virtual keycols are removed below, so route costs are
		// loaded for those too.
		prepareProcessRouterCost(selfMaterialKeyCols);
		// Null when the cost type maps to no accounting organization; otherwise material id to an
		// {element, sub-element} pair as setSubElement reads it.
		materialSubElementMap = getSubItemList(materialIds, standCostCalcParam.getCostTypeId());
		curTime = TimeServiceHelper.now().getTime();
		// Customer-supplied leaves get no price lookup, so findPurPriceByMaterial later yields a
		// single null and such a node gets one zero-priced row on the default element.
		purMaterialKeyCols.removeAll(standCostCalcParam.getCustomSuppliedMaterials());
		// A null parameter counts as enabled, so the substitution path runs for app "sca" unless
		// the parameter holds something other than "1".
		Object considerCalcDimen = StdCalculateHelper.getParamValue("considerCalcDimen");
		// 标准成本，需要考虑特征属性维度替代
		if ("sca".equals(standCostCalcParam.getAppNum())
			&& (considerCalcDimen == null || "1".equals(considerCalcDimen))) {
			//获取所有的采购件
			Map<Long, List<DynamicObject>> materialKeyColObjMap =
				getMaterialKeyColObjMap(purMaterialKeyCols);
			//获取拥有特征的维度
			Map<Long, DynamicObject> dimensionByMatIds = MatDimensionHelper
				.getDimensionByMatIds(standCostCalcParam.getCostTypeId(),
					materialKeyColObjMap.keySet());
			// 存在维度的物料创建替代映射：旧->新
			Map<String, String> actualKeycolMap =
				BomRuleSettingStdCalcHelper.getActualKeycolMap(materialKeyColObjMap,
					dimensionByMatIds);
			// Prices are looked up under each keycol's substitute keycol but stored under the
			// original one, so nodes still find them by their own keycol.
			matKeycolPurPriceMap = getMatKeycolPurPriceMapForDimension(purMaterialKeyCols,
				actualKeycolMap);
			// Keycols already priced are dropped so manual material cost info only fills the gaps;
			// removeAll also drops repeated occurrences.
			purMaterialKeyCols.removeAll(matKeycolPurPriceMap.keySet());

			matKeycolPurPriceMap.putAll(
				getMatKeycolPurMatCostInfoForDimension(purMaterialKeyCols,
					standCostCalcParam.getPurMatCostInfoMap(), actualKeycolMap));
		} else {
			// 获取采购件标准价
			matKeycolPurPriceMap = getMatKeycolPurPriceMap(purMaterialKeyCols);
			// Same two-stage lookup without substitution: price lists first, manual material cost
			// info only for the keycols still unpriced.
			purMaterialKeyCols.removeAll(matKeycolPurPriceMap.keySet());
			// 获取采购件手动设定的材料成本信息
			matKeycolPurPriceMap
				.putAll(getMatKeycolPurPriceMapByMatCostInfo(purMaterialKeyCols, standCostCalcParam.getPurMatCostInfoMap()));
		}
		if (standCostCalcParam.isTrackCalc()) {
			write2LogNew(ResManager.loadKDString("获取外购价", "StandCostCalculate_27",
					"macc-cad-algox", new Object[0]), curTime, TimeServiceHelper.now().getTime(),
				Boolean.TRUE);
		}
		curTime = TimeServiceHelper.now().getTime();
		selfMaterialKeyCols.removeAll(standCostCalcParam.getCustomSuppliedMaterials());
		selfMaterialKeyCols.removeAll(standCostCalcParam.getVirtualMaterials());
		// Only assemblies that are neither customer-supplied nor virtual are looked up for
		// outsourcing prices.
		matKeycolOutPriceMap = getMatKeycolOutPriceMap(selfMaterialKeyCols);
		if (standCostCalcParam.isTrackCalc()) {
			write2LogNew(ResManager.loadKDString("获取委外价", "StandCostCalculate_28",
					"macc-cad-algox", new Object[0]), curTime, TimeServiceHelper.now().getTime(),
				Boolean.TRUE);
		}
		curTime = TimeServiceHelper.now().getTime();
		// The recursion marks each node calculated, so this single call covers the whole tree.
		sumOneNode(root);
		if (standCostCalcParam.isTrackCalc()) {
			write2LogNew(ResManager.loadKDString("计算", "StandCostCalculate_29",
					"macc-cad-algox", new Object[0]), curTime, TimeServiceHelper.now().getTime(),
				Boolean.TRUE);
		}
		write2Log(String.format(ResManager.loadKDString("计算BOM树%s", "StandCostCalculate_0",
			"macc-cad-algox", new Object[0]), tree.getRoot().getBomTreeRootId()));
	}

	/**
	 * A node counts as purchased by isLeaf, and its sub-nodes are still visited afterwards if it
	 * has any.
	 */
	private void getPurMaterialKeyCols(CalculationNode node, List<String> purMaterials,
									   List<String> selfMaterialKeyCols, Set<Long> materialIds) {
		if (node.isLeaf()) {
			purMaterials.add(node.getMaterial().getKeycol());
		} else {
			selfMaterialKeyCols.add(node.getMaterial().getKeycol());
		}
		materialIds.add(node.getMaterial().getMaterialId());
		if (node.getSubNodes().isEmpty()) {
			return;
		}
		for (CalculationNode subNode : node.getSubNodes()) {
			getPurMaterialKeyCols(subNode, purMaterials, selfMaterialKeyCols, materialIds);
		}
	}

	/**
	 * 计算整个树
	 * 
	 * @param node
	 */
	private void sumOneNode(CalculationNode node) {
		// A node already calculated keeps its rows, so a subtree reached twice is computed once
		// and its deductions are not applied again.
		if (node.isCalculated()) {
			return;
		}
		// Rows are rebuilt from scratch; calcMaterialCost then adds the node's own type-2 rows
		// before any child data.
		node.getSubElementList().clear();
		calcMaterialCost(node);
		if (!node.getSubNodes().isEmpty()) {
			for (CalculationNode subNode : node.getSubNodes()) {
				// 先计算子节点
				sumOneNode(subNode);
			}
			// One map across all children, so equal keys from different children add into one
			// type-3 row; its values are appended to the node only after every child is handled.
			Map<String, CalculationNodeSubElement> mergeMap = new HashMap<>();
			for (CalculationNode subNode : node.getSubNodes()) {
				// 合并子项的分录行，数量和成本乘以单位用量
				mergeSubItems(mergeMap, subNode, subNode.getUnitQty());
				Map<String, Map<Material, List<CalculationNodeSubElement>>> directLevelMap =
					new HashMap<>(16);
				// Precedence makes this (type 1 and child has sub-nodes) or (type 2 and child has
				// none): an assembly child contributes its total row, a leaf child each of its own
				// price rows.
				for (CalculationNodeSubElement subElement : subNode.getSubElementList()) {
					if (subElement.getType() == 1 && !subNode.getSubNodes().isEmpty()
							|| subElement.getType() == 2 && subNode.getSubNodes().isEmpty()) {
						// The copy leaves the child's list untouched; it becomes a type-4 row
						// owned by the child's material, carrying the child's unit quantity.
						CalculationNodeSubElement childRow = subElement.copy();
						childRow.setMaterial(subNode.getMaterial());
						childRow.setType(4);
						childRow.setQty(subNode.getUnitQty());
						if (mainMaterialAndQty.containsKey(subNode.getMaterial().getKeycol())) {
							childRow
								.setPrice(subElement.getPrice()
									.multiply(mainMaterialAndQty.get(subNode.getMaterial().getKeycol()))
									.setScale(standCostCalcParam.getPriceprecision(), RoundingMode.HALF_UP));
						} else {
							childRow.setPrice(subElement.getPrice()
								.setScale(standCostCalcParam.getPriceprecision(), RoundingMode.HALF_UP));
						}
						// Cost is adjusted price times unit quantity, e.g. price 8 at unit
						// quantity 2 gives 16.00 at precision 2.
						childRow.setCost(childRow.getPrice().multiply(childRow.getQty())
							.setScale(standCostCalcParam.getPriceprecision(), RoundingMode.HALF_UP));
						// Rows whose sub-element has no type code are not added to the node at
						// all.
						if (subElementTypeMap.get(childRow.getSubElement())==null) {
							continue;
						}
						// Grouped by sub-element type code, then by material, so fee rows can be
						// matched to material rows of the same child material.
						directLevelMap
							.computeIfAbsent(subElementTypeMap.get(childRow.getSubElement()),p->new HashMap<>())
							.computeIfAbsent(childRow.getMaterial(), p -> new ArrayList<>()).add(childRow);
					}
				}
				// With no "002" group, every copied row goes straight onto the node.
				if (directLevelMap.get("002")==null) {
					for (Map.Entry<String, Map<Material, List<CalculationNodeSubElement>>> directLevel : directLevelMap
							.entrySet()) {
						Map<Material, List<CalculationNodeSubElement>> value = directLevel.getValue();
						Collection<List<CalculationNodeSubElement>> values = value.values();
						values.forEach(p -> node.getSubElementList().addAll(p));
					}
					continue;
				}
				for (Map.Entry<String, Map<Material, List<CalculationNodeSubElement>>> directLevel : directLevelMap
						.entrySet()) {
					String key = directLevel.getKey();
					Map<Material, List<CalculationNodeSubElement>> subElementValues = directLevel.getValue();
					// 把材料费用合并到材料费上
					if ("002".equals(key) && directLevelMap.containsKey("001")) {
						// Fee costs are added to the first "001" row of the same material and its
						// price recomputed, e.g. cost 20 at qty 2 plus fee 3 gives cost 23 and
						// price 11.5; the fee rows themselves are not added to the node.
						Map<Material, List<CalculationNodeSubElement>> subElementForMatMap = directLevelMap.get("001");
						Map<Material, List<CalculationNodeSubElement>> subElementForMatFeeMap = directLevelMap.get("002");
						for (Map.Entry<Material, List<CalculationNodeSubElement>> subElementForMat : subElementForMatMap
								.entrySet()) {
							Material matKey = subElementForMat.getKey();
							List<CalculationNodeSubElement> subElementForFeeList = subElementForMatFeeMap.get(matKey);
							if (subElementForFeeList == null) {
								continue;
							}
							CalculationNodeSubElement value = subElementForMat.getValue().get(0);
							for (CalculationNodeSubElement subElementForFee : subElementForFeeList) {
								value.setCost(value.getCost().add(subElementForFee.getCost()));
							}
							// A zero quantity keeps the old price instead of dividing by zero.
							BigDecimal qty = value.getQty();
							if (qty.compareTo(BigDecimal.ZERO) != 0) {
								value.setPrice(value.getCost().divide(qty, standCostCalcParam.getPriceprecision(), RoundingMode.HALF_UP));
							}
							// The "001" list for this material is cut down to the one updated row.
							subElementForMatMap.put(matKey, Collections.singletonList(value));
						}
						continue;
					}
					Collection<List<CalculationNodeSubElement>> values = subElementValues.values();
					values.forEach(rows -> node.getSubElementList().addAll(rows));
				}
			}
			// 合并后直接放入行上
			node.getSubElementList().addAll(mergeMap.values());

		}

		// Non-leaf totals add only type 2 and type 4 costs; type-3 detail rows are left out of the
		// total.
		BigDecimal cost = BigDecimal.ZERO;
		if (!node.isLeaf()) {
			for (CalculationNodeSubElement subElement : node.getSubElementList()) {
				//汇总分录行的所有费用成本
				if (subElement.getType() != 2 && subElement.getType() != 4) {
					continue;
				}
				cost = cost.add(subElement.getCost());
			}
		} else if (node.getSubElementList() != null && node.getSubElementList().size() > 0) {
			// Leaf totals add the price of every row, not its cost.
			for (int index = 0; index < node.getSubElementList().size(); index++) {
				cost = cost.add(node.getSubElementList().get(index).getPrice());
			}
		} else {
			cost = BigDecimal.ZERO;
		}

		// The node's total row with quantity 1 on the material's default element; a parent later
		// copies it as a type-4 row.
		CalculationNodeSubElement sumElement = new CalculationNodeSubElement();
		sumElement.setType(1);
		sumElement.setQty(BigDecimal.ONE);
		sumElement.setPrice(cost);
		sumElement.setCost(cost);
		setSubElement(sumElement, node.getMaterial());
		node.getSubElementList().add(sumElement);
		// deductCost then adjusts the finished list, this total row included, for co- and
		// by-products.
		node.setCalculated(true);
		//联产品和副产品成本扣减
		deductCost(node.getMaterial().getKeycol(), node.getSubElementList(),
			standCostCalcParam.getMainAndCoByProductWithOutBomMap());
		write2Log(String.format(ResManager.loadKDString("卷算BOM节点%s", "StandCostCalculate_1",
			"macc-cad-algox", new Object[0]), node.getBomTreePath()));
	}

	/**
	 * 扣减成本 1.主产品和联副产品有BOM，扣减联副产品BOM的成本 2.联副产品是采购件，按数量扣减标准价
	 *
	 * @param materialKeycol              物料标识
	 * @param curCalculationNodeSubElement 当前节点的成本行
	 * @param mainAndCoByProductMap       主联副产品数量比例
	 */
	private void deductCost(String materialKeycol,
                            List<CalculationNodeSubElement> curCalculationNodeSubElement,
                            Map<String, Map<String, BigDecimal>> mainAndCoByProductMap) {
		// Works in steps: subtract matching rows of co/by-products with their own BOM and of
		// purchase-priced co/by-products (price times ratio quantity), append negated copies of
		// the unmatched ones, re-total type 2 and 4 costs into the type-1 row, and finally scale
		// every row by getQtyRate if the without-BOM map lists this keycol. An empty keycol skips
		// all of it.
		if (CadEmptyUtils.isEmpty(materialKeycol)) {
			return;
		}
		// deductedCopEntrys holds co/by-product rows already subtracted from some current row;
		// addNodes holds those still unmatched, which end up as negative rows.
		Set<CalculationNodeSubElement> deductedCopEntrys = new HashSet<>(10);
		List<CalculationNodeSubElement> addNodes = new ArrayList<>(10);
		// 根据BOM获取所有的从BOM成本
		Map<String, List<String>> coByProductWithBomCost = standCostCalcParam.getMainAndCoByProductWithBomMap();
		if (!CadEmptyUtils.isEmpty(coByProductWithBomCost)) {
			// 存在联产品标识
			if (coByProductWithBomCost.containsKey(materialKeycol)) {
				// 联副产品标识
				List<String> byProductKcs = coByProductWithBomCost.get(materialKeycol);
				// For each with-BOM co/by-product keycol, every current row is compared with every
				// one of its result rows through CalculationNodeSubElement.equals.
				for (String byProductKc : byProductKcs) {
					List<CalculationNodeSubElement> calculationNodeSubElementsForByCoProduct =
						byMatKeycolByProdPriceObjMap.get(byProductKc);
					if (CadEmptyUtils.isEmpty(calculationNodeSubElementsForByCoProduct)) {
						continue;
					}
					for (CalculationNodeSubElement calculationNodeSubElement : curCalculationNodeSubElement) {
						for (CalculationNodeSubElement nodeSubElement : calculationNodeSubElementsForByCoProduct) {
							// 联副产品形态，进行扣减对应
							if (calculationNodeSubElement!=null && calculationNodeSubElement.equals(nodeSubElement)) {
								calculationNodeSubElement.setQty(
									calculationNodeSubElement.getQty().subtract(nodeSubElement.getQty()));
								calculationNodeSubElement.setCost(
									calculationNodeSubElement.getCost().subtract(nodeSubElement.getCost()));
								deductedCopEntrys.add(nodeSubElement);
								// A row queued as unmatched while checking an earlier current row
								// is taken back out once it matches a later one.
								addNodes.remove(nodeSubElement);
								// Type 1 marks the total row; the main product's remaining
								// quantity is kept in mainMaterialAndQty for parents.
								if (nodeSubElement.getType() == 1) {
									// 主产品，记录扣减后的数量
									mainMaterialAndQty.put(materialKeycol,
											calculationNodeSubElement.getQty());
								}
							} else {
								// Unmatched rows are queued once, as copies, so the negation below
								// leaves the stored result rows in byMatKeycolByProdPriceObjMap as
								// they are for the next node of the same main product.
								if (!deductedCopEntrys.contains(nodeSubElement)
										&& !addNodes.contains(nodeSubElement)) {
									addNodes.add(nodeSubElement.copy());

								}
							}
						}
					}
				}
			}
		}
		// 采购件按数量方式获取联副产品采购件的成本
		if (mainMatKeycolByProdPurPriceObjMap.containsKey(materialKeycol)) {
			List<CalculationNodeSubElement> calculationNodeSubElements =
				mainMatKeycolByProdPurPriceObjMap.get(materialKeycol);
			Map<String, Map<String, BigDecimal>> byProductsMainMatMap =
				standCostCalcParam.getMainAndCoByProductWithPurPriceMap();
			// Ratio quantity per co/by-product keycol for this main product.
			Map<String, BigDecimal> byProductInfo = byProductsMainMatMap.get(materialKeycol);
			for (CalculationNodeSubElement cnse : curCalculationNodeSubElement) {
				for (CalculationNodeSubElement nodeSubElement : calculationNodeSubElements) {
					String keycol = nodeSubElement.getMaterial().getKeycol();
					BigDecimal qty = byProductInfo.get(keycol);
					// getMatKeycolAndByProdPurPriceObjMap put the unit price into cost, so cost
					// here is that price times the ratio quantity, e.g. 5 times 0.5 gives 2.50.
					BigDecimal price = nodeSubElement.getCost();
					BigDecimal cost = price.multiply(qty).setScale(standCostCalcParam.getPriceprecision(), RoundingMode.HALF_UP);
					// A matching current row has quantity and cost subtracted and its price
					// recomputed when the remaining quantity is non-zero.
					if (cnse!=null && cnse.equals(nodeSubElement)) {
						cnse.setQty(cnse.getQty().subtract(qty));
						cnse.setCost(cnse.getCost().subtract(cost));
						if (cnse.getQty() != null && cnse.getQty().compareTo(BigDecimal.ZERO) != 0) {
							cnse.setPrice(cnse.getCost().divide(cnse.getQty(), standCostCalcParam.getPriceprecision(), RoundingMode.HALF_UP));
						}
						deductedCopEntrys.add(nodeSubElement);
						addNodes.remove(nodeSubElement);
					} else {
						if (!deductedCopEntrys.contains(nodeSubElement)
								&& !addNodes.contains(nodeSubElement)) {
							// Unmatched purchase-priced rows are queued as copies carrying ratio
							// quantity, unit price and cost, leaving the rows in the map
							// unchanged.
							CalculationNodeSubElement tmp = nodeSubElement.copy();
							tmp.setQty(qty);
							tmp.setPrice(price);
							tmp.setCost(cost);
							addNodes.add(tmp);
						}
					}
				}
			}
		}
		// Queued rows are appended with quantity and cost negated, e.g. qty 1 cost 5 becomes qty
		// -1 cost -5, so they lower the total computed next.
		if (!CadEmptyUtils.isEmpty(addNodes)) {
			for (CalculationNodeSubElement node : addNodes) {
				node.setQty(BigDecimal.ZERO.subtract(node.getQty()));
				node.setCost(BigDecimal.ZERO.subtract(node.getCost()));
				curCalculationNodeSubElement.add(node);
			}
		}
		// Re-totals after deduction the same way sumOneNode does and writes the result into the
		// first type-1 row as both price and cost.
		BigDecimal sum = BigDecimal.ZERO;
		for (CalculationNodeSubElement calculationNodeSubElement : curCalculationNodeSubElement) {
			if (calculationNodeSubElement.getType() != 2 && calculationNodeSubElement.getType() != 4) {
				continue;
			}
			sum = sum.add(calculationNodeSubElement.getCost());
		}
		for (CalculationNodeSubElement calculationNodeSubElement : curCalculationNodeSubElement) {
			if (calculationNodeSubElement.getType() == 1) {//直接放到主产品行上
				calculationNodeSubElement.setPrice(sum);
				calculationNodeSubElement.setCost(sum);
				break;
			}
		}

		// 所有费用乘以数量比例
		if (!CadEmptyUtils.isEmpty(mainAndCoByProductMap)) {
			// For products in the without-BOM map, rows keep only the main product's share:
			// quantity and cost are scaled by getQtyRate, and the main quantity is recorded for
			// parents.
			if (mainAndCoByProductMap.containsKey(materialKeycol)) {
				for (CalculationNodeSubElement calculationNodeSubElement : curCalculationNodeSubElement) {
					// The same rate is recomputed on each pass of the loop.
					BigDecimal qtyRate = getQtyRate(materialKeycol, mainAndCoByProductMap);
					calculationNodeSubElement.setQty(calculationNodeSubElement.getQty().multiply(qtyRate)
						.setScale(standCostCalcParam.getPriceprecision(), RoundingMode.HALF_UP));
					calculationNodeSubElement.setCost(calculationNodeSubElement.getCost().multiply(qtyRate)
						.setScale(standCostCalcParam.getPriceprecision(), RoundingMode.HALF_UP));
					if (calculationNodeSubElement.getType() == 1) {
						// 主产品，记录数量
						mainMaterialAndQty.put(materialKeycol, calculationNodeSubElement.getQty());
					}
				}
			}
		}
	}

	/**
	 * 获取主产品的数量比例
	 */
	private BigDecimal getQtyRate(String materialKeycol,
								  Map<String, Map<String, BigDecimal>> mainAndCoByProductMap) {
		// Returns 1 / (1 + sum of 1/q) over the map's quantities, computed as M / (M + sum of M/q)
		// with M their product; e.g. {2, 4}: M = 8, total = 8 + 4 + 2 = 14, rate 8/14 =
		// 0.5714285714. An empty keycol or no entry gives 1; a zero quantity makes the division
		// throw ArithmeticException.
		if (CadEmptyUtils.isEmpty(materialKeycol) || CadEmptyUtils.isEmpty(mainAndCoByProductMap)) {
			return BigDecimal.ONE;
		}
		Map<String, BigDecimal> coByProductMap = mainAndCoByProductMap.get(materialKeycol);
		if (CadEmptyUtils.isEmpty(coByProductMap)) {
			return BigDecimal.ONE;
		}

		BigDecimal multipleQty = BigDecimal.ONE;
		for (Map.Entry<String, BigDecimal> coByProduct : coByProductMap.entrySet()) {
			BigDecimal cqty = coByProduct.getValue();
			multipleQty = multipleQty.multiply(cqty);
		}
		BigDecimal totalCount = multipleQty;
		for (Map.Entry<String, BigDecimal> coByProduct : coByProductMap.entrySet()) {
			BigDecimal byProductQty = coByProduct.getValue();
			BigDecimal cqty = BigDecimal.ONE.divide(byProductQty, CALC_SCALE, RoundingMode.HALF_UP);
			totalCount = totalCount.add(multipleQty.multiply(cqty));

		}

		return multipleQty.divide(totalCount, CALC_SCALE, RoundingMode.HALF_UP);
	}

	/**
	 * 对物料的默认设置元素和子要素
	 * 
	 * @param subElement 绑定的成本行
	 * @param material 物料
	 */
	private void setSubElement(CalculationNodeSubElement subElement, Material material) {
		// Element and sub-element come from the material's default pair; a null slot leaves that
		// field as it was, and a material with no entry gets the common type-001 defaults.
		Long[] data = materialSubElementMap.get(material.getMaterialId());
		if (data == null) {
			subElement.setElement(commonElement);
			subElement.setSubElement(commonSubElement);
		} else {
			if (data[0] != null) {
				subElement.setElement(data[0]);
			}
			if (data[1] != null) {
				subElement.setSubElement(data[1]);
			}
		}
	}

	/**
	 * Turns each type 2 or 3 row of the child into a type-3 copy scaled by the child's unit
	 * quantity and folds it into mergeMap; rows of other types are ignored.
	 */
	private void mergeSubItems(Map<String, CalculationNodeSubElement> mergeMap,
								CalculationNode subNode, BigDecimal unitQty) {
		List<CalculationNodeSubElement> subElementList = subNode.getSubElementList();
		for (CalculationNodeSubElement subElement : subElementList) {
			if (subElement.getType() != 3 && subElement.getType() != 2) {
				continue;
			}
			CalculationNodeSubElement scaledRow = subElement.copy();
			scaledRow.setType(3);
			// Quantity is scaled unrounded, cost rounded to price precision, e.g. qty 1 cost 10 at
			// unit quantity 2.5 gives qty 2.5 cost 25.00.
			scaledRow.setQty(scaledRow.getQty().multiply(unitQty));
			scaledRow.setCost(scaledRow.getCost().multiply(unitQty)
				.setScale(standCostCalcParam.getPriceprecision(), RoundingMode.HALF_UP));
			// The key is the sub-element plus material and resource when present, so rows
			// differing only in activity merge.
			String key = String.valueOf(scaledRow.getSubElement());
			if (scaledRow.getMaterial() != null) {
				key += "@" + scaledRow.getMaterial().toString();
			}
			if (scaledRow.getResourceId() != 0) {
				key += "@" + scaledRow.getResourceId();
			}
			// A repeated key adds quantity and cost into the first row, whose price stays as
			// copied; e.g. cost 10 per unit at unit quantities 2 and 3 gives one row costing 50.
			if (mergeMap.containsKey(key)) {
				CalculationNodeSubElement mergedRow = mergeMap.get(key);
				mergedRow.setQty(scaledRow.getQty().add(mergedRow.getQty()));
				mergedRow.setCost(scaledRow.getCost().add(mergedRow.getCost()));
			} else {
				// The first row for a key has its activity id cleared, so the merged row is not
				// tied to one source row's activity.
				scaledRow.setActivityId(0L);
				mergeMap.put(key, scaledRow);
			}
		}

	}

	/**
	 * 计算一个物料的价格
	 * 无BOM的节点或取采购价的物料按标准价计算，其他节点按工艺路线成本、物料费用和委外价计算
	 * @param node 计算节点信息
	 */
	private void calcMaterialCost(CalculationNode node) {
		// Purchase-price path for materials flagged isPurPrice, or for nodes with neither a BOM
		// nor an expanded BOM when not tracking; every other node gets route, material fee and, if
		// outsourced, outsourcing price rows.
		if ((node.getBomId() == 0L && node.getExpandBomId() == 0L
				&& !standCostCalcParam.isTrackCalc()) || node.getMaterial().isPurPrice()) {
			// 采购件，直接找单价录入
			List<DynamicObject> priceObjs = findPurPriceByMaterial(node.getMaterial());
			// The list holds one null when no price exists, which calcOneSubItemPrice turns into a
			// zero-priced row on the default elements.
			for (DynamicObject entryObj : priceObjs) {
				calcOneSubItemPrice(entryObj, node, BigDecimal.ONE, BigDecimal.ONE, Boolean.FALSE,
					Boolean.FALSE);
			}
		} else {
			// 中间节点，拿到部分物料成本进行累加：1.工序从加工路线上拿到， 2.物料直接从采购件上取价格，3.委外件直接取委外价
			logger.info("工艺路线计算，当前节点keycol：{}，父节点bomid：{}，虚拟件：{}。", node.getMaterial().getKeycol(), node.getParentBomId(), standCostCalcParam.getVirtualMaterials());
			// A virtual material below a parent BOM gets no route, fee or outsourcing rows, only
			// what its children bring up.
			if (node.getParentBomId()!=0 && standCostCalcParam.getVirtualMaterials().contains(node.getMaterial().getKeycol())) {
				logger.info("虚拟件：{}，不计算工艺路线。", node.getMaterial().getKeycol());
				return;
			} else {
				// Route rows are copied as type 2 so the shared rows held by processRouteCost stay
				// unchanged from node to node.
				String routeKey = processRouteCost.findProcessRoute(node.getMaterial().getKeycol());
				List<CalculationNodeSubElement> routeCostList = processRouteCost.findProcessRouteCostNew(routeKey);
				if (routeCostList != null) {
					for (CalculationNodeSubElement subElement : routeCostList) {
						CalculationNodeSubElement routeRow = subElement.copy();
						routeRow.setType(2);
						node.getSubElementList().add(routeRow);
					}
				}
			}
			// Both branches add the material fee row; outsourced materials also get outsourcing
			// price rows.
			if (!node.getMaterial().isEnableoutsource()) {
				//计算物料的成本
				partMaterialCost(node);
			} else {
				//工艺路线成本+物料成本+外加工费用=总费用
				partMaterialCost(node);
				List<DynamicObject> priceObjs = findProdPriceByMaterial(node.getMaterial());
				// The first price entry gives the main outsourcing row, with price divided by its
				// batch; then every entry, the first included, is read again for its extra element
				// amount.
				if(priceObjs != null && !CadEmptyUtils.isEmpty(priceObjs)){
					calcOneSubItemPrice(priceObjs.get(0), node, BigDecimal.ONE,
							priceObjs.get(0).getBigDecimal("bat"), Boolean.TRUE, Boolean.FALSE);
					for (DynamicObject priceObj : priceObjs) {
						calcOneSubItemPrice(priceObj, node, BigDecimal.ONE, priceObj.getBigDecimal("bat"),
								Boolean.TRUE, Boolean.TRUE);
					}
				}
			}

		}

	}

	private Map<Long, Long[]> materialSubElementMap = null;

	private Map<Long, Long> subElement2ElementMap = null;

	/**
	 * 卷算中间节点的物料费用
	 * 
	 * @param node
	 */
	private void partMaterialCost(CalculationNode node) {
		// Adds one type-2 material fee row: leaf children's purchase price times unit quantity,
		// summed, then times the setting's percent rate; the BOM id falls back to the expanded
		// BOM. A missing setting, default sub-element, rate or element mapping ends the method
		// with no row added.
		long bomId =
			node.getBomId() == 0 ? node.getExpandBomId() : node.getBomId();
		DynamicObject objSetting = tree.getBomSetting(bomId);
		if (objSetting == null) {
			write2Log(String.format(
				ResManager.loadKDString("未找到bom【%s】的成本bom设置信息", "StandCostCalculate_2",
					"macc-cad-algox", new Object[0]),
				bomId));
			return;
		}
		if (objSetting.getLong("chargedefsubelement.id") == 0) {
			write2Log(String.format(
				ResManager.loadKDString("bom【%s】的成本bom设置信息没有设置【物料费用默认子要素】信息",
					"StandCostCalculate_3", "macc-cad-algox", new Object[0]),
				bomId));

			return;
		}
		if (objSetting.getBigDecimal("chargestdrate") == null) {
			write2Log(String.format(
				ResManager.loadKDString("bom【%s】的成本bom设置信息没有设置【物料费用标准费率】信息",
					"StandCostCalculate_4", "macc-cad-algox", new Object[0]),
				bomId));
			return;
		}
		long subElementId = objSetting.getLong("chargedefsubelement.id");
		if (!subElement2ElementMap.containsKey(subElementId)) {
			write2Log(
				String.format(ResManager.loadKDString("数据错误，没有找到子要素【%s】对应的成本要素",
					"StandCostCalculate_5", "macc-cad-algox", new Object[0]), subElementId));
			return;
		}
		long elementId = subElement2ElementMap.get(subElementId);
		BigDecimal defRate = objSetting.getBigDecimal("chargestdrate");
		BigDecimal cost = BigDecimal.ZERO;
		// Only direct leaf children count, e.g. prices 10 at unit quantity 2 and 5 at 1 with rate
		// 3 give (20 + 5) * 3 / 100 = 0.75.
		for (CalculationNode subNode : node.getSubNodes()) {
			if (subNode.isLeaf()) {
				// 底层节点，从价格上拿
				List<DynamicObject> priceObjs = findPurPriceByMaterial(subNode.getMaterial());
				for (DynamicObject entryObj : priceObjs) {
					// Null entries stand for a child with no purchase price and add nothing.
					if (entryObj == null) {
						continue;
					}
					cost = cost.add(entryObj.getBigDecimal("price").multiply(subNode.getUnitQty())
						.setScale(standCostCalcParam.getPriceprecision(), RoundingMode.HALF_UP));
				}

			}
		}
		// 费率按百分比计算
		cost = cost.multiply(defRate).divide(HUNDRED, standCostCalcParam.getPriceprecision(), RoundingMode.HALF_UP);

		// The fee row has quantity 1, so price equals cost, and it is tied to this node's
		// material.
		CalculationNodeSubElement subElement = new CalculationNodeSubElement();
		subElement.setElement(elementId);
		subElement.setSubElement(subElementId);

		if (subElementId == objSetting.getLong("chargedefsubelement.id")) {
			subElement.setMaterial(node.getMaterial());
		}
		subElement.setQty(BigDecimal.ONE);
		subElement.setPrice(cost);
		subElement.setCost(cost);
		subElement.setType(2);
		node.getSubElementList().add(subElement);
	}

	/**
	 * 根据价目表计算一行成本
	 * 
	 * @param isAdditional 是否是从附表中获取
	 */
	private void calcOneSubItemPrice(DynamicObject entryObj, CalculationNode node,
									 BigDecimal unitQty, BigDecimal batch, Boolean isOutSource,
									 Boolean isAdditional) {
		// Builds one type-2 row from a price entry: additional reads use the extra element,
		// sub-element and amount; normal reads divide price by batch at CALC_SCALE, a zero batch
		// counting as 1; a null entry gives price 0 on the material's default elements. Cost is
		// unitQty times price rounded to price precision, e.g. price 120 batch 10 gives 12.
		BigDecimal price = BigDecimal.ZERO;
		CalculationNodeSubElement subElement = new CalculationNodeSubElement();
		if (isAdditional) {
			long extSubElementId = entryObj.getLong("extsubelementId");
			// Entries with no extra sub-element add no row.
			if (CadEmptyUtils.isEmpty(extSubElementId)) {
				return;
			}
			long extElementId = entryObj.getLong("extelementId");
			price = entryObj.getBigDecimal("amount");
			subElement.setElement(extElementId);
			subElement.setSubElement(extSubElementId);
		} else if (entryObj != null) {
			price = NumberUtils.divide(entryObj.getBigDecimal("price"),
				batch.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : batch,
				standCostCalcParam.getBizLogger(), ResManager.loadKDString("价格批量为0",
					"StandCostCalculate_6", "macc-cad-algox", new Object[0]),
				CALC_SCALE);
			subElement.setElement(entryObj.getLong("elementId"));
			subElement.setSubElement(entryObj.getLong("subelementId"));
		} else {
			setSubElement(subElement, node.getMaterial());
		}
		BigDecimal cost = unitQty.multiply(price).setScale(standCostCalcParam.getPriceprecision(), RoundingMode.HALF_UP);
		subElement.setQty(unitQty);
		subElement.setPrice(price);
		subElement.setCost(cost);
		subElement.setType(2);
		// Outsourcing rows, and leaf rows whose element is a known cost element, are tied to the
		// node's material.
		if (isOutSource) {
			subElement.setMaterial(node.getMaterial());
		}
		DynamicObject elementObj = itemMap.get(subElement.getElement());
		if (elementObj != null) {
			if (node.isLeaf()) {
				subElement.setMaterial(node.getMaterial());
			}
		}
		node.getSubElementList().add(subElement);
	}

	/**
	 * 计算BOM单位耗用量
	 */
	private void calcUnitQty() {
		// For every node with a parent BOM, unit quantity is numerator over denominator, then loss
		// and yield adjustments. Settings come from the parent BOM's cost BOM setting, replaced by
		// the rule setting when rule calculation is on and that setting exists; with neither,
		// there is no loss, no yield and formula "1".
		DynamicObject bomRuleSettingObj = StdCalculateHelper
			.getBomRuleSettingObj(standCostCalcParam.getBomRuleSetting());
		for (CalculationNode node : tree.getNodeList()) {
			if (node.getParentBomId() == 0L) {
				// 根节点，直接跳过
				continue;
			}
			// 根据子项状态的行计算对应的单位用量
			// 取设置 BOM上的为默认值
			DynamicObject objSetting = tree.getBomSetting(node.getParentBomId());
			boolean isLossRate = false;
			String lossRateFormula = "1";
			boolean isYield = false;
			if (objSetting != null) {
				isLossRate = objSetting.getBoolean("considersubmaterialloss");
				lossRateFormula = objSetting.getString("lossrateformula");
				isYield = objSetting.getBoolean("consideryieldrate");
			}
			if (standCostCalcParam.isStartBomRuleCalc()) {
				if (bomRuleSettingObj != null) {
					isLossRate = bomRuleSettingObj.getBoolean("considersubmaterialloss");
					lossRateFormula = bomRuleSettingObj.getString("lossrateformula");
					isYield = bomRuleSettingObj.getBoolean("consideryieldrate");
				}
			}
			BigDecimal numerator = node.getQtynumerator();
			BigDecimal denominator = node.getQtydenominator();
			BigDecimal unitQty = NumberUtils.divide(numerator, denominator, standCostCalcParam.getBizLogger(),
				String.format(
					ResManager.loadKDString("BOM【%1$s】物料【%2$s】子项的分母为0",
						"StandCostCalculate_21", "macc-cad-algox", new Object[0]),
					node.getParentBomId(), node.getMaterial().getMaterialId()),
				CALC_SCALE);
			// Loss by quantity type: A applies the scrap rate, formula "2" as q / (1 - r) and
			// otherwise q * (1 + r); B and C add fixed scrap. E.g. q = 1.5, r = 0.1 gives
			// 1.6666666667 or 1.65; r = 1 under formula "2" throws ArithmeticException.
			if (isLossRate) {
				if ("A".equals(node.getQtytype())) {
					if ("2".equals(lossRateFormula)) {
						unitQty = unitQty.divide(BigDecimal.ONE.subtract(node.getScraprate()),
							CALC_SCALE, RoundingMode.HALF_UP);
					} else {
						unitQty = unitQty.multiply(BigDecimal.ONE.add(node.getScraprate()))
							.setScale(CALC_SCALE, RoundingMode.HALF_UP);
					}
				} else if ("B".equals(node.getQtytype())) {
					unitQty = unitQty.add(node.getFixscrap());
				} else if ("C".equals(node.getQtytype())) {
					unitQty = unitQty.add(node.getFixscrap());

				}
			}
			// Yield divides, e.g. 1.65 at yield 0.5 gives 3.3; a zero yield rate makes the
			// division throw ArithmeticException.
			if (isYield) {
				unitQty = unitQty.divide(node.getYieldrate(), CALC_SCALE, RoundingMode.HALF_UP);
			}
			node.setUnitQty(unitQty);
		}
		write2Log(String.format(
			ResManager.loadKDString("计算BOM单位耗用量,节点数%s", "StandCostCalculate_8",
				"macc-cad-algox", new Object[0]),
			tree.getNodeList().size()));
	}

	/**
	 * Reads the parent BOM's quantity entries for this material valid on the calc date, ordered by
	 * batch start quantity, and uses the first; with none, the node's current unit quantity is
	 * returned. Step-fixed entries add fixed scrap, others apply the scrap rate by lossRateFormula
	 * as calcUnitQty does.
	 */
	public BigDecimal ladderedQty(CalculationNode node, boolean isLossRate, String lossRateFormula) {
		QFilter filter = new QFilter("id", "=", node.getParentBomId());
		filter.and("entry.entrymaterial.masterid", "=", node.getMaterial().getMaterialId());
		filter.and("entry.qtyentry.qtyentryvaliddate", "<=", standCostCalcParam.getCalcDate());
		filter.and("entry.qtyentry.qtyentryinvaliddate", ">=", standCostCalcParam.getCalcDate());
		DynamicObjectCollection ladderedQtyCol = QueryServiceHelper.query(
			"kd.macc.cad.algox.function.getSubItemList", "cad_costbom",
			"entry.entrymaterial.masterid,entry.qtyentry.qtyentryqtynumerator,entry.qtyentry.qtyentryqtydenominator,"
				+ "entry.qtyentry.qtyentryfixscrap,entry.qtyentry.qtyentryscraprate,entry.qtyentry.qtyentryisstepfix",
			new QFilter[] {filter}, "entry.qtyentry.qtyentrybatchstartqty");
		if (ladderedQtyCol.size() == 0) {
			return node.getUnitQty();
		} else {
			DynamicObject ladderedQtyObj = ladderedQtyCol.get(0);
			BigDecimal numerator = ladderedQtyObj.getBigDecimal("entry.qtyentry.qtyentryqtynumerator");
			BigDecimal denominator = ladderedQtyObj.getBigDecimal("entry.qtyentry.qtyentryqtydenominator");
			BigDecimal unitQty = NumberUtils.divide(numerator, denominator, standCostCalcParam.getBizLogger(),
				String.format(
					ResManager.loadKDString("BOM【%1$s】物料【%2$s】子项阶梯用量的分母为0",
						"StandCostCalculate_19", "macc-cad-algox", new Object[0]),
					node.getParentBomId(), node.getMaterial().getMaterialId()),
				CALC_SCALE);
			if (ladderedQtyObj.getBoolean("entry.qtyentry.qtyentryisstepfix")) {
				unitQty = unitQty
					.add(ladderedQtyObj.getBigDecimal("entry.qtyentry.qtyentryfixscrap"))
					.setScale(CALC_SCALE, RoundingMode.HALF_UP);
			} else {
				BigDecimal scrapRate =
					ladderedQtyObj.getBigDecimal("entry.qtyentry.qtyentryscraprate");
				if ("2".equals(lossRateFormula)) {
					unitQty = unitQty.divide(BigDecimal.ONE.subtract(scrapRate), CALC_SCALE, RoundingMode.HALF_UP);
				} else {
					unitQty = unitQty.multiply(scrapRate.add(BigDecimal.ONE)).setScale(CALC_SCALE,
						RoundingMode.HALF_UP);
				}
			}
			return unitQty;
		}
	}

	/**
	 * 获取物料的默认设置元素和子要素
	 */
	public Map<Long, Long[]> getSubItemList(Set<Long> materialIds, Long costtypeId) {
		// Only the first organization of the cost type is used; none gives a null result.
		List<Long> orgIds = CostTypeHelper.getOrgByCostType(costtypeId);
		if (CadEmptyUtils.isEmpty(orgIds)) {
			logger.info("根据成本类型未找到核算组织：{}",
				costtypeId);
			return null;
		}
		Map<Long, Long[]> matSubEleMap = ElementHelper.getDefSubEles(orgIds.get(0), materialIds);
		write2Log(String.format(
			ResManager.loadKDString("获取物料子要素信息%s个", "StandCostCalculate_11",
				"macc-cad-algox", new Object[0]),
			matSubEleMap.size()));
		return matSubEleMap;
	}

	/**
	 * Requires the cost type to exist in status C, else throws KDBizException; then reads the
	 * enabled sub-elements of its element type to fill the sub-element to element and sub-element
	 * to type maps and the common type-001 defaults.
	 */
	public void getSubItemList() {
		QFilter filter = new QFilter("id", "=", standCostCalcParam.getCostTypeId());
		filter.and("status", "=", "C");
		DynamicObjectCollection costTypeCol = QueryServiceHelper.query(
			"kd.macc.cad.algox.function.getSubItemList", "cad_costtype",
			"elementtype.id", new QFilter[] {filter}, null);
		if (costTypeCol.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("数据错误，成本类型不存在",
				"StandCostCalculate_10", "macc-cad-algox", new Object[0]));
		}
		long elementTypeId = costTypeCol.get(0).getLong("elementtype.id");
		filter = new QFilter("elementtype.id", "=", elementTypeId);
		QFilter enableFilter = new QFilter("subelement.enable", "=", true);
		DynamicObjectCollection item2SubElement = QueryServiceHelper.query(
			"kd.macc.cad.algox.function.getSubItemList", "cad_elementdetail",
			"element.id,subelement.id,subelement.defaultvalue,subelement.type",
			new QFilter[] {filter, enableFilter}, null);
		// Rebuilt on each call, while subElementTypeMap is only added to.
		subElement2ElementMap = new HashMap<>();
		for (DynamicObject obj : item2SubElement) {
			subElement2ElementMap.put(obj.getLong("subelement.id"), obj.getLong("element.id"));
			subElementTypeMap.put(obj.getLong("subelement.id"),obj.getString("subelement.type"));
			if (obj.getBoolean("subelement.defaultvalue")
					&& "001".equals(obj.getString("subelement.type"))) {// 直接材料的默认子要素
				commonSubElement = obj.getLong("subelement.id");
				commonElement = obj.getLong("element.id");
			}
		}

	}

	private Map<Long, DynamicObject> itemMap = null;

	/**
	 * Loads every cost element in status C keyed by id; calcOneSubItemPrice only checks whether a
	 * row's element is present here.
	 */
	private void getItemList() {
		QFilter filter = new QFilter("status", "=", "C");
		DynamicObjectCollection items = QueryServiceHelper.query(
			"kd.macc.cad.algox.function.getItemList", "cad_element", "id,type",
			new QFilter[] {filter}, null);

		itemMap = new HashMap<>();

		for (DynamicObject itemObj : items) {
			itemMap.put(itemObj.getLong("id"), itemObj);
		}
		write2Log(
			String.format(ResManager.loadKDString("获取成本要素%s个", "StandCostCalculate_12",
				"macc-cad-algox", new Object[0]),
				itemMap.size()));
	}

	/**
	 * 根据物料获取委外价
	 */
	private List<DynamicObject> findProdPriceByMaterial(Material material) {
		// Returns null when the keycol has no price, else only entries whose own keycol equals
		// material.toString(), which may be an empty list.
		List<DynamicObject> subItems = new ArrayList<>();
		String keycol = material.getKeycol();
		List<DynamicObject> priceList = matKeycolOutPriceMap.get(keycol);
		if (CadEmptyUtils.isEmpty(priceList)) {
			return null;
		}
		for (DynamicObject priceObj : priceList) {
			String materialKey = priceObj.getString("keycol");
			if (material.toString().equals(materialKey)) {
				subItems.add(priceObj);
			}
		}
		return subItems;
	}

	/**
	 * 获取采购件标准价，没有时返回只含null的列表
	 */
	private List<DynamicObject> findPurPriceByMaterial(Material material) {
		// Returns the map's own list, so callers must not change it; when there is none, a fresh
		// list with a single null so callers still emit one default row.
		List<DynamicObject> subItems = new ArrayList<>();
		String keycol = material.getKeycol();
		List<DynamicObject> priceList = matKeycolPurPriceMap.get(keycol);
		if (CadEmptyUtils.isEmpty(priceList)) {
			subItems.add(null);
			return subItems;
		}


		return priceList;
	}

	/**
	 * Writes only when exactly one flag is passed: FALSE to the class logger, TRUE to the
	 * parameter's business logger if both exist; with no flag, as in the calls in this class,
	 * nothing is written.
	 */
	private void write2Log(String desc, Boolean... isWriteToDb) {
		if (isWriteToDb.length == 1) {
			if (isWriteToDb[0].equals(Boolean.FALSE)) {
				logger.info(String.format("卷算（BOM树）:%s", desc));
			}
		}
		if (isWriteToDb.length == 1) {
			if (isWriteToDb[0].equals(Boolean.TRUE)) {
				if (standCostCalcParam != null && standCostCalcParam.getBizLogger() != null) {
					standCostCalcParam.getBizLogger().writeInfo(
						ResManager.loadKDString("卷算（BOM树）", "StandCostCalculate_15",
							"macc-cad-algox", new Object[0]),
						desc);
				}
			}
		}
	}

	// 带起止时间的跟踪日志
	private void write2LogNew(String desc, long startTime, long endTime, Boolean... isWriteToDb) {
		// Same flag rule as write2Log, handing the start and end times to writeInfoNew.
		if (isWriteToDb.length == 1) {
			if (isWriteToDb[0].equals(Boolean.FALSE)) {
				logger.info(String.format("卷算（BOM树）:%s", desc));
			}
		}
		if (isWriteToDb.length == 1) {
			if (isWriteToDb[0].equals(Boolean.TRUE)) {
				if (standCostCalcParam != null && standCostCalcParam.getBizLogger() != null) {
					standCostCalcParam.getBizLogger().writeInfoNew(
						ResManager.loadKDString("卷算（BOM树）", "StandCostCalculate_15",
							"macc-cad-algox", new Object[0]),
						desc,startTime,endTime);
				}
			}
		}
	}

	/**
	 * 获取产品委外价
	 */
	public Map<String, List<DynamicObject>> getMatKeycolOutPriceMap(
			List<String> outSourceMaterialKeyCols) {
		// Price ids for the current and the history cost types, kept only if listed among the
		// parameter's allowed outsourcing ids, are loaded and grouped by keycol; each row also
		// records a price rule and price id for its keycol, a later row overwriting an earlier
		// one.
		List<Long> costTypeIds = new ArrayList<>(2);
		costTypeIds.add(standCostCalcParam.getCostTypeId());
		costTypeIds.add(standCostCalcParam.getHsCostTypeId());
		List<Long> outPriceIds = StdCalculateHelper.getOutPriceIds(costTypeIds,
			outSourceMaterialKeyCols, standCostCalcParam.getCalcDate());
		outPriceIds.retainAll(standCostCalcParam.getOutPriceObjIds());
		QFilter filter = new QFilter("id", "in", outPriceIds);
		filter.and(new QFilter("keycol", "in", outSourceMaterialKeyCols));
		Map<String, List<DynamicObject>> outPriceMap = new HashMap<>(16);
		DynamicObjectCollection outPriceObjs = StdCalculateHelper.getOutPriceObjs(filter.toArray());
		AtomicLong totalCount = new AtomicLong();
		for (DynamicObject priceObj : outPriceObjs) {
			String keycol = priceObj.getString("keycol");
			outPriceMap.computeIfAbsent(keycol, p -> new ArrayList<>()).add(priceObj);
			long costtype = priceObj.getLong("costtype");
			// Rows from the history cost type record the fixed standard-cost outsourcing rule
			// instead of their own price rule.
			if (standCostCalcParam.getHsCostTypeId().equals(costtype)) {
				// 按历史成本核算 ，取系统标准价：标准成本
				standCostCalcParam.getMaterialPriceRuleMap().put(keycol,
					PriceRuleConstants.OUTPRI_STDCOST_ID);
			} else {
				standCostCalcParam.getMaterialPriceRuleMap().put(keycol,
					priceObj.getLong("pricerule"));
			}
			standCostCalcParam.getMaterialPriceIdMap().put(keycol, priceObj.getLong("id"));
		}
		totalCount.addAndGet(outPriceObjs.size());
		write2Log(String.format(
			ResManager.loadKDString("获取产品委外价目表%s个", "StandCostCalculate_30",
				"macc-cad-algox", new Object[0]),
			totalCount.get()));
		return outPriceMap;
	}

	/**
	 * 获取采购件标准价
	 */
	public Map<String, List<DynamicObject>> getMatKeycolPurPriceMap(List<String> purMaterialKeyCols) {
		// Same lookup as for outsourcing prices, but for purchase prices and keeping each row's
		// own price rule for both cost types.
		List<Long> costTypeIds = new ArrayList<>(2);
		costTypeIds.add(standCostCalcParam.getCostTypeId());
		costTypeIds.add(standCostCalcParam.getHsCostTypeId());
		List<Long> purPriceIds = StdCalculateHelper.getPurPriceIds(costTypeIds,
			purMaterialKeyCols, standCostCalcParam.getCalcDate());
		purPriceIds.retainAll(standCostCalcParam.getPruPriceObjIds());
		QFilter filter = new QFilter("id", "in", purPriceIds);
		filter.and(new QFilter("keycol", "in", purMaterialKeyCols));
		Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
		DynamicObjectCollection purPriceObjs = StdCalculateHelper.getPurPriceObjs(filter.toArray());
		AtomicLong totalCount = new AtomicLong();
		for (DynamicObject priceObj : purPriceObjs) {
			String keycol = priceObj.getString("keycol");
			purPriceMap.computeIfAbsent(keycol, p -> new ArrayList<>()).add(priceObj);
			standCostCalcParam.getMaterialPriceRuleMap().put(keycol,
				priceObj.getLong("pricerule"));
			standCostCalcParam.getMaterialPriceIdMap().put(keycol, priceObj.getLong("id"));
		}
		totalCount.addAndGet(purPriceObjs.size());
		write2Log(String.format(
			ResManager.loadKDString("获取物料标准价目表%s个", "StandCostCalculate_22",
				"macc-cad-algox", new Object[0]),
			totalCount.get()));
		return purPriceMap;
	}

	/**
	 * 按替代后的keycol获取采购件标准价，没有替代映射或价格的keycol跳过
	 */
	public Map<String, List<DynamicObject>> getMatKeycolPurPriceMapForDimension(
		List<String> purMaterialKeyCols, Map<String, String> actualKeycolMap) {
		// Only keycols with a substitute are priced; all price rows of the substitute go under the
		// original keycol, and the first row sets its price rule and id. A repeated keycol is
		// handled once. The logged count is the number of substitute keycols found with prices.
		Map<String, List<DynamicObject>> matKeycolActualPurPriceMap =
			getMatKeycolActualPurPriceMap(actualKeycolMap);
		Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
		AtomicLong totalCount = new AtomicLong();
		for (String purMaterialKeyCol : purMaterialKeyCols) {
			if (!actualKeycolMap.containsKey(purMaterialKeyCol)) {
				continue;
			}
			String actualKeycol = actualKeycolMap.get(purMaterialKeyCol);
			if (purPriceMap.containsKey(purMaterialKeyCol)) {
				continue;
			}
			List<DynamicObject> dynamicObjects = matKeycolActualPurPriceMap.get(actualKeycol);
			if (CadEmptyUtils.isEmpty(dynamicObjects)) {
				continue;
			}
			DynamicObject dynamicObject = dynamicObjects.get(0);
			purPriceMap.computeIfAbsent(purMaterialKeyCol, p -> new ArrayList<>())
				.addAll(dynamicObjects);
			standCostCalcParam.getMaterialPriceRuleMap().put(purMaterialKeyCol,
				dynamicObject.getLong("pricerule"));
			standCostCalcParam.getMaterialPriceIdMap().put(purMaterialKeyCol,
				dynamicObject.getLong("id"));
		}
		totalCount.addAndGet(matKeycolActualPurPriceMap.size());
		write2Log(String.format(
			ResManager.loadKDString("获取物料标准价目表%s个", "StandCostCalculate_22",
				"macc-cad-algox", new Object[0]),
			totalCount.get()));
		return purPriceMap;
	}

	/**
	 * Purchase prices for substitute keycols under the current cost type only, keyed by substitute
	 * keycol; no substitutions gives an empty map without a query.
	 */
	public Map<String, List<DynamicObject>> getMatKeycolActualPurPriceMap(
		Map<String, String> actualKeycolMap) {
		Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
		if (CadEmptyUtils.isEmpty(actualKeycolMap)) {
			return purPriceMap;
		}
		List<Long> costTypeIds = new ArrayList<>(2);
		costTypeIds.add(standCostCalcParam.getCostTypeId());
		List<String> keycols = new ArrayList<>(10);
		keycols.addAll(actualKeycolMap.values());
		List<Long> purPriceIds = StdCalculateHelper.getPurPriceIds(costTypeIds, keycols,
			standCostCalcParam.getCalcDate());
		purPriceIds.retainAll(standCostCalcParam.getPruPriceObjIds());
		QFilter filter = new QFilter("id", "in", purPriceIds);
		filter.and(new QFilter("keycol", "in", actualKeycolMap.values()));
		DynamicObjectCollection purPriceObjs = StdCalculateHelper.getPurPriceObjs(filter.toArray());
		for (DynamicObject priceObj : purPriceObjs) {
			String keycol = priceObj.getString("keycol");
			purPriceMap.computeIfAbsent(keycol, p -> new ArrayList<>()).add(priceObj);
		}
		return purPriceMap;

	}

	/**
	 * 获取采购件手动设定的材料成本信息
	 */
	public Map<String, List<DynamicObject>> getMatKeycolPurPriceMapByMatCostInfo(
			List<String> purMaterialKeyCols, Map<String, Long> purMatCostInfoMap) {
		// Material cost records under the history cost type, kept only if their ids are among the
		// parameter's manual entries, grouped by keycol; every keycol found gets the purchase
		// standard-cost price rule. An empty manual map returns an empty result without a query.
		Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
		if (CadEmptyUtils.isEmpty(purMatCostInfoMap)) {
			return purPriceMap;
		}
		List<Long> matCostIds = StdCalculateHelper.getMatCostIds(standCostCalcParam.getHsCostTypeId(),
				purMaterialKeyCols, standCostCalcParam.getCalcDate());
		matCostIds.retainAll(purMatCostInfoMap.values());
		QFilter filter = new QFilter("id", "in", matCostIds);
		filter.and(new QFilter("keycol", "in", purMaterialKeyCols));
		DynamicObjectCollection matCostInfoObjs = StdCalculateHelper.getMatCostInfoObjs(filter.toArray());
		AtomicLong totalCount = new AtomicLong();
		for (DynamicObject matCostInfo : matCostInfoObjs) {
			String keycol = matCostInfo.getString("keycol");
			purPriceMap.computeIfAbsent(keycol, p -> new ArrayList<>()).add(matCostInfo);
			standCostCalcParam.getMaterialPriceRuleMap().put(keycol, PriceRuleConstants.PUR_STDCOST_ID);
			standCostCalcParam.getMaterialPriceIdMap().put(keycol, matCostInfo.getLong("id"));
		}
		totalCount.addAndGet(matCostInfoObjs.size());
		write2Log(String.format(ResManager.loadKDString("获取物料成本信息%s个", "StandCostCalculate_31",
						"macc-cad-algox", new Object[0]),
				totalCount.get()));
		return purPriceMap;
	}


	/**
	 * 按替代后的keycol获取采购件手动设定的材料成本信息
	 */
	public Map<String, List<DynamicObject>> getMatKeycolPurMatCostInfoForDimension(
		List<String> purMaterialKeyCols, Map<String, Long> purMatCostInfoMap,
		Map<String, String> actualKeycolMap) {
		// Same substitution handling as getMatKeycolPurPriceMapForDimension, using the manual
		// material cost records in place of price lists.
		Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
		if (CadEmptyUtils.isEmpty(purMatCostInfoMap)) {
			return purPriceMap;
		}
		Map<String, List<DynamicObject>> matKeycolPurPriceMapByMatCostInfo =
			getMatKeycolPurPriceMapByMatCostInfo(actualKeycolMap, purMatCostInfoMap);
		AtomicLong totalCount = new AtomicLong();
		for (String purMaterialKeyCol : purMaterialKeyCols) {
			if (!actualKeycolMap.containsKey(purMaterialKeyCol)) {
				continue;
			}
			String actualKeycol = actualKeycolMap.get(purMaterialKeyCol);
			if (purPriceMap.containsKey(purMaterialKeyCol)) {
				continue;
			}
			List<DynamicObject> dynamicObjects =
				matKeycolPurPriceMapByMatCostInfo.get(actualKeycol);
			if (CadEmptyUtils.isEmpty(dynamicObjects)) {
				continue;
			}
			DynamicObject dynamicObject = dynamicObjects.get(0);
			purPriceMap.computeIfAbsent(purMaterialKeyCol, p -> new ArrayList<>())
				.addAll(dynamicObjects);
			standCostCalcParam.getMaterialPriceRuleMap().put(purMaterialKeyCol,
				PriceRuleConstants.PUR_STDCOST_ID);
			standCostCalcParam.getMaterialPriceIdMap().put(purMaterialKeyCol,
				dynamicObject.getLong("id"));
		}
		totalCount.addAndGet(matKeycolPurPriceMapByMatCostInfo.size());
		write2Log(String.format(
			ResManager.loadKDString("获取物料成本信息%s个", "StandCostCalculate_31",
				"macc-cad-algox", new Object[0]),
			totalCount.get()));
		return purPriceMap;
	}

	/**
	 * Loads the manual material cost records of all substitute keycols, keyed by substitute
	 * keycol, without touching the parameter's rule and id maps.
	 */
	public Map<String, List<DynamicObject>> getMatKeycolPurPriceMapByMatCostInfo(
		Map<String, String> actualKeycolMap, Map<String, Long> purMatCostInfoMap) {
		Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
		if (CadEmptyUtils.isEmpty(purMatCostInfoMap)) {
			return purPriceMap;
		}
		List<String> keycols = new ArrayList<>(10);
		keycols.addAll(actualKeycolMap.values());
		List<Long> matCostIds = StdCalculateHelper.getMatCostIds(standCostCalcParam.getHsCostTypeId(),
			keycols, standCostCalcParam.getCalcDate());
		matCostIds.retainAll(purMatCostInfoMap.values());
		QFilter filter = new QFilter("id", "in", matCostIds);
		filter.and(new QFilter("keycol", "in", actualKeycolMap.values()));
		DynamicObjectCollection matCostInfoObjs =
			StdCalculateHelper.getMatCostInfoObjs(filter.toArray());
		for (DynamicObject matCostInfo : matCostInfoObjs) {
			String keycol = matCostInfo.getString("keycol");
			purPriceMap.computeIfAbsent(keycol, p -> new ArrayList<>()).add(matCostInfo);
		}
		return purPriceMap;
	}

	// 获取有BOM设置的联副产品的成本
	public Map<String, List<CalculationNodeSubElement>> getByMatKeycolByProdPriceObjMap() {
		// Reads stored simulation results of co/by-products that have their own BOM, for this cost
		// type and task and entry data types 2, 3 and 4, and rebuilds each entry as a row keyed by
		// the product keycol; deductCost matches these against the main product's rows.
		Map<String, List<CalculationNodeSubElement>> map = new HashMap<>(16);
		if (CadEmptyUtils.isEmpty(standCostCalcParam.getCoByProductWithBom())) {
			return map;
		}
		QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
		filter.and(new QFilter("task", "=", standCostCalcParam.getTaskId()));
		filter.and(new QFilter("keycol", "in", standCostCalcParam.getCoByProductWithBom()));
		filter.and(new QFilter("entryentity.datatype", "in", new String[] {"2", "3", "4"}));
		DynamicObjectCollection results = QueryServiceHelper.query(
			"cad_calcsimulationresult",
			"keycol,entryentity.resource resource,entryentity.element element,entryentity.subelement subelement,"
				+ "entryentity.qty qty,entryentity.price price,entryentity.stdprice stdprice,entryentity.submaterial submaterial,"
				+ "entryentity.submatvers submatvers,entryentity.subauxproperty subauxproperty,entryentity.sublot sublot,"
				+ "entryentity.subconfiguredcode subconfiguredcode,entryentity.subtracknumber subtracknumber,"
				+ "entryentity.subproject subproject,entryentity.subkeycol subkeycol,entryentity.subkeycolid subkeycolid,"
				+ "entryentity.activity activity,entryentity.datatype datatype,entryentity.calcbasis calcbasis",
			filter.toArray());
		for (DynamicObject result : results) {
			CalculationNodeSubElement calculationNodeSubElement = new CalculationNodeSubElement();
			Material material = new Material();
			material.setMaterialId(result.getLong("submaterial"));
			material.setMaterialVer(result.getLong("submatvers"));
			material.setAffectPrice(true);
			material.setIsuseauxpty(true);
			material.setMaterialAuxPropId(result.getLong("subauxproperty"));
			material.setConfiguredcode(result.getLong("subconfiguredcode"));
			material.setTracknumber(result.getLong("subtracknumber"));
			material.setProject(result.getLong("subproject"));
			material.setLot(result.getString("sublot"));
			material.setKeycol();
			calculationNodeSubElement.setMaterial(material);
			calculationNodeSubElement.setElement(result.getLong("element"));
			calculationNodeSubElement.setSubElement(result.getLong("subelement"));
			calculationNodeSubElement.setResourceId(result.getLong("resource"));
			calculationNodeSubElement.setQty(result.getBigDecimal("qty"));
			calculationNodeSubElement.setPrice(result.getBigDecimal("price"));
			// Cost comes from stdprice and the row type is parsed from the entry's data type.
			calculationNodeSubElement.setCost(result.getBigDecimal("stdprice"));
			calculationNodeSubElement.setActivityId(result.getLong("activity"));
			calculationNodeSubElement.setType(Integer.parseInt(result.getString("datatype")));
			calculationNodeSubElement.setCalcbasis(result.getString("calcbasis"));
			map.computeIfAbsent(result.getString("keycol"), p -> new ArrayList<>())
				.add(calculationNodeSubElement);
		}

		write2Log(String.format(
			ResManager.loadKDString("获取有BOM设置的联副产品的成本%s个", "StandCostCalculate_23",
				"macc-cad-algox", new Object[0]),
			map.keySet()));
		return map;
	}

	/**
	 * 从联副产主产品出发，遍历副产品，获取对应副产品的标准价的成本
	 *
	 * @return 主产品标识 - 联副产品成本
	 */
	public Map<String, List<CalculationNodeSubElement>> getMatKeycolAndByProdPurPriceObjMap() {
		// For each main product, builds type-2 rows from the purchase prices of its
		// co/by-products: gathers all their keycols, queries allowed purchase price ids with
		// quantity fixed at 1 and price copied into cost, groups by keycol, then copies the rows
		// under each main product. Co-products with no price are skipped.
		Map<String, List<CalculationNodeSubElement>> map = new HashMap<>(16);
		if (CadEmptyUtils.isEmpty(standCostCalcParam.getMainAndCoByProductWithPurPriceMap())) {
			return map;
		}
		Map<String, Map<String, BigDecimal>> mainAndCoByProductWithPurPriceMap =
			standCostCalcParam.getMainAndCoByProductWithPurPriceMap();
		Set<String> byProducts = new HashSet<>(10);
		// 获取所有的联副产品的物料标识
		for (Map.Entry<String, Map<String, BigDecimal>> entry : mainAndCoByProductWithPurPriceMap
			.entrySet()) {
			Map<String, BigDecimal> value = entry.getValue();
			byProducts.addAll(value.keySet());
		}
		int calcPurPriceBatchSize =
			CadBgParamUtils.getCadParamForInt("calcPurPriceBatchSize", 200000);
		DynamicObjectCollection purResults = new DynamicObjectCollection();
		// Each query's id list holds at most calcPurPriceBatchSize ids, 200000 unless configured
		// otherwise.
		for (List<Long> pruPriceObjIds : Lists.partition(standCostCalcParam.getPruPriceObjIds(),
				calcPurPriceBatchSize)) {
			QFilter filter = new QFilter("id", "in", pruPriceObjIds);
			filter.and(new QFilter("keycol", "in", byProducts));
			DynamicObjectCollection purResultObjs = QueryServiceHelper.query(
				"cad_purprices",
				"keycol,0L resource,entryentity.element element,entryentity.subelement subelement,"
					+ "1L qty,entryentity.price price,entryentity.price stdprice,material submaterial,"
					+ "matversion submatvers,auxpty subauxproperty,lot sublot,"
					+ "configuredcode subconfiguredcode,tracknumber subtracknumber,"
					+ "project subproject,keycol subkeycol,keycolid subkeycolid,0L activity,' ' datatype,' ' calcbasis",
				filter.toArray());
			if (!CadEmptyUtils.isEmpty(purResultObjs)) {
				purResults.addAll(purResultObjs);
			}
		}
		// 转成keycol - 采购件标准价
		Map<String, List<DynamicObject>> purPriceObjMap = new HashMap<>(16);
		for (DynamicObject purPrice : purResults) {
			String keycol = purPrice.getString("keycol");
			purPriceObjMap.computeIfAbsent(keycol, p -> new ArrayList<>()).add(purPrice);
		}
		// 按主产品汇总联副产品的标准价成本
		for (Map.Entry<String, Map<String, BigDecimal>> entry : mainAndCoByProductWithPurPriceMap
			.entrySet()) {
			String key = entry.getKey();
			Map<String, BigDecimal> values = entry.getValue();
			// 获取联副产品的标准价
			for (Map.Entry<String, BigDecimal> value : values.entrySet()) {
				String purkey = value.getKey();
				List<DynamicObject> results = purPriceObjMap.get(purkey);
				if (CadEmptyUtils.isEmpty(results)) {
					continue;
				}
				for (DynamicObject result : results) {
					CalculationNodeSubElement calculationNodeSubElement =
						new CalculationNodeSubElement();
					Material material = new Material();
					material.setMaterialId(result.getLong("submaterial"));
					material.setMaterialVer(result.getLong("submatvers"));
					material.setAffectPrice(true);
					material.setIsuseauxpty(true);
					material.setMaterialAuxPropId(result.getLong("subauxproperty"));
					material.setConfiguredcode(result.getLong("subconfiguredcode"));
					material.setTracknumber(result.getLong("subtracknumber"));
					material.setProject(result.getLong("subproject"));
					material.setLot(result.getString("sublot"));
					material.setKeycol();
					calculationNodeSubElement.setMaterial(material);
					calculationNodeSubElement.setElement(result.getLong("element"));
					calculationNodeSubElement.setSubElement(result.getLong("subelement"));
					calculationNodeSubElement.setResourceId(result.getLong("resource"));
					calculationNodeSubElement.setQty(result.getBigDecimal("qty"));
					calculationNodeSubElement.setPrice(result.getBigDecimal("price"));
					calculationNodeSubElement.setCost(result.getBigDecimal("stdprice"));
					calculationNodeSubElement.setActivityId(result.getLong("activity"));
					calculationNodeSubElement.setType(2);
					calculationNodeSubElement.setCalcbasis(result.getString("calcbasis"));

					map.computeIfAbsent(key, p -> new ArrayList<>()).add(calculationNodeSubElement);
				}
			}
		}
		write2Log(String.format(ResManager.loadKDString("获取从外购取价的副产品的成本%s个",
						"StandCostCalculate_24", "macc-cad-algox", new Object[0]),
				map.keySet()));
		return map;
	}

	/**
	 * Distinct material ids of all tree nodes.
	 */
	private Set<Long> getTreeAllMatIds() {
		return getTree().getNodeList().stream().map(item -> item.getMaterial().getMaterialId())
			.collect(Collectors.toSet());
	}

	/**
	 * Distinct keycols of all tree nodes.
	 */
	private Set<String> getTreeAllMats() {
		return getTree().getNodeList().stream().map(item -> item.getMaterial().getKeycol())
			.collect(Collectors.toSet());
	}

	/**
	 * Takes the part of each assembly's route key before the first "@" as a router id, loads this
	 * cost type and task's route cost rows for those routers, and hands them to processRouteCost
	 * grouped by router, resource material and resource aux property. With no router id it returns
	 * without setting anything.
	 */
	private void prepareProcessRouterCost(List<String> selfMaterialKeyCols) {

		List<Long> processRouteIds = new ArrayList<>(10);
		for (String mat : selfMaterialKeyCols) {
			String processRouteKey = processRouteCost.findProcessRoute(mat);
			String[] split = processRouteKey.split("@");
			if (CadEmptyUtils.isEmpty(split)) {
				continue;
			}
			// A key whose part before "@" is not a number makes Long.valueOf throw
			// NumberFormatException.
			processRouteIds.add(Long.valueOf(split[0]));
		}
		if (CadEmptyUtils.isEmpty(processRouteIds)) {
			return;
		}
		String selectFields =
			"router,resource,element,subelement,qty,price,cost,activity,calcbasis,resourcetype,"
				+ "workcenter,operation,operationdesc,material,auxpty";
		QFilter processRouteIdFilter = new QFilter("router", "in", processRouteIds);
		QFilter costTypeFilter = new QFilter("costtype", "=",
			standCostCalcParam.getCostTypeId());
		costTypeFilter.and(new QFilter("task", "=", standCostCalcParam.getTaskId()));

		DataSet rows = QueryServiceHelper.queryDataSet(
			"kd.macc.cad.algox.function.StandCostCalculate.prepareProcessRouterCost",
			"cad_calprocessroutecost", selectFields,
			new QFilter[] {costTypeFilter, processRouteIdFilter}, null);
		Map<String, List<CalculationNodeSubElement>> routeKeyAndCostMap = new HashMap<>(16);
		try {
			for (Row row : rows) {
				Long routerId = row.getLong("router");
				Long resourceId = row.getLong("resource");
				Long elementId = row.getLong("element");
				Long subElementId = row.getLong("subelement");
				BigDecimal qty = row.getBigDecimal("qty");
				BigDecimal price = row.getBigDecimal("price");
				BigDecimal cost = row.getBigDecimal("cost");
				Long activityId = row.getLong("activity");
				String calcBasis = row.getString("calcbasis");
				String resourceType = row.getString("resourcetype");
				CalculationNodeSubElement calculationNodeSubElement = new CalculationNodeSubElement();
				calculationNodeSubElement.setResourceId(resourceId);
				calculationNodeSubElement.setElement(elementId);
				calculationNodeSubElement.setSubElement(subElementId);
				calculationNodeSubElement.setQty(qty);
				calculationNodeSubElement.setPrice(price);
				calculationNodeSubElement.setCost(cost);
				calculationNodeSubElement.setActivityId(activityId);
				calculationNodeSubElement.setCalcbasis(calcBasis);
				calculationNodeSubElement.setResourceType(resourceType);
				calculationNodeSubElement.setResWorkCenterId(row.getLong("workcenter"));
				calculationNodeSubElement.setOperationId(row.getLong("operation"));
				calculationNodeSubElement.setOperationDesc(row.getString("operationdesc"));
				calculationNodeSubElement.setResMaterialId(row.getLong("material"));
				calculationNodeSubElement.setResMaterialAuxptyId(row.getLong("auxpty"));

				// Rows of one router are split further by the resource material and aux property they
				// belong to.
				String key = routerId + "@" + calculationNodeSubElement.getResMaterialId() + "@"
					+ calculationNodeSubElement.getResMaterialAuxptyId();

				List<CalculationNodeSubElement> subElements = routeKeyAndCostMap.get(key);
				if (subElements == null) {
					subElements = new ArrayList<>(10);
					routeKeyAndCostMap.put(key, subElements);
				}
				subElements.add(calculationNodeSubElement);
			}
		} finally {
			rows.close();
		}
		processRouteCost.setProcessRouteCost(routeKeyAndCostMap);
	}

	/**
	 * 获取所有的keycol的物料id，并按照物料id进行分组
	 */
	private Map<Long, List<DynamicObject>> getMaterialKeyColObjMap(List<String> keyCols) {
		// Looks up keycol records with material, version, aux property and other dimensions,
		// grouped by material id, the form getDimensionByMatIds and getActualKeycolMap take.
		QFilter filter = new QFilter("keycol", "in", keyCols);
		DynamicObjectCollection dyKeyCols = QueryServiceHelper.query(
			"cad_keycol",
			"keycol,material,matvers,auxproperty assist,project,tracknumber,configuredcode,lot",
			new QFilter[] {filter});
		Map<Long, List<DynamicObject>> materialKeyColObjMap = new HashMap<>(16);
		for (DynamicObject dyKeyCol : dyKeyCols) {
			materialKeyColObjMap
				.computeIfAbsent(dyKeyCol.getLong("material"), p -> new ArrayList<>())
				.add(dyKeyCol);
		}
		return materialKeyColObjMap;
	}


}
