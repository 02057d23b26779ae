/* Stand-in of the host platform's API: saves entity objects (new ones get an id). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stubs.Orm;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            Orm.save(dataEntities[i]);
            ids[i] = dataEntities[i].getPkValue();
        }
        return ids;
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        return save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObjectType type, DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
