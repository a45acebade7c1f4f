/*
 * Re-exposes a set of the app's string resource ids as int constants under the names their callers
 * use, grouped by prefix (alert_, location_, meeting_, timezone_, title_, warn_). Each value is
 * the generated id itself and goes to resource lookups. A string renamed or removed in the
 * resources stops this class from compiling.
 */
package unnamed;

import com.garnelin.cirrusinsight.R;

/**
 * The app's strings (R.string) under the name their callers use.
 */
public final class StringRes {
    /**
     * The constants are kept in alphabetical order, so a new id goes in by name and a duplicate
     * shows up next to its twin.
     */
    public static final int alert_preview_failed = R.string.alert_preview_failed;
    public static final int alert_scheduling_failed = R.string.alert_scheduling_failed;
    public static final int availability = R.string.availability;
    public static final int details = R.string.details;
    public static final int location_favorites = R.string.location_favorites;
    public static final int location_recent = R.string.location_recent;
    public static final int meeting_description = R.string.meeting_description;
    public static final int meeting_description_hint = R.string.meeting_description_hint;
    public static final int meeting_length_hour = R.string.meeting_length_hour;
    public static final int meeting_length_hour_float = R.string.meeting_length_hour_float;
    public static final int meeting_length_label = R.string.meeting_length_label;
    public static final int meeting_length_minute = R.string.meeting_length_minute;
    public static final int meeting_location = R.string.meeting_location;
    public static final int meeting_location_hint = R.string.meeting_location_hint;
    public static final int meeting_title = R.string.meeting_title;
    public static final int meeting_title_hint = R.string.meeting_title_hint;
    public static final int timezone_label = R.string.timezone_label;
    public static final int timezone_offset = R.string.timezone_offset;
    public static final int title_add_details = R.string.title_add_details;
    public static final int title_calendar = R.string.title_calendar;
    public static final int title_location = R.string.title_location;
    public static final int title_meeting_length = R.string.title_meeting_length;
    public static final int title_no_meeting_location = R.string.title_no_meeting_location;
    public static final int title_no_meeting_title = R.string.title_no_meeting_title;
    public static final int title_timezone = R.string.title_timezone;
    /**
     * The warn_ ids close the list. Like every entry here, each is a plain alias with no
     * formatting of its own.
     */
    public static final int warn_invalid_times_selected = R.string.warn_invalid_times_selected;
    public static final int warn_max_days_selected = R.string.warn_max_days_selected;
    public static final int warn_max_times_selected = R.string.warn_max_times_selected;
    public static final int warn_meetings_cannot_span_days = R.string.warn_meetings_cannot_span_days;
    public static final int warn_no_meeting_location = R.string.warn_no_meeting_location;
    public static final int warn_no_meeting_title = R.string.warn_no_meeting_title;
    public static final int warn_no_times_selected = R.string.warn_no_times_selected;
}
