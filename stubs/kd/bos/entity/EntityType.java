// Stand-in for the platform's entity type: a dynamic type whose learnt properties are fields,
// references and entries, with all fields and entries of the entity reachable by name.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class EntityType extends DynamicObjectType {
    private LocaleString displayName;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    protected IDataEntityProperty newProperty(String propertyName, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType itemType = ((DynamicObjectCollection) value).getDynamicObjectType();
            return new EntryProp(propertyName, itemType instanceof EntryType ? itemType : new EntryType(propertyName));
        }
        if (value instanceof DynamicObject) {
            return new BasedataProp(propertyName, ((DynamicObject) value).getDynamicObjectType());
        }
        FieldProp field = host.Fields.create(host.Fields.kindOf(value), propertyName);
        field.setPropertyType(host.Fields.javaType(host.Fields.kindOf(value)));
        return field;
    }

    @Override
    protected DynamicObjectType newItemType(String propertyName) {
        return new EntryType(propertyName);
    }

    /** This entity and its entries, each by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collectEntities(this, entities);
        return entities;
    }

    private static void collectEntities(EntityType type, Map<String, EntityType> entities) {
        entities.put(type.getName(), type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty
                && ((DynamicCollectionProperty) property).getItemType() instanceof EntryType) {
                collectEntities((EntityType) ((DynamicCollectionProperty) property).getItemType(), entities);
            }
        }
    }

    /** The fields of this entity and of its entries, each by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            for (IDataEntityProperty property : entity.getProperties()) {
                if (!(property instanceof EntryProp)) {
                    fields.putIfAbsent(property.getName(), property);
                }
            }
        }
        return fields;
    }

    public IDataEntityProperty findProperty(String propertyName) {
        return getAllFields().get(propertyName);
    }
}
