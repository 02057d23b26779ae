/* Stand-in of the host platform's API: the type of a data object (an entity or entry of the schema). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.stubs.Orm;

public class DynamicObjectType {
    private final Orm.Ent ent;

    public DynamicObjectType(Orm.Ent ent) {
        this.ent = ent;
    }

    public String getName() {
        return ent.name;
    }

    public String getAlias() {
        return ent.table;
    }

    /** Stand-in support: the schema entity behind this type. */
    public Orm.Ent ent() {
        return ent;
    }
}
