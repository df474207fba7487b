// Stand-in for the platform's type of a dynamic entity. A type made without metadata is open:
// it learns each property the first time a value is set for it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private String primaryKeyName = "id";
    private boolean open = true;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public void addProperty(IDataEntityProperty property) {
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
        properties.add(property);
    }

    public String getPrimaryKeyName() {
        return primaryKeyName;
    }

    public void setPrimaryKeyName(String primaryKeyName) {
        this.primaryKeyName = primaryKeyName;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty pk = getProperty(primaryKeyName);
        if (pk == null) {
            pk = newProperty(primaryKeyName, 0L);
            addProperty(pk);
        }
        return pk instanceof ISimpleProperty ? (ISimpleProperty) pk : new DynamicSimpleProperty(primaryKeyName);
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** The property for a name, learnt from the value when the type is open and lacks it. */
    public IDataEntityProperty learnProperty(String propertyName, Object value) {
        IDataEntityProperty property = getProperty(propertyName);
        if (property == null && open && propertyName.indexOf('.') < 0) {
            property = newProperty(propertyName, value);
            addProperty(property);
        }
        return property;
    }

    protected IDataEntityProperty newProperty(String propertyName, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return new DynamicCollectionProperty(propertyName, ((DynamicObjectCollection) value).getDynamicObjectType());
        }
        if (value instanceof DynamicObject) {
            return new DynamicComplexProperty(propertyName, ((DynamicObject) value).getDynamicObjectType());
        }
        return new DynamicSimpleProperty(propertyName);
    }

    /** Item type of a collection property, made open when the property is not known yet. */
    public DynamicObjectType itemTypeOf(String propertyName) {
        IDataEntityProperty property = getProperty(propertyName);
        if (property instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) property).getItemType();
        }
        DynamicObjectType itemType = newItemType(propertyName);
        if (property == null && open) {
            addProperty(newProperty(propertyName, new DynamicObjectCollection(itemType, null)));
        }
        return itemType;
    }

    protected DynamicObjectType newItemType(String propertyName) {
        return new DynamicObjectType(propertyName);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(name);
    }

    /** The table alias of the type: its name here. */
    public String getAlias() {
        return getName();
    }
}
