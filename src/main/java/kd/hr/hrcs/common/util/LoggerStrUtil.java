package kd.hr.hrcs.common.util;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Text forms of values for the logs.
 */
public class LoggerStrUtil {

    private LoggerStrUtil() {
    }

    /** "{key=value, ...}" with each value in its own text form, "null" for a missing one. */
    public static String mapToString(Map<?, ?> map) {
        if (map == null) {
            return "null";
        }
        // An empty map gives "{}". Entries follow the map's own iteration order.
        return map.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue())
            .collect(Collectors.joining(", ", "{", "}"));
    }
}
