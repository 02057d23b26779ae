/* Stand-in of the host platform's API: the metadata of a main (header) entity. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stubs.Orm;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(Orm.Ent ent) {
        super(ent);
    }
}
