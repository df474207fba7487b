// Stand-in for the platform's type of a main (bill or base data) entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private String appId;
    private String alias;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    private String mainOrg;
    private PermissionControlType permissionControlType = new PermissionControlType();

    /** The main org field (metadata file key "mainOrg"). */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public PermissionControlType getPermissionControlType() {
        return permissionControlType;
    }

    public void setPermissionControlType(PermissionControlType permissionControlType) {
        this.permissionControlType = permissionControlType;
    }

    public void registerSimpleProperty(kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty property) {
        addProperty(property);
    }

    public void registerCollectionProperty(kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty property) {
        addProperty(property);
    }

    /** A copy with the same properties, so that properties registered on it leave this type alone. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.setAppId(appId);
        copy.setMainOrg(mainOrg);
        copy.setPermissionControlType(permissionControlType);
        copy.setDisplayName(getDisplayName());
        copy.setPrimaryKeyName(getPrimaryKeyName());
        copy.setOpen(isOpen());
        copy.setAlias(alias);
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : getProperties()) {
            copy.getProperties().add(property);
        }
        return copy;
    }

    @Override
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getProperty(String propertyName) {
        kd.bos.dataentity.metadata.IDataEntityProperty property = super.getProperty(propertyName);
        return property instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
            ? (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) property : null;
    }

    /** The entity's table name. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
