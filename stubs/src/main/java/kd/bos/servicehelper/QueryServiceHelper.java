/* Stand-in of the host platform's API: flat queries over entities on the embedded store. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stubs.Orm;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Orm.query(entityName, selectFields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Orm.query(entityName, selectFields, filters, orderBys, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return Orm.query(entityName, selectFields, filters, orderBys, top);
    }

    /**
     * algoKey is ignored here; in the platform it only labels the query and does not change which
     * rows come back.
     */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Orm.query(entityName, selectFields, filters, orderBys, 0);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Orm.queryDataSet(entityName, selectFields, filters, orderBys, 0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return Orm.queryDataSet(entityName, selectFields, filters, orderBys, top);
    }

    public static boolean exists(String entityName, Object pk) {
        return !Orm.ids(entityName, new QFilter[] {new QFilter("id", "=", pk)}, null).isEmpty();
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Orm.query(entityName, "id", filters, null, 1).isEmpty();
    }
}
