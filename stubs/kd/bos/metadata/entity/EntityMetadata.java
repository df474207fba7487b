// Stand-in for the platform's design metadata of an entity: its items in order (see MetadataDao)
// and its fields by key, each of the field kind its property has.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MulComboField;

public class EntityMetadata {
    private final MainEntityType type;
    private String id;
    private String key;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public EntityMetadata(MainEntityType type) {
        this.type = type;
        this.id = type.getName();
        this.key = type.getName();
    }

    public EntityMetadata(String key, MainEntityType type) {
        this(type);
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public Field<?> getFieldByKey(String fieldKey) {
        IDataEntityProperty property = fieldKey == null ? null : type.findProperty(fieldKey);
        if (property == null) {
            return null;
        }
        Field<?> field = property instanceof MulComboProp ? new MulComboField() : property instanceof ComboProp ? new ComboField()
            : property instanceof BooleanProp ? new CheckBoxField() : new Field<>();
        field.setKey(fieldKey);
        return field;
    }

    public MainEntityType getType() {
        return type;
    }
}
