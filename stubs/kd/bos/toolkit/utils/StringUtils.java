// Stand-in for the platform's toolkit text helpers.
package kd.bos.toolkit.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
