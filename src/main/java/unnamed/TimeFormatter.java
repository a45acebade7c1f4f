/*
 * Formats a millisecond duration as sign plus day, hour, minute, second and millisecond units, for
 * example 61001 as "+1m1s1ms", and prints it to a PrintWriter. All printing goes through
 * printWithWidth, which holds a static lock while formatDuration fills one shared, growable char
 * buffer and the result is copied into a String. A minimum width turns on space padding on the
 * left and zero padding of the inner units.
 */
package unnamed;

import java.io.PrintWriter;

public final class TimeFormatter {
    /**
     * Guards the shared buffer: formatDuration writes into it, so it must only run while this lock
     * is held.
     */
    private static final Object lock = new Object();
    private static char[] buffer = new char[24];

    public static void printElapsed(long time, long start,
                                    PrintWriter writer) {
        // A time of 0 is printed as "--" instead of a difference from start.
        if (time == 0) {
            writer.print("--");
        } else {
            printWithWidth(time - start, writer, 0);
        }
    }

    public static void printDuration(long value, PrintWriter writer) {
        printWithWidth(value, writer, 0);
    }

    public static void printWithWidth(long value, PrintWriter writer,
                                      int width) {
        synchronized (lock) {
            int len = formatDuration(value, width);
            writer.print(new String(buffer, 0, len));
        }
    }

    /**
     * Writes the duration into the shared buffer, padded with spaces to at
     * least {@code minWidth} characters, and returns the number of characters written.
     */
    private static int formatDuration(long duration, int minWidth) {
        char prefix;
        // Grows the shared buffer only when the requested width exceeds it, and the new size is
        // kept for later calls.
        if (TimeFormatter.buffer.length < minWidth) {
            TimeFormatter.buffer = new char[minWidth];
        }
        char[] buffer = TimeFormatter.buffer;
        if (duration == 0) {
            // Zero has no sign or unit: with width 0 the padding is -1, the loop is skipped and
            // just "0" is written; with width 4 the result is "   0".
            int padding = minWidth - 1;
            int pos = 0;
            while (pos < padding) {
                buffer[pos++] = ' ';
            }
            buffer[pos] = '0';
            return pos + 1;
        } else if (duration > 0) {
            prefix = '+';
        } else {
            prefix = '-';
            duration = -duration;
        }
        // Example: 90061001 gives ms 1, then 90061 seconds, which splits into 1 day, 1 hour, 1
        // minute and 1 second, printed as "+1d1h1m1s1ms" with width 0.
        int MILLIS_IN_SEC = 1000;
        int ms = (int) (duration % MILLIS_IN_SEC);
        int seconds = (int) Math.floor((double) (duration / MILLIS_IN_SEC));
        int days = 0;
        int hours = 0;
        int minutes = 0;
        int SECS_IN_DAY = 86_400;
        if (seconds >= SECS_IN_DAY) {
            days = seconds / SECS_IN_DAY;
            seconds -= SECS_IN_DAY * days;
        }
        int SECS_IN_HOUR = 3600;
        if (seconds >= SECS_IN_HOUR) {
            hours = (seconds / SECS_IN_HOUR);
            seconds -= hours * SECS_IN_HOUR;
        }
        int SECS_IN_MIN = 60;
        if (seconds >= SECS_IN_MIN) {
            minutes = (seconds / SECS_IN_MIN);
            seconds -= minutes * SECS_IN_MIN;
        }
        int pos = 0;

        // This sizing pass must pick the same digit counts as the appendUnit calls below:
        // substrLen > 0 mirrors pos != unitsStart, and the +1 counts the sign. Example: 61001 with
        // width 1 measures 2+3+6 = 11, matching "+1m01s001ms".
        if (minWidth != 0) {
            int substrLen = unitLength(days, 1, false, 0);
            substrLen += unitLength(hours, 1, substrLen > 0, 2);
            substrLen += unitLength(minutes, 1, substrLen > 0, 2);
            substrLen += unitLength(seconds, 1, substrLen > 0, 2);
            substrLen += unitLength(ms, 2, true, substrLen > 0 ? 3 : 0) + 1;
            while (substrLen < minWidth) {
                buffer[pos++] = ' ';
                substrLen++;
            }
        }
        buffer[pos] = prefix;

        int unitsStart = pos + 1;
        // Zero padding is only used when a width was requested, so width 0 gives the shortest
        // form.
        boolean use_zero_pad = (minWidth != 0);

        // Days are never forced, so they appear only when non-zero.
        pos = appendUnit(buffer, days, 'd', unitsStart, false, 0);
        pos = appendUnit(buffer, hours, 'h', pos, pos != unitsStart,
                use_zero_pad ? 2 : 0);
        pos = appendUnit(buffer, minutes, 'm', pos, pos != unitsStart,
                use_zero_pad ? 2 : 0);
        pos = appendUnit(buffer, seconds, 's', pos, pos != unitsStart,
                use_zero_pad ? 2 : 0);
        // Milliseconds are always written, padded to three digits only when a larger unit came
        // before them.
        pos = appendUnit(buffer, ms, 'm', pos, true,
                (use_zero_pad && pos != unitsStart) ? 3 : 0);
        // The 's' completes the two-character "ms" unit, which unitLength sizes as units 2.
        buffer[pos++] = 's';
        return pos;
    }

    /**
     * Writes up to three digits of value followed by the unit char at pos and returns the position
     * after them, or pos unchanged when always is false and value is 0.
     */
    private static int appendUnit(
            char[] buffer,
            int value,
            char units,
            int pos,
            boolean always,
            int zeropad) {
        int num, start;
        if ((always) || value > 0) {
            start = pos;
            if ((always && zeropad >= 3) || value > 99) {
                num = value / 100;
                buffer[pos] = (char) (num + '0');
                pos++;
                value -= (num * 100);
            }
            // The start != pos check keeps an inner zero once a hundreds digit was written, so 105
            // prints as "105" rather than "15".
            if ((always && zeropad >= 2) || value > 9 || start != pos) {
                num = (value / 10);
                buffer[pos] = (char) (num + '0');
                pos++;
                value -= (num * 10);
            }
            buffer[pos] = (char) (value + '0');
            pos++;
            buffer[pos] = units;
            pos++;
        }
        return pos;
    }

    /**
     * Returns how many chars appendUnit would write for the same arguments, where units is the
     * unit's char count; for example value 5, units 1, always true, zeropad 2 gives 3, as in
     * "05s".
     */
    private static int unitLength(int value, int units,
                                  boolean always, int zeropad) {
        if (value > 99 || (always && zeropad >= 3)) {
            return units + 3;
        } else if (value > 9 || (always && zeropad >= 2)) {
            return ++units + 1;
        } else if (always || value > 0) {
            return units + 1;
        } else {
            return 0;
        }
    }
}
