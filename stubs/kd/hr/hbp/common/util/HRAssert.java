// Stand-in for the HR base platform's argument assertions.
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;

public final class HRAssert {
    private HRAssert() {
    }

    public static void notBlank(String text, String message) {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notEmpty(Object value, String message) {
        boolean empty = value == null || (value instanceof String && ((String) value).isEmpty())
            || (value instanceof Collection && ((Collection<?>) value).isEmpty()) || (value instanceof Map && ((Map<?, ?>) value).isEmpty());
        if (empty) {
            throw new IllegalArgumentException(message);
        }
    }
}
