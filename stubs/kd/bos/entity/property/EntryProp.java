// Stand-in for the platform's entry property: the collection of an entity's entry rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    /** The entry's row type. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }
}
