// Stand-in for the platform's delete service: removes rows from the store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, filters);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        Store.deleteByIds(type.getName(), Arrays.asList(pks));
    }
}
