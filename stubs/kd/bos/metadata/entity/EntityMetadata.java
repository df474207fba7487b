// Stand-in for the platform's design metadata of an entity: its fields by key, each of the
// field kind its property has.
package kd.bos.metadata.entity;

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

    public EntityMetadata(MainEntityType type) {
        this.type = type;
    }

    public Field<?> getFieldByKey(String key) {
        IDataEntityProperty property = key == null ? null : type.findProperty(key);
        if (property == null) {
            return null;
        }
        Field<?> field = property instanceof MulComboProp ? new MulComboField() : property instanceof ComboProp ? new ComboField()
            : property instanceof BooleanProp ? new CheckBoxField() : new Field<>();
        field.setKey(key);
        return field;
    }
}
