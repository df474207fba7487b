// Stand-in for the platform's multi-select base-data field: rows that each hold one reference
// in "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, null);
        this.baseEntityId = baseEntityId;
        DynamicObjectType rowType = new DynamicObjectType(name);
        rowType.setPrimaryKeyName("pkid");
        rowType.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        setItemType(rowType);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** Ids given for the field (an array or list) become its rows, each referring to one id. */
    @Override
    public Object convert(Object value) {
        if (!(value instanceof Object[] || value instanceof java.util.Collection) || value instanceof kd.bos.dataentity.entity.DynamicObjectCollection
            || getItemType() == null) {
            return value;
        }
        kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection(getItemType(), null);
        for (Object id : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (java.util.Collection<?>) value) {
            kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject(getItemType());
            row.set("fbasedataid", id);
            row.set("fbasedataid_id", id);
            rows.add(row);
        }
        return rows;
    }
}
