/*
 * Saves and restores a list of time ranges as a single string in one private preferences file.
 * Each getInstance call makes a new wrapper over that same file. saveRanges writes the ranges in
 * list order, getSavedRanges parses them back in that order, and clear removes the key.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The time ranges last picked on the calendar screen, kept in private preferences as
 * "start-end" pairs of epoch seconds, so a new schedule starts from them.
 */
public class CalendarStore {

    private final SharedPreferences preferences;

    private CalendarStore(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences("com.garnelin.assistantto.calendar", Context.MODE_PRIVATE);
    }

    public static CalendarStore getInstance(Context context) {
        return new CalendarStore(context);
    }

    public void saveRanges(List<TimeRange> ranges) {
        StringBuilder value = new StringBuilder();
        for (TimeRange range : ranges) {
            // A comma goes only between pairs, so ranges 100–200 and 300–400 are stored as
            // "100-200,300-400".
            if (value.length() > 0) value.append(',');
            value.append(range.getStart()).append('-').append(range.getEnd());
        }
        // apply writes to disk in the background, but a read right after it already sees the new
        // value.
        preferences.edit().putString("ranges", value.toString()).apply();
    }

    public List<TimeRange> getSavedRanges() {
        List<TimeRange> ranges = new ArrayList<>();
        // A missing key reads as "", which gives an empty list.
        String value = preferences.getString("ranges", "");
        if (!value.isEmpty()) {
            for (String pair : value.split(",")) {
                String[] ends = pair.split("-");
                ranges.add(new TimeRange(Long.parseLong(ends[0]), Long.parseLong(ends[1])));
            }
        }
        return ranges;
    }

    public void clear() {
        preferences.edit().remove("ranges").apply();
    }
}
