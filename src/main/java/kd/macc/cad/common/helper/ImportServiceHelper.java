package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Organizations for import and calculation.
 */
public class ImportServiceHelper {

    /** The organizations below the accounting organization that have the function (e.g. "04", production). */
    public static List<Long> getUserHasPermOrgs(Long org, String orgFunction) {
        return OrgUnitServiceHelper.getAllToOrg("10", orgFunction, org, true);
    }
}
