/* Stand-in of the host platform's API: deletes entity objects (with their entries) by filter or id. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stubs.Orm;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Orm.deleteRows(Orm.ent(entityName), new ArrayList<>(Orm.ids(entityName, filters, null)));
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return delete(type.getName(), new QFilter[] {new QFilter("id", "in", Arrays.asList(pks))});
    }
}
