package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates to and from text in fixed patterns, with US symbols (AM/PM, weekday names), in the
 * device zone unless a zone is given. Text that does not parse gives null.
 */
public class DateFormatter {

    private static SimpleDateFormat formatter(String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        return format;
    }

    public static String formatDate(Date date, String pattern, TimeZone timeZone) {
        return formatter(pattern, timeZone).format(date);
    }

    public static String formatDate(Date date, String pattern) {
        return formatDate(date, pattern, null);
    }

    public static String format(Date date, String pattern) {
        return formatDate(date, pattern, null);
    }

    public static String formatInZone(Date date, String pattern, TimeZone timeZone) {
        return formatDate(date, pattern, timeZone);
    }

    public static Date parse(String text, String pattern, TimeZone timeZone) {
        try {
            return formatter(pattern, timeZone).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date parseDate(String text, String pattern) {
        return parse(text, pattern, null);
    }
}
