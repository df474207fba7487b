// Stand-in for the platform's reference property: its value is one DynamicObject of another type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name);
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    /** An id given for a reference becomes a referenced object that holds only that id. */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject || complexType == null) {
            return value;
        }
        if (value instanceof String && ((String) value).isEmpty()) {
            return null;
        }
        DynamicObject ref = new DynamicObject(complexType);
        ref.set(complexType.getPrimaryKeyName(), value);
        return ref;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return complexType;
    }

    public void setComplexType(kd.bos.dataentity.metadata.IDataEntityType complexType) {
        this.complexType = (DynamicObjectType) complexType;
    }
}
