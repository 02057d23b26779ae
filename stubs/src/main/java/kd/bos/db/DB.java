/* Stand-in of the host platform's API: raw SQL, run unchanged on the embedded H2 store. */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.stubs.DataSets;
import kd.bos.stubs.H2Store;
import kd.bos.stubs.Orm;

/**
 * Every method here ignores its DBRoute and works on the one embedded H2 store, where the platform
 * sends each statement to the database the route names; queryDataSet also ignores algoKey.
 */
public class DB {
    public static long genGlobalLongId() {
        return Orm.newId();
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = H2Store.connection().prepareStatement(statement(sql))) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return DataSets.fromResultSet(rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Orm.update(statement(sql), values(params));
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Orm.update(statement(sql), values(paramsList.get(i)));
        }
        return counts;
    }

    /** A trailing ';' ends the statement for the platform; JDBC takes the statement without it. */
    private static String statement(String sql) {
        String s = sql.trim();
        return s.endsWith(";") ? s.substring(0, s.length() - 1) : s;
    }

    private static Object[] values(Object[] params) {
        Object[] out = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
        }
        return out;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        Object[] vals = values(params);
        for (int i = 0; i < vals.length; i++) {
            ps.setObject(i + 1, Orm.jdbcValue(vals[i]));
        }
    }
}
