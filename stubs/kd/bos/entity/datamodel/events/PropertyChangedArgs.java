// Stand-in for the platform's property-changed event: the property and its changes.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {
    private IDataEntityProperty property;
    private ChangeData[] changeSet;

    public PropertyChangedArgs() {
    }

    public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }

    public void setChangeSet(ChangeData[] changeSet) {
        this.changeSet = changeSet;
    }
}
