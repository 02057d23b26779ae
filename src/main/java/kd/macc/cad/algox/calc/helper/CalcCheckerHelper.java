/*
 * Reads and writes the results of the validity check. A check task (a cad_calctaskrecord row)
 * holds one cad_calccheckresult per failed check item, with one entry per failing detail; an item
 * without a result row passed.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.calc.checker.CheckerConstant;
import kd.macc.cad.algox.input.StandCostCalcParam;

public class CalcCheckerHelper {

    /**
     * Names of the failed check items of the check task, joined with "、"; "" when every item
     * passed. With items given, only those items are considered.
     */
    public static String getNoPassCheckItem(Long costType, Long checkTaskId, List<Long> items) {
        QFilter filter = new QFilter("calctaskrecord", "=", checkTaskId);
        if (items != null) {
            filter.and(new QFilter("checkitem", "in", items));
        }
        DynamicObjectCollection results = QueryServiceHelper.query("cad_calccheckresult", "checkitem",
                new QFilter[] {filter});
        Set<String> names = new LinkedHashSet<>(16);
        for (DynamicObject result : results) {
            Long item = result.getLong("checkitem");
            String name = CheckerConstant.ITEM_NAMES.get(item);
            names.add(name == null ? String.valueOf(item) : name);
        }
        return String.join("、", names);
    }

    /**
     * Records a BOM cycle found during expansion as a failure of the cycle check item of the
     * param's check task. bomTreePath is the cyclic path of BOM ids joined by "@".
     */
    public static void createCyclePathCheck(StandCostCalcParam standCostCalcParam, String bomTreePath) {
        Long checkItem = CheckerConstant.getItem(standCostCalcParam.getAppNum(),
                CheckerConstant.SCA_DIRECTRANKCODECYCLE_ITEM, CheckerConstant.ACA_DIRECTRANKCODECYCLE_ITEM);
        String error = String.format(ResManager.loadKDString("BOM【%s】存在嵌套。", "CalcCheckerHelper_0",
                "macc-cad-algox"), bomTreePath.replace("@", "->"));
        saveCheckResult(standCostCalcParam.getCheckTaskId(), checkItem,
                ResManager.loadKDString("查看详情", "CalcCheckerHelper_1", "macc-cad-algox"), List.of(error));
    }

    /**
     * Adds the details to the result of the item in the check task, creating the result when the
     * task has none for the item yet. The result level is the one configured for the item in the
     * check task of type cad_stdcalcnew, or "" when none is.
     */
    public static void saveCheckResult(Long checkTaskId, Long checkItem, String resultDesc, List<String> errors) {
        QFilter itemFilter = new QFilter("checkitem", "=", checkItem);
        QFilter taskFilter = new QFilter("calctaskrecord", "=", checkTaskId);
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle("cad_calccheckresult",
                "checkitem,calctaskrecord,checkresult,checkresultdesc,entryentity.seq,entryentity.errordesc",
                new QFilter[] {itemFilter, taskFilter});
        if (checkResult == null) {
            checkResult = BusinessDataServiceHelper.newDynamicObject("cad_calccheckresult");
            checkResult.set("checkitem", checkItem);
            checkResult.set("calctaskrecord", checkTaskId);
        }
        DynamicObjectCollection details = checkResult.getDynamicObjectCollection("entryentity");
        int index = details.size();
        for (String error : errors) {
            DynamicObject detail = details.addNew();
            detail.set("seq", ++index);
            detail.set("errordesc", error);
        }
        checkResult.set("checkresultdesc", resultDesc);
        checkResult.set("checkresult", getCheckLevel(checkItem));
        SaveServiceHelper.save(new DynamicObject[] {checkResult});
    }

    private static String getCheckLevel(Long checkItem) {
        QFilter filter = new QFilter("caltype", "=", "cad_stdcalcnew");
        filter.and(new QFilter("entryentity.checkitem", "=", checkItem));
        DynamicObject checkTask = QueryServiceHelper.queryOne("cad_checktask", "entryentity.level level",
                new QFilter[] {filter});
        return checkTask == null ? "" : checkTask.getString("level");
    }
}
