// Stand-in for the HR base platform's date helpers.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HRDateTimeUtils {
    private HRDateTimeUtils() {
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static Date addMinute(Date date, int minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    /** Milliseconds from start to end. */
    public static long dateDiff(Date start, Date end) {
        return end.getTime() - start.getTime();
    }

    /** Whole units ("s", "m", "h", "d") from start to end. */
    public static long dateDiff(String unit, Date start, Date end) {
        long ms = dateDiff(start, end);
        switch (unit) {
            case "s":
                return ms / 1000L;
            case "m":
                return ms / 60_000L;
            case "h":
                return ms / 3_600_000L;
            default:
                return ms / 86_400_000L;
        }
    }

    /** Whether the first date's day comes before the second date's day (times of day are ignored). */
    public static boolean dayBefore(Date first, Date second) {
        java.time.ZoneId zone = java.time.ZoneId.systemDefault();
        return first.toInstant().atZone(zone).toLocalDate().isBefore(second.toInstant().atZone(zone).toLocalDate());
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern, Locale.ROOT).format(date);
    }

    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static Date parseDate(String text) throws ParseException {
        return parseDate(text, text != null && text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return text == null ? null : new SimpleDateFormat(pattern, Locale.ROOT).parse(text);
    }

    /** A date-like value (Date, milliseconds or text) as a date. */
    public static Date convertDate(Object value) {
        return host.Values.toDate(value);
    }

    /** The same moment one year before the given time in milliseconds. */
    public static Date convertBefore1YearDate(Long millis) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.add(java.util.Calendar.YEAR, -1);
        return calendar.getTime();
    }
}
