/*
 * Stand-in support, not part of the host platform's API: builds the stand-in kd.bos.algo.DataSet
 * from a JDBC result or from rows, and runs the data set algebra as SQL on the embedded H2
 * (kd.bos.stubs.H2Store). A data set enters a query as H2's TABLE(C0 type = ?, ...) function fed
 * with one array per column, so nothing is created or dropped; field names in the caller's
 * expressions are rewritten to those positional columns, which also keeps names such as count,
 * level, number, type or value clear of H2's keywords.
 */
package kd.bos.stubs;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public final class DataSets {
    private static final Pattern TOKEN = Pattern.compile(
            "'(?:[^']|'')*'|\"[^\"]*\"|(\\d+(?:\\.\\d+)?)[Ll](?![\\w.])|\\d+(?:\\.\\d+)?|([A-Za-z_]\\w*(?:\\.[A-Za-z_]\\w*)*)(\\s*\\()?");
    private static final Pattern AS_ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([A-Za-z_][\\w.]*)$");
    private static final Pattern BARE_ALIAS = Pattern.compile("(?is)^([A-Za-z_][\\w.]*|.*\\bend)\\s+([A-Za-z_][\\w.]*)$");
    private static final Pattern FIELD = Pattern.compile("[A-Za-z_]\\w*(?:\\.[A-Za-z_]\\w*)*");

    private DataSets() {
    }

    /** Reads all rows of the result; fields are the column labels lower-cased. */
    public static DataSet fromResultSet(ResultSet rs) {
        try {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT), typeOf(md.getColumnType(i + 1)));
            }
            return new ListDataSet(new RowMeta(fields), readRows(rs, fields.length));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DataSet of(RowMeta meta, List<Object[]> rows) {
        return new ListDataSet(meta, rows);
    }

    private static List<Object[]> readRows(ResultSet rs, int n) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return rows;
    }

    private static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataType.BigDecimalType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.DoubleType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIME:
                return DataType.TimestampType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
                return DataType.StringType;
            case Types.NULL:
                return DataType.NullType;
            default:
                return DataType.AnyType;
        }
    }

    /** "TABLE(C0 type = ?, ...) alias" for the rows, adding one array per column to params. */
    static String source(RowMeta meta, List<Object[]> rows, String alias, List<Object> params) {
        StringBuilder sb = new StringBuilder("TABLE(");
        for (int c = 0; c < meta.getFieldCount(); c++) {
            String type = meta.getField(c).getDataType().getSqlType();
            Object[] col = new Object[rows.size()];
            for (int r = 0; r < col.length; r++) {
                Object v = rows.get(r)[c];
                if (type == null && v != null) {
                    type = sqlTypeOf(v);
                }
                col[r] = v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v;
            }
            if (type == null) {
                type = "VARCHAR";
            }
            if ("VARCHAR".equals(type)) {
                for (int r = 0; r < col.length; r++) {
                    col[r] = Values.toStr(col[r]);
                }
            }
            sb.append(c == 0 ? "" : ", ").append('C').append(c).append(' ').append(type).append(" = ?");
            params.add(col);
        }
        return sb.append(") ").append(alias).toString();
    }

    private static String sqlTypeOf(Object v) {
        if (v instanceof Long) {
            return "BIGINT";
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return "INT";
        }
        if (v instanceof BigDecimal) {
            return "DECFLOAT";
        }
        if (v instanceof Double || v instanceof Float) {
            return "DOUBLE PRECISION";
        }
        if (v instanceof Boolean) {
            return "BOOLEAN";
        }
        return v instanceof Date ? "TIMESTAMP" : "VARCHAR";
    }

    /**
     * Rewrites field names (dotted ones too, matched case-insensitively) into alias.C{index};
     * literals, functions and unknown words pass through, and a long literal such as 1L becomes a
     * BIGINT.
     */
    static String rewrite(String expr, RowMeta meta, String alias) {
        Matcher m = TOKEN.matcher(expr);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String repl = m.group();
            if (m.group(1) != null) {
                repl = "CAST(" + m.group(1) + " AS BIGINT)";
            } else if (m.group(2) != null && m.group(3) == null) {
                int i = meta.getFieldIndex(m.group(2), false);
                if (i >= 0) {
                    repl = alias + ".C" + i;
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(repl));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The field index when expr is just a field name, else -1. */
    static int fieldRef(String expr, RowMeta meta) {
        String e = expr.trim();
        return FIELD.matcher(e).matches() ? meta.getFieldIndex(e, false) : -1;
    }

    /** Splits at top-level commas, keeping quoted text and parentheses whole. */
    static List<String> splitItems(String exprs) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < exprs.length(); i++) {
            char ch = exprs.charAt(i);
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')') {
                depth--;
            } else if (!quoted && depth == 0 && ch == ',') {
                items.add(exprs.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(exprs.substring(start).trim());
        return items;
    }

    /** {expression, name}: "x as y" and "x y" name the item y, otherwise it is named as written. */
    static String[] aliased(String item) {
        Matcher m = AS_ALIAS.matcher(item);
        if (m.matches() || (m = BARE_ALIAS.matcher(item)).matches()) {
            return new String[]{m.group(1).trim(), m.group(2)};
        }
        return new String[]{item, item};
    }

    /**
     * Runs the query; column i is named names[i] and typed types[i], or by H2 where types[i] is
     * null.
     */
    static DataSet query(String sql, List<Object> params, String[] names, DataType[] types) {
        try (PreparedStatement ps = H2Store.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                Field[] fields = new Field[names.length];
                for (int i = 0; i < names.length; i++) {
                    fields[i] = new Field(names[i], types[i] != null ? types[i] : typeOf(md.getColumnType(i + 1)));
                }
                return new ListDataSet(new RowMeta(fields), readRows(rs, names.length));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }
}
