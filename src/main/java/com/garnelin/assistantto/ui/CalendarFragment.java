/*
 * Shows a grid of days by hours of the day in which the user marks blocks of free time, with
 * timezone and meeting-length settings above it, and turns the marked blocks into a JSON string
 * grouped by date. On each start it registers a service receiver and, when no config is held, asks
 * A2Service for one. onConfigReceived then stores the meeting lengths and timezone options,
 * selects a timezone and, when a calendar id is set, requests a year of events. Those events
 * arrive in onEventsReceived, go into the day adapter, and are followed by restoring earlier
 * selections. A horizontal header list and a horizontal day list are registered with each other,
 * while one ScrollView scrolls the hours vertically. The progress bar's visibility is the loading
 * state: it disables both setting buttons, and the end of loading is reported to the hosting
 * activity through CalendarListener.
 */
package com.garnelin.assistantto.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.assistantto.api.A2Service;
import com.garnelin.assistantto.api.A2ServiceReceiver;
import com.garnelin.assistantto.api.CalendarEvent;
import com.garnelin.assistantto.api.CalendarInfo;
import com.garnelin.assistantto.api.TimeZoneOption;
import com.garnelin.assistantto.ui.widget.CalendarItemDecoration;
import com.garnelin.assistantto.ui.widget.DiscreteLinearLayoutManager;
import com.garnelin.assistantto.ui.widget.SynchronizedRecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DayHeaderAdapter;
import unnamed.TimeRange;
import unnamed.DateFormatter;
import com.garnelin.cirrusinsight.R;
import unnamed.ViewIds;
import unnamed.LayoutRes;
import unnamed.StringRes;
import unnamed.CalendarStore;
import unnamed.CalendarDayAdapter;

/**
 * Receives config and events through A2Service callbacks and selection changes through
 * CalendarDayAdapter callbacks; both adapters are created once per fragment instance and reused if
 * the view is rebuilt.
 */
public class CalendarFragment extends SectionFormFragment implements View.OnClickListener,
        A2Service.ServiceCallback, CalendarDayAdapter.CalendarCallback {

    public static final String TAG = CalendarFragment.class.getSimpleName();

    /**
     * Argument keys filled by newInstance: organizer and calendar id are read in onCreate,
     * timezone and meeting length when the config arrives, and time slots in restoreTimeSlots.
     */
    private static final String ARGUMENT_ORGANIZER = "argOrganizer";
    private static final String ARGUMENT_CALENDAR_ID = "argCalendarId";
    private static final String ARGUMENT_MEETING_LENGTH = "argMeetingLength";
    private static final String ARGUMENT_TIMEZONE = "argTimezone";
    private static final String ARGUMENT_TIME_SLOTS = "argTimeSlots";

    CalendarListener listener;
    TextView timezoneText;
    TextView meetingLengthText;
    View timezoneButton;
    View meetingLengthButton;
    SynchronizedRecyclerView headerList;
    SynchronizedRecyclerView calendarList;
    CalendarDayAdapter calendarAdapter;
    DayHeaderAdapter headerAdapter;
    ScrollView scrollView;
    TextView[] timeLabels;
    View resetButton;
    View progressBar;

    /**
     * Vertical offset saved in onStop; 0 is treated as nothing saved, so scrollToCurrentHour falls
     * back to the current hour.
     */
    int scrollY;
    /**
     * Null until onConfigReceived succeeds; loadConfiguration takes null here as the sign that the
     * config must still be requested, and the picker buttons do nothing while it is null.
     */
    int[] meetingLengths;
    TimeZoneOption[] timezones;
    String organizerEmail;
    String calendarId;
    /**
     * Index into timezones; only selectTimezone changes it, and only to an in-range index, so it
     * starts at 0 and is never negative.
     */
    int timezoneIndex;
    int meetingLength;
    A2ServiceReceiver receiver;
    /**
     * Snapshot taken in each onStart, so the header dates and the scroll to the current hour use
     * the same instant.
     */
    long currentTimeMillis;

    // index of a timezone picked while the configuration was not shown,
    // applied the next time the configuration is loaded
    int pendingTimezoneIndex = -1;

    /**
     * Packs every input into the argument bundle, which the platform keeps when it re-creates the
     * fragment; timezone may be null (the device zone is then matched) and timeSlots may be null
     * (saved ranges are then restored).
     */
    public static CalendarFragment newInstance(String organizerEmail, String calendarId,
                                               TimeZoneOption timezone, int meetingLength,
                                               String timeSlots) {

        CalendarFragment fragment = new CalendarFragment();

        Bundle args = new Bundle();
        args.putString(ARGUMENT_ORGANIZER, organizerEmail);
        args.putString(ARGUMENT_CALENDAR_ID, calendarId);
        args.putParcelable(ARGUMENT_TIMEZONE, timezone);
        args.putInt(ARGUMENT_MEETING_LENGTH, meetingLength);
        args.putString(ARGUMENT_TIME_SLOTS, timeSlots);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        logDebug("onCreateView");

        View view = inflater.inflate(LayoutRes.fragment_calendar, container, false);

        // Each button shows its value in its inner edit-text view, and setLoading disables both
        // while a request is pending.
        timezoneButton = bindSettingFieldWithoutText(view, ViewIds.a2Timezone, StringRes.timezone_label, true);
        timezoneText = timezoneButton.findViewById(ViewIds.sectionFieldEditText);
        timezoneButton.setOnClickListener(this);

        meetingLengthButton = bindSettingFieldWithoutText(view, ViewIds.a2MeetingLength, StringRes.meeting_length_label, false);
        meetingLengthText = meetingLengthButton.findViewById(ViewIds.sectionFieldEditText);
        meetingLengthButton.setOnClickListener(this);

        headerList = view.findViewById(ViewIds.a2CalendarHeader);
        headerList.setTag("header");
        LinearLayoutManager headerLayoutManager =
                new DiscreteLinearLayoutManager(getActivity());
        headerLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        headerList.setLayoutManager(headerLayoutManager);
        headerList.addItemDecoration(new CalendarItemDecoration(getActivity()));
        // The adapter outlives the view, so a rebuilt view reuses the days already loaded instead
        // of starting empty.
        if (headerAdapter == null) {
            headerAdapter = new DayHeaderAdapter(getActivity(), 365);
        }
        headerList.setAdapter(headerAdapter);

        // we use a scroll view vertically and a stack of two recycler views
        // horizontally to preserve alignment
        headerList.addOnScrollListener(new ScrollSyncListener());

        scrollView = view.findViewById(ViewIds.a2Calendar);

        calendarList = view.findViewById(ViewIds.a2CalendarView);
        calendarList.setTag("calendar");
        LinearLayoutManager calendarLayoutManager =
                new DiscreteLinearLayoutManager(getActivity());
        calendarLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        calendarList.setLayoutManager(calendarLayoutManager);
        calendarList.addItemDecoration(new CalendarItemDecoration(getActivity()));
        if (calendarAdapter == null) {
            // The adapter reports max-days, max-blocks, day-full and selection changes back to
            // this fragment through CalendarCallback.
            calendarAdapter = new CalendarDayAdapter(getActivity(), 365, 4, 4, 3, 50);
            calendarAdapter.setListener(this);
        }
        calendarList.setAdapter(calendarAdapter);
        // Registration goes both ways, header to grid and grid to header.
        headerList.addSynchronizedView(calendarList);
        calendarList.addSynchronizedView(headerList);

        // the reset button stays hidden until blocks are selected
        resetButton = view.findViewById(ViewIds.a2ResetButton);
        resetButton.setVisibility(View.INVISIBLE);
        resetButton.setOnClickListener(this);

        progressBar = view.findViewById(ViewIds.a2ProgressBar);

        LinearLayout timeLabelHolder = view.findViewById(ViewIds.atCalendarTimes);
        timeLabels = new TextView[24];
        // One label per hour; j starts at 0 and advances by 4, so j % 4 is 0 on every pass and
        // every label gets the border added.
        for (int i = 0, j = 0; i < timeLabels.length; ++i, j += 4) {
            timeLabels[i] = (TextView)inflater.inflate(LayoutRes.time_label, timeLabelHolder, false);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) timeLabels[i].getLayoutParams();
            float height = 4 * getResources().getDimension(R.dimen.cell_height);
            if (j % 4 == 0) {
                height += 1 * getResources().getDimension(R.dimen.thin_border_size);
            }
            // Each label is four cells plus one thin border tall, rounded to the nearest pixel: 12
            // px cells and a 1.5 px border give 48 + 1.5 = 49.5, stored as 50.
            layoutParams.height = (int)(height + 0.5F);
            timeLabels[i].setLayoutParams(layoutParams);
            timeLabelHolder.addView(timeLabels[i]);
        }

        return view;
    }

    /**
     * TimeRange start and end are epoch seconds while Date takes milliseconds; the multiplication
     * is done in long so large values do not overflow int.
     */
    private Date toDate(long epochTimeInSecs) {
        return new Date(epochTimeInSecs * 1000L);
    }

    /**
     * Called from each onStart. Without a config it asks the service and shows loading, and the
     * rest continues in onConfigReceived. With a config kept from an earlier start, it reapplies
     * the meeting-length text and then either applies a timezone picked meanwhile or just relabels
     * and restores the scroll. When no calendar load was started, the reset button is refreshed
     * and loading is reported finished at once.
     */
    private void loadConfiguration() {

        boolean calendarLoading = false;
        if (meetingLengths == null || timezones == null) {
            // need to go to the service to get the configurations
            A2Service.requestConfig(getActivity());
            calendarLoading = true;
        } else {
            logDebug("no need to get config");

            // if we have a config, we can update the timezone (which loads all the events
            // for the year, if we dont already have some) or update the meeting length
            updateMeetingLengthText(meetingLength);

            // A pending index equal to the current one takes the else branch, so no reload happens
            // and the pending value is left as it is.
            if (pendingTimezoneIndex >= 0 && pendingTimezoneIndex != timezoneIndex) {
                calendarLoading = selectTimezone(pendingTimezoneIndex);
                pendingTimezoneIndex = -1;
            } else {
                refreshTimezoneLabel();
                // false keeps the offset saved in onStop instead of jumping to the current hour.
                scrollToCurrentHour(false);
            }
        }

        if (calendarLoading) {
            setLoading(true);
        } else {
            // update the reset button for the current selection
            onBlocksChanged();

            if (listener != null) {
                listener.onLoadingFinished();
            }
        }
    }

    /**
     * Gives -1 when the list does not use a LinearLayoutManager, and otherwise the result of
     * findFirstVisibleItemPosition, which is RecyclerView.NO_POSITION (-1) for an empty list.
     */
    private int getFirstVisiblePosition(RecyclerView list) {

        int firstVisiblePosition = -1;

        RecyclerView.LayoutManager layoutManager = list.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            firstVisiblePosition = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
        }
        return firstVisiblePosition;
    }

    /**
     * Loads calendar events in the specified timezone from today to one year in the future.
     *
     * @param timezone
     *   The timezone in which the calendar will be loaded.
     */
    private void loadCalendar(TimeZoneOption timezone) {

        // The start is the current moment as seen in the chosen zone.
        Calendar calendar = Calendar.getInstance(timezone.getTimeZone(), Locale.getDefault());

        Date startDate = calendar.getTime();
        String formattedStartDate =
                DateFormatter.formatInZone(startDate, "MM/dd/yyyy", timezone.getTimeZone());
        // Both ends are formatted as MM/dd/yyyy in the chosen zone rather than the device zone, so
        // the days sent match the days the grid shows.
        calendar.add(Calendar.DAY_OF_MONTH, 365);
        String formattedEndDate =
                DateFormatter.formatInZone(calendar.getTime(), "MM/dd/yyyy", timezone.getTimeZone());
        A2Service.requestEvents(getActivity(), calendarId,
                timezone.getOptionId(),
                timezone.getOffsetMinutes(),
                formattedStartDate,
                formattedEndDate);

        // selectTimezone checks calendarAdapter.hasStartDate to choose between retiming the
        // adapter and loading the calendar.
        calendarAdapter.setStartDate(startDate, timezone);
    }

    /**
     * Falls back to the device zone while no config has been loaded.
     */
    private TimeZone getSelectedTimeZone() {
        TimeZoneOption selectedTimezone = getSelectedTimezone();
        return selectedTimezone != null ? selectedTimezone.getTimeZone() : TimeZone.getDefault();
    }

    /**
     * Finds the index in the {@link #timezones} array of the timezone that matches the given.
     * time zone.
     *
     * @param timeZone
     *   The time zone for which to look up the index.
     * @return
     *   The index in the array of the given time zone.
     */
    private int findTimezoneIndex(TimeZone timeZone) {

        int timezoneIndex = -1;

        if (timeZone != null) {

            List<TimeZoneOption> matches = new ArrayList<>();
            // Converts to minutes with the sign flipped: a zone five hours behind UTC gives
            // -18000000 ms and 300 here. The offset in effect at this moment is used, so daylight
            // saving time changes the result.
            int offset = (int)(timeZone.getOffset(System.currentTimeMillis()) / -60000L);
            String id = timeZone.getID();
            String[] parts = id.split("\\/");
            // Takes the last segment of the zone id with underscores turned into spaces, so
            // America/New_York gives New York.
            String timeZoneLocation = (parts.length > 0) ? parts[parts.length-1] : "";
            timeZoneLocation = timeZoneLocation.replace("_", " ");
            // Keeps only the first word of the display name, for example Eastern from Eastern
            // Standard Time in an English locale.
            String displayName = timeZone.getDisplayName();
            int firstSpace = displayName.indexOf(' ');
            if (firstSpace > 0) {
                displayName = displayName.substring(0, firstSpace);
            }

            logDebug("getTimezoneIndex: id = " + id
                    + ", timeZoneName = " + displayName
                    + ", timeZoneLocation = " + timeZoneLocation
                    + ", offset = " + offset);

            int firstOffsetMatchIndex = 0;
            int firstGenericMatchIndex = -1;

            // Among options with the same offset, a label containing the location wins at once.
            // Otherwise the last label containing the display-name word is used, and failing that
            // the last plain offset match. With no offset match at all, index 0 is returned, so
            // only a null zone gives -1.
            for (int i = 0; i < timezones.length; ++i) {

                if (timezones[i].getOffsetMinutes() == offset) {

                    if (timezones[i].getLabel().contains(timeZoneLocation)) {
                        timezoneIndex = i;
                        break;
                    } else if (timezones[i].getLabel().contains(displayName)) {
                        firstGenericMatchIndex = i;
                    } else {
                        firstOffsetMatchIndex = i;
                    }

                    logDebug("matching timezone: " + timezones[i].getLabel());
                }
            }

            if (timezoneIndex == -1) {
                timezoneIndex = (firstGenericMatchIndex != -1) ? firstGenericMatchIndex : firstOffsetMatchIndex;
            }
        }
        return timezoneIndex;
    }

    @Override
    public void onMaxDaysExceeded() {
        // The counts shown, 3 and 50, are literals in these messages and are not read from the
        // adapter.
        showMessageDialog(String.format(getString(StringRes.warn_max_days_selected), 3));
    }

    @Override
    public void onMaxBlocksExceeded() {
        showMessageDialog(String.format(getString(StringRes.warn_max_times_selected), 50));
    }

    @Override
    public void onDayFull() {
        showMessageDialog(getString(StringRes.warn_meetings_cannot_span_days));
    }

    @Override
    public void onCalendarsReceived(int result, CalendarInfo[] calendarInfo) { }

    @Override
    public void onEventsReceived(int result, CalendarEvent[] calendarEvents) {

        logDebug("onEventsReceived: status = " + result);

        // Only -1 counts as success; on any other result, adding events and restoring selections
        // are skipped, but loading still ends below.
        if (result == -1) {

            if (calendarEvents != null) {
                for (CalendarEvent calendarEvent : calendarEvents) {
                    logDebug("event: date = " + calendarEvent.getDate()
                            + ", summary = " + calendarEvent.getSummary()
                            + ", type = " + calendarEvent.getType()
                            + ", startTime = " + calendarEvent.getStart()
                            + ", endTime = " + calendarEvent.getEnd());
                    calendarAdapter.addEvent(calendarEvent);
                }
            }

            // Selections are restored after each successful load, once the new events are in the
            // adapter.
            restoreTimeSlots();
        }

        // we need to set loading to false on all calls to this function
        setLoading(false);
    }

    @Override
    public void onConfigReceived(int result, int[] meetingLengths, TimeZoneOption[] options) {

        boolean calendarLoading = false;

        // On success it stores the options and applies the meeting length from the arguments (0 if
        // none was given). It then selects the argument timezone by exact match, or the option
        // closest to the device zone when there is no argument. If the argument timezone is not
        // among the options, indexOfTimezone gives -1, nothing is selected and loading ends here.
        if (result == -1) {

            this.meetingLengths = meetingLengths;
            setMeetingLength(getArguments().getInt(ARGUMENT_MEETING_LENGTH));
            timezones = options;
            TimeZoneOption timezone = getArguments().getParcelable(ARGUMENT_TIMEZONE);
            calendarLoading = selectTimezone((timezone == null) ? findTimezoneIndex(TimeZone.getDefault()) : indexOfTimezone(timezone));
        }

        // When a calendar load has started, loading stays on until onEventsReceived.
        if (!calendarLoading) {
            setLoading(false);
        }
    }

    /**
     * The progress bar's visibility is the only loading flag kept.
     */
    private boolean isLoading() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Each call with false notifies the listener, so one start can report the end of loading more
     * than once.
     */
    private void setLoading(boolean isLoading) {

        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            if (listener != null) {
                listener.onLoadingFinished();
            }
        }

        timezoneButton.setEnabled(!isLoading);
        meetingLengthButton.setEnabled(!isLoading);
    }

    @Override
    public void onStatusReceived(int result) { }

    @Override
    public void onContentReceived(int result, String content) { }

    @Override
    public void onMessageReceived(int result, String recipient, String message) { }

    @Override
    public void onBlocksChanged() {
        // INVISIBLE rather than GONE keeps the button's space in the layout, so nothing shifts
        // when it appears.
        int resetButtonVisibility = (calendarAdapter.hasAvailableBlocks()) ? View.VISIBLE : View.INVISIBLE;
        resetButton.setVisibility(resetButtonVisibility);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        logDebug("onActivityCreated");

        // create a service receiver now that our parent has been created
        receiver = new A2ServiceReceiver(this);

        // The labels need the views from onCreateView and the activity context for the 24-hour
        // setting.
        populateTimeLabels();
    }

    /**
     * The value is in minutes: 45 uses the minute string with 45, 120 the hour string with 2, and
     * 90 the fractional-hour string with 1.5.
     */
    private void updateMeetingLengthText(int meetingLength) {

        String meetingLengthStr;
        if (meetingLength < 60) {
            meetingLengthStr = String.format(getString(StringRes.meeting_length_minute), meetingLength);
        } else if (meetingLength % 60 == 0){
            meetingLengthStr = String.format(getString(StringRes.meeting_length_hour), meetingLength / 60);
        } else {
            meetingLengthStr = String.format(getString(StringRes.meeting_length_hour_float), meetingLength / 60.0F);
        }

        meetingLengthText.setText(meetingLengthStr);
    }

    @Override
    public void onStart() {
        super.onStart();

        logDebug("onStart");

        setActivityTitle(StringRes.title_calendar);

        // register to receive service updates
        A2Service.registerReceiver(getActivity(), receiver);

        // Taken before loadConfiguration, so the timezone and scroll code run from it use this
        // start's time.
        currentTimeMillis = System.currentTimeMillis();

        loadConfiguration();
    }

    /**
     * Sets the scroll position of the chart scroll view to either the saved position
     * or the current time (as appropriate).
     *
     * @param useDefault
     *   If true, then the current time is used as the default scroll position.
     */
    private void scrollToCurrentHour(final boolean useDefault) {

        // post the scroll so it runs once the scroll view has been laid out
        scrollView.post(new Runnable() {
            @Override
            public void run() {

                // At 14:20 in the selected zone, startTime is 14 * 3600 = 50400 seconds, so the
                // view scrolls to the top of the 14:00 row; minutes are dropped.
                Calendar calendar = Calendar.getInstance(getSelectedTimeZone(), Locale.getDefault());
                calendar.setTimeInMillis(currentTimeMillis);
                int startTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60;
                // A scrollY of 0 counts as nothing saved, so a grid left at the very top reopens
                // at the current hour.
                int y = (useDefault || scrollY == 0)
                        ? calendarAdapter.timeOfDayToPixels(startTime)
                        : scrollY;

                logDebug("setScrollPosition: hourOfDay = " + calendar.get(Calendar.HOUR_OF_DAY)
                        + ", useDefault = " + useDefault
                        + ", y = " + y);

                scrollView.scrollTo(0, y);
            }
        });
    }

    /**
     * Applies an in-range index to the label, the header and the day adapter, and returns true
     * only when it started a calendar load. A missing config or an out-of-range index leaves
     * everything unchanged and returns false. Without a calendar id the adapter is neither retimed
     * nor loaded, and setCalendarId then does the load.
     */
    private boolean selectTimezone(int index) {

        boolean calendarLoading = false;
        if (timezones != null && index >= 0 && index < timezones.length) {

            timezoneIndex = index;
            TimeZoneOption timezone = timezones[timezoneIndex];

            logDebug("setTimezone: " + timezone.getLabel());

            setTimezoneText(timezone);

            // update the timezone of the header adapter
            headerAdapter.setTimezone(currentTimeMillis, timezone);

            // update the timezone of the calendar adapter, or load the calendar
            // if the adapter has no start date yet
            if (calendarAdapter.hasStartDate()) {
                calendarAdapter.setTimezone(timezone);
            } else if (calendarId != null) {
                loadCalendar(timezone);
                calendarLoading = true;
            }

            // true ignores any saved offset and scrolls to the current hour in the new zone.
            scrollToCurrentHour(true);
        }
        return calendarLoading;
    }

    private void refreshTimezoneLabel() {
        TimeZoneOption timezone = getSelectedTimezone();
        if (timezone != null) {
            setTimezoneText(timezone);
        }
    }

    private void setTimezoneText(TimeZoneOption timezone) {
        timezoneText.setText(timezone.getLabel());
    }

    /**
     * Runs after each successful event load. Slots from the arguments come first; otherwise the
     * ranges saved by getSelectedTimeSlotsJson are rebuilt through buildTimeSlotsJson, which drops
     * ranges shorter than the current meeting length. An empty result there is the empty string,
     * which fails to parse and is caught below, so nothing is selected.
     */
    public void restoreTimeSlots() {

        // use the time slots passed in the arguments, otherwise the saved ones
        String timeSlots = getArguments().getString(ARGUMENT_TIME_SLOTS);
        if (timeSlots == null) {
            timeSlots = buildTimeSlotsJson(CalendarStore.getInstance(getContext()).getSavedRanges());
        }

        if (timeSlots != null) {
            try {

                // Expects the format buildTimeSlotsJson writes: an array of objects with a date in
                // MM/dd/yyyy and a times array of start and end values such as 09:00am.
                JSONArray dateEntries = new JSONArray(timeSlots);
                int dateLength = dateEntries.length();
                for (int i = 0; i < dateLength; ++i) {
                    JSONObject dateEntry = dateEntries.getJSONObject(i);
                    String date = dateEntry.getString("date");
                    JSONArray timeEntries = dateEntry.getJSONArray("times");
                    int timeLength = timeEntries.length();
                    for (int j = 0; j < timeLength; ++j) {
                        JSONObject timeEntry = timeEntries.getJSONObject(j);
                        StringBuilder startTimeStr = new StringBuilder(date);
                        startTimeStr.append(" ");
                        startTimeStr.append(timeEntry.getString("start"));
                        Date startTime = DateFormatter
                                .parse(startTimeStr.toString(), "MM/dd/yyyy hh:mma", getSelectedTimeZone());
                        StringBuilder endTimeStr = new StringBuilder(date);
                        endTimeStr.append(" ");
                        endTimeStr.append(timeEntry.getString("end"));
                        Date endTime = DateFormatter.parse(endTimeStr.toString(), "MM/dd/yyyy hh:mma", getSelectedTimeZone());
                        // A slot whose start or end text does not parse is skipped, and the
                        // remaining slots are still read.
                        if (startTime != null && endTime != null) {
                            // The length is in seconds: 09:00am to 10:30am on the same date gives
                            // 5400.
                            int length = (int) ((endTime.getTime() - startTime.getTime()) / 1000);
                            logDebug("setTimeSlot: startTime = " + startTimeStr
                                    + ", endTime = " + endTimeStr
                                    + ", length = " + length);
                            calendarAdapter.selectMeetingSlot(startTime, length);
                        }
                    }
                }

            } catch (JSONException e) {
                // A missing key or malformed JSON stops restoring at that point; slots selected
                // before it stay selected.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        A2Service.unregisterReceiver(getActivity(), receiver);

        // Saved for scrollToCurrentHour(false) at the next start.
        scrollY = scrollView.getScrollY();
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        logDebug("onAttach");

        // The hosting activity must implement CalendarListener; any other host fails here with a
        // message naming it.
        try {
            listener = (CalendarListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CalendarListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        logDebug("onCreate");

        String organizer = getArguments().getString(ARGUMENT_ORGANIZER);

        // the only portion we need to keep is the email address
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(organizer);
        // Falls back to the raw argument when the tokenizer finds no token.
        organizerEmail = (tokens != null && tokens.length > 0) ? tokens[0].getAddress() : organizer;

        logDebug("organizer = " + organizer + ", mOrganizerEmail = " + organizerEmail);

        // Null when not given; selectTimezone then skips loading until setCalendarId supplies an
        // id.
        calendarId = getArguments().getString(ARGUMENT_CALENDAR_ID, null);
    }

    /**
     * Only records the choice; loadConfiguration applies it at the next start if the config is
     * held by then. A timezone not among the options, or no options at all, records -1, which
     * loadConfiguration ignores.
     */
    public void setPendingTimezone(TimeZoneOption timezone) {
        logDebug("setNewTimezone: " + timezone.getLabel());
        pendingTimezoneIndex = indexOfTimezone(timezone);
    }

    @Override
    public void onClick(View view) {

        if (view == meetingLengthButton) {

            // The pickers open only after the config has arrived.
            if (meetingLengths != null) {
                listener.showMeetingLengthPicker(meetingLengths);
            }

        } else if (view == timezoneButton) {

            if (timezones != null) {
                listener.showTimezonePicker(timezoneIndex, timezones);
            }

        } else if (view == resetButton) {

            // Clears both the grid selection and the stored ranges, so restoreTimeSlots cannot
            // bring them back unless the arguments hold slots.
            calendarAdapter.clearAvailableBlocks();
            CalendarStore.getInstance(getContext()).clear();
            resetButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stores the length in minutes that buildTimeSlotsJson uses as the shortest range it keeps,
     * then updates the label and the adapter.
     */
    public void setMeetingLength(int meetingLength) {

        logDebug("setMeetingLength: " + meetingLength);

        this.meetingLength = meetingLength;

        updateMeetingLengthText(meetingLength);

        calendarAdapter.setMeetingLength(meetingLength);
    }

    /**
     * Starts at 00:00 today in the device zone and steps 60 minutes per label.
     */
    private void populateTimeLabels() {

        boolean is24HourFormat =
                DateFormat.is24HourFormat(getActivity().getApplicationContext());

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        SimpleDateFormat minuteFormat = new SimpleDateFormat("H:mm");
        SimpleDateFormat hourFormat = new SimpleDateFormat("h a");
        for (int i = 0; i < timeLabels.length; ++i) {
            // i % 1 is always 0, so only the device's 24-hour setting decides: H:mm gives 0:00
            // through 23:00, and h a gives 12 AM, 1 AM and so on in an English locale.
            SimpleDateFormat format = (is24HourFormat || i % 1 != 0)
                    ? minuteFormat
                    : hourFormat;
            String time = format.format(calendar.getTime());
            timeLabels[i].setText(time);
            calendar.add(Calendar.MINUTE, 60);
        }
    }

    private void showNoTimesWarning() {
        showMessageDialog(getString(StringRes.warn_no_times_selected));
    }

    private void showInvalidTimesWarning() {
        showMessageDialog(getString(StringRes.warn_invalid_times_selected));
    }

    /**
     * Returns the empty string while loading, when nothing is selected, or when no range is as
     * long as the meeting length, and shows a warning in the last two cases. The ranges are saved
     * before these checks, so even an empty selection replaces what restoreTimeSlots would load.
     */
    public String getSelectedTimeSlotsJson() {

        String timeSlots = "";
        if (!isLoading()) {

            // ask the adapter for the currently selected time range
            List<TimeRange> selectedRanges = calendarAdapter.getAvailableRanges();

            // persist them
            CalendarStore.getInstance(getContext()).saveRanges(selectedRanges);

            // An empty selection shows its own warning, separate from the invalid-times warning
            // for selections that are all too short.
            if (selectedRanges.isEmpty()) {
                showNoTimesWarning();
            } else {
                timeSlots = buildTimeSlotsJson(selectedRanges);
                if (timeSlots.isEmpty()) {
                    showInvalidTimesWarning();
                }
            }
        }
        return timeSlots;
    }

    /**
     * Creates a JSON string consisting of the selected time slots grouped by date.
     * Slots shorter than the meeting length are left out.
     *
     * @param timeSlots
     *   A list containing the selected time slots.
     *
     * @return
     *   JSON formatted string containing selected time slots.
     */
    public String buildTimeSlotsJson(List<TimeRange> timeSlots) {

        // Ranges are grouped by runs of equal start date, so sorted input gives one entry per
        // date. A date that comes back after a different date starts a second entry, and a range
        // is filed under its start date even when it ends on the next day.
        JSONArray slotsArray = new JSONArray();
        TimeZone selectedTimeZone = getSelectedTimeZone();
        String currentDate = "";
        JSONArray timeSlotsArray = null;
        JSONObject daySlotsObject = null;
        for (TimeRange timeRange : timeSlots) {

            // The local meetingLength shadows the field, which is read as this.meetingLength. A
            // 5400 s range gives 90 and passes for a 90-minute meeting but not for a 120-minute
            // one.
            int meetingLength = (int) (timeRange.getDuration() / 60L);
            if (meetingLength >= this.meetingLength) {

                String startDate = DateFormatter.formatInZone(toDate(timeRange.getStart()), "MM/dd/yyyy", selectedTimeZone);
                if (!startDate.equalsIgnoreCase(currentDate)) {

                    // if we've finished adding to a daySlotsObject
                    if (timeSlotsArray != null && daySlotsObject != null) {
                        try {
                            // add its times list
                            daySlotsObject.put("times", timeSlotsArray);
                            // add to the parent array
                            slotsArray.put(daySlotsObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // create a new day slot object for the new day
                    daySlotsObject = new JSONObject();

                    try {
                        // add the date
                        daySlotsObject.put("date", startDate);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // create a new array to hold the time slots
                    timeSlotsArray = new JSONArray();

                    // update the current date to the new date
                    currentDate = startDate;
                }

                String startTime = DateFormatter.formatInZone(toDate(timeRange.getStart()), "hh:mma", selectedTimeZone);
                String endTime = DateFormatter.formatInZone(toDate(timeRange.getEnd()), "hh:mma", selectedTimeZone);

                logDebug("timezone = " + selectedTimeZone.getID() + ", startTime = " + startTime + ", endTime = " + endTime);

                try {
                    JSONObject timeSlot = new JSONObject();
                    // toLowerCase turns the AM/PM marker to lower case, giving 09:00am, the form
                    // restoreTimeSlots reads back.
                    timeSlot.put("start", startTime.toLowerCase());
                    timeSlot.put("end", endTime.toLowerCase());
                    timeSlotsArray.put(timeSlot);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // if we were in the process of creating a time slots array
        if (timeSlotsArray != null && daySlotsObject != null) {
            try {
                // add the final times list
                daySlotsObject.put("times", timeSlotsArray);
                // add to the parent array
                slotsArray.put(daySlotsObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            logDebug("time slots: " + slotsArray.toString(3));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns the empty string rather than an empty JSON array when no range was kept, and
        // getSelectedTimeSlotsJson treats that as invalid times.
        return (slotsArray.length() > 0) ? slotsArray.toString() : "";
    }

    public TimeZoneOption getSelectedTimezone() {
        // timezoneIndex is never negative, so null comes only from a missing config or an index
        // past the end.
        return (timezones != null && timezoneIndex < timezones.length) ? timezones[timezoneIndex] : null;
    }

    /**
     * Gets the first matching timezone in {@link #timezones} matching the given
     * timezone.
     *
     * @param timezone
     *   The timezone for whose index is being obtained.
     * @return
     *   The index of the given timezone in the array of timezones.
     */
    public int indexOfTimezone(TimeZoneOption timezone) {

        // Label (ignoring case), offset and option id must all match; returns -1 when there is no
        // config or no match.
        int index = -1;
        if (timezones != null) {
            for (int i = 0; i < timezones.length; ++i) {
                if (timezone.getLabel().equalsIgnoreCase(timezones[i].getLabel())
                        && timezone.getOffsetMinutes() == timezones[i].getOffsetMinutes()
                        && timezone.getOptionId() == timezones[i].getOptionId()) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Returns true only when a new id started a load. The same id, compared ignoring case, does
     * nothing, and switching from another id clears the old events first. Without a selected
     * timezone the id is only stored, and selectTimezone loads it once a timezone is chosen.
     */
    public boolean setCalendarId(String calendarId) {

        boolean calendarLoading = false;

        if (this.calendarId == null || !this.calendarId.equalsIgnoreCase(calendarId)) {

            if (this.calendarId != null) {
                calendarAdapter.clearEvents();
            }

            this.calendarId = calendarId;

            TimeZoneOption timezone = getSelectedTimezone();
            if (timezone != null) {
                calendarLoading = true;
                loadCalendar(timezone);
                setLoading(true);
            }
        }

        return calendarLoading;
    }

    /**
     * Implemented by the hosting activity: the pickers open there, and onLoadingFinished is called
     * when a load ends or none was needed.
     */
    public interface CalendarListener {

        void showTimezonePicker(int selectedTimezone, TimeZoneOption[] timezones);
        void showMeetingLengthPicker(int[] meetingLengths);
        void onLoadingFinished();
    }

    /**
     * Attached to the header list only; it adds up horizontal drag and steps it down each time the
     * first visible day changes, in steps of about 70% of one day column.
     */
    private class ScrollSyncListener extends RecyclerView.OnScrollListener {

        private int firstVisiblePosition;
        private int scrollDeltaX;
        private int threshold;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            super.onScrolled(recyclerView, dx, dy);

            if (threshold == 0) {

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager != null) {

                    int itemCount = layoutManager.getChildCount();
                    if (itemCount > 0) {
                        // Computed once, on the first scroll that has children: a width of 1080
                        // with 3 children gives 1080 / 3 = 360 (integer division), and 360 * 0.7 +
                        // 0.5 truncates to 252. Until then threshold is 0, so every scroll passes
                        // the check below.
                        threshold = (int) (layoutManager.getWidth() / itemCount * .7F + 0.5F);
                    }
                }
            }

            scrollDeltaX += dx;
            if (Math.abs(scrollDeltaX) >= threshold) {

                int firstAdapterPosition = getFirstVisiblePosition(recyclerView);
                logDebug(recyclerView.getTag() + ": getFirstAdapterPosition = " + firstAdapterPosition
                        + ", firstVisiblePosition = " + firstVisiblePosition
                        + ", deltaX = " + scrollDeltaX);
                // A step counts only when the first visible item changed; the sum then moves one
                // threshold toward zero, so a 300 px drag with a 252 px threshold leaves 48.
                if (firstAdapterPosition != RecyclerView.NO_POSITION && firstAdapterPosition != firstVisiblePosition) {
                    firstVisiblePosition = firstAdapterPosition;
                    if (scrollDeltaX < 0) {
                        scrollDeltaX += threshold;
                    } else {
                        scrollDeltaX -= threshold;
                    }
                }
            }
            else {
                logDebug(recyclerView.getTag() + ": deltaX = " + scrollDeltaX);
            }
        }
    }
}
