// Stand-in for the platform's metadata store. An entity's design metadata is made from its entity
// type (see host.Metadata), with the items of its row in the entity "host_entitymeta" when it has
// one: {id, number, template, items: [{id, key, type, parentid, baseentity, seldata}]}, where type
// is "entry", "hisbasedata", "mulhisbasedata" or any other field type, parentid the id of the entry
// item a field sits in (empty: the entity itself) and baseentity the number of the entity a
// base-data field references. Without such a row, the metadata id of an entity is its number.
package kd.bos.metadata.dao;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.hr.metadata.field.HisModelBasedataField;
import kd.bos.ext.hr.metadata.field.MulHisModelBasedataField;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.orm.query.QFilter;

public class MetadataDao {
    public static final String ENTITY = "host_entitymeta";

    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject meta = find("number", number);
        return meta == null ? number : meta.getString("id");
    }

    public static EntityMetadata readRuntimeMeta(String id, MetaCategory category) {
        DynamicObject meta = id == null ? null : find("id", id);
        EntityMetadata metadata = new EntityMetadata(EntityMetadataCache.getDataEntityType(meta == null ? id : meta.getString("number")));
        if (meta == null) {
            return metadata;
        }
        metadata.setId(meta.getString("id"));
        metadata.setKey(meta.getString("number"));
        for (DynamicObject row : meta.getDynamicObjectCollection("items")) {
            EntityItem<?> item;
            String type = row.getString("type");
            if ("entry".equals(type)) {
                item = new EntryEntity();
            } else if ("hisbasedata".equals(type)) {
                HisModelBasedataField field = new HisModelBasedataField();
                field.setBaseEntityId(getIdByNumber(row.getString("baseentity"), category));
                field.setSelData(row.getString("seldata"));
                item = field;
            } else if ("mulhisbasedata".equals(type)) {
                MulHisModelBasedataField field = new MulHisModelBasedataField();
                field.setBaseEntityId(getIdByNumber(row.getString("baseentity"), category));
                field.setSelData(row.getString("seldata"));
                item = field;
            } else {
                item = new EntityItem<Object>();
            }
            item.setId(row.getString("id"));
            item.setKey(row.getString("key"));
            String parentId = row.getString("parentid");
            item.setParentId(parentId == null || parentId.isEmpty() ? metadata.getId() : parentId);
            metadata.getItems().add(item);
        }
        return metadata;
    }

    private static DynamicObject find(String field, String value) {
        for (DynamicObject meta : Store.find(ENTITY, new QFilter[] {new QFilter(field, "=", value)}, null, 1)) {
            return meta;
        }
        return null;
    }
}
