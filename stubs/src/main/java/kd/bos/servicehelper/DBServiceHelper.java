/* Stand-in of the host platform's API: global ids. */
package kd.bos.servicehelper;

import kd.bos.stubs.Orm;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Orm.newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Orm.newId();
        }
        return ids;
    }
}
