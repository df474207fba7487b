// Stand-in for the HR base platform's map helpers.
package kd.hr.hbp.common.util;

import java.util.HashMap;
import java.util.Map;

public class HRMapUtils {
    private HRMapUtils() {
    }

    public static <K, V> Map<K, V> newHashMap(int expectedSize) {
        return new HashMap<>(Math.max(16, (int) (expectedSize / 0.75f) + 1));
    }
}
