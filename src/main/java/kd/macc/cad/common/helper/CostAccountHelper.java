package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost accounts (cal_bd_costaccount) of accounting organizations.
 */
public class CostAccountHelper {

    /** The cost account of the organization for the app ("aca", "sca"), or null. */
    public static Long getCostAccountByOrg(Long org, String appNum) {
        QFilter filter = new QFilter("calorg", "=", org);
        filter.and("appnum", "=", appNum);
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "id", new QFilter[] {filter});
        return row == null ? null : row.getLong("id");
    }
}
