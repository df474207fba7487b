// Stand-in for the platform's metadata store. The designer metadata of entities comes from rows of
// the entity "host_entitymeta": {id, number, template, items: [{id, key, type, parentid,
// baseentity, seldata}]}, where type is "entry", "hisbasedata", "mulhisbasedata" or any other
// field type, parentid the id of the entry item a field sits in (empty: the entity itself) and
// baseentity the number of the entity a base-data field references.
package kd.bos.metadata.dao;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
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

    /** The metadata id of an entity, or null when there is no metadata of that number. */
    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject meta = find("number", number);
        return meta == null ? null : meta.getString("id");
    }

    public static EntityMetadata readRuntimeMeta(String id, MetaCategory category) {
        DynamicObject meta = id == null ? null : find("id", id);
        if (meta == null) {
            throw new KDBizException("metadata " + id + " does not exist");
        }
        EntityMetadata metadata = new EntityMetadata();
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
