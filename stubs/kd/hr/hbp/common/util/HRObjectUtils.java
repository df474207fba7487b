// Stand-in for the HR base platform's object utilities.
package kd.hr.hbp.common.util;

public class HRObjectUtils {
    private HRObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        return value == null || (value instanceof CharSequence && ((CharSequence) value).length() == 0);
    }
}
