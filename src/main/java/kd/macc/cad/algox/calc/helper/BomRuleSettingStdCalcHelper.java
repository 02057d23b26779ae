/*
 * Selects BOMs and process routes for a standard-cost roll-up, then turns the chosen routes into
 * resource ids, outsourcing flags and per-organization cost types for the calculation. BOM lookups
 * either rank enabled, audited BOMs by the rule setting's filter and sort fields or take them from
 * production versions. Results are keyed as material@auxproperty@configuredcode. The rule-driven
 * lookups drop materials whose selected manufacturing info has attribute 10040. The keycol walkers
 * climb from specified materials to their topmost parents and descend again to every component, so
 * a later re-query keeps only BOMs inside that tree. Route lookups combine standard and
 * production-version routes in the order the route rule's priority asks for, and dealRoute writes
 * what it finds into the shared StandCostCalcParam.
 */
package kd.macc.cad.algox.calc.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.algox.calc.pojo.CostProcessRouteDyo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.DataSetUtils;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Stateless static helper apart from the logger; the StandCostCalcParam passed in carries shared
 * results between calls, since this class adds to or replaces its bomIdSet, keycols,
 * processSeqOutSourceMap and proOrgCostTypeMap.
 */
public class BomRuleSettingStdCalcHelper {

    private static final Log logger = LogFactory.getLog(BomRuleSettingStdCalcHelper.class);

    /**
     * 获取所有BOM值的物料BOM id多Map(有重复校验)
     *
     * @param entity
     * @param bomRuleSettingObj
     * @param productOrgs
     * @param standCostCalcParam
     * @param notQueryBomIdMap
     * @return
     */
    public static Map<String, Long> getMatBomIdMap(String entity, DynamicObject bomRuleSettingObj,
                                                   Set<Long> productOrgs, StandCostCalcParam standCostCalcParam, Map<String, Long> notQueryBomIdMap) {
        // Returns a map from material@auxproperty@configuredcode to one BOM id of the given
        // entity, chosen by the rule setting's filter and sort order. BOM ids this call picks
        // itself are also added to standCostCalcParam's bomIdSet when the param is non-null. A
        // null rule setting gives an empty map.
        Map<String, Long> matBomIdMap = new HashMap<>(16);
        if (bomRuleSettingObj == null)
            return matBomIdMap;
        // filter_tag holds a serialized FilterCondition. Only when it has at least one filter row
        // is it turned into a QFilter against the entity's metadata, so an empty condition adds no
        // restriction.
        String filterStr = bomRuleSettingObj.getString("filter_tag");
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        List<QFilter> filterList = new ArrayList<>(10);
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {// 指定条件
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entity);
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            filterBuilder.buildFilter();
            filterList.add(filterBuilder.getQFilter());
        }
        // 1、组织属性过滤
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(productOrgs), entity);
        filterList.add(orgFilter);
        // 2.启用
        filterList.add(new QFilter("enable", QCP.equals, "1"));
        // 3.已审核状态
        filterList.add(new QFilter("status", QCP.equals, "C"));

        // 过滤已选中BOM,不用查询
        if (!CadEmptyUtils.isEmpty(notQueryBomIdMap)) {
            // BOMs already chosen by an earlier lookup are left out of the query and copied into
            // the result first. The loop below never overwrites an existing key, so on a key
            // collision the pre-chosen id wins.
            filterList.add(new QFilter("id", QCP.not_in, notQueryBomIdMap.values()));
            matBomIdMap.putAll(notQueryBomIdMap);
        }

        DynamicObjectCollection entryEntitys = bomRuleSettingObj.getDynamicObjectCollection("entryentity");
        StringBuilder orderStr = new StringBuilder();
        // 控制策略
        orderStr.append("ctrlstrategy desc");
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject dynamicObject = entryEntitys.get(i);
            String srcfield = dynamicObject.getString("srcfield");
            String sequence = dynamicObject.getString("sequence");
            if (!CadEmptyUtils.isEmpty(srcfield)) {
                if (CadEmptyUtils.isEmpty(orderStr.toString())) {
                    orderStr.append(srcfield);
                    orderStr.append(" ");
                    orderStr.append(sequence);
                } else {
                    orderStr.append(",");
                    orderStr.append(srcfield);
                    orderStr.append(" ");
                    orderStr.append(sequence);
                }
            }
        }
        // 4.获取物料,bom
        String matFields = "material.masterid material";
        // For pdm_mftbom the material is read as material.masterid.masterid, for other entities as
        // material.masterid. Both are aliased to material so the key and the purchased-material
        // check below read one column name.
        if ("pdm_mftbom".equals(entity)) {
            matFields = "material.masterid.masterid material";
        }

        DataSet bomDataSet = QueryServiceHelper.queryDataSet("getMatBomIdMap", entity, "id,auxproperty,configuredcode," + matFields, filterList.toArray(new QFilter[0]), orderStr.toString());
        // Iterating a DataSet consumes it, so a copy is walked to collect material ids while
        // bomDataSet is kept for the keyed pass below.
        DataSet copy = bomDataSet.copy();
        Set<Long> matIds = new HashSet<>(10);
        while (copy.hasNext()) {
            Row row = copy.next();
            Long material = row.getLong("material");
            if (!CadEmptyUtils.isEmpty(material))
                matIds.add(material);
        }
        // Materials whose selected manufacturing-info record has attribute 10040 (purchased, per
        // the log text) are gathered once here and skipped in the loop, so their BOMs never enter
        // the map.
        Set<Long> purMatIdsByProduceInfo = getPurMatIdsByProduceInfo(productOrgs, matIds);
        Set<Long> bomIds = new HashSet<>(200);
        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            // A row without a material cannot form a key and is skipped.
            if (row == null || row.get("material") == null)
                continue;
            long material = row.getLong("material");
            if (purMatIdsByProduceInfo.contains(material)) {
                logger.info("物料id：{},对应BOM为外购物料的BOM，排除。", material);
                continue;
            }
            long auxproperty = row.getLong("auxproperty");
            long configuredcode = row.getLong("configuredcode");
            // Key example: material 1001, auxproperty 0, configuredcode 0 gives "1001@0@0". Rows
            // arrive in priority order, so the first row per key is kept and later rows for the
            // same key are ignored.
            String key = material + "@" + auxproperty + "@" + configuredcode;
            if (matBomIdMap.containsKey(key))
                continue;
            matBomIdMap.put(key, row.getLong("id"));
            bomIds.add(row.getLong("id"));
        }
        // Only ids chosen in this call are added. Ids carried in from notQueryBomIdMap are in the
        // returned map but are not added to this set.
        if (standCostCalcParam != null) {
            standCostCalcParam.getBomIdSet().addAll(bomIds);
        }
        purMatIdsByProduceInfo.clear();
        return matBomIdMap;
    }


    /**
     * 获取所有BOM值的物料BOM id多Map(有重复校验)
     *
     * @param entity
     * @param bomRuleSettingObj
     * @param productOrgs
     * @param notQueryBomIdMap
     * @return
     */
    public static Map<String, Long> getMatBomIdMap(String entity, DynamicObject bomRuleSettingObj,
                                                   Set<Long> productOrgs, Map<String, Long> notQueryBomIdMap) {
        // Same selection as the overload that takes StandCostCalcParam: filters, ordering,
        // purchased-material exclusion and first-row-per-key choice match. No BOM ids are recorded
        // anywhere, so the returned map is the only output.
        Map<String, Long> matBomIdMap = new HashMap<>(16);
        if (bomRuleSettingObj == null)
            return matBomIdMap;
        String filterStr = bomRuleSettingObj.getString("filter_tag");
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        List<QFilter> filterList = new ArrayList<>(10);
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {// 指定条件
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entity);
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            filterBuilder.buildFilter();
            filterList.add(filterBuilder.getQFilter());
        }
        // 1、组织属性过滤
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(productOrgs), entity);
        filterList.add(orgFilter);
        // 2.启用
        filterList.add(new QFilter("enable", QCP.equals, "1"));
        // 3.已审核状态
        filterList.add(new QFilter("status", QCP.equals, "C"));

        // 过滤已选中BOM,不用查询
        if (!CadEmptyUtils.isEmpty(notQueryBomIdMap)) {
            // As in the other overload, seeded ids are not queried again and take precedence over
            // queried rows with the same key.
            filterList.add(new QFilter("id", QCP.not_in, notQueryBomIdMap.values()));
            matBomIdMap.putAll(notQueryBomIdMap);
        }

        DynamicObjectCollection entryEntitys = bomRuleSettingObj.getDynamicObjectCollection("entryentity");
        StringBuilder orderStr = new StringBuilder();
        // 控制策略
        orderStr.append("ctrlstrategy desc");
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject dynamicObject = entryEntitys.get(i);
            String srcfield = dynamicObject.getString("srcfield");
            String sequence = dynamicObject.getString("sequence");
            if (!CadEmptyUtils.isEmpty(srcfield)) {
                if (CadEmptyUtils.isEmpty(orderStr.toString())) {
                    orderStr.append(srcfield);
                    orderStr.append(" ");
                    orderStr.append(sequence);
                } else {
                    orderStr.append(",");
                    orderStr.append(srcfield);
                    orderStr.append(" ");
                    orderStr.append(sequence);
                }
            }
        }
        // 4.获取物料,bom
        String matFields = "material.masterid material";
        if ("pdm_mftbom".equals(entity)) {
            matFields = "material.masterid.masterid material";
        }

        // The selected columns and the material alias follow the entity in the same way as the
        // other overload, so keys from both overloads are comparable.
        DataSet bomDataSet = QueryServiceHelper.queryDataSet("getMatBomIdMap", entity, "id,auxproperty,configuredcode," + matFields, filterList.toArray(new QFilter[0]), orderStr.toString());
        DataSet copy = bomDataSet.copy();
        Set<Long> matIds = new HashSet<>(10);
        while (copy.hasNext()) {
            Row row = copy.next();
            Long material = row.getLong("material");
            if (!CadEmptyUtils.isEmpty(material))
                matIds.add(material);
        }
        Set<Long> purMatIdsByProduceInfo = getPurMatIdsByProduceInfo(productOrgs, matIds);
        // 构建多重map,比较每个物料
        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            if (row == null || row.get("material") == null)
                continue;
            long material = row.getLong("material");
            if (purMatIdsByProduceInfo.contains(material)) {
                logger.info("物料id：{},对应BOM为外购物料的BOM，排除。", material);
                continue;
            }
            long auxproperty = row.getLong("auxproperty");
            long configuredcode = row.getLong("configuredcode");
            String key = material + "@" + auxproperty + "@" + configuredcode;
            if (matBomIdMap.containsKey(key))
                continue;
            matBomIdMap.put(key, row.getLong("id"));
        }
        purMatIdsByProduceInfo.clear();
        return matBomIdMap;
    }

    /**
     * 生产版本获取BOM(有重复校验)
     *
     * @param bomRuleSettingObj
     * @param productOrgs
     * @param standCostCalcParam
     * @param notQueryBomIdMap
     * @return
     */
    public static Map<String, Long> getMatProduceVerBomIdMap(DynamicObject bomRuleSettingObj, Set<Long> productOrgs, StandCostCalcParam standCostCalcParam, Map<String, Long> notQueryBomIdMap) {
        // Picks one BOM per material from production versions (pdm_manuversion) that are enabled,
        // audited and valid on the calculation date. Results are keyed material@0@0, so auxiliary
        // property and configured code never split a material. standCostCalcParam must be non-null
        // because its calculation date is read below.
        Map<String, Long> matBomIdMap = new HashMap<>(16);
        if (bomRuleSettingObj == null)
            return matBomIdMap;
        // 3.获取物料,bom
        List<QFilter> filterList = new ArrayList<>(10);
        // 1、组织属性过滤
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(productOrgs), "pdm_manuversion");
        filterList.add(orgFilter);
        // 2.启用
        filterList.add(new QFilter("enable", QCP.equals, "1"));
        // 3.已审核状态
        filterList.add(new QFilter("status", QCP.equals, "C"));
        // 4.获取当前期间
        String dateStr = DateUtils.formatDate(standCostCalcParam.getCalcDate(), null);
        Date date = DateUtils.parseShortDate(dateStr);
        // 添加期间数据过滤
        QFilter q1 = new QFilter("begindate", QCP.less_than_or_equals, date);
        q1.and(new QFilter("enddate", QCP.large_than, date));
        filterList.add(q1);
        // 过滤已选中BOM,不用查询
        if (!CadEmptyUtils.isEmpty(notQueryBomIdMap)) {
            // Exclusion is on the version's bom field rather than its own id, because the seeded
            // map values are BOM ids.
            filterList.add(new QFilter("bom", QCP.not_in, notQueryBomIdMap.values()));
            matBomIdMap.putAll(notQueryBomIdMap);
        }
        // Versions are requested newest audit first, and the keyed loop keeps the first row per
        // material.
        DataSet bomDataSet = QueryServiceHelper.queryDataSet("getMatProduceVersionBomIdMap", "pdm_manuversion", "id,material.masterid material,unit,bom,beginqty,endqty", filterList.toArray(new QFilter[0]), "audittime desc");
        DataSet measureUnitDataSet = QueryServiceHelper.queryDataSet("getMatProduceVersionBomIdMap", "bd_multimeasureunit", "materialid,measureunitid,denominator,numerator,precision", null, null);
        // Left-joins each version to its material's multi-measure-unit conversions on material and
        // unit. A version whose unit has no conversion row gets a null denominator and is treated
        // as being in the base unit.
        DataSet dataSet = bomDataSet.join(measureUnitDataSet, JoinType.LEFT).on("material", "materialid").on("unit", "measureunitid").select(bomDataSet.getRowMeta().getFieldNames(), new String[]{"denominator", "numerator", "precision"}).finish();
        DataSet baseUnitDataSet = dataSet.filter("denominator is null");
        DataSet convertedUnitDataSet = dataSet.filter("denominator is not null");
        // 基本单位
        DataSet copyBUDataSet = baseUnitDataSet.copy();
        Set<Long> materialIds = new HashSet<>(10);
        while (copyBUDataSet.hasNext()) {
            Row row = copyBUDataSet.next();
            Long material = row.getLong("material");
            if (!CadEmptyUtils.isEmpty(material))
                materialIds.add(material);
        }
        // A base-unit row is kept only if its unit really is the material's base unit (inner join
        // on masterid and baseunit) and its quantity range spans at least one unit. For example,
        // beginqty 0 to endqty 0.5 is dropped and 0 to 1 is kept.
        DataSet matDataSet = QueryServiceHelper.queryDataSet("getMatProduceVersionBomIdMap", "bd_material", "masterid,baseunit", new QFilter[]{new QFilter("masterid", QCP.in, materialIds)}, null);
        baseUnitDataSet = baseUnitDataSet.join(matDataSet, JoinType.INNER).on("material", "masterid").on("unit", "baseunit").select(baseUnitDataSet.getRowMeta().getFieldNames()).finish();
        baseUnitDataSet = baseUnitDataSet.filter("(endqty-beginqty)>=1");

        // For converted units the range is scaled by numerator/denominator before the same
        // at-least-one test. Range 0 to 0.5 with numerator 4 and denominator 1 gives 0.5*4 = 2 and
        // is kept; numerator 1 and denominator 4 gives 0.125 and is dropped.
        convertedUnitDataSet = convertedUnitDataSet.addField("cast(numerator as double)/cast(denominator as double)", "measureqty");
        convertedUnitDataSet = convertedUnitDataSet.filter("(endqty-beginqty)*measureqty>=1");

        DataSet resultDataSet = DataSetUtils.union(baseUnitDataSet, convertedUnitDataSet);
        // The union is copied so that material ids can be collected for the purchased check
        // without consuming the rows the keyed loop needs.
        DataSet copy = resultDataSet.copy();
        Set<Long> matIds = new HashSet<>(10);
        while (copy.hasNext()) {
            Row row = copy.next();
            Long material = row.getLong("material");
            if (!CadEmptyUtils.isEmpty(material))
                matIds.add(material);
        }
        Set<Long> purMatIdsByProduceInfo = getPurMatIdsByProduceInfo(productOrgs, matIds);
        Set<Long> bomIds = new HashSet<>(200);
        while (resultDataSet.hasNext()) {
            Row row = resultDataSet.next();
            if (row == null || row.get("material") == null)
                continue;
            long material = row.getLong("material");
            if (purMatIdsByProduceInfo.contains(material)) {
                logger.info("物料id：{},对应BOM为外购物料的BOM，排除。", material);
                continue;
            }
            // Only material@0@0 keys are produced here, with the version's bom as the value. A
            // seeded entry under the same key keeps its BOM.
            String key = material + "@0@0";
            if (matBomIdMap.containsKey(key))
                continue;
            matBomIdMap.put(key, row.getLong("bom"));
            bomIds.add(row.getLong("bom"));
        }
        if (standCostCalcParam != null)
            standCostCalcParam.getBomIdSet().addAll(bomIds);
        purMatIdsByProduceInfo.clear();
        return matBomIdMap;
    }

    /**
     * 生产版本获取BOM
     *
     * @param bomRuleSettingObj
     * @param productOrgs
     * @param calcDate
     * @param notQueryBomIdMap
     * @return
     */
    public static Map<String, Long> getMatProduceVerBomIdMap(DynamicObject bomRuleSettingObj, Set<Long> productOrgs, Date calcDate, Map<String, Long> notQueryBomIdMap) {
        // Lets the manufacturing service pick the production version. Each distinct creating
        // organization and material among the valid versions is sent to
        // IAutoSetManuVersionService.getBatchManuVersion, and the resulting BOMs are rekeyed by
        // their own material, auxproperty and configured code. The rule setting only gates the
        // call (null returns an empty map); its filter and sort entries are not read here.
        Map<String, Long> matBomIdMap = new HashMap<>(16);
        if (bomRuleSettingObj == null)
            return matBomIdMap;
        // 3.获取物料,bom
        List<QFilter> filterList = new ArrayList<>(10);
        // 1、组织属性过滤
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(productOrgs), "pdm_manuversion");
        filterList.add(orgFilter);
        // 2.启用
        filterList.add(new QFilter("enable", QCP.equals, "1"));
        // 3.已审核状态
        filterList.add(new QFilter("status", QCP.equals, "C"));
        // 4.获取当前期间
        String dateStr = DateUtils.formatDate(calcDate, null);
        Date date = DateUtils.parseShortDate(dateStr);
        // 添加期间数据过滤
        QFilter q1 = new QFilter("begindate", QCP.less_than_or_equals, date);
        q1.and(new QFilter("enddate", QCP.large_than, date));
        filterList.add(q1);
        // 过滤已选中BOM,不用查询
        if (!CadEmptyUtils.isEmpty(notQueryBomIdMap)) {
            filterList.add(new QFilter("bom", QCP.not_in, notQueryBomIdMap.values()));
            matBomIdMap.putAll(notQueryBomIdMap);
        }
        // Only createorg and material are selected, and distinct removes repeats, so each
        // organization-material pair is requested once.
        DataSet bomDataSet = QueryServiceHelper.queryDataSet("getMatProduceVersionBomIdMap", "pdm_manuversion", "createorg,material.masterid material", filterList.toArray(new QFilter[0]), "audittime desc");
        bomDataSet = bomDataSet.distinct();
        List<Map<String, Object>> params = new ArrayList<>(16);
        Set<Long> matIds = new HashSet<>(10);
        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            Long createOrg = row.getLong("createorg");
            Long material = row.getLong("material");
            if (!CadEmptyUtils.isEmpty(createOrg) && !CadEmptyUtils.isEmpty(material)) {
                // Each request carries the creating organization as bizorg, the calculation date
                // as bomdate and a quantity of 1. Pairs missing either id are not sent and are not
                // checked for purchase.
                Map<String, Object> map = new HashMap<>(16);
                map.put("bizorg", createOrg);
                map.put("material", material);
                map.put("bomdate", calcDate);
                map.put("qty", BigDecimal.ONE);
                params.add(map);
                matIds.add(material);
            }
        }
        Map<Object, Map<Object, Set<DynamicObject>>> resMap = null;
        try {
            logger.info("调用制造生产版本取值接口-开始");
            // Errors from the remote service are logged and rethrown, so a service failure aborts
            // the whole lookup instead of returning a partial map.
            resMap = (Map<Object, Map<Object, Set<DynamicObject>>>) DispatchServiceHelper.invokeBizService("bd", "mpdm", "IAutoSetManuVersionService", "getBatchManuVersion", new Object[]{params});
        } catch (Exception e) {
            logger.error("调用制造生产版本取值接口异常：", e);
            throw e;
        }
        // An empty answer returns the map holding only the seeded entries.
        if (CadEmptyUtils.isEmpty(resMap)) {
            logger.info("调用制造生产版本取值接口，未获取到生产版本");
            return matBomIdMap;
        }
        // This map collects BOM ids under material@0@0 keys and serves only as the id list for the
        // pdm_mftbom re-query below.
        Map<String, Long> proMatBomIdMap = new HashMap<>(16);
        Set<Long> purMatIdsByProduceInfo = getPurMatIdsByProduceInfo(productOrgs, matIds);
        for (Map.Entry<Object, Map<Object, Set<DynamicObject>>> mapEntry : resMap.entrySet()) {
            Map<Object, Set<DynamicObject>> value = mapEntry.getValue();
            if (CadEmptyUtils.isEmpty(value))
                continue;
            for (Map.Entry<Object, Set<DynamicObject>> entry : value.entrySet()) {
                // 物料ID
                Long material = Long.parseLong(entry.getKey().toString());
                Set<DynamicObject> produceVers = entry.getValue();
                if (CadEmptyUtils.isEmpty(produceVers))
                    continue;
                List<DynamicObject> produceVerList = new ArrayList<>(produceVers);
                // Versions are sorted by audittime ascending and index 0 is taken, so the version
                // with the smallest audittime supplies the BOM. Purchased materials are skipped
                // before a version is chosen.
                produceVerList.sort(Comparator.comparing(produceVer -> produceVer.getLong("audittime")));
                if (purMatIdsByProduceInfo.contains(material)) {
                    logger.info("物料id：{},对应BOM为外购物料的BOM，排除。", material);
                    continue;
                }
                String key = material + "@0@0";
                if (proMatBomIdMap.containsKey(key))
                    continue;
                DynamicObject dynamicObject = produceVerList.get(0);
                if (dynamicObject == null)
                    continue;
                proMatBomIdMap.put(key, dynamicObject.getLong("bom"));
            }
        }
        purMatIdsByProduceInfo.clear();
        // The chosen BOMs are read back from pdm_mftbom so that each gets its real
        // material@auxproperty@configuredcode key. Seeded keys again take precedence over these
        // rows.
        bomDataSet = QueryServiceHelper.queryDataSet("getMatProduceVersionBomIdMap", "pdm_mftbom", "id,auxproperty,configuredcode,material.masterid.masterid material", new QFilter[]{new QFilter("id", QCP.in, proMatBomIdMap.values())}, null);
        proMatBomIdMap.clear();
        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            if (row == null || row.get("material") == null)
                continue;
            long material = row.getLong("material");
            long auxproperty = row.getLong("auxproperty");
            long configuredcode = row.getLong("configuredcode");
            String key = material + "@" + auxproperty + "@" + configuredcode;
            if (matBomIdMap.containsKey(key))
                continue;
            matBomIdMap.put(key, row.getLong("id"));
        }
        return matBomIdMap;
    }

    /**
     * 通过选中的物料ids 获取BOM
     *
     * @param entity
     * @param matBomIdMap
     * @param standCostCalcParam
     * @return
     */
    public static Map<String, Long> getMatBomIdMap(String entity, Map<String, Long> matBomIdMap, StandCostCalcParam standCostCalcParam) {
        // Narrows an already selected BOM map to BOMs whose header material, auxproperty and
        // configured code appear among the keycols that getKeyColDataSetBySpecifyMat derives from
        // the calculation scope. The surviving ids replace standCostCalcParam's bomIdSet, and the
        // caller's matBomIdMap is emptied, so the input map must not be reused afterwards.
        Map<String, Long> calMatBomIdMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(matBomIdMap))
            return calMatBomIdMap;
        // 3.获取物料,bom
        String matFields = "material.masterid material";
        if ("pdm_mftbom".equals(entity))
            matFields = "material.masterid.masterid material";
        // Re-reads only the BOMs whose ids are the values of the input map, with the same material
        // alias rules as the rule-driven overloads.
        DataSet resultDataSet = QueryServiceHelper.queryDataSet("getMatBomIdMap", entity, "id,auxproperty,configuredcode," + matFields, new QFilter[]{new QFilter("id", QCP.in, matBomIdMap.values())}, null);
        // 如果是计算指定物料(重新过滤数据源，即根据指定物料到keycol表中去对应具体的物料)
        DataSet keyColDataSetBySpecifyMat = getKeyColDataSetBySpecifyMat(entity, matBomIdMap, standCostCalcParam);
        // The inner join keeps a BOM only if a cad_keycol row has the same material, auxproperty
        // and configuredcode; BOMs matched by no keycol are dropped.
        resultDataSet = resultDataSet.join(keyColDataSetBySpecifyMat, JoinType.INNER).on("material", "material").on("auxproperty", "auxproperty").on("configuredcode", "configuredcode").select(resultDataSet.getRowMeta().getFieldNames()).finish();
        Set<Long> bomIds = new HashSet<>(200);
        while (resultDataSet.hasNext()) {
            Row row = resultDataSet.next();
            long material = row.getLong("material");
            long auxproperty = row.getLong("auxproperty");
            long configuredcode = row.getLong("configuredcode");
            String key = material + "@" + auxproperty + "@" + configuredcode;
            if (calMatBomIdMap.containsKey(key))
                continue;
            calMatBomIdMap.put(key, row.getLong("id"));
            bomIds.add(row.getLong("id"));
        }
        // setBomIdSet replaces the set, unlike the rule-driven lookups, which add to the existing
        // set.
        standCostCalcParam.setBomIdSet(bomIds);
        matBomIdMap.clear();
        return calMatBomIdMap;
    }

    /**
     * 根据指定物料，到指定的BOM表中，获取指定物料(一层)的下层，到指定的物料列表中(过滤数据)
     *
     * @param srcEntity
     * @param matBomIdMap
     * @param standCostCalcParam
     * @return
     */
    public static DataSet getKeyColDataSetBySpecifyMat(String srcEntity, Map<String, Long> matBomIdMap, StandCostCalcParam standCostCalcParam) {
        // Returns cad_keycol rows for the materials to calculate, found by walking the BOM tree
        // within the given BOM ids. Scope type 0 skips the walk and returns the query built for an
        // empty keycol set.
        if (standCostCalcParam.getScopetype() == 0) {
            return getBomMatDataSetByKeyCol(new HashSet<>());
        }
        Set<Long> bomIds = new HashSet<>(200);
        bomIds.addAll(matBomIdMap.values());
        // When only the current level is calculated, the specified keycols minus purchased
        // materials (and minus default-config keycols when that option is on) are expanded
        // downward only. A copy is passed as the frontier because getCalcKeyColsNew clears and
        // refills it each round, while calcKeycols accumulates.
        if (standCostCalcParam.isCalcCurLevel()) {
            Set<String> calcKeycols = new HashSet<>(100);
            calcKeycols.addAll(standCostCalcParam.getKeycols());
            calcKeycols.removeAll(standCostCalcParam.getCalcPurMaterials());
            if (standCostCalcParam.isGetDefaultConfig()) {
                calcKeycols.removeAll(standCostCalcParam.getDefaultConfigKeycols());
            }
            getCalcKeyColsNew(srcEntity, new HashSet<>(calcKeycols), calcKeycols, bomIds, 0);
            return getBomMatDataSetByKeyCol(new HashSet<>(calcKeycols));
        }
        // 组织父级关系
        // 父级，子级关联
        // 指定物料keycol
        Set<String> upLevelMatKeycols = new HashSet<>(standCostCalcParam.getKeycols());
        getMostHighLevelMaterialBySpeciMatNew(srcEntity, new HashSet(upLevelMatKeycols), upLevelMatKeycols, bomIds, 0);
        Set<String> calcKeycols = new HashSet<>(100);
        calcKeycols.addAll(upLevelMatKeycols);
        getCalcKeyColsNew(srcEntity, upLevelMatKeycols, calcKeycols, bomIds, 0);
        standCostCalcParam.getKeycols().addAll(calcKeycols);
        return getBomMatDataSetByKeyCol(new HashSet<>(calcKeycols));
    }

    /**
     * 根据指定物料，向上查询物料的最顶层
     *
     * @param srcEntity
     * @param specifyMaterialKeycols
     */
    public static void getMostHighLevelMaterialBySpeciMatNew(String srcEntity, Set<String> specifyMaterialKeycols, Set<Long> bomIds
            , int count) {
        // Single-set upward walk: each round, every specified keycol found as a component of a BOM
        // in bomIds is replaced by that BOM's header keycol. Rounds stop when the set is empty or
        // when a round leaves its keycols unchanged; count carries the set's size to the next round.
        if (CadEmptyUtils.isEmpty(specifyMaterialKeycols)) {
            return;
        }
        QFilter filter = new QFilter("id", QCP.in, bomIds);
        String matFields = "material,entry.entrymaterial entrymaterial";
        if ("pdm_mftbom".equals(srcEntity)) {
            matFields = "material.masterid material,entry.entrymaterial.masterid entrymaterial";
        }
        // Every BOM in bomIds is read with its entries; only the join below narrows them to
        // entries that match a specified keycol exactly on material, auxproperty and configured
        // code.
        DataSet bomsDataSet = QueryServiceHelper.queryDataSet("getMostHightLevelMaterialBySpeciMatNew", srcEntity, "id,auxproperty,configuredcode,entry.entryauxproperty entryauxproperty,entry.entryconfiguredcode entryconfiguredcode," + matFields, new QFilter[]{filter}, null);
        DataSet bomMatDataSetByKeyCol = getBomMatDataSetByKeyCol(specifyMaterialKeycols);
        bomsDataSet = bomsDataSet.join(bomMatDataSetByKeyCol, JoinType.INNER).on("entrymaterial", "material").on("entryauxproperty", "auxproperty").on("entryconfiguredcode", "configuredcode").select(bomsDataSet.getRowMeta().getFieldNames()).finish();
        Set<String> lastKeycols = new HashSet<>(specifyMaterialKeycols);
        while (bomsDataSet.hasNext()) {
            Row row = bomsDataSet.next();
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", row.getLong("material"));
            keycolMap.put("auxproperty", row.getLong("auxproperty"));
            keycolMap.put("configuredcode", row.getLong("configuredcode"));
            // CalcKeyHelper builds each keycol from material, auxproperty and configuredcode with
            // no extra columns. Header and entry keycols are built the same way, so both can be
            // compared with the strings in the set.
            String keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList(), true).getKeycol();
            Map<String, Object> entryKeycolMap = new HashMap<>(16);
            entryKeycolMap.put("material", row.getLong("entrymaterial"));
            entryKeycolMap.put("auxproperty", row.getLong("entryauxproperty"));
            entryKeycolMap.put("configuredcode", row.getLong("entryconfiguredcode"));
            String entryKeycol = CalcKeyHelper.getCalcKey(entryKeycolMap, new ArrayList(), true).getKeycol();
            specifyMaterialKeycols.remove(entryKeycol);
            specifyMaterialKeycols.add(keycol);
        }
        if (lastKeycols.equals(specifyMaterialKeycols))
            return;

        count = specifyMaterialKeycols.size();
        getMostHighLevelMaterialBySpeciMatNew(srcEntity, specifyMaterialKeycols, bomIds, count);
    }

    /**
     * 根据指定物料，向上查询物料的最顶层
     *
     * @param srcEntity
     * @param specifyMaterialKeycols
     */
    public static void getMostHighLevelMaterialBySpeciMatNew(String srcEntity, Set<String> specifyMaterialKeycols, Set<String> upLevelMatKeycols, Set<Long> bomIds
            , int count) {
        // Upward walk one BOM level per round. specifyMaterialKeycols is the current frontier,
        // rebuilt each round from the header keycols of BOMs in bomIds that use a frontier keycol
        // as a component. upLevelMatKeycols loses each component found to have a parent and gains
        // the new parents. It stops on an empty frontier or after the round with count 21, so a
        // walk started at 0 climbs at most 22 levels.
        if (CadEmptyUtils.isEmpty(specifyMaterialKeycols)) {
            return;
        }
        DataSet bomMatDataSetByKeyCol = getBomMatDataSetByKeyCol(specifyMaterialKeycols);
        // The frontier's material ids narrow the BOM query by entry material before the exact
        // keycol join.
        Set<Long> materialIds = Sets.newHashSetWithExpectedSize(16);
        for (Row row : bomMatDataSetByKeyCol.copy()) {
            materialIds.add(row.getLong("material"));
        }
        QFilter filter = new QFilter("id", QCP.in, bomIds);
        String matFields = "material,entry.entrymaterial entrymaterial";
        if ("pdm_mftbom".equals(srcEntity)) {
            matFields = "material.masterid material,entry.entrymaterial.masterid entrymaterial";
            // pdm_mftbom reaches the entry material master through masterid, other entities use
            // entrymaterial directly, matching the aliases selected above.
            filter.and(new QFilter("entry.entrymaterial.masterid", QCP.in, materialIds));
        } else {
            filter.and(new QFilter("entry.entrymaterial", QCP.in, materialIds));
        }
        DataSet bomsDataSet = QueryServiceHelper.queryDataSet("getMostHightLevelMaterialBySpeciMatNew", srcEntity, "id,auxproperty,configuredcode,entry.entryauxproperty entryauxproperty,entry.entryconfiguredcode entryconfiguredcode," + matFields, new QFilter[]{filter}, null);
        bomsDataSet = bomsDataSet.join(bomMatDataSetByKeyCol, JoinType.INNER).on("entrymaterial", "material").on("entryauxproperty", "auxproperty").on("entryconfiguredcode", "configuredcode").select(bomsDataSet.getRowMeta().getFieldNames()).finish();
        // Clearing the set here turns it into the next frontier: after the loop it holds only the
        // parents found in this round.
        specifyMaterialKeycols.clear();
        while (bomsDataSet.hasNext()) {
            Row row = bomsDataSet.next();
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", row.getLong("material"));
            keycolMap.put("auxproperty", row.getLong("auxproperty"));
            keycolMap.put("configuredcode", row.getLong("configuredcode"));
            String keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList(), true).getKeycol();
            Map<String, Object> entryKeycolMap = new HashMap<>(16);
            entryKeycolMap.put("material", row.getLong("entrymaterial"));
            entryKeycolMap.put("auxproperty", row.getLong("entryauxproperty"));
            entryKeycolMap.put("configuredcode", row.getLong("entryconfiguredcode"));
            String entryKeycol = CalcKeyHelper.getCalcKey(entryKeycolMap, new ArrayList(), true).getKeycol();
            // A keycol that is a component of any BOM in the set is removed from the result; a
            // keycol whose BOM is used by none stays as a top level. A parent reached from several
            // children is stored once.
            upLevelMatKeycols.remove(entryKeycol);
            specifyMaterialKeycols.add(keycol);
        }
        upLevelMatKeycols.addAll(specifyMaterialKeycols);
        if (count > 20)
            return;
        count = count + 1;
        getMostHighLevelMaterialBySpeciMatNew(srcEntity, specifyMaterialKeycols, upLevelMatKeycols, bomIds, count);
    }

    /**
     * 根据指定物料查询下层
     *
     * @param specifyKeycols
     * @param calcKeycols
     */
    public static void getCalcKeyColsNew(String srcEntity, Set<String> specifyKeycols, Set<String> calcKeycols, Set<Long> bomIds, int count) {
        // Downward walk one BOM level per round from the frontier specifyKeycols. BOMs in bomIds
        // whose header matches a frontier keycol exactly add each entry's keycol to both the next
        // frontier and the accumulated calcKeycols. The frontier set is cleared and reused, so
        // callers pass a set they can give up. Recursion stops on an empty frontier or after the
        // round with count 21.
        if (CadEmptyUtils.isEmpty(specifyKeycols)) {
            return;
        }
        QFilter filter = new QFilter("id", QCP.in, bomIds);
        DataSet bomMatDataSetByKeyCol = getBomMatDataSetByKeyCol(specifyKeycols);
        Set<Long> materialIds = Sets.newHashSetWithExpectedSize(16);
        for (Row row : bomMatDataSetByKeyCol.copy()) {
            materialIds.add(row.getLong("material"));
        }

        String matFields = "material,entry.entrymaterial entrymaterial";
        if ("pdm_mftbom".equals(srcEntity)) {
            matFields = "material.masterid material,entry.entrymaterial.masterid entrymaterial";
            // The header-material prefilter uses material.masterid for pdm_mftbom and material
            // otherwise, consistent with the selected aliases.
            filter.and(new QFilter("material.masterid", QCP.in, materialIds));
        } else {
            filter.and(new QFilter("material", QCP.in, materialIds));
        }
        DataSet bomDataSet = QueryServiceHelper.queryDataSet("getCalcKeyColsNew", srcEntity, "auxproperty,configuredcode,entry.entryauxproperty entryauxproperty,entry.entryconfiguredcode entryconfiguredcode," + matFields, new QFilter[]{filter}, null);
        // Exact match on material, auxproperty and configured code against the frontier's keycol
        // rows; the prefilter alone would also admit other variants of the same material.
        bomDataSet = bomDataSet.join(bomMatDataSetByKeyCol, JoinType.INNER).on("material", "material").on("auxproperty", "auxproperty").on("configuredcode", "configuredcode").select(bomDataSet.getRowMeta().getFieldNames()).finish();
        specifyKeycols.clear();
        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            Map<String, Object> entryKeycolMap = new HashMap<>(16);
            entryKeycolMap.put("material", row.getLong("entrymaterial"));
            entryKeycolMap.put("auxproperty", row.getLong("entryauxproperty"));
            entryKeycolMap.put("configuredcode", row.getLong("entryconfiguredcode"));
            String entryKeycol = CalcKeyHelper.getCalcKey(entryKeycolMap, new ArrayList(), true).getKeycol();
            specifyKeycols.add(entryKeycol);
            calcKeycols.add(entryKeycol);
        }
        if (count > 20)
            return;
        count = count + 1;
        getCalcKeyColsNew(srcEntity, specifyKeycols, calcKeycols, bomIds, count);
    }

    /**
     * 根据指定物料标识，查询物料标识维度
     *
     * @param specifyMaterialKeycols
     * @return
     */
    public static DataSet getBomMatDataSetByKeyCol(Set<String> specifyMaterialKeycols) {
        // Returns the cad_keycol rows of the given keycols with their material, auxproperty,
        // configuredcode, project, track number and lot ids, plus number and name columns. The
        // walkers and route lookups join on the id columns.
        QFilter kcFilter = new QFilter("keycol", QCP.in, specifyMaterialKeycols);
        return QueryServiceHelper.queryDataSet("getBomMatFilterByKeyCol", "cad_keycol", "id,keycol,material,material.number matnumber,material.name matname,matvers,auxproperty,project,project.number projectnum,tracknumber,tracknumber.number tracknumbernum,configuredcode,configuredcode.number configuredcodenum,lot", new QFilter[]{kcFilter}, null);
    }

    /**
     * 获取物料的keyCol与取价维度中的对应关系
     *
     * @param materialKeyColObjMap
     * @param dimensionByMatIdMap
     * @return
     */
    public static Map<String, String> getActualKeycolMap(Map<Long, List<DynamicObject>> materialKeyColObjMap, Map<Long, DynamicObject> dimensionByMatIdMap) {
        // Maps each material keycol to the keycol used for price lookup. For a material with a
        // price dimension object, the first keycol row whose dimension values are all non-empty
        // defines the price keycol for all that material's keycols. A material without one maps
        // all its keycols to the keycol built from the material id alone. A keycol already mapped
        // keeps its first mapping.
        Map<String, String> materialPriceKeycolMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> materialKeyColObj : materialKeyColObjMap.entrySet()) {
            Long material = materialKeyColObj.getKey();
            Map<String, Object> keyColMap = new HashMap<>(10);
            keyColMap.put("material", material);
            List<DynamicObject> keycolList = materialKeyColObj.getValue();
            if (dimensionByMatIdMap.containsKey(material)) {
                DynamicObject dimObj = dimensionByMatIdMap.get(material);
                // 存放取价维度
                Set<String> dimensionsFields = getDimensions(dimObj.getString("dimension"));
                for (DynamicObject keycolObj : keycolList) {
                    // 获取取价维度的字段
                    List<String> extColList = new ArrayList<>(10);
                    boolean flag = true;
                    for (String field : dimensionsFields) {
                        Object value = keycolObj.get(field);
                        if (CadEmptyUtils.isEmpty(value.toString())) {
                            logger.info("当前物料==>{},对应的卷算维度值为空==>{}", material, field);
                            flag = false;
                            break;
                        }
                        // The dimension field assist is stored under the key auxproperty expected
                        // by the keycol builder; every other field keeps its own name.
                        if ("assist".equals(field)) {
                            keyColMap.put("auxproperty", value);
                        } else {
                            keyColMap.put(field, value);
                        }
                    }
                    // 取价维度的扩展字段
                    DynamicObjectCollection entryEntity = dimObj.getDynamicObjectCollection("entryentity");
                    for (DynamicObject obj : entryEntity) {
                        String field = obj.getString("field");
                        extColList.add(field);
                        keyColMap.put(field, keycolObj.get(field));
                    }
                    if (flag) {
                        // 取价维度字段值都有值，重新计算商keyCol
                        String keyCol = CalcKeyHelper.getCalcKey(keyColMap, extColList, true).getKeycol();
                        if (logger.isDebugEnabled()) {
                            logger.debug("当前物料==>{},获取到keyCol为 ==>{}", material, keyCol);
                        }
                        for (DynamicObject dynamicObject : keycolList) {
                            String matKeycol = dynamicObject.getString("keycol");
                            if (materialPriceKeycolMap.containsKey(matKeycol))
                                continue;
                            materialPriceKeycolMap.put(matKeycol, keyCol);
                        }
                        // Only the first qualifying keycol row is used; the loop ends once its
                        // mapping has been written.
                        break;
                    }
                }
            } else {
                // 按照物料原始的keyCol 提取价格
                if (keycolList.size() <= 0)
                    continue;
                // keyColMap holds only the material here. Example: material 5 with keycols K1 and
                // K2 maps both to the keycol built from {material: 5}.
                String keyCol = CalcKeyHelper.getCalcKey(keyColMap, new ArrayList(), true).getKeycol();
                for (DynamicObject dynamicObject : keycolList) {
                    String matKeycol = dynamicObject.getString("keycol");
                    if (materialPriceKeycolMap.containsKey(matKeycol))
                        continue;
                    materialPriceKeycolMap.put(matKeycol, keyCol);
                }
            }
        }
        return materialPriceKeycolMap;
    }

    /**
     * 根据逗号将字符串转成set
     *
     * @param dimension
     * @return
     */
    private static Set<String> getDimensions(String dimension) {
        // Drops the first and last characters and splits the rest on commas, so "[a,b]" becomes
        // {a, b}. The input must be at least two characters long, and items are not trimmed: "[a,
        // b]" yields "a" and " b".
        dimension = dimension.substring(1, dimension.length() - 1);
        String[] split = dimension.split(",");
        Set<String> set = new HashSet<>(split.length + 3);
        for (String item : split) {
            set.add(item);
        }
        return set;
    }

    /**
     * 获取工序路线对应ID
     *
     * @param routeRuleSettingObj
     * @param bomIds
     * @param matKeyCols
     * @param costTypeId
     * @param calcDate
     * @param appNum
     * @return
     */
    public static Set<Long> getProcessRouteNew(DynamicObject routeRuleSettingObj, String srcEntity, Set<Long> bomIds, Set<String> matKeyCols, Long costTypeId, Date calcDate, String appNum) {
        // Collects the process-route ids for the calculation by combining standard routes and
        // production-version routes according to the route rule's priority. A null rule setting
        // yields an empty set.
        Set<Long> routeIds = new HashSet<>(200);
        if (routeRuleSettingObj == null)
            return routeIds;
        // 生产核算组织
        Set<Long> productOrgs = new HashSet<>(10);
        // For appNum aca, the production organizations come from
        // ImportServiceHelper.getUserHasPermOrgs for the cost type's creating organization with
        // view type 04, using organization 0 when the cost type is missing. For other apps,
        // StdCalculateHelper derives them from the cost type and date.
        if ("aca".equals(appNum)) {
            DynamicObject costType = kd.macc.cad.common.helper.CostTypeHelper.getCostType(costTypeId, "createorg");
            productOrgs.addAll(ImportServiceHelper.getUserHasPermOrgs(costType == null ? 0L : costType.getLong("createorg.id"), "04"));
        } else {
            productOrgs.addAll(StdCalculateHelper.getProductOrgsByImitateCostType(costTypeId, calcDate));
        }
        logger.info("工艺路线规则-获取工艺路线，生产组织：{}", productOrgs);
        String routePrio = routeRuleSettingObj.getString("routeprioritisation");
        Map<String, Long> matRouteIdMap = null;
        // The first source's map is handed to the second as notQueryRouteIdMap. Its route ids are
        // left out of the second query, and once the second method passes its own early returns,
        // those entries are seeded into its result and win over queried rows with the same key.
        if ("1".equals(routePrio)) {// 生产版本>标准
            Map<String, Long> matProduceVerRouteIdMap = getMatProduceVerRouteIdMap(bomIds, productOrgs, matKeyCols, calcDate, null);
            matRouteIdMap = getMatRouteIdMap(srcEntity, routeRuleSettingObj, productOrgs, matKeyCols, matProduceVerRouteIdMap);
        } else if ("2".equals(routePrio)) {// 标准>生产版本
            Map<String, Long> stdMatRouteIdMap = getMatRouteIdMap(srcEntity, routeRuleSettingObj, productOrgs, matKeyCols, null);
            matRouteIdMap = getMatProduceVerRouteIdMap(bomIds, productOrgs, matKeyCols, calcDate, stdMatRouteIdMap);
        } else if ("3".equals(routePrio)) {// 生产版本
            matRouteIdMap = getMatProduceVerRouteIdMap(bomIds, productOrgs, matKeyCols, calcDate, null);
        } else {// 标准
            matRouteIdMap = getMatRouteIdMap(srcEntity, routeRuleSettingObj, productOrgs, matKeyCols, null);
        }
        // 4.获取物料，工艺路线
        if (!CadEmptyUtils.isEmpty(matRouteIdMap)) {
            routeIds.addAll(matRouteIdMap.values());
        }
        return routeIds;
    }


    /**
     * 获取物料，工艺路线Map列表
     *
     * @param entity
     * @param routeRuleSettingObj
     * @param productOrgs
     * @param specifyMaterialKcs
     * @param notQueryRouteIdMap
     * @return
     */
    public static Map<String, Long> getMatRouteIdMap(String entity, DynamicObject routeRuleSettingObj, Set<Long> productOrgs, Set<String> specifyMaterialKcs, Map<String, Long> notQueryRouteIdMap) {
        // Chooses one standard route per processtype@material@auxproperty@materialgroup key from
        // the given entity. The rule's filter and sort order apply on top of the
        // organization-control, enabled and audited filters. Routes seeded from notQueryRouteIdMap
        // are not queried again and stay under their keys.
        Map<String, Long> matRouteIdMap = new HashMap<>(16);
        if (routeRuleSettingObj == null)
            return matRouteIdMap;
        String filterStr = routeRuleSettingObj.getString("filter_tag");
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        List<QFilter> filterList = new ArrayList<>(10);
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {// 指定条件
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entity);
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            filterBuilder.buildFilter();
            filterList.add(filterBuilder.getQFilter());
        }
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(productOrgs), entity);
        filterList.add(orgFilter);
        // 2.启用
        filterList.add(new QFilter("enable", QCP.equals, "1"));
        // 3.已审核状态
        filterList.add(new QFilter("status", QCP.equals, "C"));
        // 过滤已选中工艺路线,不用查询
        if (!CadEmptyUtils.isEmpty(notQueryRouteIdMap)) {
            filterList.add(new QFilter("id", QCP.not_in, notQueryRouteIdMap.values()));
            matRouteIdMap.putAll(notQueryRouteIdMap);
        }
        StringBuilder orderStr = new StringBuilder();
        // Routes are ordered by ctrlstrategy descending, then ismainprocess descending, so a main
        // route comes before others with the same strategy, then by the rule's own sort fields.
        orderStr.append("ctrlstrategy desc");
        if (CadEmptyUtils.isEmpty(orderStr.toString())) {
            orderStr.append("ismainprocess desc");
        } else {
            orderStr.append(",").append("ismainprocess desc");
        }
        DynamicObjectCollection entryEntitys = routeRuleSettingObj.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject dynamicObject = entryEntitys.get(i);
            String srcfield = dynamicObject.getString("srcfield");
            String sequence = dynamicObject.getString("sequence");
            if (!CadEmptyUtils.isEmpty(srcfield)) {
                if (CadEmptyUtils.isEmpty(orderStr.toString())) {
                    orderStr.append(srcfield);
                    orderStr.append(" ");
                    orderStr.append(sequence);
                } else {
                    orderStr.append(",");
                    orderStr.append(srcfield);
                    orderStr.append(" ");
                    orderStr.append(sequence);
                }
            }
        }
        DataSet routeDataSet = QueryServiceHelper.queryDataSet("getMatRouteIdMap", entity, "id,processtype,materialgroup,material,auxproperty", filterList.toArray(new QFilter[0]), orderStr.toString());
        // An empty result returns just the seeded map.
        if (routeDataSet.isEmpty()) {
            routeDataSet.close();
            return matRouteIdMap;
        }

        // With specified keycols, type A routes are kept only for material and auxproperty pairs
        // matching one of those keycols that has a non-zero configured code, track number or
        // project, or a non-blank lot; type B and C routes pass through unchanged. Without
        // specified keycols every queried route is used.
        if (!CadEmptyUtils.isEmpty(specifyMaterialKcs)) {
            // 根据选中的物料，获取所有的keycol，然后取到物料，辅助属性
            DataSet keyColDataSetBySpecifyMat = getBomMatDataSetByKeyCol(specifyMaterialKcs);
            keyColDataSetBySpecifyMat = keyColDataSetBySpecifyMat.filter("configuredcode!=0 or tracknumber!=0 or project!=0 or lot!=' '");
            // 具体的工艺路线工艺，配置属性，项目维度，批号属性
            routeDataSet = routeDataSet.join(keyColDataSetBySpecifyMat, JoinType.LEFT).on("material", "material").on("auxproperty", "auxproperty").select(routeDataSet.getRowMeta().getFieldNames(), new String[]{"id as keycolid"}).finish();
            DataSet matDataSet = routeDataSet.filter("processtype='A' and keycolid is not null").select(routeDataSet.getRowMeta().getFieldNames());
            DataSet matGroupDataSet = routeDataSet.filter("processtype='B'").select(routeDataSet.getRowMeta().getFieldNames());
            DataSet commonDataSet = routeDataSet.filter("processtype='C'").select(routeDataSet.getRowMeta().getFieldNames());
            routeDataSet = matDataSet.union(matGroupDataSet).union(commonDataSet);
        }

        while (routeDataSet.hasNext()) {
            Row row = routeDataSet.next();
            if (row == null)
                continue;
            String processtype = row.getString("processtype");
            long materialgroup = row.getLong("materialgroup");
            long material = row.getLong("material");
            long auxproperty = row.getLong("auxproperty");
            // 物料+辅助属性+物料组+工艺路线类型
            String key = processtype + "@" + material + "@" + auxproperty + "@" + materialgroup;
            if (matRouteIdMap.containsKey(key))
                continue;
            matRouteIdMap.put(key, row.getLong("id"));
        }
        return matRouteIdMap;
    }

    /**
     * 获取生产版本工序路线Id
     *
     * @param bomIds
     * @param productOrgs
     * @param calcDate
     * @param notQueryRouteIdMap
     * @return
     */
    public static Map<String, Long> getMatProduceVerRouteIdMap(Set<Long> bomIds, Set<Long> productOrgs, Set<String> specifyMaterialKcs, Date calcDate, Map<String, Long> notQueryRouteIdMap) {
        // Finds routes through production versions of the given BOMs. Versions that are enabled,
        // audited and valid on the calculation date are sent per creating organization and
        // material to the manufacturing service. For each material, the processroute of the
        // returned version with the smallest audittime is taken. Only type A routes are kept,
        // keyed like standard routes so both sources merge. An empty bomIds returns
        // notQueryRouteIdMap as given, or an empty map when there is none.
        Map<String, Long> matRouteIdMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(bomIds))
            return notQueryRouteIdMap == null ? matRouteIdMap : notQueryRouteIdMap;
        // 3.获取物料,工序路线
        List<QFilter> filterList = new ArrayList<>(10);
        // 1、组织属性过滤
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(productOrgs), "pdm_manuversion");
        filterList.add(orgFilter);
        // BOM过滤 ==> 根据BOM选择生产版本
        QFilter filter = new QFilter("bom", QCP.in, bomIds);
        filterList.add(filter);
        // 2.启用
        filterList.add(new QFilter("enable", QCP.equals, "1"));
        // 3.已审核状态
        filterList.add(new QFilter("status", QCP.equals, "C"));
        // 4.获取当前期间
        String dateStr = DateUtils.formatDate(calcDate, null);
        // The date is cut to the day only when formatting gives a non-empty string; otherwise
        // calcDate is used as given.
        Date date = calcDate;
        if (!CadEmptyUtils.isEmpty(dateStr)) {
            date = DateUtils.parseShortDate(dateStr);
        }
        QFilter q1 = new QFilter("begindate", QCP.less_than_or_equals, date);
        q1.and(new QFilter("enddate", QCP.large_than, date));
        filterList.add(q1);

        if (notQueryRouteIdMap != null && !CadEmptyUtils.isEmpty(notQueryRouteIdMap)) {
            filterList.add(new QFilter("processroute", QCP.not_in, notQueryRouteIdMap.values()));
            matRouteIdMap.putAll(notQueryRouteIdMap);
        }
        Set<Long> materialIds = new HashSet<>(10);
        // Specified keycols narrow the versions to their material ids. If none are given, or none
        // resolve to a material, every material of the BOMs is requested.
        if (!CadEmptyUtils.isEmpty(specifyMaterialKcs)) {
            // 根据选中的物料，获取所有的keycol，然后取到物料，辅助属性
            DataSet keyColDataSetBySpecifyMat = getBomMatDataSetByKeyCol(specifyMaterialKcs);
            while (keyColDataSetBySpecifyMat.hasNext()) {
                Row row = keyColDataSetBySpecifyMat.next();
                if (row == null)
                    continue;
                materialIds.add(row.getLong("material"));
            }
        }

        if (!CadEmptyUtils.isEmpty(materialIds))
            filterList.add(new QFilter("material.masterid", QCP.in, materialIds));

        DataSet bomDataSet = QueryServiceHelper.queryDataSet("getMatProduceVerRouteIdMap", "pdm_manuversion", "createorg,material.masterid material", filterList.toArray(new QFilter[0]), "audittime desc");
        bomDataSet = bomDataSet.distinct();// 避免调用生产版本取值时，重复物料
        List<Map<String, Object>> params = new ArrayList<>(16);
        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            Long createOrg = row.getLong("createorg");
            Long material = row.getLong("material");
            if (!CadEmptyUtils.isEmpty(createOrg) && !CadEmptyUtils.isEmpty(material)) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("bizorg", createOrg);
                map.put("material", material);
                map.put("bomdate", calcDate);
                map.put("qty", BigDecimal.ONE);
                params.add(map);
            }
        }
        Map<Object, Map<Object, Set<DynamicObject>>> resMap = null;
        try {
            logger.info("调用制造生产版本取值接口-开始");
            // As in the BOM variant, a service error is logged and rethrown.
            resMap = (Map<Object, Map<Object, Set<DynamicObject>>>) DispatchServiceHelper.invokeBizService("bd", "mpdm", "IAutoSetManuVersionService", "getBatchManuVersion", new Object[]{params});
        } catch (Exception e) {
            logger.error("调用制造生产版本取值接口异常：", e);
            throw e;
        }
        if (CadEmptyUtils.isEmpty(resMap)) {
            logger.info("调用制造生产版本取值接口，未获取到生产版本");
            return matRouteIdMap;
        }
        Map<String, Long> proMatRouteIdMap = new HashMap<>(16);
        for (Map.Entry<Object, Map<Object, Set<DynamicObject>>> mapEntry : resMap.entrySet()) {
            Map<Object, Set<DynamicObject>> value = mapEntry.getValue();
            if (CadEmptyUtils.isEmpty(value))
                continue;
            for (Map.Entry<Object, Set<DynamicObject>> entry : value.entrySet()) {
                // 物料ID
                Long material = Long.parseLong(entry.getKey().toString());
                Set<DynamicObject> produceVers = entry.getValue();
                if (CadEmptyUtils.isEmpty(produceVers))
                    continue;
                List<DynamicObject> produceVerList = new ArrayList<>(produceVers);
                // The ascending audittime sort with index 0 picks the earliest-audited returned
                // version. Its processroute is collected under material@0@0.
                produceVerList.sort(Comparator.comparing(produceVer -> produceVer.getLong("audittime")));

                String key = material + "@0@0";
                if (proMatRouteIdMap.containsKey(key))
                    continue;
                DynamicObject dynamicObject = produceVerList.get(0);
                if (dynamicObject == null)
                    continue;
                proMatRouteIdMap.put(key, dynamicObject.getLong("processroute"));
            }
        }
        // Only type A routes from pdm_route are kept, so a version pointing at a type B or C route
        // contributes nothing. Results are rekeyed as
        // processtype@material@auxproperty@materialgroup, and seeded entries keep their keys.
        filter = new QFilter("id", QCP.in, proMatRouteIdMap.values());
        filter.and(new QFilter("processtype", QCP.equals, "A"));
        bomDataSet = QueryServiceHelper.queryDataSet("getMatProduceVerRouteIdMap", "pdm_route", "id,processtype,materialgroup,material,auxproperty", new QFilter[]{filter}, null);
        proMatRouteIdMap.clear();
        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            if (row == null)
                continue;
            String processtype = row.getString("processtype");
            long materialgroup = row.getLong("materialgroup");
            long material = row.getLong("material");
            long auxproperty = row.getLong("auxproperty");
            String key = processtype + "@" + material + "@" + auxproperty + "@" + materialgroup;
            if (matRouteIdMap.containsKey(key))
                continue;
            matRouteIdMap.put(key, row.getLong("id"));
        }
        return matRouteIdMap;
    }


    /**
     * 获取公共工序路线Id列表
     *
     * @param entity
     * @param routeRuleSettingObj
     * @param productOrgs
     * @return
     */
    private static Map<String, Long> getCommonRoute(String entity, DynamicObject routeRuleSettingObj, Set<Long> productOrgs) {
        // Returns type B and C routes of the entity, keyed like the other route lookups. The
        // organization is checked with an IN filter on manuorg for cad_router and on createorg
        // otherwise, not with control-strategy filtering. Ordering uses only the rule's sort
        // fields, which decide the first row per key.
        Map<String, Long> matRouteIdMap = new HashMap<>(16);
        if (routeRuleSettingObj == null)
            return matRouteIdMap;
        String filterStr = routeRuleSettingObj.getString("filter_tag");
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        List<QFilter> filterList = new ArrayList<>(10);
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {// 指定条件
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entity);
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            filterBuilder.buildFilter();
            // Unlike the other lookups, this adds every QFilter the builder produced instead of
            // one combined filter.
            filterList.addAll(filterBuilder.getQFilters());
        }
        String orgField = "cad_router".equals(entity) ? "manuorg" : "createorg";
        filterList.add(new QFilter(orgField, QCP.in, productOrgs));
        // 2.启用
        filterList.add(new QFilter("enable", QCP.equals, "1"));
        // 3.已审核状态
        filterList.add(new QFilter("status", QCP.equals, "C"));
        StringBuilder orderStr = new StringBuilder();
        filterList.add(new QFilter("processtype", QCP.in, new String[]{"B", "C"}));
        DynamicObjectCollection entryEntitys = routeRuleSettingObj.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject dynamicObject = entryEntitys.get(i);
            String srcfield = dynamicObject.getString("srcfield");
            String sequence = dynamicObject.getString("sequence");
            if (!CadEmptyUtils.isEmpty(srcfield)) {
                if (CadEmptyUtils.isEmpty(orderStr.toString())) {
                    orderStr.append(srcfield);
                    orderStr.append(" ");
                    orderStr.append(sequence);
                } else {
                    orderStr.append(",");
                    orderStr.append(srcfield);
                    orderStr.append(" ");
                    orderStr.append(sequence);
                }
            }
        }

        DynamicObjectCollection results = QueryServiceHelper.query(entity, "id,processtype,materialgroup,material,auxproperty", filterList.toArray(new QFilter[0]), orderStr.toString());
        for (DynamicObject res : results) {
            String processtype = res.getString("processtype");
            long materialgroup = res.getLong("materialgroup");
            long material = res.getLong("material");
            long auxproperty = res.getLong("auxproperty");
            // 物料+辅助属性+物料组+工艺路线类型
            String key = processtype + "@" + material + "@" + auxproperty + "@" + materialgroup;
            if (matRouteIdMap.containsKey(key))
                continue;
            matRouteIdMap.put(key, res.getLong("id"));
        }
        return matRouteIdMap;
    }

    /**
     * 获取工序路线id->工序路线objList
     *
     * @param routeIds
     * @param srcEntity
     * @return
     */
    public static Map<Object, DynamicObject> getRouterIdAndRouterObjMap(Set<Long> routeIds, String srcEntity) {
        // Loads full route objects with the fields from getRouteFields for the entity and maps
        // each primary key value to its object. Empty input, or no loaded rows, gives an empty
        // map.
        if (CadEmptyUtils.isEmpty(routeIds))
            return new HashMap<>(16);
        DynamicObject[] cadRouters = BusinessDataServiceHelper.load(srcEntity, getRouteFields(srcEntity), new QFilter[]{new QFilter("id", QCP.in, routeIds)});
        if (CadEmptyUtils.isEmpty(cadRouters))
            return new HashMap<>(16);
        Map<Object, DynamicObject> cadRouterMap = new HashMap<>(16);
        for (DynamicObject cadRouter : cadRouters) {
            Object routerId = cadRouter.getPkValue();
            cadRouterMap.put(routerId, cadRouter);
        }
        return cadRouterMap;
    }

    /**
     * 获取工序路线id->工序路线objList（只保留在核算日期有效的工序分录）
     *
     * @param routeIds
     * @param srcEntity
     * @param calcDate
     * @return
     */
    public static Map<Object, DynamicObject> getRouterIdAndRouterObjMap(Set<Long> routeIds, String srcEntity, Date calcDate) {
        // Same load as the other overload, but each route's process entries are pruned in place to
        // those in effect on calcDate. An entry is kept only when both dates are present and
        // validdate <= calcDate <= invaliddate, inclusive at both ends to the millisecond. A route
        // whose entries are all removed still appears in the map. calcDate must be non-null
        // whenever an entry has both dates.
        if (CadEmptyUtils.isEmpty(routeIds))
            return new HashMap<>(16);
        QFilter idFilter = new QFilter("id", QCP.in, routeIds);
        DynamicObject[] cadRouters = BusinessDataServiceHelper.load(srcEntity, getRouteFields(srcEntity), new QFilter[]{idFilter});
        if (CadEmptyUtils.isEmpty(cadRouters))
            return new HashMap<>(16);
        Map<Object, DynamicObject> cadRouterMap = new HashMap<>(16);
        for (DynamicObject cadRouter : cadRouters) {
            Object routerId = cadRouter.getPkValue();
            DynamicObjectCollection processEntrys = cadRouter.getDynamicObjectCollection("processentry");
            if (!CadEmptyUtils.isEmpty(processEntrys)) {
                // Entries are removed through the iterator so the collection can change while it
                // is walked.
                Iterator<DynamicObject> iterator = processEntrys.iterator();
                while (iterator.hasNext()) {
                    DynamicObject processEntry = iterator.next();
                    Date entryValiddate = processEntry.getDate("entryvaliddate");
                    Date entryInvaliddate = processEntry.getDate("entryinvaliddate");
                    if (entryValiddate == null || entryInvaliddate == null) {
                        iterator.remove();
                        continue;
                    }
                    if (entryValiddate.getTime() <= calcDate.getTime() && entryInvaliddate.getTime() >= calcDate.getTime())
                        continue;
                    iterator.remove();
                }
            }
            cadRouterMap.put(routerId, cadRouter);
        }
        return cadRouterMap;
    }

    /**
     * 获取标准工艺路线ID
     *
     * @param costTypeId        核算成本类型Id
     * @param calcRouteMaterials 卷算工艺路线
     * @param scope             0范围，1明细
     * @return
     */
    public static Set<Long> getProcessRoutes(Long costTypeId, Set<String> calcRouteMaterials, int scope) {
        // Reads router ids from cad_routersetting for the cost type, audited and enabled. With
        // scope 1, a row qualifies when one of its material entries has a keycol in
        // calcRouteMaterials or its router type is B or C. For any other scope no material
        // condition is built, and a null filter is passed alongside the main one.
        Set<Long> processRouteIds = new HashSet<>(10);
        QFilter filter = new QFilter("costtype", QCP.equals, costTypeId);
        filter.and("status", QCP.equals, "C");
        // 4.启用
        filter.and("enable", QCP.equals, "1");
        QFilter matFilter = null;
        if (scope == 1) {
            matFilter = new QFilter("materialentry.keycol", QCP.in, calcRouteMaterials);
            matFilter.or(new QFilter("routertype", QCP.in, new String[]{"B", "C"}));
        }
        DynamicObjectCollection processRoutes = QueryServiceHelper.query("cad_routersetting", "router", new QFilter[]{filter, matFilter}, null);
        processRouteIds = DynamicObjectHelper.getIdSet(processRoutes, "router");
        return processRouteIds;
    }


    /**
     * 构建工序路线 keycol找对应工序路线构建
     *
     * @param configBomKeycolRouteMap
     * @return
     */
    public static Map<Object, DynamicObject> getRouterIdAndRouterObjMapForStruct(Map<String, Long> configBomKeycolRouteMap) {
        // Loads the pdm_route objects for every route id in the keycol-to-route map and returns
        // them by primary key. Each route appears once in the map, and the keycols themselves are
        // not kept.
        if (CadEmptyUtils.isEmpty(configBomKeycolRouteMap))
            return new HashMap<>(16);
        List<Object> routerIds = new ArrayList<>(10);
        for (Map.Entry<String, Long> entry : configBomKeycolRouteMap.entrySet()) {
            Long value = entry.getValue();
            routerIds.add(value);
        }
        if (CadEmptyUtils.isEmpty(routerIds))
            return new HashMap<>(16);
        DynamicObject[] processRoutes = BusinessDataServiceHelper.load("pdm_route", getRouteFields("pdm_route"), new QFilter[]{new QFilter("id", QCP.in, routerIds)});
        if (CadEmptyUtils.isEmpty(processRoutes))
            return new HashMap<>(16);
        Map<Object, DynamicObject> cadRouterMap = new HashMap<>(16);
        for (DynamicObject processRoute : processRoutes) {
            Object routerId = processRoute.getPkValue();
            cadRouterMap.put(routerId, processRoute);
        }
        return cadRouterMap;
    }

    /**
     * 处理工艺路线
     *
     * @param routerMap          工艺路线
     * @param standCostCalcParam 卷算参数
     * @return
     */
    public static Set<Long> dealRoute(Map<Object, DynamicObject> routerMap, StandCostCalcParam standCostCalcParam) {
        // Turns loaded routes into cost data on standCostCalcParam. For each operation on a
        // route's main sequence it records under routeId@operationNo in processSeqOutSourceMap
        // whether the operation is outsourced. It also ensures the relevant organization has a
        // cost type in proOrgCostTypeMap. The return value is the resource ids of activities on
        // non-outsourced operations. Existing proOrgCostTypeMap entries are never overwritten.
        Set<Long> resourceIds = new HashSet<>(10);
        logger.info("工艺路线处理-是否开启多工厂：{}", standCostCalcParam.isEnableMulFactory());
        if (CadEmptyUtils.isEmpty(routerMap))
            return resourceIds;
        //生产组织-核算组织
        Map<Long, Long> manuCalcOrgMap = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> route : routerMap.entrySet()) {
            DynamicObject routeObject = route.getValue();
            if (routeObject == null)
                continue;
            CostProcessRouteDyo costProcessRoute = null;
            String name = routeObject.getDataEntityType().getName();
            // Work-center style entities (sfc_manftech, om_mfttechnics) use different field names
            // and go through getCostProcessRouteByWork. Every other entity is read as a route,
            // using the param's keycol-to-route map to find its keycol.
            if ("sfc_manftech".equals(name) || "om_mfttechnics".equals(name)) {
                costProcessRoute = getCostProcessRouteByWork(routeObject);
            } else {
                costProcessRoute = getCostProcessRoute(routeObject, standCostCalcParam.getConfigBomKeycolRouteMap());
            }
            long id = costProcessRoute.getId();
            long manuOrg = costProcessRoute.getManuOrg();
            if (!manuCalcOrgMap.containsKey(manuOrg)) {
                Map<String, Object> org = OrgUnitServiceHelper.getCompanyByOrg(manuOrg);
                Long calOrg = org.get("id") == null ? 0L : Long.parseLong(org.get("id").toString());
                manuCalcOrgMap.put(manuOrg, calOrg);
            }

            List<CostProcessRouteDyo.EntryRow> entryRows = costProcessRoute.getEntryRows();
            List<CostProcessRouteDyo.ProcessEntryRow> processEntryRows = costProcessRoute.getProcessEntryRows();
            // 主工序序列
            String mainSerial = "";
            // The first entry row with sequence type A names the main sequence. If none has that
            // type, mainSerial stays empty and only process rows whose parent is the empty string
            // are handled.
            for (CostProcessRouteDyo.EntryRow entryRow : entryRows) {
                String processseqtype = entryRow.getProcessseqtype();
                if ("A".equals(processseqtype)) {
                    mainSerial = entryRow.getProcessSeq();
                    break;
                }
            }
            for (CostProcessRouteDyo.ProcessEntryRow process : processEntryRows) {
                String parent = process.getParent();
                // 不属于主序列的不考虑
                if (!mainSerial.equals(parent))
                    continue;
                String operationNo = process.getOperationNo();
                // 生产组织
                long productionOrg = process.getProductionOrg();
                String machiningType = process.getMachiningType();
                if (!manuCalcOrgMap.containsKey(productionOrg)) {
                    Map<String, Object> entryOrg = OrgUnitServiceHelper.getCompanyByOrg(productionOrg);
                    logger.info("method：dealRoute。result：productionOrg：{}，entryOrg：id:{}", productionOrg, entryOrg.get("id"));
                    Long calOrg = entryOrg.get("id") == null ? 0L : Long.parseLong(entryOrg.get("id").toString());
                    manuCalcOrgMap.put(productionOrg, calOrg);
                }
                // 多工厂
                if (standCostCalcParam.isEnableMulFactory()) {
                    // 工序委外标识
                    // 委外加工类型，或者类型为工序委外，且生产组织与制造组织不为同一核算组织
                    if ("1002".equals(machiningType) || ("1003".equals(machiningType) && !isEqualForManuProOrg(manuCalcOrgMap, manuOrg, productionOrg))) {
                        // Key example: route 300, operation 0010 gives "300@0010". With multiple
                        // factories, machining type 1002 is always flagged outsourced, and 1003 is
                        // flagged when the manufacturing and production organizations do not map
                        // to the same accounting organization.
                        standCostCalcParam.getProcessSeqOutSourceMap().put(id + "@" + operationNo, true);
                    } else {
                        standCostCalcParam.getProcessSeqOutSourceMap().put(id + "@" + operationNo, false);
                    }
                    // 是否开启多工厂
                    // 向外加工工序，所在生产组织需根据工序对应的生产组织，及核算日期查找工序对应的成本类型。这是为了后续内部满足条件时，可以找到正确的中心单位价格
                    // 工序委外，根据制造组织，查找此组织对应的成本类型，为了后续外部核算组织满足条件时，可以找到制造组织的对应的中心单位价格
                    if ("1003".equals(machiningType)) {
                        // For a 1003 operation flagged outsourced, the manufacturing organization
                        // gets a cost type if it has none yet. Otherwise, including when the
                        // manufacturing organization already has one, the production organization
                        // gets a cost type if missing. All other machining types register the
                        // production organization.
                        Boolean isOutSource = standCostCalcParam.getProcessSeqOutSourceMap().get(id + "@" + operationNo);
                        if (isOutSource != null && isOutSource && !standCostCalcParam.getProOrgCostTypeMap().containsKey(manuOrg)) {
                            standCostCalcParam.getProOrgCostTypeMap().put(manuOrg, getHsCostType(manuOrg, standCostCalcParam.getCalcDate(), standCostCalcParam.isPlanCost(), manuCalcOrgMap));
                        } else {
                            if (!standCostCalcParam.getProOrgCostTypeMap().containsKey(productionOrg)) {
                                standCostCalcParam.getProOrgCostTypeMap().put(productionOrg, getHsCostType(productionOrg, standCostCalcParam.getCalcDate(), standCostCalcParam.isPlanCost(), manuCalcOrgMap));
                            }
                        }
                    } else {
                        if (!standCostCalcParam.getProOrgCostTypeMap().containsKey(productionOrg)) {
                            standCostCalcParam.getProOrgCostTypeMap().put(productionOrg, getHsCostType(productionOrg, standCostCalcParam.getCalcDate(), standCostCalcParam.isPlanCost(), manuCalcOrgMap));
                        }
                    }
                } else {
                    // 分委外工序、非委外工序
                    if ("1002".equals(machiningType)) {
                        // Without multiple factories, only machining type 1002 counts as
                        // outsourced, and each production organization is mapped to the
                        // calculation's own cost type.
                        standCostCalcParam.getProcessSeqOutSourceMap().put(id + "@" + operationNo, true);
                    } else {
                        standCostCalcParam.getProcessSeqOutSourceMap().put(id + "@" + operationNo, false);
                    }
                    if (!standCostCalcParam.getProOrgCostTypeMap().containsKey(productionOrg)) {
                        standCostCalcParam.getProOrgCostTypeMap().put(productionOrg, standCostCalcParam.getCostTypeId());
                    }
                }
                // Outsourced operations contribute no resources. The flag for this key was put
                // just above, so the lookup here returns a non-null value.
                if (standCostCalcParam.getProcessSeqOutSourceMap().get(id + "@" + operationNo))
                    continue;
                List<CostProcessRouteDyo.ProcessEntryRow.ActEntryRow> actEntryRows = process.getActEntryRows();
                for (CostProcessRouteDyo.ProcessEntryRow.ActEntryRow actentry : actEntryRows) {
                    long actResource = actentry.getActResource();
                    // Activities whose resource id CadEmptyUtils reports as empty are skipped;
                    // duplicate resources collapse in the set.
                    if (CadEmptyUtils.isEmpty(actResource))
                        continue;
                    resourceIds.add(actResource);
                }
            }
        }
        return resourceIds;
    }


    /**
     * 工作中心获取工序路线
     *
     * @param dynamicObject
     * @return
     */
    public static CostProcessRouteDyo getCostProcessRouteByWork(DynamicObject dynamicObject) {
        // Copies a work-center style record into CostProcessRouteDyo using that entity's field
        // names (proentryentity, oprentryentity, actsubentryentity), which match getGxRouteFields.
        // The same org.id fills both the creating and the manufacturing organization. No keycol,
        // name or version is set.
        CostProcessRouteDyo costProcessRouteDyo = new CostProcessRouteDyo();
        costProcessRouteDyo.setId(dynamicObject.getLong("id"));
        costProcessRouteDyo.setNumber(dynamicObject.getString("billno"));
        costProcessRouteDyo.setMaterial(dynamicObject.getLong("material.id"));
        costProcessRouteDyo.setAuxpty(dynamicObject.getLong("auxproperty.id"));
        costProcessRouteDyo.setCreateOrg(dynamicObject.getLong("org.id"));
        costProcessRouteDyo.setManuOrg(dynamicObject.getLong("org.id"));

        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("proentryentity");
        for (DynamicObject entry : entryEntity) {
            CostProcessRouteDyo.EntryRow entryRow = costProcessRouteDyo.addNewEntryRow();
            entryRow.setProcessSeq(entry.getString("processseq"));
            entryRow.setProcessseqtype(entry.getString("processseqtype"));
        }

        DynamicObjectCollection processEntryEntity = dynamicObject.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject processEntry : processEntryEntity) {
            CostProcessRouteDyo.ProcessEntryRow processRow = costProcessRouteDyo.addNewProcessEntryRow();
            processRow.setParent(processEntry.getString("oprparent"));
            processRow.setBaseBatchQty(processEntry.getBigDecimal("basebatchqty"));
            processRow.setOperation(processEntry.getLong("oproperation.id"));
            processRow.setMachiningType(processEntry.getString("machiningtype"));
            processRow.setWorkCenterId(processEntry.getLong("oprworkcenter.id"));
            processRow.setProductionOrg(processEntry.getLong("oprorg.id"));
            processRow.setOperationNo(processEntry.getString("oprno"));

            DynamicObjectCollection actEntryEntity = processEntry.getDynamicObjectCollection("actsubentryentity");
            for (DynamicObject actEntry : actEntryEntity) {
                CostProcessRouteDyo.ProcessEntryRow.ActEntryRow actEntryRow = processRow.addNewActEntryRow();
                actEntryRow.setProcessStage(actEntry.getString("processstage"));
                actEntryRow.setActivity(actEntry.getLong("actactivity.id"));
                actEntryRow.setActivityUnit(actEntry.getLong("actactivity.unit.id"));
                actEntryRow.setBaseQty(actEntry.getBigDecimal("actqty"));
                actEntryRow.setActResource(actEntry.getLong("actresources.id"));
            }
        }
        return costProcessRouteDyo;
    }

    /**
     * 工艺路线
     *
     * @param processRoute
     * @param configBomKeycolRouteMap
     * @return
     */
    public static CostProcessRouteDyo getCostProcessRoute(DynamicObject processRoute, Map<String, Long> configBomKeycolRouteMap) {
        // 由于工序路线与工作中心，属性位置有差异，需要额外判断赋值
        String name = processRoute.getDataEntityType().getName();
        // Copies a route record into CostProcessRouteDyo. It handles both pdm_route and entities
        // that carry their own keycol, manuorg and activity process stage, as listed by
        // getRouteFields.
        CostProcessRouteDyo costProcessRouteDyo = new CostProcessRouteDyo();
        costProcessRouteDyo.setId(processRoute.getLong("id"));
        costProcessRouteDyo.setNumber(processRoute.getString("number"));
        costProcessRouteDyo.setName(processRoute.getString("name"));
        costProcessRouteDyo.setMainProcess(processRoute.getBoolean("ismainprocess"));
        costProcessRouteDyo.setMaterial(processRoute.getLong("material.id"));
        costProcessRouteDyo.setAuxpty(processRoute.getLong("auxproperty.id"));
        // Keycol resolution: use the record's own keycol if the entity has one. Otherwise use the
        // first keycol in configBomKeycolRouteMap whose route id equals this record's id, or else
        // a keycol built from material and auxproperty alone. When several keycols point to the
        // same route, the map's iteration order decides which is found.
        if (processRoute.containsProperty("keycol")) {
            costProcessRouteDyo.setKeycol(processRoute.getString("keycol"));
        } else {
            // 寻找到BOM物料与keyCol对应关系
            String keycol = "";
            if (!CadEmptyUtils.isEmpty(configBomKeycolRouteMap)) {
                for (Map.Entry<String, Long> entry : configBomKeycolRouteMap.entrySet()) {
                    Long value = entry.getValue();
                    long id = processRoute.getLong("id");
                    if (id == value.longValue()) {
                        keycol = entry.getKey();
                        break;
                    }
                }
            }
            if (CadEmptyUtils.isEmpty(keycol)) {
                Map<String, Object> keycolMap = new HashMap<>(16);
                keycolMap.put("material", costProcessRouteDyo.getMaterial());
                keycolMap.put("auxproperty", costProcessRouteDyo.getAuxpty());
                keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList(), true).getKeycol();
            }
            costProcessRouteDyo.setKeycol(keycol);
        }

        costProcessRouteDyo.setCreateOrg(processRoute.getLong("createorg.id"));
        // pdm_route has no manuorg, so its creating organization also serves as the manufacturing
        // organization; other entities read manuorg.
        if ("pdm_route".equals(name)) {
            costProcessRouteDyo.setManuOrg(processRoute.getLong("createorg.id"));
        } else {
            costProcessRouteDyo.setManuOrg(processRoute.getLong("manuorg.id"));
        }
        costProcessRouteDyo.setVersion(processRoute.getLong("version.id"));

        DynamicObjectCollection entryEntity = processRoute.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            CostProcessRouteDyo.EntryRow entryRow = costProcessRouteDyo.addNewEntryRow();
            entryRow.setProcessSeq(entry.getString("processseq"));
            entryRow.setProcessseqtype(entry.getString("processseqtype"));
        }

        DynamicObjectCollection processEntryEntity = processRoute.getDynamicObjectCollection("processentry");
        for (DynamicObject processEntry : processEntryEntity) {
            CostProcessRouteDyo.ProcessEntryRow processRow = costProcessRouteDyo.addNewProcessEntryRow();
            processRow.setParent(processEntry.getString("parent"));
            processRow.setBaseBatchQty(processEntry.getBigDecimal("basebatchqty"));
            processRow.setOperation(processEntry.getLong("operation.id"));
            processRow.setOperationDesc(processEntry.getString("operationdesc"));
            processRow.setMachiningType(processEntry.getString("machiningtype"));
            processRow.setWorkCenterId(processEntry.getLong("workcenter.id"));
            processRow.setProductionOrg(processEntry.getLong("productionorg.id"));
            processRow.setOperationNo(processEntry.getString("operationno"));

            DynamicObjectCollection actEntryEntity = processEntry.getDynamicObjectCollection("actentryentity");
            for (DynamicObject actEntry : actEntryEntity) {
                CostProcessRouteDyo.ProcessEntryRow.ActEntryRow actEntryRow = processRow.addNewActEntryRow();
                // pdm_route keeps the process stage on the activity itself; other entities keep it
                // on the activity entry row.
                if ("pdm_route".equals(name)) {
                    actEntryRow.setProcessStage(actEntry.getString("activity.processstage"));
                } else {
                    actEntryRow.setProcessStage(actEntry.getString("processstage"));
                }
                actEntryRow.setActivity(actEntry.getLong("activity.id"));
                actEntryRow.setActivityUnit(actEntry.getLong("activity.unit.id"));
                actEntryRow.setBaseQty(actEntry.getBigDecimal("baseqty"));
                actEntryRow.setActResource(actEntry.getLong("actresource.id"));
            }
        }
        return costProcessRouteDyo;
    }

    /**
     * 获取核算成本类型
     *
     * @param manuOrg
     * @param calcDate
     * @param isPlanCost
     * @param manuCalcOrgMap 生产组织-核算组织
     * @return 成本类型Id
     */
    private static Long getHsCostType(Long manuOrg, Date calcDate, boolean isPlanCost, Map<Long, Long> manuCalcOrgMap) {
        // Finds the cost type used to price an organization's operations, returning 0 when the
        // organization has no accounting organization in manuCalcOrgMap or a lookup finds nothing.
        // With multiple factories enabled for the accounting organization, it starts from
        // cal_bd_costtypeorg records in effect on calcDate (effectdate <= date < invaliddate).
        // Otherwise it returns the first enabled type 1 cost type created by the accounting
        // organization.
        logger.info("method：getHsCostType，param：manuorg:{}", manuOrg);
        if (!manuCalcOrgMap.containsKey(manuOrg))
            return 0L;
        Long org = manuCalcOrgMap.get(manuOrg);
        logger.info("method：getHsCostType，param：manuorg:{}；org:{}", manuOrg, org);
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org);
        if (isEnableMultiFactory) {
            // 根据通用成本核算: 生产组织-成本类型,找到唯一一个模拟成本类型
            QFilter filter = new QFilter("costtype.type", QCP.equals, "0");
            filter.and("bizstatus", QCP.equals, "1");
            filter.and("effectdate", QCP.less_than_or_equals, calcDate);
            filter.and("invaliddate", QCP.large_than, calcDate);
            // 获取组织下的所有核算组织 根据时间，过滤数据
            OrgRelationParam param = new OrgRelationParam();
            param.setFromViewType("04");
            param.setToViewType("05");
            param.setOrgId(manuOrg);
            param.setIncludeSelf(true);
            param.setDirectViewType("toorg");
            // The relation lookup lists organizations from view 04 to view 05, including manuOrg
            // itself. The storage-organization filter uses manuOrg when it is in that list, else
            // the first listed id, else 0.
            List<Long> allToOrg = OrgUnitServiceHelper.getBizRelationOrgIds(param);
            if (!kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(allToOrg) && allToOrg.contains(manuOrg)) {
                filter.and("storageorgunit", QCP.equals, manuOrg);
            } else {
                filter.and("storageorgunit", QCP.equals, CadEmptyUtils.isEmpty(allToOrg) ? Long.valueOf(0L) : allToOrg.get(0));
            }
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_bd_costtypeorg", "costtype.id as costType", new QFilter[]{filter});
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                logger.info("工艺路线处理-根据生产组织{}和卷算时间{}，未找到成本类型与组织的对应关系。", manuOrg, calcDate);
                return 0L;
            }
            // For planned cost, the first cost type found is returned directly. Otherwise that
            // cost type's entries with costtypeattr 1 are searched, and the first linked cost type
            // is returned; the logs call it the simulation cost type.
            if (isPlanCost) {
                // 计划成本
                long costType = dynamicObjects.get(0).getLong("costType");
                logger.info("计划成本处理-根据生产组织获取对应的核算成本类型，生产组织==>{},核算成本类型==>{}。", manuOrg, costType);
                return costType;
            }
            // 以核算成本类型，到通用成本核算中查找模拟成本类型
            QFilter costTypeFilter = new QFilter("id", QCP.equals, dynamicObjects.get(0).getLong("costType"));
            costTypeFilter.and("enable", QCP.equals, "1");
            costTypeFilter.and("costtypeentry.costtypeattr", QCP.equals, "1");
            DynamicObjectCollection costTypeObjs = QueryServiceHelper.query("cad_costtype", "id,costtypeentry.costtype.id as costtype", new QFilter[]{costTypeFilter});
            if (CadEmptyUtils.isEmpty(costTypeObjs)) {
                logger.info("工艺路线处理-根据核算成本类型{}，未找到对应的模拟成本类型。", dynamicObjects.get(0).getLong("costType"));
                return 0L;
            }
            logger.info("工艺路线处理-根据生产组织{}和卷算时间{}，找到模拟成本类型{}。", manuOrg, calcDate, costTypeObjs.get(0).getLong("costtype"));
            return costTypeObjs.get(0).getLong("costtype");
        } else {// 默认获取成本类型与成本中心一样
            // 取本级成本类型
            QFilter costTypeFilter = new QFilter("createorg", QCP.equals, org);
            costTypeFilter.and("enable", QCP.equals, "1");
            costTypeFilter.and("type", QCP.equals, "1");
            DynamicObjectCollection costTypeObjs = QueryServiceHelper.query("cad_costtype", "id", new QFilter[]{costTypeFilter});
            if (CadEmptyUtils.isEmpty(costTypeObjs))
                return 0L;
            return costTypeObjs.get(0).getLong("id");
        }
    }

    /**
     * 判断制造组织与生产组织的核算组织是否一致
     *
     * @param manuCalcOrgMap
     * @param manuOrg
     * @param prodOrg
     * @return
     */
    private static Boolean isEqualForManuProOrg(Map<Long, Long> manuCalcOrgMap, Long manuOrg, Long prodOrg) {
        // True only when both organizations have a non-null accounting organization in the map and
        // the two are equal. An empty map or a missing entry counts as different, which dealRoute
        // treats as outsourced for type 1003.
        if (CadEmptyUtils.isEmpty(manuCalcOrgMap))
            return Boolean.FALSE;
        if (manuCalcOrgMap.get(manuOrg) == null || manuCalcOrgMap.get(prodOrg) == null)
            return Boolean.FALSE;
        if (manuCalcOrgMap.get(manuOrg).equals(manuCalcOrgMap.get(prodOrg)))
            return Boolean.TRUE;
        return Boolean.FALSE;
    }

    /**
     * 合并map
     *
     * @param map1
     * @param map2
     */
    public static void mergeMap(Map<Long, Map<String, DynamicObject>> map1, Map<Long, Map<String, DynamicObject>> map2) {
        // Merges map2 into map1 in place. For a key in both maps, map2's inner entries are put
        // into map1's inner map and replace equal keys. For a new key, map1 stores map2's inner
        // map object itself, so later changes to it are seen through both maps. An empty map2
        // leaves map1 untouched.
        if (CadEmptyUtils.isEmpty(map2))
            return;
        if (map1 == null)
            map1 = new HashMap<>(16);

        for (Map.Entry<Long, Map<String, DynamicObject>> mapEntry : map2.entrySet()) {
            Long key = mapEntry.getKey();
            Map<String, DynamicObject> value = mapEntry.getValue();
            if (map1.containsKey(key)) {
                map1.get(key).putAll(value);
            } else {
                map1.put(key, value);
            }
        }
    }

    public static String getRouteFields(String entity) {
        // Field list shared by every route load. cad_router also selects keycol, manuorg and the
        // activity process stage, which getCostProcessRoute reads for entities other than
        // pdm_route. The entry validity dates selected here are what the pruning overload of
        // getRouterIdAndRouterObjMap checks.
        String selectFields = "id,createorg,number,name,ismainprocess,material,auxproperty,version,processtype,materialgroup,entryentity.processseq,entryentity.processseqtype,"
                + "processentry.parent,processentry.basebatchqty,processentry.operation,processentry.operationdesc,processentry.machiningtype,processentry.workcenter,processentry.productionorg,processentry.operationno,"
                + "processentry.productionorg,processentry.entryvaliddate,processentry.entryinvaliddate,"
                + "actentryentity.activity,actentryentity.baseqty,actentryentity.actresource";
        if ("cad_router".equals(entity)) {
            selectFields = selectFields + ",keycol,manuorg,actentryentity.processstage";
        }
        return selectFields;
    }

    public static String getGxRouteFields() {
        // Field list for work-center style records, matching the fields getCostProcessRouteByWork
        // reads.
        return "id,billno,material,auxproperty,org,proentryentity.processseq,proentryentity.processseqtype,"
                + "oprentryentity.oprparent,oprentryentity.basebatchqty,oprentryentity.oproperation,oprentryentity.machiningtype,oprentryentity.oprworkcenter,oprentryentity.oprorg,oprentryentity.oprno,"
                + "actsubentryentity.processstage,actsubentryentity.actactivity,actsubentryentity.actqty,actsubentryentity.actresources";
    }

    /**
     * 根据物料、生产组织，获取外购物料主键
     *
     * @param productOrgs 生产组织
     * @param materialIds 物料IDs
     * @return
     */
    public static Set<Long> getPurMatIdsByProduceInfo(Set<Long> productOrgs, Set<Long> materialIds) {
        // Returns the master ids whose selected manufacturing-info record (one per material,
        // picked by getMatProduceInfo) has attribute 10040. Only that one record is consulted, so
        // a material counts here only if its highest-ranked record has that attribute.
        DataSet matProduceInfo = getMatProduceInfo(productOrgs, materialIds);
        Set<Long> matIds = new HashSet<>(10);
        while (matProduceInfo.hasNext()) {
            Row row = matProduceInfo.next();
            if (row == null)
                continue;
            String materialAttr = row.getString("materialattr");
            if ("10040".equals(materialAttr)) {// 外购物料
                matIds.add(row.getLong("masterid"));
            }
        }
        return matIds;
    }

    /**
     * 获取物料信息
     *
     * @param materialIds
     * @return
     */
    public static DataSet getMatInfo(Set<Long> materialIds) {
        // Returns one row per material with its basic flags, plus isaffectprice set to 1 when any
        // of its auxiliary-property entries affects price and 0 otherwise. For example, a material
        // with two entries, one flagged, gets 1. Grouping on all the other columns collapses the
        // rows the entry join produces.
        QFilter matInfoFilter = new QFilter("masterid", QCP.in, materialIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet("getMatInfo", "bd_material",
                "masterid material,number,name,enableproduct,enableoutsource,isuseauxpty,auxptyentry.isaffectprice isaffectprice," +
                        "isenablematerialversion", new QFilter[]{matInfoFilter}, null);
        // Boolean.TRUE concatenates as the text true, so the case expression compares against the
        // literal true.
        dataSet = dataSet.select("material,number,name,enableproduct,enableoutsource,isuseauxpty,isaffectprice,isenablematerialversion," +
                "case when isaffectprice =" + Boolean.TRUE + " then 1L else 0L end affectprice");
        return dataSet.groupBy(new String[]{"material", "number", "name", "enableproduct", "enableoutsource", "isuseauxpty", "isenablematerialversion"}).maxP("affectprice", "isaffectprice").finish();
    }

    /**
     * 获取物料Id，到物料制造信息表中判断
     *
     * @param productOrgs
     * @param materialIds
     * @return 制造组织，物料Id，物料属性，控制策略，是否为外委
     */
    public static DataSet getMatProduceInfo(Set<Long> productOrgs, Set<Long> materialIds) {
        // Picks one manufacturing-info record per material from those in the organizations'
        // control scope that are audited and enabled. Records are ordered by ctrlstrategy
        // descending, then by a rank of materialattr: 10030 first, then 10020, then 10050, then
        // 10040 and any other value last. The first record per master id is kept.
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(productOrgs), "bd_materialmftinfo");
        QFilter matInfoFilter = new QFilter("masterid", QCP.in, materialIds);
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        DataSet materialmftinfos = QueryServiceHelper.queryDataSet("getMatProduceInfo#1", "bd_materialmftinfo", "id,masterid,materialattr,ctrlstrategy," +
                "case when materialattr = '10030' then '1' when materialattr = '10020' then '2' when materialattr = '10050' then '3' when materialattr = '10040' then '4' else '4' end level", new QFilter[]{orgFilter, matInfoFilter, statusFilter, enableFilter}, null);
        materialmftinfos = materialmftinfos.select("id,masterid,materialattr,ctrlstrategy,level").orderBy(new String[]{"ctrlstrategy desc", "level asc"});
        List<Long> existMat = new ArrayList<>(10);
        List<Long> matInfoIds = new ArrayList<>(10);
        while (materialmftinfos.hasNext()) {
            Row row = materialmftinfos.next();
            Long material = row.getLong("masterid");
            // existMat holds the materials already seen, so only the first, highest-ranked record
            // per material is kept and later ones are skipped.
            if (existMat.contains(material))
                continue;
            existMat.add(material);
            matInfoIds.add(row.getLong("id"));
        }
        return getMatProduceInfo(matInfoIds);
    }

    /**
     * 获取物料Id，到物料制造信息表中判断
     *
     * @param matInfoIds 物料制造信息Ids
     * @return
     */
    public static DataSet getMatProduceInfo(List<Long> matInfoIds) {
        // Returns the creating organization, master id and attribute of each record, plus an
        // isoutsource column that is '1' for attribute 10050 and '0' otherwise.
        QFilter filter = new QFilter("id", QCP.in, matInfoIds);
        return QueryServiceHelper.queryDataSet("getMatProduceInfo", "bd_materialmftinfo",
                "createorg,masterid,materialattr,case when materialattr=='10050' then '1' else '0' end isoutsource",
                new QFilter[]{filter}, null);
    }

    /**
     * 获取指定辅助属性信息
     *
     * @param auxptyIds   辅助属性IDs
     * @param auxptyMap   辅助属性ID-编码集合
     * @param typeNameMap 辅助属性ID-属性名称
     * @param auxpValueMap 辅助属性值
     */
    public static void getMatAuxptyInfo(Set<Long> auxptyIds, Map<Long, String> auxptyMap, Map<String, String> typeNameMap, Map<Long, String> auxpValueMap) {
        // Fills the three caller-supplied maps and returns nothing; empty ids or any null map
        // leave them untouched. Each bd_flexauxprop value is parsed as a JSON object: its keys are
        // collected as flex fields and its values are parsed as assistant-data ids. For example,
        // {"f1":"7"} adds type f1 and value id 7.
        if (CadEmptyUtils.isEmpty(auxptyIds)) {
            return;
        }
        if (auxptyMap == null || typeNameMap == null || auxpValueMap == null) {
            return;
        }
        DynamicObjectCollection auxPropObj = QueryServiceHelper.query("bd_flexauxprop", "id,value", new QFilter[]{new QFilter("id", QCP.in, auxptyIds)});

        Set<String> auxptyTypes = new HashSet<>(16);
        Set<Long> auxptyValue = new HashSet<>(16);
        auxPropObj.forEach(aux -> {
            if (CadEmptyUtils.isEmpty(aux.getString("value"))) {
                return;
            }
            JSONObject value = (JSONObject) JSON.parse(aux.getString("value"));
            Set<Map.Entry<String, Object>> entries = value.entrySet();
            for (Map.Entry<String, Object> val : entries) {
                auxptyTypes.add(val.getKey());
                // Each value must parse as a long; any other text throws NumberFormatException and
                // stops the whole fill.
                auxptyValue.add(Long.parseLong(val.getValue().toString()));
            }
            // auxptyMap keeps the raw JSON text per auxiliary property id. Records with an empty
            // value return before this line and get no entry.
            auxptyMap.put(aux.getLong("id"), aux.getString("value"));
        });
        // Flex field keys are resolved to auxiliary property names, and value ids to
        // assistant-data names. Keys or ids with no matching record get no entry in their map.
        DynamicObjectCollection auxProptys = QueryServiceHelper.query("bd_auxproperty", "flexfield,name", new QFilter[]{new QFilter("flexfield", QCP.in, auxptyTypes)});
        auxProptys.forEach(aux -> {
            typeNameMap.put(aux.getString("flexfield"), aux.getString("name"));
        });
        DynamicObjectCollection auxProptyValues = QueryServiceHelper.query("bos_assistantdata_detail", "id,name", new QFilter[]{new QFilter("id", QCP.in, auxptyValue)});
        auxProptyValues.forEach(aux -> {
            auxpValueMap.put(aux.getLong("id"), aux.getString("name"));
        });
    }
}
