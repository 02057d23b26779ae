/*
 * Stand-in of the host platform's API: organization functions and relations, read from the bos_org
 * entity (fun: comma-separated function views an org has; company: the org's accounting company).
 * Orgs are related across views when they belong to the same company.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    public static boolean checkOrgFunction(Long orgId, String fun) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "fun", new QFilter("id", "=", orgId).toArray());
        return org != null && org.getString("fun") != null && Arrays.asList(org.getString("fun").split(",")).contains(fun);
    }

    /**
     * fromViewType is ignored, and so is any relation set up between views: an org counts only if
     * it has the same company and lists toViewType in fun.
     */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        long company = company(orgId);
        List<Long> out = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,company,fun", null)) {
            long id = org.getLong("id");
            // An org with company 0 is its own company, as in company(). For example, org 7 with
            // company 0 relates to orgs whose company is 7.
            long orgCompany = org.getLong("company") == 0L ? id : org.getLong("company");
            if ((id != orgId || includeSelf) && orgCompany == company && checkOrgFunction(id, toViewType)) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * directViewType is not passed on, so it has no effect in this stub.
     */
    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        return getAllToOrg(param.getFromViewType(), param.getToViewType(), param.getOrgId(), param.isIncludeSelf());
    }

    public static Map<String, Object> getCompanyByOrg(Long orgId) {
        Map<String, Object> company = new HashMap<>();
        company.put("id", company(orgId));
        return company;
    }

    private static long company(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "company", new QFilter("id", "=", orgId).toArray());
        return org == null || org.getLong("company") == 0L ? orgId : org.getLong("company");
    }
}
