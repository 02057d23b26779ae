package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Accounting periods (bd_period, ordered by their begin date) and the current period of a cost
 * account (cal_bd_costaccount.currentperiod).
 */
public class PeriodHelper {

    private static final String FIELDS = "id,number,begindate,enddate";

    /** The current period of the cost account, or null. */
    public static DynamicObject getCurrentPeriod(Long costAccount) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "currentperiod",
                new QFilter[] {new QFilter("id", "=", costAccount)});
        if (account == null || account.getLong("currentperiod") == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne("bd_period", FIELDS,
                new QFilter[] {new QFilter("id", "=", account.getLong("currentperiod"))});
    }

    /** The period just before the given one, or null. */
    public static DynamicObject getPreviousPeriod(Long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", FIELDS, new QFilter[] {new QFilter("id", "=", periodId)});
        if (period == null) {
            return null;
        }
        DynamicObject previous = null;
        for (DynamicObject row : QueryServiceHelper.query("bd_period", FIELDS,
                new QFilter[] {new QFilter("begindate", "<", period.getDate("begindate"))}, "begindate")) {
            previous = row;
        }
        return previous;
    }

    /** The ids of the periods from start to end, both included. */
    public static List<Object> getStart2EndAllPeriodIds(DynamicObject start, DynamicObject end) {
        QFilter filter = new QFilter("begindate", ">=", start.getDate("begindate"));
        filter.and("begindate", "<=", end.getDate("begindate"));
        List<Object> ids = new ArrayList<>(12);
        for (DynamicObject row : QueryServiceHelper.query("bd_period", "id", new QFilter[] {filter}, "begindate")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
