// Stand-in for the platform's design metadata reader: an entity's metadata is made from its
// entity type (see host.Metadata); the id of an entity's metadata is its number.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(EntityMetadataCache.getDataEntityType(id));
    }
}
