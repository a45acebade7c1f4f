/*
 * Gives the app's layout resource IDs a second home under the same names. Each constant holds the
 * int of the R.layout field it names, so callers here can refer to layouts through this class. The
 * values are assigned by the resource build and can differ between builds.
 */
package unnamed;

import com.garnelin.cirrusinsight.R;

/**
 * The app's layouts (R.layout) under the name their callers use.
 */
public final class LayoutRes {
    /**
     * Each name needs a matching layout file, or R.layout lacks the field and the build fails.
     */
    public static final int activity_assistant_to = R.layout.activity_assistant_to;
    public static final int available_block = R.layout.available_block;
    public static final int calendar_day = R.layout.calendar_day;
    public static final int calendar_event = R.layout.calendar_event;
    public static final int fragment_add_details = R.layout.fragment_add_details;
    public static final int fragment_calendar = R.layout.fragment_calendar;
    public static final int fragment_menu_list = R.layout.fragment_menu_list;
    public static final int location_list_item = R.layout.location_list_item;
    public static final int setting_header = R.layout.setting_header;
    public static final int spinner_dropdown_item = R.layout.spinner_dropdown_item;
    public static final int time_label = R.layout.time_label;
    public static final int timezone_list_item = R.layout.timezone_list_item;
    public static final int toolbar_spinner_text = R.layout.toolbar_spinner_text;
    public static final int toolbar_title_spinner = R.layout.toolbar_title_spinner;
    public static final int unavailable_block = R.layout.unavailable_block;
}
