/*
 * Hosts the multi-screen flow for picking meeting times and details, returning them to the caller
 * as an activity result. onCreate reads the starting values from intent extras, registers an
 * A2ServiceReceiver and starts an A2Service session, and onStart then requests or reselects
 * calendars and shows CalendarFragment at the root. Picker screens are pushed onto the fragment
 * back stack and popped when their listener callback reports a choice, and each push or pop
 * toggles the back arrow and the toolbar calendar dropdown. calendarsLoaded and finishEnabled gate
 * the add-details and finish menu items, and onPrepareOptionsMenu shows items according to the tag
 * of the fragment in the container.
 */
package com.garnelin.assistantto.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garnelin.assistantto.api.A2Service;
import com.garnelin.assistantto.api.A2ServiceReceiver;
import com.garnelin.assistantto.api.CalendarEvent;
import com.garnelin.assistantto.api.CalendarInfo;
import com.garnelin.assistantto.api.TimeZoneOption;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.view.MenuItemCompat;
import com.garnelin.cirrusinsight.R;
import unnamed.ColorResources;
import unnamed.DateFormatter;
import unnamed.DrawableIds;
import unnamed.LayoutRes;
import unnamed.ViewIds;

public class AssistantToActivity extends AppCompatActivity implements CalendarFragment.CalendarListener, AddDetailsFragment.AddDetailsListener, SearchView.OnQueryTextListener, TimezoneFragment.TimezoneListener, MeetingLengthFragment.MeetingLengthListener, LocationFragment.LocationPickListener, AdapterView.OnItemSelectedListener, A2Service.ServiceCallback {

  private static final String LOG_TAG = AssistantToActivity.class.getSimpleName();

  private static final String PACKAGE_NAME = AssistantToActivity.class.getPackage().getName();
  public static final String EXTRA_ORGANIZER = PACKAGE_NAME + ".A2Organizer";
  public static final String EXTRA_PARTICIPANT = PACKAGE_NAME + ".A2Participant";
  public static final String EXTRA_PLATFORM = PACKAGE_NAME + ".A2Platform";
  public static final String EXTRA_SESSION_INFO = PACKAGE_NAME + ".A2SessionInfo";
  public static final String EXTRA_SERVER_INFO = PACKAGE_NAME + ".A2ServerInfo";
  public static final String EXTRA_CALENDAR_ID = PACKAGE_NAME + ".A2CalendarId";

  /**
   * Gates every logDebug call; Log.w warnings are written regardless.
   */
  private boolean debugLogging = true;

  private CalendarFragment scheduleFragment;
  private AddDetailsFragment detailsFragment;
  private MeetingLengthFragment meetingLengthFragment;
  private TimezoneFragment timezoneFragment;
  private LocationFragment locationFragment;

  private String organizer;
  private String calendarId;
  private String participant;
  /**
   * Minutes; also the default when the caller passes no meeting length extra.
   */
  private int meetingLength = 30;
  private TimeZoneOption timezone;
  private String title;
  private String location;
  private String description;
  /**
   * JSON array of day objects, each with a "date" in MM/dd/yyyy and a "times" array, as read by
   * the static helpers below.
   */
  private String timeSlots;

  private MenuItem searchItem;
  private ActionBar actionBar;
  private Toolbar toolbar;
  private Spinner calendarSpinner;
  private A2ServiceReceiver serviceReceiver;

  private int iconColor;
  private Drawable backArrowIcon;
  private Drawable navigationIcon;

  /**
   * Enables the spinner and the add-details item; cleared when the schedule fragment starts
   * loading a calendar and set again by onLoadingFinished.
   */
  private boolean calendarsLoaded;
  /**
   * Enables the finish item; cleared whenever the details or location screen is opened and set
   * only by onPreviewLoaded.
   */
  private boolean finishEnabled;

  private Drawable loadTintedDrawable(int drawableId, int iconColor) {
    Drawable icon = ContextCompat.getDrawable(this, drawableId);
    tintIcon(icon, iconColor);
    return icon;
  }

  /**
   * The spinner stays empty until onCalendarsReceived gets more than one calendar, so the first
   * start, and every start after a reply with zero or one calendar, requests the list again and
   * shows the schedule with a null id. onCalendarsReceived later supplies the id through
   * setCalendarId.
   */
  private void loadCalendars() {
    String calendarId;
    if (calendarSpinner.getCount() == 0) { // load calendars
      A2Service.getCalendars(this);
      calendarId = null;
      logDebug("getCalendars: calendarId = " + this.calendarId);
    } else { // calendars already loaded, select calendar
      calendarId = selectCalendar(this.calendarId);
      this.calendarId = calendarId;
      logDebug("selectCalendars: calendarId = " + calendarId + ", mCalendarId = " + this.calendarId);
    }
    showScheduleFragment(calendarId);
  }

  /**
   * Adds into an empty container or replaces its content, without a back stack entry, so this is
   * only used for the root screen.
   */
  private void showFragment(Fragment fragment, String tag) {
    FragmentManager manager = getSupportFragmentManager();
    FragmentTransaction transaction = manager.beginTransaction();
    if (manager.findFragmentById(ViewIds.container) == null) {
      logDebug("add fragment: " + tag);
      transaction.add(ViewIds.container, fragment, tag);
    } else {
      logDebug("replace with fragment: " + tag);
      transaction.replace(ViewIds.container, fragment, tag);
    }
    transaction.commit();
    // Running the transaction now lets onPrepareOptionsMenu, triggered by invalidateOptionsMenu,
    // find the new fragment and its tag in the container.
    manager.executePendingTransactions();
    invalidateOptionsMenu();
  }

  private void logDebug(String message) {
    if (debugLogging) {
      Log.d(LOG_TAG, message);
    }
  }

  /**
   * Pushed screens get the back arrow and hide the calendar dropdown; each push adds one back
   * stack entry, which popFragment and onBackPressed count to know when the root is reached.
   */
  private void pushFragment(Fragment fragment, String tag) {
    setBackArrowVisible(true);
    updateCalendarDropdown(false);
    FragmentManager manager = getSupportFragmentManager();
    FragmentTransaction transaction = manager.beginTransaction();
    transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
    transaction.replace(ViewIds.container, fragment, tag);
    transaction.addToBackStack(null);
    transaction.commit();
    manager.executePendingTransactions();
    invalidateOptionsMenu();
  }

  private void popFragment() {
    // The count is checked before popping: with one entry this pop returns to the root screen, so
    // the root arrow and dropdown are restored.
    if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
      setBackArrowVisible(false);
      updateCalendarDropdown(true);
    }
    FragmentManager manager = getSupportFragmentManager();
    manager.popBackStack();
    manager.executePendingTransactions();
    invalidateOptionsMenu();
  }

  /**
   * Requires the spinner adapter to be set. Picks the calendar whose id equals the given one
   * ignoring case, else the last primary one, else position 0. Example with [A, B (primary), C]: a
   * null id gives primaryPos 1 at i = 1, applied at i = 2, so B; id "c" matches C at i = 2.
   */
  private String selectCalendar(String calendarId) {
    ArrayAdapter<CalendarInfo> adapter = (ArrayAdapter<CalendarInfo>) calendarSpinner.getAdapter();
    int count = adapter.getCount();
    int selectedPos = 0;

    // with a single calendar, select the first one: selectedPos = 0
    if (count > 1) {
      int primaryPos = 0;
      for (int i = 0; i < count; i++) {
        CalendarInfo item = adapter.getItem(i);
        if (calendarId != null && calendarId.equalsIgnoreCase(item.getId())) {
          selectedPos = i;
          break;
        } else if (item.isPrimary()) {
          primaryPos = i;
        }
        // Reached only when no earlier item matched, since a match breaks out of the loop first.
        if (i == count - 1) { // no id match found, select primary
          selectedPos = primaryPos;
        }
      }
    }
    calendarSpinner.setSelection(selectedPos);

    CalendarInfo item = adapter.getItem(selectedPos);
    return item.getId();
  }

  private void showLocationPicker() {
    logDebug("selectLocation");
    finishEnabled = false;
    locationFragment = LocationFragment.newInstance();
    pushFragment(locationFragment, LocationFragment.TAG);
  }

  private void pushMeetingLengthPicker(int[] meetingLengths) {
    logDebug("selectMeetingLength");
    meetingLengthFragment = MeetingLengthFragment.newInstance(meetingLengths);
    pushFragment(meetingLengthFragment, MeetingLengthFragment.TAG);
  }

  private void pushTimezonePicker(int currentTimezone, TimeZoneOption[] timezones) {
    logDebug("selectTimezone");
    timezoneFragment = TimezoneFragment.newInstance(currentTimezone, timezones);
    pushFragment(timezoneFragment, TimezoneFragment.TAG);
  }

  /**
   * When the schedule fragment returns true for the new id, the spinner and add-details item are
   * disabled until onLoadingFinished re-enables them.
   */
  private void setCalendarId(String calendarId) {
    this.calendarId = calendarId;
    if (scheduleFragment != null) {
      if (scheduleFragment.setCalendarId(calendarId)) {
        setCalendarsEnabled(false);
      }
    }
  }

  private void setCalendarsEnabled(boolean enabled) {
    calendarsLoaded = enabled;
    calendarSpinner.setEnabled(enabled);
    invalidateOptionsMenu();
  }

  /**
   * Restores the navigation icon captured from the toolbar in onCreate; without one,
   * setHomeAsUpIndicator(0) is used.
   */
  private void setBackArrowVisible(boolean visible) {
    // Without an action bar nothing changes.
    if (actionBar != null) {
      if (visible) {
        actionBar.setHomeAsUpIndicator(backArrowIcon);
      } else {
        if (navigationIcon != null) {
          actionBar.setHomeAsUpIndicator(navigationIcon);
        } else {
          actionBar.setHomeAsUpIndicator(0);
        }
      }
    }
  }

  private void showScheduleFragment(String calendarId) {
    // if fragments not stacked, show the schedule fragment
    FragmentManager fragmentManager = getSupportFragmentManager();
    // With screens stacked above the root the schedule stays hidden; the fragment is created once
    // and kept in the field.
    if (fragmentManager.getBackStackEntryCount() == 0) {
      if (scheduleFragment == null) {
        scheduleFragment = CalendarFragment.newInstance(organizer, calendarId, timezone, meetingLength, timeSlots);
      }
      showFragment(scheduleFragment, CalendarFragment.TAG);
    }
  }

  private void tintIcon(Drawable icon, int iconColor) {
    if (icon != null) {
      // The wrapped drawable is only tinted, never returned, so callers keep their original
      // reference.
      icon = DrawableCompat.wrap(icon);
      DrawableCompat.setTint(icon, iconColor);
    }
  }

  /**
   * Every item gets iconColor; foregroundColor is not applied to anything.
   */
  private void tintMenuIcons(Menu menu) {
    int foregroundColor = ContextCompat.getColor(this, ColorResources.white);
    int size = menu.size();
    for (int i = 0; i < size; i++) {
      MenuItem menuItem = menu.getItem(i);
      tintIcon(menuItem.getIcon(), iconColor);
    }
  }

  private void updateCalendarDropdown(boolean showDropdown) {
    logDebug("updateActionBar: showDropdown = " + showDropdown);
    if (toolbar != null) {
      // A dropdown is shown only when asked for and the spinner holds more than one calendar;
      // otherwise it is removed.
      showDropdown = showDropdown && calendarSpinner.getCount() > 1;
      if (showDropdown) {
        logDebug("showDropdown: id = " + calendarSpinner.getId());
        // The spinner is looked up by its own id so it is added to the toolbar at most once.
        View view = toolbar.findViewById(calendarSpinner.getId());
        if (view == null) {
          logDebug("add dropdown to toolbar");
          toolbar.addView(calendarSpinner);
        } else {
          logDebug("dropdown already added to toolbar");
        }
      } else {
        logDebug("remove dropdown");
        View view = toolbar.findViewById(calendarSpinner.getId());
        if (view != null) {
          logDebug("remove dropdown from toolbar");
          toolbar.removeView(view);
        } else {
          logDebug("dropdown not in toolbar");
        }
      }
      if (actionBar != null) {
        // The toolbar title is hidden while the dropdown occupies its place.
        actionBar.setDisplayShowTitleEnabled(!showDropdown);
      }
    } else {
      logDebug("no toolbar");
    }
  }

  /**
   * Does nothing until the schedule fragment reports a non-empty time slot JSON string; the
   * selection and timezone are stored here so they reach the result in onMeetingScheduled.
   */
  private void showDetailsFragment() {
    if (scheduleFragment != null) {
      // get selections
      this.timeSlots = scheduleFragment.getSelectedTimeSlotsJson();
      if (timeSlots.length() > 0) {
        finishEnabled = false;
        timezone = scheduleFragment.getSelectedTimezone();
        // 0 is passed as the timezone id when no timezone is selected.
        int timezoneId = (timezone != null) ? timezone.getId() : 0;
        detailsFragment =
            AddDetailsFragment
                .newInstance(calendarId, timezoneId, meetingLength, participant, title, location, description,
                             timeSlots);
        pushFragment(detailsFragment, AddDetailsFragment.TAG);
      }
    }
  }

  /**
   * The sign is opposite to the UTC offset: UTC+2 gives 7,200,000 ms / -60000 = -120, and UTC-5
   * gives 300.
   */
  public static int getTimezoneOffsetMinutes() {
    TimeZone tz = TimeZone.getDefault();
    return tz.getOffset(System.currentTimeMillis()) / -60000;
  }

  private String extractEmailAddress(CharSequence emailOrUri) {
    if (emailOrUri != null) {
      Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(emailOrUri);
      if (tokens.length > 0) {
        return tokens[0].getAddress();
      }
    }
    return null;
  }

  /**
   * Counts day objects, not times; null or unparsable JSON gives 0.
   */
  public static int countTimeSlots(String jsonTimeSlots) {
    if (jsonTimeSlots != null) {
      try {
        JSONArray jsonDays = new JSONArray(jsonTimeSlots);
        return jsonDays.length();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return 0;
  }

  /**
   * Returns weekday names formatted with pattern "EEE", deduplicated in first-seen order, so two
   * Monday dates and one Tuesday give two entries. A JSON error stops the loop and returns the
   * days collected so far.
   */
  public static String[] getTimeSlotDays(String jsonTimeSlots) {
    List<String> daysList = new ArrayList<>(7);
    if (jsonTimeSlots != null) {
      try {
        JSONArray jsonDays = new JSONArray(jsonTimeSlots);
        int count = jsonDays.length();
        for (int i = 0; i < count; i++) {
          JSONObject day = jsonDays.getJSONObject(i);
          String dateStr = day.getString("date");
          String weekday = DateFormatter.formatDate(DateFormatter.parseDate(dateStr, "MM/dd/yyyy"), "EEE");
          if (!daysList.contains(weekday)) {
            daysList.add(weekday);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return daysList.toArray(new String[daysList.size()]);
  }

  /**
   * Sums the "times" arrays across days, so two days with 3 and 2 times give 5; after a JSON error
   * the partial sum is returned.
   */
  public static int countTimes(String jsonTimeSlots) {
    int timeCount = 0;
    if (jsonTimeSlots != null) {
      try {
        JSONArray jsonDays = new JSONArray(jsonTimeSlots);
        int dayCount = jsonDays.length();
        for (int i = 0; i < dayCount; i++) {
          JSONArray times = jsonDays.getJSONObject(i).getJSONArray("times");
          timeCount += times.length();
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return timeCount;
  }

  //////////////////////////////////////////////////////////////////////////////////////
  // Overrides
  //////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onTimezoneSelected(TimeZoneOption tzOption) {
    logDebug("onNewTimezone: " + tzOption.getName());
    // The search view is collapsed before popping so it does not stay open over the schedule
    // screen.
    searchItem.collapseActionView();
    this.timezone = tzOption;
    if (scheduleFragment != null) {
      // The schedule fragment gets the choice as a pending timezone rather than a value applied
      // directly.
      scheduleFragment.setPendingTimezone(tzOption);
    }
    popFragment();
  }

  @Override
  public void onAuthenticationComplete(int status) {
  }

  @Override
  public void onCalendarsReceived(int status, CalendarInfo[] calendars) {
    logDebug("onCalendarsReceived: status = " + status);
    String calendarId;

    // Only status -1 with more than one calendar fills the spinner; one calendar, none, or any
    // other status fall back to "primary".
    if (status == -1) {
      if (calendars != null && calendars.length > 1) {
        logDebug("calendars = " + calendars.length);
        ArrayAdapter<CalendarInfo> adapter =
            new ArrayAdapter<>(this, LayoutRes.toolbar_spinner_text, calendars);
        adapter.setDropDownViewResource(LayoutRes.spinner_dropdown_item);
        calendarSpinner.setAdapter(adapter);
        calendarId = selectCalendar(this.calendarId);
        // The listener is attached after selectCalendar has set the initial selection.
        calendarSpinner.setOnItemSelectedListener(this);
        calendarSpinner.setBackgroundResource(0);
        updateCalendarDropdown(true);
      } else {
        if (calendars == null) {
          Log.w(LOG_TAG, "no calendars");
        }
        // use default calendar
        calendarId = "primary";
      }
    } else {
      calendarId = "primary";
    }

    logDebug("calendarId = " + calendarId);
    setCalendarId(calendarId);
  }

  @Override
  public void onMessageReceived(int status, String title, String content) {
  }

  @Override
  public void onRecentLocationsRequested() {
    logDebug("onRecentLocationsSelected");
    showLocationPicker();
  }

  @Override
  public void onMeetingOptionsReceived(int status, int[] lengths, TimeZoneOption[] timeZones) {
  }

  @Override
  public void showMeetingLengthPicker(int[] lengths) {
    pushMeetingLengthPicker(lengths);
  }

  @Override
  public void onContentReceived(int status, String content) {
  }

  @Override
  public void showTimezonePicker(int currentOffset, TimeZoneOption[] mTimeZones) {
    pushTimezonePicker(currentOffset, mTimeZones);
  }

  @Override
  public void onLoadingFinished() {
    setCalendarsEnabled(true);
  }

  @Override
  public void onEventsReceived(int status, CalendarEvent[] events) {
  }

  // SearchView.OnQueryTextListener callbacks

  @Override
  public boolean onQueryTextChange(String s) {
    logDebug("onQueryTextChange: " + s);
    // query cleared
    if (s.isEmpty()) {
      Fragment fragment = getSupportFragmentManager().findFragmentById(ViewIds.container);
      if (fragment instanceof TimezoneFragment) {
        ((TimezoneFragment) fragment).reloadTimezones();
        return true;
      } else if (fragment instanceof LocationFragment) {
        ((LocationFragment) fragment).reloadIfEmpty();
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    logDebug("onQueryTextSubmit: " + query);
    // Filtering happens on submit only, in whichever searchable picker is on screen.
    Fragment fragment = getSupportFragmentManager().findFragmentById(ViewIds.container);
    if (fragment instanceof TimezoneFragment) {
      ((TimezoneFragment) fragment).filterTimezones(query);
      return true;
    } else if (fragment instanceof LocationFragment) {
      ((LocationFragment) fragment).filterLocations(query);
      return true;
    }
    return false;
  }

  @Override
  public void onMeetingLengthSelected(int newMeetingLength) {
    logDebug("onNewMeetingLength: " + newMeetingLength);
    this.meetingLength = newMeetingLength;
    if (scheduleFragment != null) {
      scheduleFragment.setMeetingLength(newMeetingLength);
    }
    popFragment();
  }

  @Override
  public void onLocationSelected(String newLocation) {
    logDebug("onNewLocation: location = " + newLocation);
    // The location goes to the details screen, which is the one below the location picker on the
    // back stack.
    if (detailsFragment != null) {
      detailsFragment.setLocation(newLocation);
    }
    popFragment();
  }

  @Override
  public void onPreviewLoaded() {
    finishEnabled = true;
    invalidateOptionsMenu();
  }

  @Override
  public void onMeetingScheduled(String schedule, String subject, String location,
                                 String description) {
    logDebug("onScheduleComplete");
    Intent intent = new Intent();
    intent.putExtra("resultSchedule", schedule);
    intent.putExtra("resultMeetingLength", meetingLength);
    intent.putExtra("resultTimeSlots", timeSlots);
    intent.putExtra("resultTimezone", timezone);
    intent.putExtra("resultLocation", location);
    intent.putExtra("resultTitle", subject);
    intent.putExtra("resultDescription", description);
    intent.putExtra("resultCalendarId", calendarId);
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void onBackPressed() {
    // Restores the root-screen arrow and dropdown before the default back handling when the last
    // pushed screen leaves.
    invalidateOptionsMenu();
    // Uses <= 1 because the count is read before super.onBackPressed pops the entry.
    if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
      setBackArrowVisible(false);
      updateCalendarDropdown(true);
    }
    super.onBackPressed();
  }

  ///////////////////////////////////////////////////////////////////////////////////////
  // Activity life cycle
  ///////////////////////////////////////////////////////////////////////////////////////

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(LayoutRes.activity_assistant_to);

    // Get icon color
    iconColor = ContextCompat.getColor(this, ColorResources.icon);

    // Load back arrow icon
    backArrowIcon = loadTintedDrawable(DrawableIds.ic_arrow_left_20dp, iconColor);

    // setup action bar
    if (getSupportActionBar() == null) {
      toolbar = (Toolbar) findViewById(ViewIds.toolbar_actionbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        navigationIcon = toolbar.getNavigationIcon();
        tintIcon(navigationIcon, iconColor);
      }
    }

    actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      // The root screen starts without the back arrow icon.
      setBackArrowVisible(false);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(ContextCompat.getColor(this, ColorResources.status_bar_background));
    }

    calendarsLoaded = false;
    // Inflated without a parent; updateCalendarDropdown attaches it to the toolbar later, and it
    // stays disabled until a calendar has loaded.
    calendarSpinner = (Spinner) getLayoutInflater().inflate(LayoutRes.toolbar_title_spinner, null);
    calendarSpinner.setEnabled(calendarsLoaded);

    Intent intent = getIntent();
    organizer = intent.getStringExtra(EXTRA_ORGANIZER);
    participant = intent.getStringExtra(EXTRA_PARTICIPANT);
    // These extra keys carry no package prefix, unlike the EXTRA_ constants.
    meetingLength = intent.getIntExtra(".A2MeetingLength", 30);
    timezone = (TimeZoneOption) intent.getParcelableExtra(".A2Timezone");
    title = intent.getStringExtra(".A2Title");
    location = intent.getStringExtra(".A2Location");
    description = intent.getStringExtra(".A2Description");
    timeSlots = intent.getStringExtra(".A2TimeSlots");
    calendarId = intent.getStringExtra(EXTRA_CALENDAR_ID);

    if (savedInstanceState != null) {
      // After recreation the schedule fragment is looked up by its tag.
      scheduleFragment = (CalendarFragment) getSupportFragmentManager().findFragmentByTag(CalendarFragment.TAG);
    }

    // create receiver for assistant-to service
    serviceReceiver = new A2ServiceReceiver(this);
    // The receiver is registered before startSession so service replies reach this activity's
    // callbacks.
    A2Service.registerReceiver(this, serviceReceiver);

    String authority = intent.getStringExtra(EXTRA_SERVER_INFO);
    logDebug("authority: " + authority);
    String oauthService = intent.getStringExtra(EXTRA_PLATFORM);
    logDebug("oauthService: " + oauthService);
    // The organizer extra may hold a display name with an address; only the address is sent as the
    // session account id.
    String oauthId = extractEmailAddress(organizer);
    logDebug("organizer = " + organizer + ", oauthId: " + oauthId);
    A2Service.startSession(this, intent.getStringExtra(EXTRA_SESSION_INFO), authority, oauthService, oauthId);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);

    tintMenuIcons(menu);

    searchItem = menu.findItem(ViewIds.action_search);
    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
    // Query events from the toolbar search view go to onQueryTextChange and onQueryTextSubmit.
    searchView.setOnQueryTextListener(this);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    logDebug("onDestroy");
    // The session is stopped before the receiver is unregistered.
    A2Service.stopSession(this);
    A2Service.unregisterReceiver(this, serviceReceiver);
  }

  @Override
  public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int pos,
                             long id) {
    // Only the calendar spinner is handled; positions outside the adapter are ignored.
    if (parentView.getId() == calendarSpinner.getId()) {
      if (pos < parentView.getCount()) {
        CalendarInfo calendarInfo = (CalendarInfo) parentView.getItemAtPosition(pos);
        setCalendarId(calendarInfo.getId());
      }
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> adapterView) {

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Handle back arrow.
    int id = item.getItemId();
    if (id == android.R.id.home) {
      // On the root screen the arrow closes the activity without setting a result.
      if (getSupportFragmentManager().getBackStackEntryCount() == 0) { // no fragments in back stack, exit activity
        finish();
      } else { // pop fragment back-stack
        popFragment();
      }
      return true;
    }

    // Handle add details button.
    if (id == ViewIds.action_add_details) {
      showDetailsFragment();
      return true;
    }

    // Handle finish button.
    if (id == ViewIds.action_finish) {
      if (detailsFragment != null) {
        // The result arrives later through onMeetingScheduled.
        detailsFragment.submitMeeting();
      }
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Item visibility follows the container fragment's tag: search on the timezone and location
    // pickers, add-details on the schedule, finish on the details screen.
    Fragment fragment = getSupportFragmentManager().findFragmentById(ViewIds.container);
    if (fragment != null) {
      String tag = fragment.getTag();
      int size = menu.size();
      for (int i = 0; i < size; i++) {
        MenuItem item = menu.getItem(i);
        int id = item.getItemId();
        if (id == ViewIds.action_search) {
          item.setVisible(
              tag.equalsIgnoreCase(TimezoneFragment.TAG) || tag.equalsIgnoreCase(LocationFragment.TAG));
        } else if (id == ViewIds.action_add_details) {
          item.setVisible(tag.equalsIgnoreCase(CalendarFragment.TAG));
          item.setEnabled(calendarsLoaded);
        } else if (id == ViewIds.action_finish) {
          item.setVisible(tag.equalsIgnoreCase(AddDetailsFragment.TAG));
          item.setEnabled(finishEnabled);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }


  @Override
  protected void onStart() {
    super.onStart();
    // Runs on every start, so returning to the activity reselects the remembered calendar.
    loadCalendars();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
}
