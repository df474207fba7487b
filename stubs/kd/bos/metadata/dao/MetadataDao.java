// Stand-in for the platform's metadata store: entity metadata from the stand-in entity types.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;

public final class MetadataDao {
    private MetadataDao() {
    }

    public static Object readRuntimeMeta(String number, MetaCategory category) {
        return new EntityMetadata(number, EntityMetadataCache.getDataEntityType(number));
    }
}
