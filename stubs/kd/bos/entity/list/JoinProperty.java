// Stand-in for the platform's property of a query entity type that stands for a joined entity.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class JoinProperty extends DynamicComplexProperty {
    public JoinProperty() {
    }

    public JoinProperty(String name, DynamicObjectType joinedType) {
        super(name, joinedType);
    }
}
