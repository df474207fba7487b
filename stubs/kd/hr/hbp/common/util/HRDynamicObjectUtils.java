// Stand-in for the HR base platform's object helpers.
package kd.hr.hbp.common.util;

import java.util.Locale;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class HRDynamicObjectUtils {
    private HRDynamicObjectUtils() {
    }

    /** Copies the values of the source's properties, all but its primary key, onto the target. */
    public static void copy(DynamicObject source, DynamicObject target) {
        DynamicObject copy = Store.copy(source);
        String pk = source.getDataEntityType().getPrimaryKeyName().toLowerCase(Locale.ROOT);
        copy.values().forEach((name, value) -> {
            IDataEntityProperty property = target.getDataEntityType().getProperty(name);
            if (!name.equals(pk) && (property != null || target.getDataEntityType().isOpen())) {
                target.set(name, value);
            }
        });
    }
}
