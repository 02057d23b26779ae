/*
 * Stand-in of the host platform's API: loads whole entity objects (all fields and entries, whatever
 * the select string names) and makes new ones.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stubs.Orm;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Orm.load(entityName, Orm.ids(entityName, filters, null));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Orm.load(entityName, Orm.ids(entityName, filters, orderBy));
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return Orm.load(type.getName(), Arrays.asList(pkArray));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = Orm.load(entityName, Collections.singletonList(pk));
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    /**
     * This stub has no cache and reads the store as loadSingle does, so it always returns the last
     * saved state, unlike the platform's cached read.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Orm.ent(entityName));
    }
}
