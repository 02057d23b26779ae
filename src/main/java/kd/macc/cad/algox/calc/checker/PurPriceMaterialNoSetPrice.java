/*
 * Reports keycols that should be costed from the purchase price list but match neither a purchase
 * price object nor a material cost record. doCheck collects purchase-priced BOM keycols plus the
 * parameter's extra purchase materials. It translates each one to an actual keycol using the
 * material dimensions of the parameter's cost type, found through cad_keycol rows grouped by
 * material. The set is then narrowed in two passes: against purchase price objects in
 * getPurPriceSetting, then against material cost info in getPurPriceSettingKeyCols. Each BOM
 * material row of what remains becomes a localized "no valid cost obtained" detail, and any detail
 * fails the check.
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

/**
 *	需要取采购价的材料，未匹配到采购价目表
 *
 */
public class PurPriceMaterialNoSetPrice extends AbstractSingleCalcCheckAction {
	
	private static final Log logger=LogFactory.getLog(PurPriceMaterialNoSetPrice.class);
	
    @Override
    public void doCheck() {
    	CalcCheckContext context = getContext();
    	// Without the standard-cost parameter the check ends with no details and leaves the pass
    	// flag untouched.
    	if (context.getParams().get("standCostCalcParam") == null) {
			return;
		}
    	StandCostCalcParam standCostCalcParam =
                (StandCostCalcParam)getContext().getParams().get("standCostCalcParam");
        List<ConfigBomInfo> configBomInfoList = standCostCalcParam.getConfigBomInfoList(); 
        Set<String> purKeycols = new HashSet<>(10);
        // 配置物料用关键字定位BOM
   		Map<String, Set<Long>> configBomKeycolPidsMap=new HashMap<>(16);
   		Map<Long, ConfigBomInfo> idConfigBomMap=new HashMap<>(16);
      	  // Every keycol gets a parent-id set, possibly empty, and rows with pid 0 are also kept
      	  // by id. Both maps are used only by the current-level lookup further down.
      	  for (ConfigBomInfo configBomInfo : configBomInfoList) {
            if(configBomInfo.isPurPrice()) {
            	purKeycols.add(configBomInfo.getKeycol());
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
      	  // Extra purchase materials from the parameter join the set, and duplicates collapse.
      	  purKeycols.addAll(standCostCalcParam.getCalcPurMaterials()); 
      	logger.info("standCostCalcParam.getPruPriceObjIds():{}",standCostCalcParam.getPruPriceObjIds());  
    	// The keycols become cad_keycol rows grouped by material, so dimensions are fetched only
    	// for materials that are actually involved.
    	Map<Long, List<DynamicObject>> materialKeyColObjMap = getMaterialKeyColObjMap(
				new ArrayList<>(purKeycols));
        Map<Long, DynamicObject> dimensionByMatIds = MatDimensionHelper.getDimensionByMatIds(standCostCalcParam.getCostTypeId(), 
        		materialKeyColObjMap.keySet());
        // actualKeycolMap maps each collected keycol to the keycol used for price lookup. Only its
        // values are queried, so the comparison below must use the mapped key, not the original.
        Map<String, String> actualKeycolMap = BomRuleSettingStdCalcHelper.getActualKeycolMap(materialKeyColObjMap, dimensionByMatIds);
        logger.info("considerCalcDimen1 actualKeycolMap:{},{},{}",actualKeycolMap,actualKeycolMap.keySet(),actualKeycolMap.values());
        Set<String> purPriceKeycols = getPurPriceSetting(standCostCalcParam.getPruPriceObjIds(), 
        		new HashSet<>(actualKeycolMap.values()));
        logger.info("considerCalcDimen1 purPriceKeycols:{}",purPriceKeycols);
        Set<String> nofoundKeycols = Sets.newHashSetWithExpectedSize(8);
        for(String purKeycol:purKeycols) {
        	// Example: purKeycols {K1,K2} mapping to {A1,A2}, with the price list returning {A1},
        	// leaves only A2. The mapped key is stored, so two keycols sharing one actual keycol
        	// yield a single entry.
        	String actualKey = actualKeycolMap.get(purKeycol);
        	if (purPriceKeycols.contains(actualKey)) {
				continue;
			}
        	nofoundKeycols.add(actualKey);
        }
        if (CadEmptyUtils.isEmpty(nofoundKeycols)) {
			return;
		}
        //成本域是否已取
        Set<String> purMatCostInfoKeyCols = getPurPriceSettingKeyCols(standCostCalcParam.getPurMatCostInfoMap(),nofoundKeycols);
        nofoundKeycols.removeAll(purMatCostInfoKeyCols);//若是已经找到则不做处理
        // Only keycols missing from both the price list and the material cost info reach the BOM
        // lookup.
        if (nofoundKeycols.isEmpty()) {
			return;
		}
        // BOM rows are fetched by the remaining actual keycols, so messages name the materials
        // behind those keys.
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(nofoundKeycols);
        
        Set<Long> auxptyIds = new HashSet<>(16);
        // The copy is drained first to gather auxiliary-property ids for one batch lookup, and the
        // original data set is kept for the message loop.
        DataSet cpDataSet=bomMatDataSetByKeyCol.copy();
        while(cpDataSet.hasNext()) {
        	Row row = cpDataSet.next();
        	Long auxpty = row.getLong("auxproperty");
        	if(!CadEmptyUtils.isEmpty(auxpty)){
        		auxptyIds.add(auxpty);
        	}
        }
        cpDataSet.close();
        Map<Long,String> auxptyMap=new HashMap<>(16);
        Map<String,String> typeNameMap=new HashMap<>(16);
        Map<Long,String> auxpValueMap=new HashMap<>(16);
        // Fills the maps in place. auxptyMap gives JSON text per auxiliary-property id,
        // typeNameMap gives a label per JSON key, and auxpValueMap gives text per value id.
        BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);
        while (bomMatDataSetByKeyCol.hasNext()) {
        	Row row = bomMatDataSetByKeyCol.next();
            String keycol = row.getString("keycol");
            Long material=row.getLong("material");
            Long auxpropId =row.getLong("auxproperty");
            Long configuredCode =row.getLong("configuredcode");
            if (CadEmptyUtils.isEmpty(material)) {
                continue;
            }

            String error = "";
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            
            // The message shape depends on which of auxiliary property and configured code are
            // present, from both to neither.
            if(!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredCode)){
            	String auxValueStr=auxptyMap.get(auxpropId);
            	JSONObject value=(JSONObject) JSON.parse(auxValueStr);
            	// If no JSON text is stored for the auxiliary property, parsing yields null and
            	// the row produces no detail.
            	if(value==null) {
            		continue;
            	}
        	    StringBuilder  auxStr = new StringBuilder();
        	    // Each entry appends "label:text;". For example, {"a":"7","b":"9"} gives
        	    // "A:X;B:Y;", and the substring below cuts it at the last ';' to "A:X;B:Y".
        	    for (Map.Entry<String, Object> val : value.entrySet()) {
        	    	auxStr.append(typeNameMap.get(val.getKey()))
        	    	.append(':').append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
        	    }
        	    error = String.format(ResManager
                        .loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s】，未获取到有效成本。",
                        		"PurPriceMaterialNoSetPrice_5", "macc-cad-algox", new Object[0]),
                        new Object[] {row.getString("matnumber"),row.getString("matname"),auxStr.toString().substring(0,auxStr.toString().lastIndexOf(";")), row.getString("configuredcodenum")});
            }else if(!CadEmptyUtils.isEmpty(auxpropId)){
            	String auxValueStr=auxptyMap.get(auxpropId);
            	JSONObject value=(JSONObject) JSON.parse(auxValueStr);
            	if(value==null) {
            		continue;
            	}
        	    StringBuilder  auxStr = new StringBuilder();
        	    for (Map.Entry<String, Object> val : value.entrySet()) {
        	    	auxStr.append(typeNameMap.get(val.getKey()))
        	    	.append(':').append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
        	    }
        	    error = String.format(ResManager
                        .loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性：%3$s】，未获取到有效成本。",
                        		"PurPriceMaterialNoSetPrice_6", "macc-cad-algox", new Object[0]),
                        new Object[] {row.getString("matnumber"),row.getString("matname"),auxStr.toString().substring(0,auxStr.toString().lastIndexOf(";"))});
            }
            else if(!CadEmptyUtils.isEmpty(configuredCode)){
            	error = String.format(ResManager
                        .loadKDString("物料【编号：%1$s；名称：%2$s；配置号：%3$s】，未获取到有效成本。",
                        		"PurPriceMaterialNoSetPrice_7", "macc-cad-algox", new Object[0]),
                        new Object[] {row.getString("matnumber"),row.getString("matname"), row.getString("configuredcodenum")});
            }else{
            	error = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s】，未获取到有效成本。",
                		"PurPriceMaterialNoSetPrice_8", "macc-cad-algox", new Object[0]),
                        new Object[] {row.getString("matnumber"),row.getString("matname")});
            }
            detailinfo.setCheckDetailResult(error);
            this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);
          	//当前层次计算时，寻找失败物料的最顶阶成品
            if(standCostCalcParam.isCalcCurLevel()){
            	StringBuilder path = new StringBuilder();//用于报错的实体显示 endkeycol:最末阶成品keycol
            	StringBuilder tempPath=new StringBuilder(keycol);//最末阶成品查找方向 拿失败的keycol往上找到最末阶成品
				// In current-level calculation, the failing keycol, both maps built at the start
				// and the context's failed-product keycols are handed to the helper. path starts
				// empty and tempPath starts with this keycol.
				StandCalcCheckHelper.getCalcTopLevelMat(keycol,
						configBomKeycolPidsMap, idConfigBomMap,getContext().getFailProductKeycols(),path,tempPath );
            }
        }
        bomMatDataSetByKeyCol.close();
        logger.info("considerCalcDimen1 purMatCostInfoKeyCols:{}",purMatCostInfoKeyCols);
        purPriceKeycols.addAll(purMatCostInfoKeyCols);
        // A non-empty detail list sets the localized "view details" summary and marks the check as
        // not passed.
        if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        String result = ResManager.loadKDString("查看详情",
        		"PurPriceMaterialNoSetPrice_4", "macc-cad-algox", new Object[0]);
        getSingleCheckContext().setCheckResult(result);
       
        getSingleCheckContext().setPass(false);
    }
    /**
     * Queries the ids in batches of at most 200000 with the same keycol filter each time, and the
     * results are unioned into one set. An empty id list runs no query and returns an empty set.
     */
    private Set<String> getPurPriceSetting(List<Long> purPriceObjIds,Set<String> purPriceKeyCols){
    	Set<String> purPriceKeycols = Sets.newHashSet();
    	for(List<Long> purPriceObjIdList: Lists.partition(purPriceObjIds, 200000)){
    		QFilter filter = new QFilter("id", "in",purPriceObjIdList);
            filter.and(new QFilter("keycol", "in", purPriceKeyCols));
            DynamicObjectCollection purPriceObjs = StdCalculateHelper.getPurPriceObjsOnlyKeycol(filter.toArray());
            for (DynamicObject priceObj:purPriceObjs) {
            	String keycol = priceObj.getString("keycol");
            	purPriceKeycols.add(keycol);
            }
    	}
    	return purPriceKeycols;
    }
    /**
     * Ids come from the map's values, deduplicated through a set. Results are limited to keycols
     * still unfound, and one query returns the keycols that material cost info already covers.
     */
    private Set<String> getPurPriceSettingKeyCols(Map<String,Long> purMatCostInfoMap,Set<String> notFoundSet){
    	Set<String> purPriceKeycols = Sets.newHashSet();
    	QFilter filter=new QFilter("id", "in", Sets.newHashSet(purMatCostInfoMap.values()));
        filter.and(new QFilter("keycol", "in", notFoundSet));
    	DynamicObjectCollection purPriceObjs = StdCalculateHelper.getMatCostInfoObjsOnlyKeycol(filter.toArray());
    	for (DynamicObject priceObj:purPriceObjs) {
    		String keycol = priceObj.getString("keycol");
    		purPriceKeycols.add(keycol);
    	}
    	return purPriceKeycols;
    }
    /**
     * Loads cad_keycol rows for the given keycols, with auxproperty selected under the alias
     * assist. Rows are grouped by material, so a material with several keycols gets several rows
     * in its list. The map's keys are the material ids passed to the dimension lookup.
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
