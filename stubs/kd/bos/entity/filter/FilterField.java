// Stand-in for the platform's field of an advanced filter: a property path of an entity, with the
// entry it lies in put in front ("entry.field.sub").
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

public class FilterField {
    private final String fullFieldName;

    private FilterField(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    /** The filter field of the path, or null when the entity has no such property. */
    public static FilterField create(MainEntityType entityType, String fieldName) {
        if (entityType == null || fieldName == null) {
            return null;
        }
        String head = fieldName.split("\\.")[0];
        IDataEntityProperty property = ((EntityType) entityType).findProperty(head);
        if (property == null) {
            return null;
        }
        if (property.getParent() instanceof EntryType && property.getParent() != entityType) {
            return new FilterField(property.getParent().getName() + "." + fieldName);
        }
        return new FilterField(fieldName);
    }

    public String getFullFieldName() {
        return fullFieldName;
    }
}
