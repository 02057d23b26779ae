/*
 * Reads and writes the standard-cost calculation's records through the platform's query, load,
 * save and delete helpers, and keeps no state between calls. A run opens its report with
 * createReport and later closes it with updateReport, which finds the report by task id and does
 * nothing when none exists. The price lookups share two helpers: effectFilter keeps audited rows
 * whose validity window contains the calculation date, and ids reduces a query to its id column.
 * writeToCalcPurPrices turns each price entry into a result row, copying the fields listed in
 * DIMENSIONS, and writeToMatCostInfo rebuilds material cost info from price lists.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.BizLogger;
import kd.macc.cad.algox.constants.MatCostInfoDataSourceEnum;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * Calculation helpers: the report of a run (cad_calcreport), the run's scope on its task record,
 * calculation parameters (cad_calcparam), purchase and outsourcing prices, material cost info,
 * resource rates and the BOM / route rule settings.
 */
public class StdCalculateHelper {

    /**
     * Entry fields are aliased to flat names (price, elementId, subelementId), so callers read
     * them straight from each query row beside the header's id, keycol, cost type and price rule.
     */
    private static final String PUR_PRICE_FIELDS = "id,keycol,costtype,pricerule,entryentity.price price,"
            + "entryentity.element elementId,entryentity.subelement subelementId";
    /**
     * The outsourcing price list adds bat, the extended element and subelement, and the entry
     * amount to the fields the purchase price list reads.
     */
    private static final String OUT_PRICE_FIELDS = "id,keycol,costtype,pricerule,bat,entryentity.price price,"
            + "entryentity.element elementId,entryentity.subelement subelementId,entryentity.extelement extelementId,"
            + "entryentity.extsubelement extsubelementId,entryentity.amount amount";
    private static final String MAT_COST_FIELDS = "id,keycol,costtype,entryentity.price price,"
            + "entryentity.element elementId,entryentity.subelement subelementId";
    /**
     * copyDimensions copies these fields one by one from a price list to a result row, so each
     * name must exist on both entities.
     */
    private static final String[] DIMENSIONS = {"material", "matversion", "auxpty", "lot", "configuredcode",
        "tracknumber", "project", "keycol", "keycolid"};

    /** Opens the report of the run: its check and calculation names and start time. */
    public static void createReport(StandCostCalcParam param, String checkName, String calcName) {
        // starttime is taken here. updateReport later loads this row by taskid, so the report must
        // exist before the close, or the close does nothing.
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("cad_calcreport");
        report.set("costtype", param.getCostTypeId());
        report.set("taskid", param.getTaskId());
        report.set("checktaskid", param.getCheckTaskId());
        report.set("checkname", checkName);
        report.set("calcname", calcName);
        report.set("starttime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {report});
    }

    /** Closes the report of the run with the end time, the task's status and the failed check items. */
    public static void updateReport(StandCostCalcParam param) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle("cad_calcreport", "id,taskid,endtime,status,message",
                new QFilter[] {new QFilter("taskid", "=", param.getTaskId())});
        if (report == null) {
            return;
        }
        // The task's status is read at closing time, so the report shows whatever status the task
        // record holds then. A missing task record leaves status null.
        DynamicObject task = QueryServiceHelper.queryOne("cad_calctaskrecord", "status",
                new QFilter[] {new QFilter("id", "=", param.getTaskId())});
        report.set("endtime", new Date());
        report.set("status", task == null ? null : task.getString("status"));
        // message holds the check items that did not pass under the run's check task.
        report.set("message", CalcCheckerHelper.getNoPassCheckItem(param.getCostTypeId(), param.getCheckTaskId(), null));
        SaveServiceHelper.save(new DynamicObject[] {report});
    }

    /** Keeps the scope of the run (scope type and the wizard's material scope) on its task records. */
    public static void updateRecordMatInfoBeforeCalc(Long taskId, Long checkTaskId, int scopetype, Set<String> scopeInfos) {
        // One query loads both the run's record and its check record. When the two ids are equal,
        // only one record comes back and it is updated once.
        DynamicObject[] records = BusinessDataServiceHelper.load("cad_calctaskrecord", "id,scopetype,matscope",
                new QFilter[] {new QFilter("id", "in", new Long[] {taskId, checkTaskId})});
        for (DynamicObject record : records) {
            record.set("scopetype", scopetype);
            // Scope strings are joined with commas in the set's iteration order; for example
            // {"A","B"} may give "A,B". A null scope is stored as an empty string.
            record.set("matscope", scopeInfos == null ? "" : String.join(",", scopeInfos));
        }
        SaveServiceHelper.save(records);
    }

    /** Before a new check: the results of an earlier check under the same check task are dropped. */
    public static void beforeCalc(StandCostCalcParam param, BizLogger bizLogger) {
        // This has to run before StandCalcCheckHelper.doCheck, which saves new results under the
        // same check task id. Run afterwards, it would delete the fresh results as well.
        DeleteServiceHelper.delete("cad_calccheckresult",
                new QFilter[] {new QFilter("calctaskrecord", "=", param.getCheckTaskId())});
        bizLogger.writeInfo("卷算合法性检查", "清除上一次检查结果");
    }

    /** The value of a calculation parameter, or null when none is set. */
    public static Object getParamValue(String key) {
        DynamicObject row = QueryServiceHelper.queryOne("cad_calcparam", "paramvalue", new QFilter[] {new QFilter("paramkey", "=", key)});
        // queryOne yields null when no parameter row has the key, and that null is passed on to
        // the caller.
        return row == null ? null : row.get("paramvalue");
    }

    /**
     * Audited purchase prices of the cost type (or its accounting cost type) in effect on the date,
     * leaving out customer-supplied materials and those priced from material cost info.
     */
    public static List<Long> getPurPriceObjIds(Long costType, Long hsCostType, Set<String> customSupplied,
                                               Long priceRuleScheme, Date calcDate, Map<String, Long> purMatCostInfoMap) {
        // The cost type and the accounting cost type go into one "in" list, so a price under
        // either one qualifies.
        List<Long> costTypes = new ArrayList<>(2);
        costTypes.add(costType);
        costTypes.add(hsCostType);
        QFilter filter = effectFilter("cad_purprices", costTypes, calcDate);
        Set<String> excluded = new HashSet<>(16);
        if (customSupplied != null) {
            excluded.addAll(customSupplied);
        }
        if (purMatCostInfoMap != null) {
            excluded.addAll(purMatCostInfoMap.keySet());
        }
        // The not-in clause is added only when something is excluded, so no empty list reaches the
        // filter.
        if (!excluded.isEmpty()) {
            filter.and(new QFilter("keycol", "not in", excluded));
        }
        return ids("cad_purprices", filter);
    }

    /** The price result rows of a run (cad_calcpurprices), one per price entry. */
    public static void writeToCalcPurPrices(StandCostCalcParam param, DynamicObject[] purPrices) {
        writeToCalcPurPrices(param.getCalcDate(), param.getTaskId(), purPrices);
    }

    public static void writeToCalcPurPrices(Date calcDate, Long taskId, DynamicObject[] purPrices) {
        // The capacity is one row per price list, but a list with several entries produces several
        // rows; two lists with three and two entries give five rows.
        List<DynamicObject> rows = new ArrayList<>(purPrices.length);
        for (DynamicObject purPrice : purPrices) {
            for (DynamicObject entry : purPrice.getDynamicObjectCollection("entryentity")) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cad_calcpurprices");
                copyDimensions(purPrice, row);
                // costtype and pricerule are references on the loaded price list, so their ids are
                // read through ".id". element and subelement are read the same way from each
                // entry.
                row.set("costtype", purPrice.getLong("costtype.id"));
                row.set("purprice", purPrice.getPkValue());
                row.set("pricerule", purPrice.getLong("pricerule.id"));
                row.set("element", entry.getLong("element.id"));
                row.set("subelement", entry.getLong("subelement.id"));
                row.set("price", entry.getBigDecimal("price"));
                row.set("calcdate", calcDate);
                row.set("taskid", taskId);
                rows.add(row);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * The material cost info of the cost type for the priced materials: the earlier standard-cost
     * rows of those keycols are replaced by the roll-up's record of a purchased part, one entry per
     * price entry.
     */
    public static void writeToMatCostInfo(Long costType, List<String> keycols, DynamicObject[] purPrices, Boolean fromSave) {
        // Only rows produced by the standard-cost calculation (datasource STDCOSTCALCULATE) are
        // deleted. Cost info from other sources for the same keycols stays.
        QFilter filter = new QFilter("costtype", "=", costType);
        filter.and("keycol", "in", keycols);
        filter.and("datasource", "=", MatCostInfoDataSourceEnum.STDCOSTCALCULATE.getValue());
        DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[] {filter});
        List<Object> ids = new ArrayList<>(purPrices.length);
        for (DynamicObject purPrice : purPrices) {
            ids.add(purPrice.getPkValue());
        }
        // Aliases rename the price list fields to the cost info names the save expects (matvers,
        // auxproperty, stdprice). stepamt is a constant zero on every row.
        String fields = "costtype,costtype.currency,keycol,keycolid,material,matversion matvers,auxpty auxproperty,"
            + "project,tracknumber,configuredcode,lot,"
            + "entryentity.element,entryentity.subelement,entryentity.price stdprice,0 as stepamt";
        // Filtering on both ids and keycols means a passed price list whose keycol is not in
        // keycols is skipped.
        QFilter idFilter = new QFilter("id", "in", ids);
        idFilter.and("keycol", "in", keycols);
        // purPrices must hold at least one element, because the entity queried is taken from the
        // type of the first one. The results are ordered by keycol.
        DataSet prices = QueryServiceHelper.queryDataSet(StdCalculateHelper.class.getName() + ".writeToMatCostInfo",
            purPrices[0].getDataEntityType().getName(), fields, new QFilter[] {idFilter}, "keycol");
        NewStdCalculateHelper.saveMatCostInfo(prices, new HashMap<>(), new HashMap<>(),
            CostTypeHelper.getCostType(costType, null), true, new Date(), false, false);
    }

    /** Drops the price results of the cost type for the keycols. */
    public static void clearCalcPurPricesResult(Long costType, Collection<String> keycols) {
        // This removes the result rows of these keycols for every run of the cost type, whatever
        // their task id.
        QFilter filter = new QFilter("costtype", "=", costType);
        filter.and("keycol", "in", keycols);
        DeleteServiceHelper.delete("cad_calcpurprices", new QFilter[] {filter});
    }

    public static DynamicObjectCollection getOutPriceObjs(QFilter[] filters) {
        return QueryServiceHelper.query("cad_outsourceprice", OUT_PRICE_FIELDS, filters);
    }

    public static DynamicObjectCollection getPurPriceObjs(QFilter[] filters) {
        return QueryServiceHelper.query("cad_purprices", PUR_PRICE_FIELDS, filters);
    }

    public static DynamicObjectCollection getPurPriceObjsOnlyKeycol(QFilter[] filters) {
        return QueryServiceHelper.query("cad_purprices", "id,keycol", filters);
    }

    public static DynamicObjectCollection getMatCostInfoObjsOnlyKeycol(QFilter[] filters) {
        return QueryServiceHelper.query("cad_matcostinfo", "id,keycol", filters);
    }

    public static DynamicObjectCollection getMatCostInfoObjs(QFilter[] filters) {
        return QueryServiceHelper.query("cad_matcostinfo", MAT_COST_FIELDS, filters);
    }

    public static DynamicObjectCollection getInResourceObjs(QFilter[] filters) {
        return QueryServiceHelper.query("cad_resourcerate", "id,costtype,workcenter.id,resource.id,price", filters);
    }

    public static DynamicObjectCollection getOutResourceObjs(QFilter[] filters) {
        return QueryServiceHelper.query("cad_resourceout", "id,costtype,material.id,auxpty.id,resource.id,price", filters);
    }

    public static List<Long> getOutPriceIds(List<Long> costTypeIds, Collection<String> keycols, Date calcDate) {
        return effectIds("cad_outsourceprice", costTypeIds, keycols, calcDate);
    }

    public static List<Long> getPurPriceIds(List<Long> costTypeIds, Collection<String> keycols, Date calcDate) {
        return effectIds("cad_purprices", costTypeIds, keycols, calcDate);
    }

    public static List<Long> getMatCostIds(Long hsCostType, Collection<String> keycols, Date calcDate) {
        List<Long> costTypes = new ArrayList<>(1);
        // Material cost info is looked up under the accounting cost type alone, wrapped in a
        // one-element list for effectIds.
        costTypes.add(hsCostType);
        return effectIds("cad_matcostinfo", costTypes, keycols, calcDate);
    }

    public static DynamicObject getBomRuleSettingObj(Long id) {
        // A null id returns null without loading anything.
        return id == null ? null : BusinessDataServiceHelper.loadSingle(id, "cad_bomrulesetting");
    }

    public static DynamicObject getRouteRuleSettingObj(Long id) {
        return id == null ? null : BusinessDataServiceHelper.loadSingle(id, "cad_routerulesetting");
    }

    /** The production orgs that the cost type serves on the date (cal_bd_costtypeorg). */
    public static Set<Long> getProductOrgsByImitateCostType(Long costType, Date calcDate) {
        QFilter filter = new QFilter("costtype", "=", costType);
        // Unlike effectFilter, this window is half-open. An org whose effectdate equals calcDate
        // counts, but one whose invaliddate equals calcDate no longer does.
        filter.and("effectdate", "<=", calcDate);
        filter.and("invaliddate", ">", calcDate);
        Set<Long> orgs = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costtypeorg", "storageorgunit", new QFilter[] {filter})) {
            orgs.add(row.getLong("storageorgunit"));
        }
        return orgs;
    }

    /** Audited rows of the cost types in effect on the date; price lists keep their audit state in billstatus. */
    private static QFilter effectFilter(String entity, List<Long> costTypes, Date calcDate) {
        QFilter filter = new QFilter("costtype", "in", costTypes);
        // Only rows whose status or billstatus is "C" are admitted.
        filter.and("cad_matcostinfo".equals(entity) ? "status" : "billstatus", "=", "C");
        filter.and("effectdate", "<=", calcDate);
        // Both ends of the window are inclusive, so a row whose expdate equals calcDate is still
        // in effect.
        filter.and("expdate", ">=", calcDate);
        return filter;
    }

    private static List<Long> effectIds(String entity, List<Long> costTypes, Collection<String> keycols, Date calcDate) {
        QFilter filter = effectFilter(entity, costTypes, calcDate);
        // The keycols narrow the effective rows to the materials the caller needs prices for.
        filter.and("keycol", "in", keycols);
        return ids(entity, filter);
    }

    private static List<Long> ids(String entity, QFilter filter) {
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[] {filter})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private static void copyDimensions(DynamicObject from, DynamicObject to) {
        for (String field : DIMENSIONS) {
            Object value = from.get(field);
            // Reference values are stored as their primary key. Other values (strings, numbers,
            // null) are stored as they are.
            to.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
    }
}
