/* Stand-in of the host platform's API: entity metadata by entity name (from cad-schema.json). */
package kd.bos.entity;

import kd.bos.stubs.Orm;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(Orm.ent(entityName));
    }
}
