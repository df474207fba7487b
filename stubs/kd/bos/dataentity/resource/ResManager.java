// Stand-in for the platform's resource texts: returns the given text (the one language here),
// filled with the arguments when there are any.
package kd.bos.dataentity.resource;

public class ResManager {
    private ResManager() {
    }

    /**
     * Key and project are ignored here, while the platform uses them to look up the text in the
     * current language.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (java.util.IllegalFormatException e) {
            return text;
        }
    }
}
