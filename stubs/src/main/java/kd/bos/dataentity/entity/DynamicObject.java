/*
 * Stand-in of the host platform's API: a data object, either an entity object (typed, from load or
 * newDynamicObject: references resolve to objects, entries are collections) or a plain query row.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.stubs.Orm;

public class DynamicObject {
    private final Orm.Ent ent;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private Object parentId;
    private DynamicObject parent;

    public DynamicObject() {
        this((Orm.Ent) null);
    }

    public DynamicObject(DynamicObjectType type) {
        this(type == null ? null : type.ent());
    }

    /** Stand-in support: an object of the given entity (or entry) of the schema. */
    public DynamicObject(Orm.Ent ent) {
        this.ent = ent;
    }

    public Object get(String name) {
        if (values.containsKey(name) || ent == null && !name.contains(".")) {
            return resolve(name, values.get(name));
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return "id".equalsIgnoreCase(rest) ? head : null;
        }
        if (ent != null && ent.entry(name) != null) {
            return getDynamicObjectCollection(name);
        }
        if (name.toLowerCase().endsWith("_id") && ent != null && ent.fields.containsKey(name.substring(0, name.length() - 3).toLowerCase())) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return null;
    }

    private Object resolve(String name, Object v) {
        if (ent == null || v == null || v instanceof DynamicObject) {
            return v;
        }
        Orm.Fld f = ent.fields.get(name.toLowerCase());
        if (f == null || f.ref == null) {
            return v;
        }
        DynamicObject[] found = Orm.load(f.ref, java.util.Collections.singletonList(v));
        DynamicObject ref = found.length > 0 ? found[0] : null;
        if (ref == null && !Long.valueOf(0L).equals(Orm.jdbcValue(v))) {
            ref = new DynamicObject(Orm.ent(f.ref));
            ref.set("id", v);
        }
        values.put(name, ref);
        return ref;
    }

    /**
     * In this stub the index counts only the values held so far (those set, or resolved and cached
     * by get), sorted by name ignoring case, unlike the platform, where the index follows the
     * property order of the object's type.
     */
    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public void set(String name, Object value) {
        if (name.toLowerCase().endsWith("_id") && ent != null && ent.fields.containsKey(name.substring(0, name.length() - 3).toLowerCase())) {
            name = name.substring(0, name.length() - 3);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null) {
            Orm.Ent entry = ent == null ? null : ent.entry(name);
            v = new DynamicObjectCollection(entry, this);
            values.put(entry == null ? name : entry.name, v);
        }
        return (DynamicObjectCollection) v;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object id) {
        values.put("id", id);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || ent != null && (ent.fields.containsKey(name.toLowerCase()) || ent.entry(name) != null);
    }

    public DynamicObjectType getDynamicObjectType() {
        return ent == null ? null : ent.parent == null ? new MainEntityType(ent) : new DynamicObjectType(ent);
    }

    public DynamicObjectType getDataEntityType() {
        return getDynamicObjectType();
    }

    public DynamicObject getParent() {
        return parent;
    }

    /** Stand-in support: the schema entity, the held values and the owner links. */
    public Orm.Ent ent() {
        return ent;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object getParentId() {
        return parentId;
    }

    public void setParentId(Object parentId) {
        this.parentId = parentId;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(ent == null ? "" : ent.name).append('{');
        for (Map.Entry<String, Object> v : values.entrySet()) {
            Object x = v.getValue();
            sb.append(sb.length() > 1 + (ent == null ? 0 : ent.name.length()) ? ", " : "").append(v.getKey()).append('=')
                    .append(x instanceof DynamicObject ? "#" + ((DynamicObject) x).getPkValue() : x);
        }
        return sb.append('}').toString();
    }
}
