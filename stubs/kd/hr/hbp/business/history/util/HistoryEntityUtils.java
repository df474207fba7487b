// Stand-in for the HR base platform's history entity utilities.
package kd.hr.hbp.business.history.util;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class HistoryEntityUtils {
    private HistoryEntityUtils() {
    }

    /** The id a field holds: the primary key of a referenced object, or the plain id value. */
    public static Long getDynamicObjectFieldId(DynamicObject object, String field) {
        if (object == null) {
            return null;
        }
        Object value = object.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return Values.toLong(value);
    }
}
