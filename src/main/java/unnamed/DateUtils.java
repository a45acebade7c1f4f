/*
 * Converts dates between strings, Date values and display text; every method builds its own format
 * objects, so no state is shared between calls. parseDate is the common parsing step: localizeDate
 * and localizeDateTime run a fixed pattern through it, then hand the result to formatDate or
 * formatDateTime, and return the input string unchanged when parsing fails. The pattern
 * "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" is read in UTC by parseDate and written in UTC by
 * formatDatePattern, so a value round-tripped through both keeps its instant.
 */
package unnamed;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * General utility for formatting date strings.
 */
public class DateUtils {
    /**
     * start is modified in place: it is stepped forward by one unit of the given Calendar field
     * until it is no longer before end, so the caller's Calendar finishes at or past end. The
     * count rounds partial units up. With start Jan 1 00:00, end Jan 2 12:00 and DAY_OF_MONTH, the
     * first add gives Jan 2 00:00, still before end, and the second gives Jan 3, so the result is
     * 2. Equal dates return 0.
     */
    public static int countUnits(Calendar start, Calendar end, int unitsToCount) {
        if (start.after(end)) {
            throw new IllegalArgumentException("Start date cannot be later than end date!");
        }
        int count = 0;
        while (start.before(end)) {
            start.add(unitsToCount, 1);
            count++;
        }
        return count;
    }

    public static String localizeDate(Locale locale, String dateStr) {
        if (dateStr != null) {
            Date date = parseDate(dateStr, "yyyy-MM-dd");
            if (date != null) {
                dateStr = formatDate(locale, date);
            }
        }
        return dateStr;
    }

    public static String formatDate(Locale locale, Date date) {
        DateFormat format = (locale != null ? DateFormat.getDateInstance(DateFormat.SHORT, locale) :
                DateFormat.getDateInstance(DateFormat.SHORT));
        return format.format(date);
    }

    public static String localizeDateTime(Locale locale, String dateStr) {
        if (dateStr != null) {
            Date date = parseDate(dateStr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            if (date != null) {
                dateStr = formatDateTime(locale, date);
            }
        }
        return dateStr;
    }

    public static String formatDateTime(Locale locale, Date date) {
        DateFormat format = (locale != null ? DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT, locale) : DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT));
        return format.format(date);
    }

    /**
     * Each quotient is integer division and is truncated, so 90 minutes gives days 0, hours 1 and
     * the text "1h". Eight or more whole days print the sent date in the default locale, and
     * exactly seven days still gives "7d". Differences under a minute give "now". Negative
     * differences also give "now", because then every quotient is zero or below.
     */
    public static String formatRelativeTime(long sent, long received) {
        String dateStr;
        long diff = received - sent;

        long days = diff / (1000 * 60 * 60 * 24);
        if (days > 7)
            dateStr = DateFormat.getDateInstance().format(new Date(sent));
        else if (days > 0L)
            dateStr = String.format("%dd", days);
        else {
            long hours = diff / (1000 * 60 * 60);
            if (hours > 0L)
                dateStr = String.format("%dh", hours);
            else {
                long minutes = diff / (1000 * 60);
                if (minutes > 0)
                    dateStr = String.format("%dm", minutes);
                else dateStr = "now";
            }
        }

        return dateStr;
    }

    /**
     * The AM/PM marker and the zone name come from the default locale. A null zoneId selects the
     * device zone, and an ID that TimeZone does not recognise resolves to GMT.
     */
    public static String formatTimeInZone(String zoneId, Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a z");
        TimeZone zone = (zoneId != null ? TimeZone.getTimeZone(zoneId) : TimeZone.getDefault());
        sdf.setTimeZone(zone);
        return sdf.format(date);
    }

    public static String formatTime(Locale locale, Date date) {
        DateFormat format = (locale != null ? DateFormat.getTimeInstance(DateFormat.SHORT, locale) :
                DateFormat.getTimeInstance(DateFormat.SHORT));
        return format.format(date);
    }

    /**
     * Returns null instead of throwing when the text does not match. DateFormat.parse(String)
     * reads from the start of the text and may leave trailing characters unread. UTC is applied
     * only for the ISO-style pattern; every other pattern is read in the default zone.
     */
    public static Date parseDate(String dateStr, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        if (format.equals("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = null;
        try { date = sdf.parse(dateStr); }
        catch (ParseException e) {}
        return date;
    }

    public static String formatDatePattern(Date date, String datePattern) {
        // Locale.US fixes month and day names and digits, whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern, Locale.US);

        if (datePattern.equals("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdf.format(date);
    }
}
