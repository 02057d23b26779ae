/*
 * Checks, before a standard cost calculation, that each route operation used by produced,
 * outsourced or top-level virtual BOM materials has a resource on its activity, and that each such
 * resource has a standard labour-hour rate under the cost type that applies. doCheck gathers those
 * materials from the config BOM list. It then loads route rows, one per operation activity and
 * valid at the calculation date, from the entity named by the route rule setting or from
 * cad_router, and adds product-structure routes from pdm_route. getNoSetResourceRouter scans the
 * rows and fills two collections of "@"-joined route descriptors. getRouterMatMap maps each route
 * ID to the materials it serves, directly, through a material group or through the common route,
 * so each finding is reported once per affected material and the check is marked failed.
 */
package kd.macc.cad.algox.calc.checker;

import java.util.ArrayList;
import java.util.Date;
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
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;

/**
 * Declares no fields, so all working state lives in locals of doCheck and its helpers. Input comes
 * from the shared check context and findings go to the single-check context.
 */
public class ResourceRateSettingChecker extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {
        // When the standard-cost parameter is absent the method returns before adding any detail
        // result or setting the check to failed.
        CalcCheckContext context = getContext();
        if (context.getParams().get("standCostCalcParam") == null) {
        	return;
        }
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");
        List<ConfigBomInfo> configBomInfoList = standCostCalcParam.getConfigBomInfoList();
        // 存放生产或委外物料
        List<String> matKeycols = new ArrayList<>(10);
        // Feeds both the cad_keycol query and getRouterMatMap, and getRouterMatMap removes routed
        // materials from this set.
        Set<Long> proOutSourceMaterialIds = new HashSet<>();
        if (CadEmptyUtils.isEmpty(configBomInfoList)) {
            // BOM配置中没物料，则不取值
        } else {
            // A purchased entry, or a virtual entry whose pid is not 0, is skipped. For example, a
            // virtual child with pid 12 adds nothing, while a virtual entry with pid 0 adds its
            // material and keycol.
            for (ConfigBomInfo configBomInfo : configBomInfoList) {
                if (configBomInfo.isProduce() || configBomInfo.isOutSource()) {
                    // 自制件或委外件才取值
                    proOutSourceMaterialIds.add(configBomInfo.getMaterial());
                    matKeycols.add(configBomInfo.getKeycol());
                } else {
                    if (configBomInfo.getPid() == 0L && configBomInfo.isVirtual()) {
                        // 顶层虚拟件也取值
                        proOutSourceMaterialIds.add(configBomInfo.getMaterial());
                        matKeycols.add(configBomInfo.getKeycol());
                    }
                }
            }
        }
        // A null or empty BOM list leaves the set empty and ends the check here, which is why the
        // later loop over configBomInfoList needs no null check.
        if (CadEmptyUtils.isEmpty(proOutSourceMaterialIds)) {
            // 不存在自制或委外物料
            return;
        }
        // 返回未设置【工序活动明细】中【资源】的【工艺路线编号@工艺路线名称@工序号@工艺路线ID】信息集合
        List<String> notSetResourceRouters = new ArrayList<>();
        // 自制或委外物料设置了资源但是未设置标准工时费率或外协资源设置了外协资源但是未设置标准工时费率的数据
        // 返回key为：数据类型：1-工序活动-自制单 2-工序活动-委外单
        Map<String, Set<String>> notSetResourceRates = new HashMap<>(16);
        // 获取工艺路线中设置了【工序活动明细】中【资源】的集合
        DynamicObjectCollection resourceCollection = new DynamicObjectCollection();
        // Both branches collect the IDs of non-null router objects from the same map. They differ
        // only in the entity queried: the one named by the rule's srcroute field, or cad_router.
        if (standCostCalcParam.isStartRouteRuleCalc()) {   
            // 获取配置路线规则设置
            DynamicObject routeRuleSettingObj = StdCalculateHelper.getRouteRuleSettingObj(standCostCalcParam.getRouteRuleSetting());
            // A missing rule setting ends the check with no findings, even when product-structure
            // routes exist.
            if (routeRuleSettingObj == null) {
                return;
            }
            String srcEntity = routeRuleSettingObj.getString("srcroute");
            List<Long> routeIds = new ArrayList<>(200);
            Map<Object, DynamicObject> routerIdAndRouterObjMap = standCostCalcParam.getRouterIdAndRouterObjMap();
            for (Map.Entry<Object, DynamicObject> routerIdAndRouterObj : routerIdAndRouterObjMap.entrySet()) {
                DynamicObject value = routerIdAndRouterObj.getValue();
                if (value == null) {
                    continue;
                }
                routeIds.add(value.getLong("id"));
            }
            resourceCollection = getRouterResourcesForRule(srcEntity, routeIds, standCostCalcParam.getCalcDate());
        } else {
            List<Long> routeIds = new ArrayList<>(200);
            Map<Object, DynamicObject> routerIdAndRouterObjMap = standCostCalcParam.getRouterIdAndRouterObjMap();
            for (Map.Entry<Object, DynamicObject> routerIdAndRouterObj : routerIdAndRouterObjMap.entrySet()) {
                DynamicObject value = routerIdAndRouterObj.getValue();
                if (value == null) {
                    continue;
                }
                routeIds.add(value.getLong("id"));
            }
            resourceCollection = getRouterResources(routeIds, standCostCalcParam.getCalcDate());
        }
        // 获取产品结构BOM关联的工艺路线信息
        List<Long> pdmRouteIds = new ArrayList<>(10);
        // Product-structure routes are always read from pdm_route and appended, so the combined
        // collection may hold rows from two entities. The collection returned by the first query
        // must be modifiable for the addAll to work.
        Map<Object, DynamicObject> routerIdAndRouterObjMapForStruct = standCostCalcParam.getRouterIdAndRouterObjMapForStruct();
        for (Map.Entry<Object, DynamicObject> routerIdAndRouterObjMap : routerIdAndRouterObjMapForStruct.entrySet()) {
            DynamicObject value = routerIdAndRouterObjMap.getValue();
            if (value == null) {
                continue;
            }
            pdmRouteIds.add(value.getLong("id"));
        }
        DynamicObjectCollection routerResourcesForStruct = getRouterResourcesForStruct(pdmRouteIds, standCostCalcParam.getCalcDate());
        resourceCollection.addAll(routerResourcesForStruct);
        if (CadEmptyUtils.isEmpty(resourceCollection)) {
            return;
        }
        // calMatInfos holds "material@auxproperty" strings; material 101 with aux 0 gives "101@0".
        // matInfoMap keeps the number and name from the first row of each material and is the only
        // source of names in messages, so a material with no cad_keycol row is never reported.
        Set<String> calMatInfos = new HashSet<>(200);
        Map<Long, String[]> matInfoMap = new HashMap<>(16);
        // 获取需要取数物料过滤后的信息
        DataSet matInfoDataSet = getBomMatDataSetByKeyCol(matKeycols, proOutSourceMaterialIds);
        while (matInfoDataSet.hasNext()) {
            Row row = matInfoDataSet.next();
            Long material = row.getLong("material");
            String matStr = material + "@" + row.getLong("auxproperty");
            calMatInfos.add(matStr);
            if (!matInfoMap.containsKey(material)) {
                matInfoMap.put(material, new String[] {row.getString("matnumber"), row.getString("matname")});
            }
        }
        matInfoDataSet.close();
        // Fills notSetResourceRouters with "number@name@operationNo@routeId" strings. It also
        // fills notSetResourceRates under key "1" or "2" with the same four parts plus
        // "@resourceNumber@resourceName".
        getNoSetResourceRouter(resourceCollection, standCostCalcParam.getInSourceObjIds(), standCostCalcParam.getOutSourceObjIds(), notSetResourceRouters, notSetResourceRates, calMatInfos,
                standCostCalcParam.getProcessSeqOutSourceMap(), standCostCalcParam.getProOrgCostTypeMap(), standCostCalcParam.getMnHsCostTypeMap());
        // 获取工艺路线上属于BOM的物料集合（如果物料组下也有属于BOM且没有物料的则做特殊处理）
        Map<Long, Set<Long>> routerMatMap = getRouterMatMap(resourceCollection, proOutSourceMaterialIds);
        // 请判断是否计算当前层级，获取计算的顶层物料
        Map<Long, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
        // Maps each material to its non-zero parent IDs and keeps top-level entries by their own
        // ID. Both maps are handed to StandCalcCheckHelper.getCalcTopLevelMat together with the
        // context's failed-product keycol collection.
        Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
        for (ConfigBomInfo configBomInfo : configBomInfoList) {
            Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getMaterial(), p -> new HashSet<>());
            if (configBomInfo.getPid() != 0L) {
                pids.add(configBomInfo.getPid());
            }
            if (configBomInfo.getPid() == 0L) {
                idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
            }
        }
        // Indexes 0 to 3 of a descriptor are route number, name, operation number and route ID. A
        // route mapped to no material, or a material absent from matInfoMap, produces no message.
        // Otherwise one message is added per material of that route.
        for (String routerInfo : notSetResourceRouters) {
            String[] routerInfos = routerInfo.split("@");
            String routerId = routerInfos[3];
            Set<Long> matIds = routerMatMap.get(Long.parseLong(routerId));
            if (CadEmptyUtils.isEmpty(matIds)) {
                continue;
            }
            for (Long matId : matIds) {
                String[] infos = matInfoMap.get(matId);
                if (infos == null) {
                    continue;
                }
                CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
                String error =
                    String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s】对应的工艺路线【编号：%3$s；名称：%4$s】在工序号【%5$s】对应的工序活动中未设置资源。",
                        "ResourceRateSettingChecker_7", "macc-cad-algox", new Object[] {}),
                        infos[0], infos[1], routerInfos[0], routerInfos[1], routerInfos[2]);
                detailinfo.setCheckDetailResult(error);
                getSingleCheckContext().getCheckDetailResult().add(detailinfo);
                // path starts empty and tempPath starts with the material ID for each call, so no
                // state carries over from one material to the next.
                if (standCostCalcParam.isCalcCurLevel()) {
                    StringBuilder path = new StringBuilder();
                    StringBuilder tempPath = new StringBuilder(String.valueOf(matId));
                    StandCalcCheckHelper.getCalcTopLevelMat(matId, configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path, tempPath);
                }
            }
        }
        // Key "2", which getNoSetResourceRouter uses for machining type 1002, selects the
        // outsourced-resource text. Any other key keeps the in-house text. Indexes 4 and 5 hold
        // the resource number and name.
        for (Map.Entry<String, Set<String>> entry : notSetResourceRates.entrySet()) {
            String key = entry.getKey();
            Set<String> values = entry.getValue();
            String msg = ResManager.loadKDString(
                "物料【编号：%1$s；名称：%2$s】对应的工艺路线【编号：%3$s；名称：%4$s】在工序号【%5$s】对应的工序活动中设置的自制资源【编号：%6$s；名称：%7$s】没有设置标准工时费率。",
                "ResourceRateSettingChecker_8", "macc-cad-algox", new Object[] {});
            if ("2".equals(key)) {
                msg =
                    ResManager.loadKDString(
                        "物料【编号：%1$s；名称：%2$s】对应的工艺路线【编号：%3$s；名称：%4$s】在工序号【%5$s】对应的工序活动中设置的外协资源【编号：%6$s；名称：%7$s】没有设置标准工时费率。",
                    "ResourceRateSettingChecker_9", "macc-cad-algox", new Object[] {});
            }
            for (String resourceInfo : values) {
                String[] resourceInfos = resourceInfo.split("@");
                String routerId = resourceInfos[3];
                Set<Long> matIds = routerMatMap.get(Long.parseLong(routerId));
                if (CadEmptyUtils.isEmpty(matIds)) {
                    continue;
                }
                for (Long matId : matIds) {
                    String[] infos = matInfoMap.get(matId);
                    if (infos == null) {
                        continue;
                    }
                    CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
                    String error = String.format(msg, infos[0], infos[1], resourceInfos[0], resourceInfos[1], resourceInfos[2], resourceInfos[4], resourceInfos[5]);
                    detailinfo.setCheckDetailResult(error);
                    getSingleCheckContext().getCheckDetailResult().add(detailinfo);
                    if (standCostCalcParam.isCalcCurLevel()) {
                        StringBuilder path = new StringBuilder();
                        StringBuilder tempPath = new StringBuilder(String.valueOf(matId));
                        StandCalcCheckHelper.getCalcTopLevelMat(matId, configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path, tempPath);
                    }
                }
            }
        }
        // The summary is set and the check marked failed only when at least one detail result
        // exists; otherwise the outcome is left as it was.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        String result = ResManager.loadKDString("查看详情", "ResourceRateSettingChecker_2", "macc-cad-algox", new Object[] {});
        getSingleCheckContext().setCheckResult(result);
        getSingleCheckContext().setPass(false);
    }

    /**
     * Route rows repeat once per activity, and sets collapse the duplicates. When a material group
     * appears on several routes, the last row seen decides the group's route, and the first row of
     * process type C becomes the common route. Example: collected materials {1,2,3}, route 10
     * naming material 1, route 20 for group 7 whose master data lists materials 1 and 2, and
     * common route 30 give 10→{1}, 20→{2} and 30→{3}.
     */
    private Map<Long, Set<Long>> getRouterMatMap(DynamicObjectCollection resourceCollection, Set<Long> proOutSourceMaterialIds) {
        // 返回key为工艺路线ID，value为该工艺路线对应的物料（包含物料组下属于BOM没有指定物料的物料）
        Map<Long, Set<Long>> routerMatMap = new HashMap<>(16);
        // 获取物料组ID集合
        Set<Long> materialGroups = new HashSet<>(10);
        // key为物料组ID，value为该物料组ID对应的工艺路线
        Map<Long, DynamicObject> matGroupRouterMap = new HashMap<>(16);
        // 共用工艺路线
        DynamicObject commonRouter = null;
        for (DynamicObject dynamicObject : resourceCollection) {
            long id = dynamicObject.getLong("id");
            long material = dynamicObject.getLong("material");
            long materialGroup = dynamicObject.getLong("materialgroup");
            if (!CadEmptyUtils.isEmpty(material)) {
                routerMatMap.computeIfAbsent(id, p -> new HashSet<>()).add(material);
            }
            if (!CadEmptyUtils.isEmpty(materialGroup)) {
                materialGroups.add(materialGroup);
                matGroupRouterMap.put(materialGroup, dynamicObject);
            }
            if (commonRouter == null && "C".equals(dynamicObject.getString("processtype"))) {
                commonRouter = dynamicObject;
            }
        }
        // 如果物料组对应的工艺路线存在，则需要查询物料组内对应的物料
        if (!CadEmptyUtils.isEmpty(matGroupRouterMap)) {
            // 工艺路线中直接指定的物料
            Set<Long> routerMaterials = new HashSet<>(16);
            for (Set<Long> mats : routerMatMap.values()) {
                routerMaterials.addAll(mats);
            }
            // Finds master IDs whose manufacturing control entry names one of the groups, limited
            // to status C and enable 1. The returned materials are not limited to the collected
            // ones, but materials outside matInfoMap are dropped when messages are built.
            QFilter filter = new QFilter("mftcontrolentry.materialcontrol", "in", materialGroups);
            QFilter status = new QFilter("status", "=", "C");
            QFilter enable = new QFilter("enable", "=", "1");
            DynamicObjectCollection infos = QueryServiceHelper.query("bd_materialmftinfo",
                "mftcontrolentry.materialcontrol materialcontrol,masterid", new QFilter[] {filter, status, enable});
            // 物料组对应的自制或委外的物料(不包含工艺路线中的物料)
            Map<Long, List<Long>> materialGroupMap = new HashMap<>(10);
            for (DynamicObject info : infos) {
                long material = info.getLong("masterid");
                // A material already named directly on a route is not added again through its
                // group, so the direct route takes precedence.
                if (routerMaterials.contains(material)) {
                    continue;
                }
                materialGroupMap.computeIfAbsent(info.getLong("materialcontrol"), p -> new ArrayList<>()).add(material);
            }
            for (Map.Entry<Long, List<Long>> entry : materialGroupMap.entrySet()) {
                Long matGroup = entry.getKey();
                List<Long> matIds = entry.getValue();
                DynamicObject router = matGroupRouterMap.get(matGroup);
                if (router == null) {
                    continue;
                }
                for (Long matId : matIds) {
                    routerMatMap.computeIfAbsent(router.getLong("id"), p -> new HashSet<>()).add(matId);
                }
            }
        }
        // 移除已对应工艺路线的物料，剩余物料从共用工艺路线获取
        for (Set<Long> mats : routerMatMap.values()) {
            // Changes the caller's set in place, leaving only the materials that no route claimed.
            proOutSourceMaterialIds.removeAll(mats);
        }
        // 将共用工艺路线和物料的对应信息放入map集合
        if (commonRouter != null) {
            // Without a type C row the leftover materials map to no route and produce no message.
            for (Long proOutSourceMaterialId : proOutSourceMaterialIds) {
                routerMatMap.computeIfAbsent(commonRouter.getLong("id"), p -> new HashSet<>())
                    .add(proOutSourceMaterialId);
            }
        }
        return routerMatMap;
    }

    /**
     * 根据分录行标识和生产或委外物料获取物料基础信息
     */
    public static DataSet getBomMatDataSetByKeyCol(List<String> specifyMaterialKeycols, Set<Long> proOutSourceMaterialIds) {
        // The two conditions are joined with AND, so a row needs both a listed keycol and a
        // collected material. doCheck reads the returned DataSet by iterating it once.
        QFilter kcFilter = new QFilter("keycol", "in", specifyMaterialKeycols);
        // 物料需与生产或委外物料取交集
        kcFilter.and(new QFilter("material", "in", proOutSourceMaterialIds));
        return QueryServiceHelper.queryDataSet("getBomMatFilterByKeyCol", "cad_keycol",
            "keycol,material,material.number matnumber,material.name matname,auxproperty", new QFilter[] {kcFilter}, null);
    }

    /**
     * 获取工艺路线资源信息
     * 
     * @param routerIdsList
     * @param calcDate
     * @return
     */
    private DynamicObjectCollection getRouterResources(List<Long> routerIdsList, Date calcDate) {
        // An empty ID list returns a new, modifiable collection instead of querying, because
        // doCheck later appends product-structure rows to it.
        if (CadEmptyUtils.isEmpty(routerIdsList)) {
            return new DynamicObjectCollection();
        }
        // Joining the process and activity entries yields one row per activity line, each carrying
        // the route header fields. The date filter keeps only operations whose valid-from is on or
        // before calcDate and whose valid-to is on or after it.
        QFilter routeFilter = new QFilter("id", "in", routerIdsList);
        QFilter processseqtypeFilter = new QFilter("entryentity.processseqtype", "=", "A");
        QFilter timeFilter = new QFilter("processentry.entryvaliddate", "<=", calcDate);
        timeFilter.and(new QFilter("processentry.entryinvaliddate", ">=", calcDate));
        // 只取工序序列类型为A且在计算日期内生效的工序
        return QueryServiceHelper.query("cad_router",
            "id,number,name,material,materialgroup,auxproperty,processtype,manuorg,processentry.workcenter workcenter,processentry.workcenter.name workcenterName,"
                + "processentry.operationno operationno,processentry.machiningtype machiningtype,processentry.productionorg productionorg,processentry.actentryentity.processstage processstage,"
                + "processentry.actentryentity.actresource.id resourceId,processentry.actentryentity.actresource.number resourceNum,processentry.actentryentity.actresource.name resourceName",
            new QFilter[] {routeFilter, processseqtypeFilter, timeFilter});
    }

    /**
     * 获取工艺路线资源信息
     * 
     * @param entity
     * @param routerIdsList
     * @param calcDate
     * @return
     */
    private DynamicObjectCollection getRouterResourcesForRule(String entity, List<Long> routerIdsList, Date calcDate) {
        if (CadEmptyUtils.isEmpty(routerIdsList)) {
            return new DynamicObjectCollection();
        }
        QFilter routeFilter = new QFilter("id", "in", routerIdsList);
        QFilter processseqtypeFilter = new QFilter("entryentity.processseqtype", "=", "A");
        QFilter timeFilter = new QFilter("processentry.entryvaliddate", "<=", calcDate);
        timeFilter.and(new QFilter("processentry.entryinvaliddate", ">=", calcDate));
        // 产品结构工艺路线以创建组织作为生产组织
        String fields = "manuorg,";
        // For pdm_route the creating organisation is aliased to manuorg, so getNoSetResourceRouter
        // and getMatGroupIds can read one field name for every entity.
        if ("pdm_route".equals(entity)) {
            fields = "createorg as manuorg,";
        }
        return QueryServiceHelper.query(entity,
            "id,number,name,material,materialgroup,auxproperty,processtype," + fields + "processentry.workcenter workcenter,processentry.workcenter.name workcenterName,"
                + "processentry.operationno operationno,processentry.machiningtype machiningtype,processentry.productionorg productionorg,processentry.actentryentity.processstage processstage,"
                + "processentry.actentryentity.actresource.id resourceId,processentry.actentryentity.actresource.number resourceNum,processentry.actentryentity.actresource.name resourceName",
            new QFilter[] {routeFilter, processseqtypeFilter, timeFilter});
    }

    /**
     * 获取产品结构工艺路线资源信息
     * 
     * @param routerIdsList
     * @param calcDate
     * @return
     */
    private DynamicObjectCollection getRouterResourcesForStruct(List<Long> routerIdsList, Date calcDate) {
        if (CadEmptyUtils.isEmpty(routerIdsList)) {
            return new DynamicObjectCollection();
        }
        // Uses the same sequence-type and date filters as getRouterResources, fixed on pdm_route
        // and with createorg aliased to manuorg.
        QFilter routeFilter = new QFilter("id", "in", routerIdsList);
        QFilter processseqtypeFilter = new QFilter("entryentity.processseqtype", "=", "A");
        QFilter timeFilter = new QFilter("processentry.entryvaliddate", "<=", calcDate);
        timeFilter.and(new QFilter("processentry.entryinvaliddate", ">=", calcDate));
        // 只取工序序列类型为A且在计算日期内生效的工序
        return QueryServiceHelper.query("pdm_route",
            "id,number,name,material,materialgroup,auxproperty,processtype,createorg manuorg,processentry.workcenter workcenter,processentry.workcenter.name workcenterName,"
                + "processentry.operationno operationno,processentry.machiningtype machiningtype,processentry.productionorg productionorg,processentry.actentryentity.processstage processstage,"
                + "processentry.actentryentity.actresource.id resourceId,processentry.actentryentity.actresource.number resourceNum,processentry.actentryentity.actresource.name resourceName",
            new QFilter[] {routeFilter, processseqtypeFilter, timeFilter});
    }

    /**
     * Reports two kinds of gaps per route row: an activity with no resource, and a resource with
     * no rate under the row's cost type. Results go into the caller's list and map; nothing is
     * returned.
     */
    private void getNoSetResourceRouter(DynamicObjectCollection resourceCollection, List<Long> inResourceObjIds, List<Long> outResourceObjIds, List<String> notSetResourceRouters,
            Map<String, Set<String>> notSetResourceRates, Set<String> calMatInfos, Map<String, Boolean> processSeqOutSourceMap, Map<Long, Long> proOrgCostTypeMap,
            Map<Long, Long> mnHsCostTypeMap) {
        // 费用类型-自制资源-自制资源费率
        Map<Long, Map<String, DynamicObject>> costTypeResourceIdAndObjMap = getResourceAndObjMap(inResourceObjIds);
        // 费用类型-外协资源-外协资源费率
        Map<Long, Map<String, DynamicObject>> costTypeOutResourceAndObjMap = getOutResourceAndObjMap(outResourceObjIds);
        // From here on, lookups read both "1@" and "2@" keys from costTypeResourceIdAndObjMap
        // only.
        BomRuleSettingStdCalcHelper.mergeMap(costTypeResourceIdAndObjMap, costTypeOutResourceAndObjMap);

        // 存放需计算的物料ID集合
        List<Long> matIds = new ArrayList<>(10);
        // Splits the strings back to material IDs and drops the aux part, so material 101 with two
        // aux values appears twice in the list.
        for (String calMatInfo : calMatInfos) {
            String[] split = calMatInfo.split("@");
            String matId = split[0];
            matIds.add(Long.parseLong(matId));
        }
        Set<Long> matGroupIds = getMatGroupIds(resourceCollection, matIds);

        for (DynamicObject resource : resourceCollection) {
            // Operations flagged true in processSeqOutSourceMap under "routeId@operationNo" are
            // skipped entirely and never reported.
            String isOutSourcekey = resource.getString("id") + "@" + resource.getString("operationno");
            // 当前工序号为委外工序，跳过
            Boolean isOutSource = processSeqOutSourceMap.get(isOutSourcekey);
            if (isOutSource != null && isOutSource) {
                continue;
            }

            DynamicObject resourceObj = null;
            // 工艺路线的工厂
            Long manuOrg = resource.getLong("manuorg");
            Long materialId = resource.getLong("material");
            Long auxptyId = resource.getLong("auxproperty");
            String key = materialId + "@" + auxptyId;
            // Type A rows survive only when their material@aux pair was collected. A route for 101
            // with aux 5 is skipped when calMatInfos holds only "101@0". When calMatInfos is
            // empty, no type A row is filtered.
            if ("A".equals(resource.getString("processtype")) && !CadEmptyUtils.isEmpty(calMatInfos) && !calMatInfos.contains(key)) {
                // 工艺路线指定物料需与生产或委外物料取交集
                continue;
            }
            // Type B rows survive only when their group is among the groups of the collected
            // materials; rows of other process types pass both filters.
            if ("B".equals(resource.getString("processtype"))) {
                // 物料组
                long materialGroup = resource.getLong("materialgroup");
                if (!matGroupIds.contains(materialGroup)) {
                    continue;
                }
            }
            Long resourceId = resource.getLong("resourceId");
            // The list's contains check keeps one entry per route and operation, even when several
            // activities of that operation lack a resource.
            if (CadEmptyUtils.isEmpty(resourceId)) {
                // 未设置资源，记录下该工艺路线号数据
                String routerNumber = resource.getString("number");
                String routerName = resource.getString("name");
                String operationNo = resource.getString("operationno");
                String routerInfos = routerNumber + "@" + routerName + "@" + operationNo + "@" + resource.getLong("id");
                if (!notSetResourceRouters.contains(routerInfos)) {
                    notSetResourceRouters.add(routerInfos);
                }
                continue;
            }
            // 设置了资源，则根据资源获取对应的资源费率
            String machiningType = resource.getString("machiningtype");
            // 工艺路线标准工序对应的工作中心
            long workCenterId = resource.getLong("workcenter");
            Long prodOrg = resource.getLong("productionorg");
            Long costType = 0L;
            // Machining type 1003 takes the cost type from the operation's production
            // organisation, and every other type from the route's manuorg. Example: type 1003 with
            // productionorg 5 reads proOrgCostTypeMap.get(5). A row with no cost type is skipped
            // without a finding.
            if ("1003".equals(machiningType)) {
                costType = proOrgCostTypeMap.get(prodOrg);
            } else {
                costType = proOrgCostTypeMap.get(manuOrg);
            }
            if (CadEmptyUtils.isEmpty(costType)) {
                continue;
            }
            Map<String, DynamicObject> resourceIdAndObjMap = costTypeResourceIdAndObjMap.get(costType);
            // When mnHsCostTypeMap maps the cost type to another one, that type's rates are added.
            // putAll writes into the map held in costTypeResourceIdAndObjMap, so later rows with
            // the same cost type also see the combined entries.
            if (mnHsCostTypeMap.containsKey(costType)) {
                Map<String, DynamicObject> subResourceIdAndObjMap = costTypeResourceIdAndObjMap.get(mnHsCostTypeMap.get(costType));
                if (resourceIdAndObjMap == null) {
                    resourceIdAndObjMap = subResourceIdAndObjMap;
                } else if (subResourceIdAndObjMap != null) {
                    resourceIdAndObjMap.putAll(subResourceIdAndObjMap);
                }
            }
            if ("1002".equals(machiningType) && !CadEmptyUtils.isEmpty(resourceIdAndObjMap)) {
                // 外协件并且找到了外协资源还需要校验--存放外协资源费率
                // 外协资源rate:"2@物料ID@辅助属性ID@外协资源ID"
                resourceObj = resourceIdAndObjMap.get("2@" + materialId + "@" + auxptyId + "@" + resourceId);
                if (resourceObj == null) {
                    resourceObj = resourceIdAndObjMap.get("2@" + materialId + "@0@" + resourceId);
                }
                if (resourceObj == null) {
                    resourceObj = resourceIdAndObjMap.get("2@0@0@" + resourceId);
                }
            } else if (!CadEmptyUtils.isEmpty(resourceIdAndObjMap)) {
                // 非委外件或者委外件找不到外协资源的情况，则判断自制物料资源是否设置到资源标准工时费率上
                resourceObj = resourceIdAndObjMap.get("1@" + workCenterId + "@" + resourceId);
                if (resourceObj == null) {
                    resourceObj = resourceIdAndObjMap.get("1@0@" + resourceId);
                }
            }
            // Also reached when the cost type has no rate map at all. Machining type 1002 goes to
            // bucket "2" and any other type to "1", and the HashSet drops duplicates across
            // activities.
            if (resourceObj == null) {
                // 未设置资源的标准工时费率
                String routerNumber = resource.getString("number");
                String routerName = resource.getString("name");
                String operationNo = resource.getString("operationno");
                String resourceNum = resource.getString("resourceNum");
                String resourceName = resource.getString("resourceName");
                String routerInfos = routerNumber + "@" + routerName + "@" + operationNo + "@" + resource.getLong("id") + "@" + resourceNum + "@" + resourceName;
                if ("1002".equals(machiningType)) {
                    // 外协加工类型的工序活动
                    notSetResourceRates.computeIfAbsent("2", p -> new HashSet<>()).add(routerInfos);
                } else {
                    notSetResourceRates.computeIfAbsent("1", p -> new HashSet<>()).add(routerInfos);
                }
                continue;
            }
        }

    }

    /**
     * 获取物料组信息
     * 
     * @param resourceCollection
     * @param matIds
     * @return
     */
    private Set<Long> getMatGroupIds(DynamicObjectCollection resourceCollection, List<Long> matIds) {
        // Collects the material groups found in the manufacturing info of the collected materials,
        // restricted by the organisation-control filter built from the routes' manuorg values.
        // Group IDs that are empty are left out.
        Set<Long> matGroupIds = new HashSet<>(10);
        // 工艺路线生产组织清单
        Set<Long> manuOrgs = new HashSet<>(10);
        for (DynamicObject object : resourceCollection) {
            long manuorg = object.getLong("manuorg");
            if (!CadEmptyUtils.isEmpty(manuorg)) {
                manuOrgs.add(manuorg);
            }
        }
        // 控制全局字段【所属组织】过滤
        QFilter filter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(manuOrgs), "bd_materialmftinfo");
        QFilter matFilter = new QFilter("masterid", "in", matIds);
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        // 通过物料ID获取物料对应的物料组信息(一个物料可能分属与多个管理组织，因此物料组可能不唯一)
        DynamicObjectCollection materialMftInfos = QueryServiceHelper.query("bd_materialmftinfo",
            "id,masterid,materialattr,mftcontrolentry.materialcontrol materialcontrol", new QFilter[] {filter, matFilter, status, enable});
        for (DynamicObject materialMftInfo : materialMftInfos) {
            long materialcontrol = materialMftInfo.getLong("materialcontrol");
            if (!CadEmptyUtils.isEmpty(materialcontrol)) {
                matGroupIds.add(materialcontrol);
            }
        }
        return matGroupIds;
    }

    /**
     * 获取费用类型-自制费率-资源对象Map
     *
     * @param inResourceObjIds
     *            自制资源
     * @return key为费用类型ID，value为key为"1@工作中心ID@资源ID"的map
     */
    public Map<Long, Map<String, DynamicObject>> getResourceAndObjMap(List<Long> inResourceObjIds) {
        // A missing work centre becomes 0, so the rate is stored under "1@0@resource" and is found
        // by the fallback lookup. Within one cost type the first record for a key is kept and
        // later duplicates are ignored. Example: resource 88, no work centre, cost type 9 gives
        // map[9]["1@0@88"].
        Map<Long, Map<String, DynamicObject>> resourceAndObjMap = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", inResourceObjIds);
        DynamicObjectCollection resourceObjs = StdCalculateHelper.getInResourceObjs(filter.toArray());
        for (DynamicObject resourcePriceObj : resourceObjs) {
            // 获取工作中心
            Long workCenterId = resourcePriceObj.get("workcenter.id") == null ? 0L : resourcePriceObj.getLong("workcenter.id");
            // 获取资源ID
            Long resourceId = resourcePriceObj.getLong("resource.id");
            // 获取费用类型ID
            Long costtype = resourcePriceObj.getLong("costtype");
            // 1@工作中心ID@资源ID
            String key = 1 + "@" + workCenterId + "@" + resourceId;
            Map<String, DynamicObject> map = resourceAndObjMap.computeIfAbsent(costtype, p -> new HashMap<>());
            if (map.containsKey(key)) {
                continue;
            }
            map.put(key, resourcePriceObj);
        }
        return resourceAndObjMap;
    }

    /**
     * 获取费用类型-外协费率-资源对象Map
     *
     * @param outResourceObjIds
     *            外协资源
     * @return key为费用类型ID，value为key为"2@物料ID@辅助属性ID@外协资源ID"的map
     */
    public Map<Long, Map<String, DynamicObject>> getOutResourceAndObjMap(List<Long> outResourceObjIds) {
        // A missing material or aux property becomes 0, so a rate set only for a resource is
        // stored as "2@0@0@resource". As with in-house rates, the first record for a key within a
        // cost type is kept.
        Map<Long, Map<String, DynamicObject>> resourceAndObjMap = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", outResourceObjIds);
        DynamicObjectCollection resourceObjs = StdCalculateHelper.getOutResourceObjs(filter.toArray());
        for (DynamicObject resourcePriceObj : resourceObjs) {
            // 获取物料ID
            Long materialId = resourcePriceObj.get("material.id") == null ? 0L : resourcePriceObj.getLong("material.id");
            // 获取辅助属性ID
            Long auxptyId = resourcePriceObj.get("auxpty.id") == null ? 0L : resourcePriceObj.getLong("auxpty.id");
            // 获取外协资源ID
            Long resourceId = resourcePriceObj.getLong("resource.id");
            // 获取费用类型
            Long costtype = resourcePriceObj.getLong("costtype");
            // 2@物料ID@辅助属性ID@外协资源ID
            String key = 2 + "@" + materialId + "@" + auxptyId + "@" + resourceId;
            Map<String, DynamicObject> map = resourceAndObjMap.computeIfAbsent(costtype, p -> new HashMap<>());
            if (map.containsKey(key)) {
                continue;
            }
            map.put(key, resourcePriceObj);
        }
        return resourceAndObjMap;
    }

}
