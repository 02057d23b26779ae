/* Stand-in of the host platform's API: a list of data objects (query rows, or the rows of an entry). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stubs.Orm;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final Orm.Ent ent;
    private final DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent, Collection<DynamicObject> rows) {
        this(type == null ? null : type.ent(), parent);
        addAll(rows);
    }

    /** Stand-in support: the rows of one entry of an object. */
    public DynamicObjectCollection(Orm.Ent ent, DynamicObject parent) {
        this.ent = ent;
        this.parent = parent;
    }

    /** Adds a new empty row of the entry and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(ent);
        row.setParent(parent);
        add(row);
        return row;
    }

    public DynamicObjectType getDynamicObjectType() {
        return ent == null ? null : new DynamicObjectType(ent);
    }

    public DynamicObject getParent() {
        return parent;
    }
}
