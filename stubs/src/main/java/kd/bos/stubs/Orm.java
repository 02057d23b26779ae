/*
 * Stand-in support for the host platform's API (not a platform class): the entity schema read from
 * cad-schema.json and the ORM on the embedded H2 store behind the query, load, save and delete stand-ins.
 */
package kd.bos.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private static final AtomicLong IDS = new AtomicLong(Long.getLong("cad.id.start", 100000000000L));
    private static final Map<String, Ent> ENTS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("case", "when", "then", "else", "end",
            "and", "or", "not", "null", "is", "in", "as", "like", "between", "exists", "select", "from", "where",
            "true", "false", "distinct", "asc", "desc"));

    /** An entity or entry entity: its table, id column, parent-id column (entries) and fields. */
    public static final class Ent {
        public final String name;
        public String table;
        public String idCol;
        public String parentCol;
        public String seqCol;
        boolean physical;
        public Ent parent;
        public final Map<String, Fld> fields = new LinkedHashMap<>();
        public final Map<String, Ent> entries = new LinkedHashMap<>();

        Ent(String name) {
            this.name = name;
        }

        public Fld field(String prop) {
            Fld f = fields.get(prop.toLowerCase());
            if (f == null) {
                // a property the schema does not list: added as a text column so the run goes on
                System.err.println("[stub] " + name + "." + prop + " is not in cad-schema.json, added as text");
                f = new Fld(prop.toLowerCase(), physical ? "f" + prop : prop, "string", null);
                fields.put(f.name, f);
                exec("ALTER TABLE " + q(table) + " ADD COLUMN IF NOT EXISTS " + q(f.col) + " VARCHAR");
            }
            return f;
        }

        public Ent entry(String prop) {
            return entries.get(prop.toLowerCase());
        }
    }

    public static final class Fld {
        public final String name;
        public final String col;
        public final String type;
        public final String ref;

        Fld(String name, String col, String type, String ref) {
            this.name = name;
            this.col = col;
            this.type = type;
            this.ref = ref;
        }
    }

    private Orm() {
    }

    static {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("cad-schema.json")) {
            if (in != null) {
                JSONObject all = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (String name : all.keySet()) {
                    if (!name.startsWith("_")) {
                        ENTS.put(name, parse(name, all.getJSONObject(name), null));
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Ent parse(String name, JSONObject js, Ent parent) {
        Ent e = new Ent(name);
        e.parent = parent;
        e.physical = js.containsKey("table") || (parent != null && parent.physical);
        e.table = js.getString("table") != null ? js.getString("table")
                : parent == null ? name : parent.table + "_" + name;
        e.idCol = e.physical ? (parent == null ? "fid" : parent.parent == null ? "fentryid" : "fdetailid") : "id";
        e.parentCol = parent == null ? null : e.physical ? parent.idCol : "parentid";
        e.seqCol = e.physical ? "fseq" : "seq";
        JSONObject fields = js.getJSONObject("fields");
        if (fields != null) {
            for (String prop : fields.keySet()) {
                String spec = fields.getString(prop);
                String col = null;
                int at = spec.indexOf('@');
                if (at >= 0) {
                    col = spec.substring(at + 1);
                    spec = spec.substring(0, at);
                }
                String ref = spec.startsWith("ref:") ? spec.substring(4) : null;
                if (col == null) {
                    col = e.physical ? "f" + prop + (ref != null ? "id" : "") : prop;
                }
                e.fields.put(prop.toLowerCase(), new Fld(prop.toLowerCase(), col, ref != null ? "ref" : spec, ref));
            }
        }
        JSONObject entries = js.getJSONObject("entries");
        if (entries != null) {
            for (String en : entries.keySet()) {
                e.entries.put(en.toLowerCase(), parse(en, entries.getJSONObject(en), e));
            }
        }
        return e;
    }

    /** The entity by name, or by its physical table name; an unknown name gets a table of its own name. */
    public static synchronized Ent ent(String name) {
        Ent e = ENTS.get(name);
        if (e == null) {
            for (Ent x : ENTS.values()) {
                if (x.table.equalsIgnoreCase(name)) {
                    return x;
                }
            }
            System.err.println("[stub] entity " + name + " is not in cad-schema.json, using table " + name);
            e = new Ent(name);
            e.table = name;
            e.idCol = "id";
            e.seqCol = "seq";
            ENTS.put(name, e);
            create(H2Store.connection(), e);
        }
        return e;
    }

    /** Creates every table of the schema (called by H2Store on a new connection and after reset). */
    public static synchronized void createTables(Connection c) {
        for (Ent e : ENTS.values()) {
            create(c, e);
        }
    }

    private static void create(Connection c, Ent e) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(q(e.table)).append(" (")
                .append(q(e.idCol)).append(" BIGINT PRIMARY KEY");
        if (e.parent != null) {
            sb.append(", ").append(q(e.parentCol)).append(" BIGINT, ").append(q(e.seqCol)).append(" INT");
        }
        for (Fld f : e.fields.values()) {
            if (!f.col.equalsIgnoreCase(e.idCol) && !f.col.equalsIgnoreCase(e.parentCol == null ? "" : e.parentCol)) {
                sb.append(", ").append(q(f.col)).append(' ').append(sqlType(f.type));
            }
        }
        try (Statement st = c.createStatement()) {
            st.execute(sb.append(')').toString());
        } catch (SQLException ex) {
            throw new IllegalStateException(sb.toString(), ex);
        }
        for (Ent en : e.entries.values()) {
            create(c, en);
        }
    }

    private static String sqlType(String type) {
        switch (type) {
            case "ref":
            case "long":
                // as on the platform, an unset number or reference reads as 0
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(38,10)";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "BOOLEAN";
            default:
                return "VARCHAR";
        }
    }

    static String q(String id) {
        return "\"" + id.toUpperCase() + "\"";
    }

    static void exec(String sql) {
        try (Statement st = H2Store.connection().createStatement()) {
            st.execute(sql);
        } catch (SQLException ex) {
            throw new IllegalStateException(sql, ex);
        }
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    // ---------------------------------------------------------------- query

    /** One query over an entity: the joins its property paths need, built as paths are resolved. */
    public static final class Query {
        final Ent root;
        final StringBuilder joins = new StringBuilder();
        final Map<String, String> aliases = new HashMap<>();
        final List<Object> params = new ArrayList<>();

        Query(Ent root) {
            this.root = root;
        }

        private String join(String path, Ent target, String on) {
            String a = aliases.get(path);
            if (a == null) {
                a = "t" + (aliases.size() + 1);
                aliases.put(path, a);
                joins.append(" LEFT JOIN ").append(q(target.table)).append(' ').append(a).append(" ON ").append(on.replace("$", a));
            }
            return a;
        }

        /** The column expression of a property path such as material.number or entryentity.price. */
        public String col(String path) {
            String[] segs = path.trim().split("\\.");
            Ent cur = root;
            String alias = "t0";
            StringBuilder prefix = new StringBuilder();
            for (int i = 0; i < segs.length; i++) {
                String s = segs[i];
                boolean last = i == segs.length - 1;
                prefix.append(s).append('.');
                if (s.equalsIgnoreCase("id") || s.equalsIgnoreCase("pkid")) {
                    return alias + "." + q(cur.idCol);
                }
                if (s.equalsIgnoreCase("seq") && cur.parent != null) {
                    return alias + "." + q(cur.seqCol);
                }
                Ent entry = cur.entry(s);
                if (entry != null) {
                    alias = join(prefix.toString(), entry, "$." + q(entry.parentCol) + " = " + alias + "." + q(cur.idCol));
                    cur = entry;
                    if (last) {
                        return alias + "." + q(cur.idCol);
                    }
                    continue;
                }
                Fld f = cur.field(s.endsWith("_id") && cur.fields.containsKey(s.substring(0, s.length() - 3).toLowerCase())
                        ? s.substring(0, s.length() - 3) : s);
                if (last) {
                    return alias + "." + q(f.col);
                }
                if (f.ref == null) {
                    throw new IllegalArgumentException(cur.name + "." + s + " is no reference, cannot resolve " + path);
                }
                if (segs[i + 1].equalsIgnoreCase("id") && i + 1 == segs.length - 1) {
                    return alias + "." + q(f.col);
                }
                Ent ref = ent(f.ref);
                alias = join(prefix.toString(), ref, "$." + q(ref.idCol) + " = " + alias + "." + q(f.col));
                cur = ref;
            }
            throw new IllegalArgumentException(path);
        }

        /** An expression with property paths replaced by columns (quoted text and keywords kept). */
        String expr(String s) {
            StringBuilder out = new StringBuilder();
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '\'') {
                    int j = s.indexOf('\'', i + 1);
                    j = j < 0 ? s.length() - 1 : j;
                    out.append(s, i, j + 1);
                    i = j + 1;
                } else if (Character.isLetter(c) || c == '_') {
                    int j = i;
                    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                        j++;
                    }
                    String word = s.substring(i, j);
                    int k = j;
                    while (k < s.length() && s.charAt(k) == ' ') {
                        k++;
                    }
                    boolean fn = k < s.length() && s.charAt(k) == '(';
                    out.append(fn || KEYWORDS.contains(word.toLowerCase()) ? word : col(word));
                    i = j;
                } else if (Character.isDigit(c)) {
                    // a number; the platform's query language marks a long constant with L (0L)
                    int j = i;
                    while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    out.append(s, i, j);
                    i = j < s.length() && Character.toUpperCase(s.charAt(j)) == 'L' ? j + 1 : j;
                } else if (c == '=' && i + 1 < s.length() && s.charAt(i + 1) == '=') {
                    // the platform's query language also writes equality as ==
                    out.append('=');
                    i += 2;
                } else {
                    out.append(c);
                    i++;
                }
            }
            return out.toString();
        }

        String where(QFilter[] filters) {
            StringBuilder sb = new StringBuilder();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(f.toSql(this));
                    }
                }
            }
            return sb.toString();
        }

        String orderBy(String order) {
            if (order == null || order.trim().isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder(" ORDER BY ");
            for (String part : order.split(",")) {
                String[] w = part.trim().split("\\s+");
                sb.append(sb.length() > 10 ? ", " : "").append(col(w[0])).append(w.length > 1 ? " " + w[1] : "");
            }
            return sb.toString();
        }

        /** Used by QFilter: a placeholder for one value (dates as timestamps, objects by their pk). */
        public String param(Object v) {
            params.add(jdbcValue(v));
            return "?";
        }
    }

    /** Splits a select string at top-level commas into [expression, field name] pairs. */
    static List<String[]> selects(String select) {
        List<String[]> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quote = false;
        for (int i = 0; i <= select.length(); i++) {
            char c = i < select.length() ? select.charAt(i) : ',';
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ',') {
                String item = select.substring(start, i).trim();
                start = i + 1;
                if (item.isEmpty()) {
                    continue;
                }
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)^(.*?\\S)\\s+(?:as\\s+)?([A-Za-z_][A-Za-z0-9_.]*)$").matcher(item);
                if (m.matches() && !KEYWORDS.contains(m.group(2).toLowerCase()) && !m.group(1).matches("(?i).*\\b(as|is|not)$")) {
                    out.add(new String[] {m.group(1), m.group(2)});
                } else {
                    out.add(new String[] {item, item});
                }
            }
        }
        return out;
    }

    private static PreparedStatement prepare(Query qy, String select, QFilter[] filters, String order, int top) throws SQLException {
        StringBuilder sb = new StringBuilder("SELECT ");
        String where = null;
        List<String[]> items = selects(select);
        for (String[] item : items) {
            sb.append(sb.length() > 7 ? ", " : "").append(qy.expr(item[0])).append(" AS \"").append(item[1]).append('"');
        }
        List<Object> selParams = new ArrayList<>(qy.params);
        qy.params.clear();
        where = qy.where(filters);
        String ord = qy.orderBy(order);
        sb.append(" FROM ").append(q(qy.root.table)).append(" t0").append(qy.joins).append(where).append(ord);
        if (top > 0) {
            sb.append(" LIMIT ").append(top);
        }
        PreparedStatement ps = H2Store.connection().prepareStatement(sb.toString());
        selParams.addAll(qy.params);
        for (int i = 0; i < selParams.size(); i++) {
            ps.setObject(i + 1, selParams.get(i));
        }
        return ps;
    }

    /** Flat query: one plain DynamicObject per row, its properties named by alias (or the path). */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String order, int top) {
        Query qy = new Query(ent(entity));
        DynamicObjectCollection out = new DynamicObjectCollection();
        try (PreparedStatement ps = prepare(qy, select, filters, order, top); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                DynamicObject d = new DynamicObject();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    d.set(md.getColumnLabel(i), rs.getObject(i));
                }
                out.add(d);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    public static DataSet queryDataSet(String entity, String select, QFilter[] filters, String order, int top) {
        Query qy = new Query(ent(entity));
        try (PreparedStatement ps = prepare(qy, select, filters, order, top); ResultSet rs = ps.executeQuery()) {
            return DataSets.fromResultSet(rs);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The ids of the header rows that the filters select, in order and without repeats. */
    public static List<Long> ids(String entity, QFilter[] filters, String order) {
        Query qy = new Query(ent(entity));
        List<Long> ids = new ArrayList<>();
        try (PreparedStatement ps = prepare(qy, "id", filters, order, 0); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(new LinkedHashSet<>(ids));
    }

    // ---------------------------------------------------------------- load / save / delete

    /** Full objects (all fields, all entries; references resolved when read) for the given ids. */
    public static DynamicObject[] load(String entity, Collection<?> ids) {
        Ent e = ent(entity);
        List<Object> keys = new ArrayList<>();
        for (Object id : ids) {
            keys.add(pk(id));
        }
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject d : rows(e, e.idCol, keys)) {
            byId.put(d.getPkValue(), d);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (Object k : keys) {
            DynamicObject d = byId.remove(k);
            if (d != null) {
                out.add(d);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    private static List<DynamicObject> rows(Ent e, String keyCol, List<Object> keys) {
        List<DynamicObject> out = new ArrayList<>();
        if (keys.isEmpty()) {
            return out;
        }
        Map<String, Fld> byCol = new HashMap<>();
        for (Fld f : e.fields.values()) {
            byCol.put(f.col.toUpperCase(), f);
        }
        String sql = "SELECT * FROM " + q(e.table) + " WHERE " + q(keyCol) + " IN (" + String.join(",", Collections.nCopies(keys.size(), "?"))
                + ")" + (e.parent != null ? " ORDER BY " + q(e.seqCol) : "");
        Map<Object, DynamicObject> byId = new HashMap<>();
        try (PreparedStatement ps = H2Store.connection().prepareStatement(sql)) {
            for (int i = 0; i < keys.size(); i++) {
                ps.setObject(i + 1, keys.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    DynamicObject d = new DynamicObject(e);
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        String col = md.getColumnLabel(i).toUpperCase();
                        Fld f = byCol.get(col);
                        if (col.equalsIgnoreCase(e.idCol)) {
                            d.set("id", rs.getObject(i));
                        } else if (e.parent != null && col.equalsIgnoreCase(e.seqCol)) {
                            d.set("seq", rs.getObject(i));
                        } else if (e.parent != null && col.equalsIgnoreCase(e.parentCol)) {
                            d.setParentId(rs.getObject(i));
                        } else if (f != null) {
                            d.set(f.name, rs.getObject(i));
                        }
                    }
                    byId.put(d.getPkValue(), d);
                    out.add(d);
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(sql, ex);
        }
        for (Ent en : e.entries.values()) {
            for (DynamicObject d : out) {
                d.getDynamicObjectCollection(en.name);
            }
            for (DynamicObject child : rows(en, en.parentCol, new ArrayList<>(byId.keySet()))) {
                DynamicObject p = byId.get(child.getParentId());
                child.setParent(p);
                p.getDynamicObjectCollection(en.name).add(child);
            }
        }
        return out;
    }

    /** Inserts new objects (id 0 gets a new id) and updates existing ones: the properties they hold. */
    public static void save(DynamicObject d) {
        upsert(d.ent(), d, null);
    }

    private static void upsert(Ent e, DynamicObject d, Object parentId) {
        Object id = d.getPkValue();
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L)) {
            id = newId();
            d.set("id", id);
        }
        id = pk(id);
        boolean exists = count("SELECT COUNT(*) FROM " + q(e.table) + " WHERE " + q(e.idCol) + " = ?", id) > 0;
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (Map.Entry<String, Object> v : d.values().entrySet()) {
            String prop = v.getKey();
            if (prop.equalsIgnoreCase("id") || e.entry(prop) != null || prop.contains(".")) {
                continue;
            }
            if (prop.equalsIgnoreCase("seq") && e.parent != null) {
                cols.add(e.seqCol);
            } else {
                Fld f = e.fields.get(prop.toLowerCase());
                if (f == null) {
                    f = e.field(prop);
                }
                cols.add(f.col);
            }
            vals.add(jdbcValue(v.getValue()));
        }
        if (e.parent != null) {
            cols.add(e.parentCol);
            vals.add(parentId);
        }
        String sql;
        if (exists) {
            StringBuilder sb = new StringBuilder();
            for (String c : cols) {
                sb.append(sb.length() > 0 ? ", " : "").append(q(c)).append(" = ?");
            }
            sql = sb.length() == 0 ? null : "UPDATE " + q(e.table) + " SET " + sb + " WHERE " + q(e.idCol) + " = ?";
        } else {
            StringBuilder sb = new StringBuilder(q(e.idCol));
            for (String c : cols) {
                sb.append(", ").append(q(c));
            }
            sql = "INSERT INTO " + q(e.table) + " (" + sb + ") VALUES (" + String.join(",", Collections.nCopies(cols.size() + 1, "?")) + ")";
            vals.add(0, id);
        }
        if (sql != null) {
            if (exists) {
                vals.add(id);
            }
            update(sql, vals.toArray());
        }
        for (Ent en : e.entries.values()) {
            if (!d.values().containsKey(en.name)) {
                continue;
            }
            List<Object> keep = new ArrayList<>();
            int seq = 0;
            for (DynamicObject row : d.getDynamicObjectCollection(en.name)) {
                if (!row.values().containsKey("seq") || row.get("seq") == null) {
                    row.set("seq", seq + 1);
                }
                seq++;
                upsert(en, row, id);
                keep.add(pk(row.getPkValue()));
            }
            List<Object> gone = new ArrayList<>();
            try (PreparedStatement ps = H2Store.connection().prepareStatement("SELECT " + q(en.idCol) + " FROM " + q(en.table) + " WHERE " + q(en.parentCol) + " = ?")) {
                ps.setObject(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (!keep.contains(rs.getObject(1))) {
                            gone.add(rs.getObject(1));
                        }
                    }
                }
            } catch (SQLException ex) {
                throw new IllegalStateException(ex);
            }
            deleteRows(en, gone);
        }
    }

    /** Deletes header rows by id together with their entry rows; returns how many headers went. */
    public static int deleteRows(Ent e, List<Object> ids) {
        if (ids.isEmpty()) {
            return 0;
        }
        String in = " IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        for (Ent en : e.entries.values()) {
            List<Object> childIds = new ArrayList<>();
            try (PreparedStatement ps = H2Store.connection().prepareStatement("SELECT " + q(en.idCol) + " FROM " + q(en.table) + " WHERE " + q(en.parentCol) + in)) {
                for (int i = 0; i < ids.size(); i++) {
                    ps.setObject(i + 1, ids.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        childIds.add(rs.getObject(1));
                    }
                }
            } catch (SQLException ex) {
                throw new IllegalStateException(ex);
            }
            deleteRows(en, childIds);
        }
        return update("DELETE FROM " + q(e.table) + " WHERE " + q(e.idCol) + in, ids.toArray());
    }

    public static int update(String sql, Object... params) {
        try (PreparedStatement ps = H2Store.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, jdbcValue(params[i]));
            }
            return ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException(sql, ex);
        }
    }

    static long count(String sql, Object... params) {
        try (PreparedStatement ps = H2Store.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(sql, ex);
        }
    }

    /** A value as JDBC takes it: dates as timestamps, objects by their pk, collections/arrays as-is. */
    public static Object jdbcValue(Object v) {
        if (v instanceof DynamicObject) {
            return pk(((DynamicObject) v).getPkValue());
        }
        if (v instanceof java.util.Date && !(v instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        if (v instanceof Integer || v instanceof Short) {
            return ((Number) v).longValue();
        }
        return v;
    }

    static Object pk(Object id) {
        if (id instanceof Number && !(id instanceof BigDecimal)) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d+")) {
            return Long.parseLong((String) id);
        }
        return id instanceof BigDecimal ? ((BigDecimal) id).longValue() : id;
    }

    /** The elements of a collection or an array (any component type), or the value alone. */
    public static List<Object> values(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }
}
