// Stand-in for the HR base platform's list helpers.
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class HRListUtils {
    private HRListUtils() {
    }

    /** "?,?,?": one SQL parameter mark per element. */
    public static String getListInSqlPlaceholder(Collection<?> values) {
        return String.join(",", Collections.nCopies(values.size(), "?"));
    }

    public static <T> List<T> newArrayList(int capacity) {
        return new ArrayList<>(capacity);
    }
}
