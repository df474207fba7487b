// Stand-in for the platform's business data reader: objects by primary key from the stand-in store.
package kd.bos.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    private BusinessDataReader() {
    }

    /** The objects found, keyed by the given primary keys. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject object = Store.findById(type.getName(), pk);
            if (object != null) {
                result.put(pk, object);
            }
        }
        return result;
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type, Boolean loadReferenceData) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject row = Store.findById(type.getName(), id);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }
}
