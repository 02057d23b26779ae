package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Organization settings (bos_org).
 */
public class OrgHelper {

    /** Whether the accounting organization calculates costs over several factories. */
    public static boolean isOrgEnableMultiFactory(Long org) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_org", "enablemultifactory",
                new QFilter[] {new QFilter("id", "=", org)});
        return row != null && row.getBoolean("enablemultifactory");
    }
}
