// Stand-in for the platform's metadata cache: entity types from the metadata files, or derived
// from the rows the data store holds (see host.Metadata).
package kd.bos.entity;

import host.Metadata;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.type(entityName);
    }

    public static PermissionControlType getPermissionControlType(String entityName) {
        return Metadata.type(entityName).getPermissionControlType();
    }

    /** The type of an entity for reading some of its properties; the stand-in gives the whole type. */
    public static kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getSubDataEntityType(String entityName,
        java.util.Collection<String> properties) {
        return Metadata.type(entityName);
    }
}
