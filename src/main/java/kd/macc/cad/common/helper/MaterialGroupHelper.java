package kd.macc.cad.common.helper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Materials classified under material groups (bd_materialgroupdetail: standard, group, material).
 */
public class MaterialGroupHelper {

    /**
     * The materials classified under the groups in the group standard; with includeSubGroups also
     * those under the groups' subgroups (groups whose longnumber starts with the group's).
     */
    public static Set<Long> getClassifiedMaterialId(Collection<DynamicObject> groups, boolean includeSubGroups, DynamicObject groupStandard) {
        Set<Object> groupIds = new HashSet<>(16);
        for (DynamicObject group : groups) {
            groupIds.add(group.getPkValue());
            if (includeSubGroups) {
                for (DynamicObject sub : QueryServiceHelper.query("bd_materialgroup", "id",
                        new QFilter[] {new QFilter("longnumber", "like", group.getString("longnumber") + "!%")})) {
                    groupIds.add(sub.getLong("id"));
                }
            }
        }
        QFilter filter = new QFilter("group", "in", groupIds);
        if (groupStandard != null) {
            filter.and("standard", "=", groupStandard.getPkValue());
        }
        Set<Long> materialIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "material", new QFilter[] {filter})) {
            materialIds.add(row.getLong("material"));
        }
        return materialIds;
    }
}
