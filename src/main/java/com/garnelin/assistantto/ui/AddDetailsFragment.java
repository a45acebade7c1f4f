package com.garnelin.assistantto.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.garnelin.assistantto.api.A2Service;
import com.garnelin.assistantto.api.A2ServiceReceiver;
import com.garnelin.assistantto.api.CalendarEvent;
import com.garnelin.assistantto.api.CalendarInfo;
import com.garnelin.assistantto.api.TimeZoneOption;

import com.garnelin.cirrusinsight.R;
import unnamed.ColorResources;
import unnamed.LayoutRes;
import unnamed.LocationStore;
import unnamed.StringRes;
import unnamed.ThemeColors;
import unnamed.ViewIds;

/**
 * Allows the user to enter new meeting details, specifically the
 * title, location, and description. The location can be selected
 * from a list of recently used locations.
 */
public class AddDetailsFragment extends SectionFormFragment
        implements A2Service.ServiceCallback, View.OnClickListener {
    /**
     * Tag derived from the class name, so it follows a rename of the class.
     */
    public static final String TAG = AddDetailsFragment.class.getSimpleName();

    /**
     * Containing activities must implement this interface.
     */
    public interface AddDetailsListener {
        /**
         * Called when a preview has been successfully loaded.
         */
        public void onPreviewLoaded();

        /**
         * Called after a successful scheduling request.
         *
         * @param title meeting title
         * @param location meeting location
         * @param description meeting description
         */
        public void onMeetingScheduled(
                String startTime, String title, String location, String description);

        /**
         * Triggers transition to a listing of recently used locations.
         */
        public void onRecentLocationsRequested();
    }

    /**
     * Argument keys written by newInstance and read back under the same names in onCreate; both
     * sides must change together.
     */
    private final static String ARG_CALENDAR_ID = "argCalendarId";
    private final static String ARG_TIMEZONE_ID = "argTimezoneId";
    private final static String ARG_MEETING_LENGTH = "argMeetingLength";
    private final static String ARG_PARTICIPANT = "argParticipant";
    private final static String ARG_TITLE = "argTitle";
    private final static String ARG_LOCATION = "argLocation";
    private final static String ARG_DESCRIPTION = "argDescription";
    private final static String ARG_TIME_SLOTS = "argTimeSlots";

    String calendarId;
    int timezoneId;
    int meetingLength;
    String participant;
    String timeSlots;

    EditText titleEditText;
    EditText locationEditText;
    EditText descriptionEditText;
    View recentLocationsButton;
    WebView previewWebView;
    View progressBar;

    String title;
    String location;
    String description;
    String[] recentLocations;

    A2ServiceReceiver receiver;

    AddDetailsListener listener;

    /**
     * Creates a new instance of this fragment holding the given arguments.
     */
    public static AddDetailsFragment newInstance(
            String calendarId, int timezoneId, int meetingLength, String participant,
            String title, String location, String description, String timeSlots) {
        // Every value goes into the argument bundle. Null strings are stored as null, and the ints
        // are stored as given, including zero.
        AddDetailsFragment fragment = new AddDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CALENDAR_ID, calendarId);
        args.putInt(ARG_TIMEZONE_ID, timezoneId);
        args.putInt(ARG_MEETING_LENGTH, meetingLength);
        args.putString(ARG_PARTICIPANT, participant);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_LOCATION, location);
        args.putString(ARG_DESCRIPTION, description);
        args.putString(ARG_TIME_SLOTS, timeSlots);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Provides the last stored recent location, which can be automatically inserted
     * into the meeting location field if it is currently empty.
     *
     * @return the last recent location or null
     */
    private String getLastRecentLocation() {
        // The last array entry is treated as the most recent. An empty or null array yields null.
        String mostRecentLocation = null;
        int s = getRecentLocationCount();
        if (s > 0) {
            mostRecentLocation = recentLocations[s - 1];
        }
        return mostRecentLocation;
    }

    /**
     * @return count of recent locations, which might be zero
     */
    private int getRecentLocationCount() {
        // A null array counts as zero, so callers need no separate null check.
        int s = 0;
        if (recentLocations != null) {
            s = recentLocations.length;
        }
        return s;
    }

    /**
     * Hides the keyboard if an edit text field has focus.
     */
    private void hideKeyboardIfFocused() {
        // Keyboard is hidden only when one of this form's own fields has focus.
        if (titleEditText.hasFocus() || locationEditText.hasFocus() ||
                descriptionEditText.hasFocus()) {
            hideKeyboard();
        }
    }

    /**
     * @return true if the progress bar indicating an active request is visible
     */
    private boolean isProgressVisible() {
        return (progressBar.getVisibility() == View.VISIBLE);
    }

    /**
     * Triggers loading a preview to obtain any available default values.
     */
    private void fetchAvailability() {
        // The argument order must match the other request in submitMeeting, except that title,
        // location and description are left out here.
        A2Service.requestPreview(getActivity(), calendarId, timezoneId, meetingLength, participant, timeSlots);
        setLoading(true);
    }

    /**
     * @param loading true if is loading preview or processing a request.
     */
    private void setLoading(boolean loading) {
        // Also used as the busy flag: isProgressVisible reads this visibility to block a second
        // submit.
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        titleEditText.setEnabled(!loading);
        locationEditText.setEnabled(!loading);
        descriptionEditText.setEnabled(!loading);

        // Left untouched when there are no recent locations, so the disabled state set in
        // restoreLocation survives the end of loading.
        if (getRecentLocationCount() > 0) {
            recentLocationsButton.setEnabled(!loading);
        }
    }

    /**
     * Restores a previously displayed value or whatever
     * would be useful as a default location. The field
     * will show no initial value if the inserted value is null.
     */
    private void restoreLocation() {
        // Only an empty value is replaced. An explicit location from the arguments or from
        // setLocation wins over the stored history.
        if (location == null || location.isEmpty()) {
            location = getLastRecentLocation();
            logDebug("getMostRecentLocation = " + location);
        }
        // Stays disabled when there is no history, since the list would have nothing to offer.
        recentLocationsButton.setEnabled(getRecentLocationCount() > 0);
        logDebug("mLocation = " + location);
        locationEditText.setText(location);
    }

    /**
     * Restores this description if previously set.
     */
    private void restoreDescription() {
        // Null leaves whatever the field already shows; an empty string clears it.
        if (description != null) {
            descriptionEditText.setText(description);
        }
    }

    @Override
    public void onPreviewResult(int result, String message, String description) {
        setLoading(false);
        // The description parameter shadows the field, so the preview text never overwrites the
        // user's description.
        if (result == Activity.RESULT_OK) {
            // Fills the title from the preview only when it is blank, so typed input is kept.
            if (titleEditText.getText().length() == 0) {
                titleEditText.setText(message);
            }
            // fromHtml().toString() decodes the text, so escaped markup becomes literal tags
            // again. Anchors are then rewritten to underline, e.g. <a href="x">Join</a> becomes
            // <u>Join</u>. Only double-quoted href values without whitespace match; other anchors
            // stay and are stopped by PreviewWebViewClient.
            if (description != null) {
                // special handling to ensure link clicks are suppressed
                description = Html.fromHtml(description).toString()
                        .replaceAll("<(?i:a\\s+href)\\s*=\\s*\"\\S*\"", "<u")
                        .replaceAll("</(?i:a)>", "</u>");
                previewWebView.loadDataWithBaseURL(
                        null, description, "text/html", "UTF-8", null);
                // onPreviewLoaded fires only when the preview carried a description.
                if (listener != null) {
                    listener.onPreviewLoaded();
                }
            }
        } else {
            showMessageDialog(getString(StringRes.alert_preview_failed));
        }
    }

    @Override
    public void onScheduleComplete(int result, String message) {
        logDebug("onScheduleComplete");
        setLoading(false);
        // The values are read from the fields again here rather than taken from the submit call,
        // so they reflect the fields' current text.
        if (result == Activity.RESULT_OK) {
            String title = titleEditText.getText().toString();
            String location = locationEditText.getText().toString();
            // Recorded before notifying the listener, so the history holds this location if the
            // listener moves on.
            LocationStore.getInstance(getActivity()).addRecentLocation(location, false);
            String description = descriptionEditText.getText().toString();
            if (listener != null) {
                // The message from the service is passed in the startTime position.
                listener.onMeetingScheduled(message, title, location, description);
            }
        } else {
            showMessageDialog(getString(StringRes.alert_scheduling_failed));
        }
    }

    /**
     * Stores a recently selected location, which is shown when the fragment starts.
     *
     * @param location the inserted location
     */
    public void setLocation(String location) {
        logDebug("setLocation: " + location);
        // Only stored; it reaches the field the next time restoreLocation runs in onStart.
        this.location = location;
    }

    /**
     * Creates the receiver for service callbacks.
     *
     * @param state the saved instance state
     */
    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        logDebug("onActivityCreated");
        // onStart registers this receiver, so it must exist before onStart runs.
        receiver = new A2ServiceReceiver(this);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        logDebug("onCreateView");

        // The title and location labels get this colour because submitMeeting refuses to send
        // without them; description is optional and keeps the default.
        int requiredColor = ThemeColors.resolveThemeColor(
                getActivity(), R.attr.required_text, ColorResources.required_text);

        View view = inflator.inflate(LayoutRes.fragment_add_details, container, false);

        // details section
        bindSectionHeader(view, ViewIds.a2Details, StringRes.details);
        // true hides the divider of this first field only.
        View titleView = bindSettingFieldWithoutText(
                view, ViewIds.a2MeetingTitle, StringRes.meeting_title, true);
        ((TextView) titleView.findViewById(ViewIds.sectionFieldLabelText)).setTextColor(requiredColor);
        titleEditText = (EditText) titleView.findViewById(ViewIds.sectionFieldEditText);
        titleEditText.setText(title);
        titleEditText.setHint(StringRes.meeting_title_hint);
        View locationView = bindSettingFieldWithoutText(
                view, ViewIds.a2MeetingLocation, StringRes.meeting_location, false);
        ((TextView) locationView.findViewById(ViewIds.sectionFieldLabelText)).setTextColor(requiredColor);
        locationEditText = (EditText) locationView.findViewById(ViewIds.sectionFieldEditText);
        locationEditText.setHint(StringRes.meeting_location_hint);
        View descriptionView = bindSettingFieldWithoutText(
                view, ViewIds.a2MeetingDescription, StringRes.meeting_description, false);
        descriptionEditText = (EditText) descriptionView.findViewById(ViewIds.sectionFieldEditText);
        descriptionEditText.setHint(StringRes.meeting_description_hint);
        descriptionEditText.setGravity(Gravity.TOP);
        // Fixed height of four text lines, e.g. a 40 px line height gives 160 px.
        int optionRowHeight = descriptionEditText.getLineHeight() * 4;
        descriptionEditText.setHeight(optionRowHeight);

        // availability section
        bindSectionHeader(view, ViewIds.a2Availability, StringRes.availability);
        recentLocationsButton = view.findViewById(ViewIds.a2RecentLocations);
        recentLocationsButton.setOnClickListener(this);
        previewWebView = (WebView) view.findViewById(ViewIds.a2PreviewPanel);
        previewWebView.setWebViewClient(new PreviewWebViewClient());
        progressBar = view.findViewById(ViewIds.a2ProgressBar);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        logDebug("onStart");
        setActivityTitle(StringRes.title_add_details);
        // Reloaded on every onStart so the history includes locations added elsewhere.
        recentLocations = LocationStore.getInstance(getActivity()).getRecentLocations();
        // restoreLocation runs before fetchAvailability so the button state exists before
        // setLoading(true) disables the inputs.
        restoreLocation();
        restoreDescription();
        // Registered before the request is sent so the preview result is not missed. onStop removes
        // the same receiver.
        A2Service.registerReceiver(getActivity(), receiver);
        fetchAvailability();
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboardIfFocused();
        location = locationEditText.getText().toString();
        // Unregisters the receiver registered in onStart, keeping the calls paired.
        A2Service.unregisterReceiver(getActivity(), receiver);
    }

    /**
     * Requires the containing activity to implement {@link AddDetailsListener}.
     *
     * @param activity the containing activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (AddDetailsListener) activity;
        } catch (ClassCastException e) {
            // An activity lacking the interface fails here with a message naming it.
            throw new ClassCastException(activity.toString()
                    + " must implement AddDetailsListener");
        }
    }

    /**
     * Reads the fragment arguments.
     * @param state the data supplied during recreation
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Missing string keys read as null and missing int keys as 0.
        calendarId = getArguments().getString(ARG_CALENDAR_ID);
        timezoneId = getArguments().getInt(ARG_TIMEZONE_ID);
        meetingLength = getArguments().getInt(ARG_MEETING_LENGTH);
        participant = getArguments().getString(ARG_PARTICIPANT);
        title = getArguments().getString(ARG_TITLE);
        location = getArguments().getString(ARG_LOCATION);
        description = getArguments().getString(ARG_DESCRIPTION);
        timeSlots = getArguments().getString(ARG_TIME_SLOTS);
    }

    /**
     * This is a callback from the recent locations button.
     * If a listener is active, it is triggered and this
     * fragment's description field is updated to preserve
     * the current input.
     *
     * @param v recentLocationsButton
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Saves typed text into the field so restoreDescription can put it back when the
            // fragment returns.
            description = descriptionEditText.getText().toString();
            listener.onRecentLocationsRequested();
        }
    }

    /**
     * Validates the title and location and, if both are given,
     * sends the scheduling request.
     */
    public void submitMeeting() {
        // Ignores repeated submits while a request is in flight.
        if (isProgressVisible()) {
            return;
        }
        hideKeyboardIfFocused();
        String title = titleEditText.getText().toString();
        String location = locationEditText.getText().toString();
        String description = descriptionEditText.getText().toString();
        // Location is checked before title, so with both empty only the location warning appears.
        // An empty description is accepted.
        if (location.isEmpty()) {
            showTitledDialog(getString(StringRes.title_no_meeting_location),
                    getString(StringRes.warn_no_meeting_location));
        } else if (title.isEmpty()) {
            showTitledDialog(getString(StringRes.title_no_meeting_title),
                    getString(StringRes.warn_no_meeting_title));
        } else {
            A2Service.scheduleMeeting(getActivity(), calendarId, timezoneId, title,
                    location, description, meetingLength, participant, timeSlots);
            // Busy state starts after sending; onScheduleComplete clears it on both success and
            // failure.
            setLoading(true);
        }
    }

    @Override
    public void onCalendarsResult(int status, CalendarInfo[] calendars) {}

    @Override
    public void onMeetingOptionsResult(int status, int[] meetingLengths, TimeZoneOption[] timezones) {}

    @Override
    public void onStatusResult(int status) {}

    @Override
    public void onEventsResult(int status, CalendarEvent[] events) {}

    /**
     * Prevents link clicks from loading local or remote content.
     */
    protected class PreviewWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for every URL keeps the WebView on the loaded preview.
            return true;
        }
    }
}
