// Host stand-in part: functions of the platform's SQL dialect that H2 lacks, registered as H2
// aliases by schema.sql.
package host;

public final class SqlFunctions {
    private SqlFunctions() {
    }

    /** Position (from 1) of the first occurrence of search in text, 0 when it does not occur. */
    public static Integer charindex(String search, String text) {
        if (search == null || text == null) {
            return null;
        }
        return text.indexOf(search) + 1;
    }

    /** The text as a whole number. */
    public static Long toInteger(String text) {
        return text == null || text.trim().isEmpty() ? null : Long.valueOf(text.trim());
    }
}
