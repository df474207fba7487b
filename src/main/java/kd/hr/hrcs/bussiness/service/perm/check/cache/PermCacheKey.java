package kd.hr.hrcs.bussiness.service.perm.check.cache;

import java.util.Collection;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Builds a cache key from the arguments of a cached lookup; collections are keyed by their
 * sorted elements, so the same set gives the same key in any order.
 */
final class PermCacheKey {

    private PermCacheKey() {
    }

    static String of(Object... args) {
        StringJoiner joiner = new StringJoiner("|");
        for (Object arg : args) {
            if (arg instanceof Collection) {
                // Elements are sorted as strings: {9, 10} gives "[10, 9]". Elements equal as text
                // collapse into one.
                joiner.add(((Collection<?>) arg).stream().map(String::valueOf)
                    .collect(Collectors.toCollection(TreeSet::new)).toString());
            } else {
                // Null becomes "null". Arguments join with "|", for example 7L, "a", {2, 1} gives
                // "7|a|[1, 2]".
                joiner.add(String.valueOf(arg));
            }
        }
        return joiner.toString();
    }
}
