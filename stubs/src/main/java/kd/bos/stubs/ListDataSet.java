/*
 * Stand-in support, not part of the host platform's API: the kd.bos.algo.DataSet of the stand-in,
 * rows held in memory with one read cursor. filter, select with expressions, addField, join,
 * groupBy and orderBy run as SQL on H2 (see DataSets); plain projections, union, distinct and
 * addNullField are done here.
 */
package kd.bos.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ListDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The rows not read yet; operations work on these. */
    public List<Object[]> rows() {
        return rows.subList(cursor, rows.size());
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ListRow(meta, rows.get(cursor++));
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public void close() {
        cursor = rows.size();
    }

    public DataSet copy() {
        return new ListDataSet(meta, rows());
    }

    public int count(String name, boolean distinct) {
        return distinct ? distinctRows().size() : rows().size();
    }

    public DataSet filter(String expr) {
        return selectAll("", " WHERE " + DataSets.rewrite(expr, meta, "T"));
    }

    public DataSet orderBy(String[] fields) {
        String order = Arrays.stream(fields).map(f -> DataSets.rewrite(f, meta, "T")).collect(Collectors.joining(", "));
        return selectAll("", " ORDER BY " + order);
    }

    private DataSet selectAll(String extraColumns, String tail) {
        List<Object> params = new ArrayList<>();
        String from = DataSets.source(meta, rows(), "T", params);
        DataType[] types = new DataType[meta.getFieldCount()];
        StringBuilder cols = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            types[i] = meta.getField(i).getDataType();
            cols.append(i == 0 ? "" : ", ").append("T.C").append(i);
        }
        if (types.length == 0) {
            cols.append("1");
        }
        return DataSets.query("SELECT " + cols + extraColumns + " FROM " + from + tail, params, meta.getFieldNames(), types);
    }

    public DataSet select(String exprs) {
        return select(DataSets.splitItems(exprs).toArray(new String[0]));
    }

    public DataSet select(String[] exprs) {
        String[] names = new String[exprs.length];
        String[] items = new String[exprs.length];
        int[] refs = new int[exprs.length];
        boolean plain = true;
        for (int i = 0; i < exprs.length; i++) {
            String[] a = DataSets.aliased(exprs[i].trim());
            items[i] = a[0];
            names[i] = a[1];
            refs[i] = DataSets.fieldRef(a[0], meta);
            plain &= refs[i] >= 0;
        }
        if (!plain) {
            return project(items, names, items.length, null, null);
        }
        Field[] fields = new Field[refs.length];
        for (int i = 0; i < refs.length; i++) {
            fields[i] = new Field(names[i], meta.getField(refs[i]).getDataType());
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows()) {
            Object[] r = new Object[refs.length];
            for (int i = 0; i < refs.length; i++) {
                r[i] = row[refs[i]];
            }
            out.add(r);
        }
        return new ListDataSet(new RowMeta(fields), out);
    }

    public DataSet addField(String expr, String alias) {
        String[] names = Arrays.copyOf(meta.getFieldNames(), meta.getFieldCount() + 1);
        names[names.length - 1] = alias;
        String[] items = names.clone();
        items[items.length - 1] = expr;
        return project(items, names, items.length, null, null);
    }

    public DataSet addNullField(String name) {
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field(name, DataType.NullType);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows()) {
            out.add(Arrays.copyOf(row, fields.length));
        }
        return new ListDataSet(new RowMeta(fields), out);
    }

    public DataSet union(DataSet... others) {
        Field[] fields = meta.getFields();
        List<Object[]> out = new ArrayList<>(rows());
        for (DataSet other : others) {
            ListDataSet o = (ListDataSet) other;
            if (o.meta.getFieldCount() != fields.length) {
                throw new IllegalArgumentException("union of " + fields.length + " and " + o.meta.getFieldCount() + " fields");
            }
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getDataType() == DataType.NullType) {
                    fields[i] = new Field(fields[i].getName(), o.meta.getField(i).getDataType());
                }
            }
            out.addAll(o.rows());
        }
        return new ListDataSet(new RowMeta(fields), out);
    }

    public DataSet distinct() {
        List<Object[]> out = new ArrayList<>();
        for (List<Object> row : distinctRows()) {
            out.add(row.toArray());
        }
        return new ListDataSet(meta, out);
    }

    private Set<List<Object>> distinctRows() {
        Set<List<Object>> set = new LinkedHashSet<>();
        for (Object[] row : rows()) {
            set.add(Arrays.asList(row));
        }
        return set;
    }

    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        ListDataSet right = (ListDataSet) other;
        List<String> on = new ArrayList<>();
        String[][] select = {meta.getFieldNames(), right.meta.getFieldNames()};
        return new JoinDataSet() {
            public JoinDataSet on(String leftField, String rightField) {
                on.add("T.C" + meta.getFieldIndex(leftField) + " = R.C" + right.meta.getFieldIndex(rightField));
                return this;
            }

            public JoinDataSet select(String[] leftFields) {
                return select(leftFields, new String[0]);
            }

            public JoinDataSet select(String[] leftFields, String[] rightFields) {
                select[0] = leftFields;
                select[1] = rightFields;
                return this;
            }

            public DataSet finish() {
                int n = select[0].length + select[1].length;
                String[] items = new String[n];
                String[] names = new String[n];
                for (int i = 0; i < n; i++) {
                    String[] a = DataSets.aliased((i < select[0].length ? select[0][i] : select[1][i - select[0].length]).trim());
                    items[i] = a[0];
                    names[i] = a[1];
                }
                String clause = " " + type.name() + " JOIN {R} ON " + (on.isEmpty() ? "TRUE" : String.join(" AND ", on));
                return project(items, names, select[0].length, right, clause);
            }
        };
    }

    /**
     * SELECT of the items, named names: the first leftCount over this data set (T), the rest over
     * right (R) joined by clause. A plain field keeps its type.
     */
    private DataSet project(String[] items, String[] names, int leftCount, ListDataSet right, String clause) {
        List<Object> params = new ArrayList<>();
        String from = DataSets.source(meta, rows(), "T", params);
        if (right != null) {
            from += clause.replace("{R}", DataSets.source(right.meta, right.rows(), "R", params));
        }
        DataType[] types = new DataType[names.length];
        StringBuilder cols = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            RowMeta m = i < leftCount ? meta : right.meta;
            int ref = DataSets.fieldRef(items[i], m);
            types[i] = ref >= 0 ? m.getField(ref).getDataType() : null;
            cols.append(i == 0 ? "" : ", ").append(DataSets.rewrite(items[i], m, i < leftCount ? "T" : "R"));
        }
        return DataSets.query("SELECT " + cols + " FROM " + from, params, names, types);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        Map<String, String[]> aggs = new LinkedHashMap<>();
        return new GroupbyDataSet() {
            private GroupbyDataSet add(String fn, String expr, String alias) {
                aggs.put(alias, new String[]{fn, expr});
                return this;
            }

            public GroupbyDataSet sum(String field) {
                return add("SUM", field, field);
            }

            public GroupbyDataSet sum(String expr, String alias) {
                return add("SUM", expr, alias);
            }

            public GroupbyDataSet max(String field) {
                return add("MAX", field, field);
            }

            public GroupbyDataSet max(String expr, String alias) {
                return add("MAX", expr, alias);
            }

            public GroupbyDataSet maxP(String expr, String alias) {
                return add("MAX", expr, alias);
            }

            public GroupbyDataSet min(String field) {
                return add("MIN", field, field);
            }

            public GroupbyDataSet min(String expr, String alias) {
                return add("MIN", expr, alias);
            }

            public GroupbyDataSet count(String alias) {
                return add("COUNT", "*", alias);
            }

            public GroupbyDataSet countDistinct(String[] fields, String alias) {
                return add("COUNT", "DISTINCT (" + String.join(", ", fields) + ")", alias);
            }

            public DataSet finish() {
                return grouped(fields, aggs);
            }
        };
    }

    /** One row per combination of the key fields, with the aggregates after the keys. */
    private DataSet grouped(String[] keys, Map<String, String[]> aggs) {
        List<Object> params = new ArrayList<>();
        String from = DataSets.source(meta, rows(), "T", params);
        String[] names = new String[keys.length + aggs.size()];
        DataType[] types = new DataType[names.length];
        List<String> cols = new ArrayList<>();
        List<String> group = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            int ref = meta.getFieldIndex(keys[i]);
            names[i] = keys[i];
            types[i] = meta.getField(ref).getDataType();
            group.add("T.C" + ref);
        }
        cols.addAll(group);
        int i = keys.length;
        for (Map.Entry<String, String[]> agg : aggs.entrySet()) {
            String fn = agg.getValue()[0];
            String expr = agg.getValue()[1];
            int ref = DataSets.fieldRef(expr, meta);
            DataType type = ref >= 0 ? meta.getField(ref).getDataType() : null;
            String col = fn + "(" + DataSets.rewrite(expr, meta, "T") + ")";
            if ("SUM".equals(fn) && (type == DataType.LongType || type == DataType.IntegerType)) {
                col = "CAST(" + col + " AS BIGINT)";
                type = DataType.LongType;
            } else if ("SUM".equals(fn) || "COUNT".equals(fn)) {
                type = null;
            }
            names[i] = agg.getKey();
            types[i++] = type;
            cols.add(col);
        }
        String tail = group.isEmpty() ? "" : " GROUP BY " + String.join(", ", group);
        if (cols.isEmpty()) {
            cols.add("1");
        }
        return DataSets.query("SELECT " + String.join(", ", cols) + " FROM " + from + tail, params, names, types);
    }
}
