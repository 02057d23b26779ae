/*
 * Builds self-made resource rate data from allocated cost-center fee allocation bills for one cost
 * type. autoImportRateResource gets a bill filter from getOrgFilterByCstType, which uses
 * getCostTypeOrg for org rows and getFilterByCalcRule for the period range. It then queries and
 * checks the bills, sums actual rates, expands each cost driver into resources through
 * unionResourceDs or unionResourceTypeDs, and attaches work centers in getWorkCenter. The rows are
 * then split by subelement type into two AlgoX jobs, one for ResourceRateImportFunction and one
 * for ResourceRateImportMfgFunction. The caller gets a map with "count" and an optional "tip".
 */
package kd.macc.cad.algox.price;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.algox.function.ResourceRateImportFunction;
import kd.macc.cad.algox.function.ResourceRateImportMfgFunction;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ResourceRateAutoService {

    private static final Log logger = LogFactory.getLog(ResourceRateAutoService.class);

    /**
     * Returns "count" as the row count of the first AlgoX job, 0 when no filter or no rows, -2
     * when an expense item maps to two subelements, and -1 when a subelement has two drivers;
     * "tip" lists resources found under several subelements. appId "sca" selects the cost-type-org
     * path in getOrgFilterByCstType, and any other value uses the cost type's create org.
     */
    public static Map<String, Object> autoImportRateResource(String appId, long costType) {
        Map<String, Object> resultMap = new HashMap<>(16);

        // 按成本类型构造费用分配单的查询条件（动因需关联资源）
        QFilter filter = getOrgFilterByCstType(costType, appId);
        logger.info("ResourceRateAutoService filter ==>{}", filter);
        // A null filter means no org, cost account or period range could be resolved, so nothing
        // is queried.
        if (filter == null) {
            resultMap.put("count", 0);
            return resultMap;
        }
        // benefcostcenter is aliased to costcenter and costdriver.matchpattern to match; later
        // steps split rows on match and subelementtype, so these aliases must stay in step with
        // those filters.
        String selectFields = "org,costaccount,period,manuorg,currency,benefcostcenter as costcenter,element,subelement,subelement.type subelementtype,allocexpenseitem,actualrate,costdriver,costdriver.name as name,costdriver.matchpattern match";
        DataSet dataSet = QueryServiceHelper.queryDataSet("ResourceRateAutoService_autoImportRateResource", "cad_mfgfeeallocco", selectFields, new QFilter[]{filter}, null);
        //校验费用项目是否对应多个子要素
        DataSet notCombindDataSet = dataSet.copy().filter("allocexpenseitem>0");
        Map<String, Long> costSubElementMap = new HashMap<>(256);
        while (notCombindDataSet.hasNext()) {
            Row row = notCombindDataSet.next();
            Long costCenter = row.getLong("costcenter");
            Long allocExpenseItem = row.getLong("allocexpenseitem");
            Long subElement = row.getLong("subelement");
            String costDataKey = String.format("%s@%s", costCenter, allocExpenseItem);
            if (costSubElementMap.containsKey(costDataKey)) {
                Long subElementId = costSubElementMap.get(costDataKey);
                if (subElement != null && !subElement.equals(subElementId)) {
                    resultMap.put("count", -2);
                    return resultMap;
                }
            } else {
                costSubElementMap.put(costDataKey, subElement);
            }
        }
        costSubElementMap.clear();
        //实际费率汇总，包含0的数据
        dataSet = dataSet.groupBy(new String[]{"org", "costaccount", "period", "manuorg", "currency",
                "costcenter", "element", "subelement", "subelementtype", "costdriver", "name", "match"}).sum("actualrate").finish();
        //校验每个成本中心下子要素对应的动因是否一致
        DataSet copyDataSet = dataSet.copy();
        Map<String, Long> costDriverMap = new HashMap<>(256);
        while (copyDataSet.hasNext()) {
            Row row = copyDataSet.next();
            Long costCenter = row.getLong("costcenter");
            Long subElement = row.getLong("subelement");
            Long costDriver = row.getLong("costdriver");
            String costDriverKey = String.format("%s@%s", costCenter, subElement);
            if (costDriverMap.containsKey(costDriverKey)) {
                Long costDriverId = costDriverMap.get(costDriverKey);
                if (costDriver != null && !costDriver.equals(costDriverId)) {
                    resultMap.put("count", -1);
                    return resultMap;
                }
            } else {
                costDriverMap.put(costDriverKey, costDriver);
            }
        }
        costDriverMap.clear();
        //费用分配单中费用动因中资源和资源类型关联资源，拼接资源字段。
        DataSet resourceDs = dataSet.copy().filter("match ='resource'");
        //链接资源
        resourceDs = unionResourceDs(resourceDs);
        DataSet resourceTypeDs = dataSet.filter("match ='resourcetype'");
        //链接资源类型
        resourceTypeDs = unionResourceTypeDs(resourceTypeDs);
        // Union needs equal schemas; both helpers append resource and resourcename, either by join
        // or as null fields.
        DataSet result = resourceDs.union(resourceTypeDs);
        //获取工作中心
        result = getWorkCenter(result);
        if (result.isEmpty()) {
            resultMap.put("count", 0);
            return resultMap;
        } else {
            //提示资源名称重复 同一时间下
            result = result.filter("workcenter is not null and workcenter>0");
            // Only these subelement type codes reach ResourceRateImportFunction and only '003'
            // reaches the mfg function; rows with any other type are not imported.
            DataSet resDataSet = result.copy().filter("subelementtype in ('001','002','004','005')");
            DataSet mfgDataSet = result.filter("subelementtype = '003'");
            // Period and subelementtype are left out of the keys, so a count above 1 means one
            // resource with the same org, account, center, work center and driver sits under more
            // than one subelement.
            DataSet countDataSet = resDataSet.copy().groupBy(new String[]{"org", "costaccount", "manuorg", "currency", "costcenter", "workcenter", "element", "resource", "resourcename", "costdriver", "name", "match"})
                    .countDistinct(new String[]{"subelement"}, "count").finish();

            countDataSet = countDataSet.filter("count>1");
            // Grouping on resource and name leaves each flagged resource once in the tip.
            countDataSet = countDataSet.groupBy(new String[]{"resource", "resourcename"}).finish();
            String msg = "";
            while (countDataSet.hasNext()) {
                Row row = countDataSet.next();
                String resourcename = row.getString("resourcename");
                // Resources without a name are left out of the tip, so no tip is made if all
                // flagged ones are unnamed.
                if (CadEmptyUtils.isEmpty(resourcename)) {
                    continue;
                }
                if (CadEmptyUtils.isEmpty(msg)) {
                    msg = resourcename;
                } else {
                    msg = msg + "、" + resourcename;
                }
            }
            // The tip is only a warning; the flagged rows are still passed to the import job
            // below.
            if (!CadEmptyUtils.isEmpty(msg)) {
                String tip = String.format(ResManager.loadKDString("资源【%s】存在相同维度的数据。", "ResourceRateAutoService_0", "macc-cad-algox", new Object[0]), msg);
                // 如果相同维度存在多个子节点，则提醒用户。
                resultMap.put("tip", tip);
            }
            // Grouping keys omit period, so every period of one resource under the same dimensions
            // reaches the same reduceGroup call; resDataSet's row meta is passed so the function
            // can read the input columns.
            JobSession session = AlgoX.createSession("ResourceRateAutoService_autoImportRateResource");
            Input input = new DataSetInput(resDataSet);
            DataSetX dataSetX = session.fromInput(input);
            ResourceRateImportFunction func = new ResourceRateImportFunction(resDataSet.getRowMeta(), costType, new ArrayList<>());
            DataSetX mainDs = dataSetX.groupBy(new String[]{"org", "costaccount", "manuorg", "currency", "costcenter", "workcenter", "element", "subelement", "subelementtype", "resource"}).reduceGroup(func);
            DataSetOutput resultSet = new DataSetOutput(ResourceRateImportFunction.targetRowMeta);
            // The output id is taken before commit so the produced rows can be read back from the
            // session afterwards.
            String resultId = resultSet.getId();
            mainDs.output(resultSet);
            try {
                // commit blocks for up to 60 minutes; timeout exceptions go unchanged to the
                // caller, so the mfg job does not run and no map is returned.
                session.commit(60, TimeUnit.MINUTES);
            } catch (CommitTimeoutException | RunningTimeoutException e) {
                throw e;
            }
            // Only rows produced by the first job are counted; the mfg job below does not change
            // "count".
            int rowCount = session.readDataSet(resultId).count("row", false);
            resultMap.put("count", rowCount);

            // A new session is needed because the first one has already been committed.
            session = AlgoX.createSession("ResourceRateAutoService_autoImportRateResource_mfg");
            Input mfgInput = new DataSetInput(mfgDataSet);
            DataSetX mfgDataSetX = session.fromInput(mfgInput);
            ResourceRateImportMfgFunction mfgFunc = new ResourceRateImportMfgFunction(mfgDataSet.getRowMeta(), costType);
            mfgDataSetX = mfgDataSetX.groupBy(new String[]{"org", "costaccount", "manuorg", "currency", "costcenter", "workcenter", "element", "subelement", "subelementtype", "resource"}).reduceGroup(mfgFunc);
            // IgnoreOutput discards the rows this job emits, so nothing from it is read back here.
            mfgDataSetX.output(new IgnoreOutput());
            try {
                session.commit(60, TimeUnit.MINUTES);
            } catch (CommitTimeoutException | RunningTimeoutException e) {
                throw e;
            }

        }

        logger.info("自制资源费率价目表从成本中心内分配单引入数据成功");

        return resultMap;
    }

    /**
     * Keeps rows with a resource and joins the work center mapped to each cost center in
     * bos_costcentersourcemap, limited to mapping entries of source type mpdm_workcentre that are
     * valid now. A cost center with several such entries produces one row per work center. When no
     * mapping exists at all, a constant '0' workcenter column is added so the schema still has the
     * field.
     */
    private static DataSet getWorkCenter(DataSet result) {
        result = result.filter("resource is not null");
        Iterator<Row> iterator = result.copy().iterator();
        // Cost center ids are collected in a list, so duplicates are passed unchanged to the "in"
        // condition.
        List<Long> costCenterIds = new ArrayList<>(20);
        while (iterator.hasNext()) {
            Row next = iterator.next();
            costCenterIds.add(next.getLong("costcenter"));
        }
        Date now = new Date();
        QFilter ccFilter = new QFilter("costcenter", "in", costCenterIds);
        ccFilter.and("effectdate", "<=", now);
        ccFilter.and("expdate", ">", now);
        ccFilter.and("entryentity.sourcetype", "=", "mpdm_workcentre");
        DataSet wsDs = QueryServiceHelper.queryDataSet("ResourceRateAutoService_getWorkCenter", "bos_costcentersourcemap", "costcenter,entryentity.sourcedata as workcenter", new QFilter[]{ccFilter}, null);
        if (!wsDs.isEmpty()) {
            result = result.leftJoin(wsDs).on("costcenter", "costcenter")
                    .select(result.getRowMeta().getFieldNames(), new String[]{"workcenter"})
                    .finish();
        } else {
            result = result.addField("'0'", "workcenter");
        }
        return result;
    }

    /**
     * For each resource-type driver, finds the orgs returned by getAllToOrg for the driver's
     * create org and queries enabled mpdm_resources under org control for those orgs, limited to
     * the item class types matching the driver's resource type. The resulting driver/resource/name
     * rows are grouped to remove duplicates, then left-joined so each driver row becomes one row
     * per resource. A driver with no org, or no matching resource, keeps a null resource.
     */
    private static DataSet unionResourceTypeDs(DataSet resourceTypeDs) {
        Iterator<Row> iterator = resourceTypeDs.copy().iterator();
        Set<Long> ids = new HashSet<>();
        while (iterator.hasNext()) {
            Row next = iterator.next();
            ids.add(next.getLong("costdriver"));
        }
        List<Object[]> dataList = new ArrayList<>(10);
        RowMeta rowMeta = getRowMeta();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costdriver", "id,resourcetype,createorg", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04",dynamicObject.getLong("createorg"), false);
            // With no orgs there is nothing to build an org control filter from, so the driver is
            // skipped.
            if (productOrgs.isEmpty()) {
                continue;
            }
            String resourceType = dynamicObject.getString("resourcetype");
            QFilter filter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(productOrgs), "mpdm_resources");
            filter.and("enable", "=", true);
            filter.and("resourcesentryentity.itemclasstype", "in", getItemClassType(resourceType));
            DynamicObjectCollection obj = QueryServiceHelper.query("mpdm_resources", "id,name", new QFilter[]{filter});
            for (DynamicObject object : obj) {
                Object[] rowData = new Object[3];
                rowData[0] = dynamicObject.getLong("id");
                rowData[1] = object.getLong("id");
                rowData[2] = object.getString("name");
                dataList.add(rowData);
            }
        }
        if (!dataList.isEmpty()) {
            DataSet ds = Algo.create("ResourceRateAutoService_unionResourceDs").createDataSet(dataList.iterator(), rowMeta);
            // A resource with several matching entry rows would otherwise appear more than once
            // and duplicate the joined rows.
            ds = ds.groupBy(new String[]{"costdriver", "resource", "resourcename"}).finish();
            return resourceTypeDs.leftJoin(ds).on("costdriver", "costdriver")
                    .select(resourceTypeDs.getRowMeta().getFieldNames(), new String[]{"resource", "resourcename"})
                    .finish();
        }
        // The null columns keep the schema equal to unionResourceDs for the later union.
        return resourceTypeDs.addNullField("resource").addNullField("resourcename");
    }

    /**
     * Strips the first and last character of the stored value and maps each comma-separated letter
     * to an entity name, e.g. ",A,D," becomes "A,D" and then [mpdm_equipment, mpdm_mould]. Unknown
     * letters are ignored. A null value, or a value shorter than two characters, throws.
     */
    private static List<String> getItemClassType(String resourceType) {
        List<String> result = new ArrayList<>(10);
        resourceType = resourceType.substring(1, resourceType.length() - 1);
        String[] split = resourceType.split(",");
        for (String sourKey : split) {
            if ("A".equals(sourKey)) {
                result.add("mpdm_equipment");
            }
            if ("B".equals(sourKey)) {
                result.add("mpdm_toolsresource");
            }
            if ("C".equals(sourKey)) {
                result.add("mpdm_toolequip");
            }
            if ("D".equals(sourKey)) {
                result.add("mpdm_mould");
            }
            if ("E".equals(sourKey)) {
                result.add("mpdm_manuperson");
            }
        }
        return result;
    }

    /**
     * Loads each resource-linked driver with its resource multi-select field and emits one row per
     * selected resource, using the resource id and name from fbasedataid. The rows are left-joined
     * on costdriver, so each driver row is repeated per resource. Unlike the resource-type path,
     * these rows are not grouped, so repeated entries stay.
     */
    private static DataSet unionResourceDs(DataSet resourceDs) {
        Iterator<Row> iterator = resourceDs.copy().iterator();
        Set<Long> ids = new HashSet<>();
        while (iterator.hasNext()) {
            Row next = iterator.next();
            ids.add(next.getLong("costdriver"));
        }
        List<Object[]> dataList = new ArrayList<>(10);
        RowMeta rowMeta = getRowMeta();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_costdriver", "id,resource", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection resource = dynamicObject.getDynamicObjectCollection("resource");
            for (DynamicObject res : resource) {
                Object[] rowData = new Object[3];
                rowData[0] = dynamicObject.getLong("id");
                rowData[1] = res.getDynamicObject("fbasedataid").getLong("id");
                rowData[2] = res.getDynamicObject("fbasedataid").getString("name");
                dataList.add(rowData);
            }
        }
        if (!dataList.isEmpty()) {
            DataSet ds = Algo.create("ResourceRateAutoService_unionResourceDs").createDataSet(dataList.iterator(), rowMeta);
            return resourceDs.leftJoin(ds).on("costdriver", "costdriver")
                    .select(resourceDs.getRowMeta().getFieldNames(), new String[]{"resource", "resourcename"})
                    .finish();
        }
        // Without any linked resources, null columns keep the schema equal to unionResourceTypeDs
        // for the later union.
        return resourceDs.addNullField("resource").addNullField("resourcename");
    }

    /**
     * 根据成本类型对应的核算组织构造过滤条件
     */
    private static QFilter getOrgFilterByCstType(long costType, String appId) {

        QFilter filter = null;
        if ("sca".equals(appId)) {
            DynamicObjectCollection costTypeOrg = getCostTypeOrg(costType);
            if (costTypeOrg == null || CadEmptyUtils.isEmpty(costTypeOrg)) {
                return filter;
            }
            for (DynamicObject dyo : costTypeOrg) {
                long calOrg = dyo.getLong("calorg");
                QFilter f = new QFilter("org", "=", calOrg);
                long costAccountId = dyo.getLong("costaccount");
                f.and("costaccount", "=", costAccountId);
                //校验启用多工厂
                if (OrgHelper.isOrgEnableMultiFactory(calOrg)) {
                    long storageOrg = dyo.getLong("storageorgunit");
                    boolean produce = OrgUnitServiceHelper.checkOrgFunction(storageOrg, "04");
                    if (produce) {
                        f.and("manuorg", "=", storageOrg);
                    }
                }

                //获取自制费率配置的日期
                QFilter timeFilter = getFilterByCalcRule(costAccountId);
                if (timeFilter == null) {
                    continue;
                }
                f.and(timeFilter);
                if (filter == null) {
                    filter = f;
                } else {
                    filter.or(f);
                }
            }
            if (filter == null) {
                return filter;
            }
            filter.and("allocstatus", "=", "2");
            filter.and("appnum", "=", appId);
            filter.and("costdriver.islinkresource", "=", true);
        } else {
            DynamicObject createOrg = CostTypeHelper.getCostType(costType, "createorg.id");
            if (createOrg == null) {
                return filter;
            }
            filter = new QFilter("org", "=", createOrg.getLong("createorg.id"));

            Long costAccountId = CostAccountHelper.getCostAccountByOrg(createOrg.getLong("createorg.id"), "aca");
            filter.and("costaccount", "=", costAccountId);
            //获取自制费率配置的日期
            QFilter timeFilter = getFilterByCalcRule(costAccountId);
            if (timeFilter != null) {
                filter.and(timeFilter);
            }
            filter.and("allocstatus", "=", "2");
            filter.and("appnum", "=", appId);
            filter.and("costdriver.islinkresource", "=", true);
        }
        return filter;
    }

    /**
     * 日期过滤
     */
    private static QFilter getFilterByCalcRule(long costAccountId) {
        QFilter filter = new QFilter("id", "=", PriceRuleConstants.SELFRES_RATE_ID);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_calcrule",
                "startyears,startpricetime,endyears,endpricetime", new QFilter[]{filter});
        if (dynamicObject == null || costAccountId == 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        // The year comes from the system clock, not from the account's current period.
        int year = calendar.get(Calendar.YEAR);
        if (CadEmptyUtils.isEmpty(dynamicObject.getString("startyears")) || CadEmptyUtils.isEmpty(dynamicObject.getString("endyears")) || CadEmptyUtils.isEmpty(dynamicObject.getString("startpricetime")) || CadEmptyUtils.isEmpty(dynamicObject.getString("endpricetime"))) {
            return null;
        }
        int startYears = Integer.parseInt(dynamicObject.getString("startyears"));
        int endYears = Integer.parseInt(dynamicObject.getString("endyears"));
        int startMonth = Integer.parseInt(dynamicObject.getString("startpricetime"));
        int endMonth = Integer.parseInt(dynamicObject.getString("endpricetime"));
        DynamicObject accountPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (accountPeriod == null) {
            return null;
        }
        DynamicObject currentPeriod = BusinessDataServiceHelper.loadSingle(accountPeriod.getLong("id"), "bd_period");
        if (currentPeriod == null) {
            return null;
        }
        Object periodTypeId = currentPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter qFilter = new QFilter("periodtype.id", "=", periodTypeId);
        //1本年，2上一年，3上二年
        if (startYears == 1) {
            startYears = year;
        } else if (startYears == 2) {
            startYears = year - 1;
        } else {
            startYears = year - 2;
        }
        if (endYears == 1) {
            endYears = year;
        } else if (endYears == 2) {
            endYears = year - 1;
        } else {
            endYears = year - 2;
        }
        DynamicObject startPeriod;
        DynamicObject endPeriod;
        //13上月，14当月
        if (startMonth == 13) {
            startPeriod = PeriodHelper.getPreviousPeriod(currentPeriod.getLong("id"));
        } else if (startMonth == 14) {
            startPeriod = currentPeriod;
        } else {
            QFilter startQFilter = new QFilter("periodyear", "=", startYears);
            startQFilter.and("periodnumber", "=", startMonth);
            startPeriod = BusinessDataServiceHelper.loadSingle("bd_period", "id,periodtype,begindate,enddate", new QFilter[]{qFilter, startQFilter});
        }
        if (endMonth == 13) {
            endPeriod = PeriodHelper.getPreviousPeriod(currentPeriod.getLong("id"));
        } else if (endMonth == 14) {
            endPeriod = currentPeriod;
        } else {
            QFilter endQFilter = new QFilter("periodyear", "=", endYears);
            endQFilter.and("periodnumber", "=", endMonth);
            endPeriod = BusinessDataServiceHelper.loadSingle("bd_period", "id,periodtype,begindate,enddate", new QFilter[]{qFilter, endQFilter});
        }

        // If a period is missing in bd_period for the chosen year and number, no period range is
        // returned and the caller decides what that means.
        if (startPeriod == null || endPeriod == null) {
            return null;
        }
        List<Object> startToEndPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);
        return new QFilter("period", "in", startToEndPeriodIds);
    }

    /**
     * Looks up the cost types linked to this cost type through entries with attribute "0", then
     * returns their cost-type-org rows whose status is "1" and whose validity window contains the
     * current server time. It returns null when the cost type has no such entries, which makes the
     * caller produce no filter.
     */
    private static DynamicObjectCollection getCostTypeOrg(long costType) {
        QFilter costFilter = new QFilter("id", "=", costType);
        costFilter.and("costtypeentry.costtypeattr", "=", "0");
        List<Long> costTypeList = new ArrayList<>(16);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype", "costtypeentry.costtype as costtypeId", new QFilter[]{costFilter});
        if (dynamicObjects.isEmpty()) {
            return null;
        }
        dynamicObjects.forEach(r -> costTypeList.add(r.getLong("costtypeId")));
        Date date = TimeServiceHelper.now();
        QFilter[] filters = new QFilter[]{
                // 多个成本类型
                new QFilter("costtype", "in", costTypeList),
                // 成本体系状态为可用数据
                new QFilter("bizstatus", "=", "1"),
                // 生效日期≤当前时间
                new QFilter("effectdate", "<=", date),
                // 失效日期>当前时间
                new QFilter("invaliddate", ">", date)};
        return QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount,storageorgunit", filters);
    }

    /**
     * Field order must match the rowData arrays built in both union helpers: driver id, resource
     * id, resource name.
     */
    private static RowMeta getRowMeta() {
        Field[] fields = {new Field("costdriver", DataType.LongType),
                new Field("resource", DataType.LongType),
                new Field("resourcename", DataType.StringType)};
        return new RowMeta(fields);
    }


}
