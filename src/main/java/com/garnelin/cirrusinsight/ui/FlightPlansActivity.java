/*
 * Hosts the flight plans list and turns taps on its action items into mail, call, to-do, draft,
 * reply and meeting-booking flows, choosing the flow from each item's action type. Screens started
 * for a result report back through onActivityResult, and asynchronous CRM and mail service events
 * arrive through two listener fields whose receivers are registered only between onStart and
 * onStop. The multi-step flows share fields: selectedActionItem, the reply search fields and the
 * calendar fields, which are saved and restored across recreation. Booking a meeting runs as a
 * chain: requestFlightById and OAuth start it, onFlightReceived records the step and calendar, the
 * calendar chooser result calls setFlightData, and onFlightDataSet then shows the auto email
 * warning or creates a draft.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceReceiver;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.ActionItem;
import com.garnelin.cirrusinsight.crm.database.Calendar;
import com.garnelin.cirrusinsight.crm.database.Flight;
import com.garnelin.cirrusinsight.crm.database.Outcome;
import com.garnelin.cirrusinsight.crm.database.Step;
import com.garnelin.cirrusinsight.mail.MailServiceReceiver;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.FolderMessageLink;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.AnalyticsManager;
import unnamed.DateTimePickerDialog;
import unnamed.DateUtils;
import unnamed.FabAnimator;
import unnamed.FlightActions;
import unnamed.LocaleResolver;
import unnamed.MessageDialogFragment;
import unnamed.ObjectNameResolver;
import unnamed.PermissionUtils;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Implements the fragment and dialog callback interfaces so that the list fragment, the
 * draft-creating fragment, the message dialogs and the date/time picker can all report back to
 * this activity.
 */
public class FlightPlansActivity extends NavDrawerActivity implements
        FlightPlansFragment.FlightPlansListener,
        ActionItemsFragment.ActionItemsActionListener,
        FlightPlanErrorsFragment.OnStopFlightListener,
        DateTimePickerDialog.DateTimeListener,
        CreateFlightPlanDraftFragment.OnDraftCreatedListener,
        MessageDialogFragment.DialogButtonListener {
    static {
        // Runs once when the class is loaded, before any instance exists, so vector drawable
        // resources used by the views inflated in onCreate go through the AppCompat path.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private static final String TAG = FlightPlansActivity.class.getSimpleName();

    // Request codes
    private static final int REQUEST_TIME_FILTER = 1005;
    private static final int REQUEST_CALENDAR = 1010;
    private static final int REQUEST_PERMISSION = 1015;
    private static final int REQUEST_OUTCOME = 1025;
    private static final int REQUEST_LOG_CALL = 1030;
    private static final int REQUEST_OAUTH = 1035;

    // Snooze dialog intervals
    private static final long[] snoozeIntervalsMs = {
            900000L, // 15 minutes
            3600000L, // 1 hour
            7200000L, // 2 hours
            14400000L, // 4 hours
            86400000L, // 24 hours
            0L, // Custom date and time
    };

    // State saved to survive config changes
    private static final String savedFlightId = "savedFlightId";
    /**
     * Bundle keys for the fields written in onSaveInstanceState and read back in onCreate; each
     * key must stay unique within the bundle, or one value would overwrite another.
     */
    private static final String savedSnoozeTime = "savedSnoozeTime";
    private static final String savedActionItem = "savedActionItem";
    private static final String savedReplyAccountId = "savedReplyAccountId";
    private static final String savedReplyFolderType = "savedReplyFolderType";
    private static final String savedReplyMessageId = "savedReplyMessageId";
    private static final String savedCalendars = "savedCalendars";
    private static final String savedCalendarId = "savedCalendarId";
    private static final String savedCalendarStepNumber = "savedCalendarStepNumber";

    // Preferences
    private static final String prefKeyLastUsedCalendar = "prefKeyLastUsedCalendar";

    // Flight plans fragment
    private FlightPlansFragment flightPlansFragment;

    // Used to handle responses from the CRM service
    private CrmServiceReceiver crmServiceReceiver;

    // Used to handle events from the mail service
    private MailServiceReceiver mailServiceReceiver;

    // Floating action button
    private FloatingActionButton floatingActionButton;

    /**
     * Locale resolved from the account info; DateUtils uses it to format due dates in the
     * confirmation dialogs, and it stays null when no account info was loaded.
     */
    private Locale userLocale;
    /**
     * Loaded in onCreate and replaced whenever the CRM service reports fresh account info with a
     * success result.
     */
    private AccountInfo accountInfo;
    /**
     * Local mail account whose id matches the account's primary Google id; while it is null, every
     * email, draft and reply flow shows the missing Google id error instead of running.
     */
    private EmailAccount emailAccount;

    /**
     * The action item that a pending dialog or server round trip refers to; it is set before each
     * dialog or request, so that onDialogButtonClick and the CRM callbacks act on the same flight.
     */
    private ActionItem selectedActionItem;
    /**
     * Set when the custom snooze entry is picked and cleared after the picker is shown in
     * onPostResume; it is not saved across recreation.
     */
    private boolean showDateTimeOnResume;
    /**
     * Snooze target in epoch milliseconds, built in two steps: onDateSet fills in the date, then
     * onTimeSet overwrites the hour and minute.
     */
    private long snoozeTime;
    /**
     * Flight being stopped; it is stored before the outcome screen opens and read again when
     * REQUEST_OUTCOME returns.
     */
    private int selectedFlightId;

    /**
     * Account, folder type and message id of a pending remote reply search; a non-null
     * replyMessageId means a search is outstanding, and onSearchCompleted clears it.
     */
    private long replyAccountId;
    private int replyFolderType;
    private String replyMessageId;

    /**
     * Calendars last offered in the chooser, so the index that comes back with REQUEST_CALENDAR
     * maps to the same entry.
     */
    private Calendar[] calendars;
    /**
     * Calendar that getCalendarForFlight picks for the selected flight; findCalendarIndex uses it
     * to preselect a row.
     */
    private String calendarId;
    /**
     * Current step number of the selected flight, as a string, stored by onFlightReceived and sent
     * with the chosen calendar in saveSelectedCalendar.
     */
    private String calendarStepNumber;

    /**
     * Read and cleared only in the REQUEST_PERMISSION branch of onActivityResult.
     */
    private List<Pair<String, String>> pendingReplyHeaders;

    /**
     * Initialize the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer layout supplies the container view that holds the list fragment and the
        // floating action button looked up below.
        setContentView(R.layout.activity_drawer);

        setNavDrawerEnabled(true);
        setTitle(R.string.title_flight_plans);

        // Handle the floating action button
        floatingActionButton = (FloatingActionButton) findViewById(R.id.floating_action_button);
        FabAnimator.hideFabImmediately(floatingActionButton);

        // Restore activity states
        FragmentManager fm = getSupportFragmentManager();
        // Only true when the activity is being recreated; the -1 defaults for the reply fields
        // match the values that mean no pending reply search.
        if (savedInstanceState != null) {
            selectedFlightId = savedInstanceState.getInt(savedFlightId, 0);
            snoozeTime = savedInstanceState.getLong(savedSnoozeTime, 0);
            selectedActionItem = savedInstanceState.getParcelable(savedActionItem);
            replyAccountId = savedInstanceState.getLong(savedReplyAccountId, -1);
            replyFolderType = savedInstanceState.getInt(savedReplyFolderType, -1);
            replyMessageId = savedInstanceState.getString(savedReplyMessageId);

            // Restore calendars
            Parcelable[] parcelableCalendars = savedInstanceState.getParcelableArray(savedCalendars);
            // getParcelableArray returns a Parcelable[], which cannot be cast to Calendar[];
            // Arrays.copyOf builds a new array with the Calendar[] runtime type and throws
            // ArrayStoreException if an element is not a Calendar.
            if (parcelableCalendars != null) {
                calendars = Arrays.copyOf(
                        parcelableCalendars, parcelableCalendars.length, Calendar[].class);
            }

            // Restore other calendar options state
            calendarId = savedInstanceState.getString(savedCalendarId);
            calendarStepNumber = savedInstanceState.getString(savedCalendarStepNumber);

            // Restore fragments
            flightPlansFragment = (FlightPlansFragment) fm.findFragmentById(R.id.container);
        }

        // Create the list of action items
        if (flightPlansFragment == null) {
            // Reached on first creation, or when the container holds no fragment; on recreation
            // the fragment manager has already restored the list fragment, so adding another here
            // would stack a second copy.
            flightPlansFragment = FlightPlansFragment.newInstance();
            fm.beginTransaction().add(R.id.container, flightPlansFragment).commit();
        }

        // When no account info is stored, emailAccount and userLocale stay null, so the
        // email-based actions fall through to showMissingGoogleIdError.
        accountInfo = CrmServiceTask.loadAccountInfo(this);
        if (accountInfo != null) {
            String primaryAccountGoogleId = accountInfo.getGoogleId();

            if (primaryAccountGoogleId != null) {
                DatabaseManager dm = DatabaseManager.getInstance(this);
                emailAccount = dm.getEmailAccount(primaryAccountGoogleId);
            }

            userLocale = LocaleResolver.resolveLocale(accountInfo.getLocale());
        }

        // Restore fragment listeners
        Fragment fragment;

        // Dialogs that survive recreation are found again by the same tags used when showing them,
        // and this new activity instance is set as their listener so their button taps reach
        // onDialogButtonClick.
        fragment = fm.findFragmentByTag("fragmentTagAutoEmailDialog");
        if (fragment != null && fragment instanceof MessageDialogFragment) {
            ((MessageDialogFragment)fragment).setOnButtonListener(this);
        }

        // The picker is reattached as well, so a date or time chosen after a rotation still
        // reaches onDateSet and onTimeSet.
        fragment = fm.findFragmentByTag("DateTimeDialogFragment");
        if (fragment != null && fragment instanceof DateTimePickerDialog) {
            ((DateTimePickerDialog)fragment).setListener(this);
        }

        MessageDialogFragment messageDialog;
        // These tags are the ones handleTimedAction passes when it shows its confirmation dialog.
        messageDialog = (MessageDialogFragment) findFragment("fragmentTagCallDialog");
        if (messageDialog != null) {
            messageDialog.setOnButtonListener(this);
        }

        messageDialog = (MessageDialogFragment) findFragment("fragmentTagToDoDialog");
        if (messageDialog != null) {
            messageDialog.setOnButtonListener(this);
        }
    }

    /**
     * Show any UI that's scheduled to show on resume
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        // The flag is reset right after showing, so the picker appears once per custom snooze
        // selection and not on later resumes.
        if (showDateTimeOnResume) {
            showDateTimeDialog();
            showDateTimeOnResume = false;
        }
    }

    /**
     * Save any state or UI changes before an activity is destroyed
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves everything a multi-step flow needs to finish after recreation: the stop outcome,
        // the snooze date, the reply search and the calendar choice. accountInfo and emailAccount
        // are reloaded in onCreate instead of being saved.
        super.onSaveInstanceState(outState);
        outState.putInt(savedFlightId, selectedFlightId);
        outState.putLong(savedSnoozeTime, snoozeTime);
        outState.putParcelable(savedActionItem, selectedActionItem);
        outState.putLong(savedReplyAccountId, replyAccountId);
        outState.putInt(savedReplyFolderType, replyFolderType);
        outState.putString(savedReplyMessageId, replyMessageId);
        outState.putParcelableArray(savedCalendars, calendars);
        outState.putString(savedCalendarId, calendarId);
        outState.putString(savedCalendarStepNumber, calendarStepNumber);
    }

    /**
     * Register the receivers for handling events
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Receivers are registered here and released in onStop, so service events are handled only
        // while the activity is visible.
        registerMailReceiver();
        registerCrmReceiver();
    }

    /**
     * Unregister the receivers for handling events
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterMailReceiver();
        unregisterCrmReceiver();
    }

    /**
     * Override onBackPressed to make sure that the fragment handles
     * the back press before the activity.
     */
    @Override
    public void onBackPressed() {

        // Let the fragment handle the back press first
        boolean panelHandledIt = false;
        // A true result from the fragment means it consumed the press, and the activity's default
        // back handling is skipped.
        if (flightPlansFragment != null) {
            panelHandledIt = flightPlansFragment.onBackPressed();
        }

        // Allow the activity to handle the back press
        if (!panelHandledIt) {
            super.onBackPressed();
        }
    }

    /**
     * Handle request results as needed
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each case matches the request code that was passed when the corresponding screen was
        // started from this activity.
        switch (requestCode) {
            // With RESULT_OK this shows the success message.
            case REQUEST_LOG_CALL:
                if (resultCode == Activity.RESULT_OK) {
                    showSuccessMessage(getString(R.string.logged_call_to_crm));
                }
                break;

            case REQUEST_OAUTH:
                if (resultCode == Activity.RESULT_OK) {

                    // The returned primary id and platform are only passed to logMessage.
                    if (data != null) {
                        String resultPrimaryId = data
                                .getStringExtra("resultPrimaryId");
                        String resultPlatform = data
                                .getStringExtra("resultPlatform");
                        logMessage("REQUEST_OAUTH: primaryId = " + resultPrimaryId +
                                ", platform = " + resultPlatform);
                    }

                    // calendarStepNumber is non-null only after onFlightReceived found a current
                    // step for the selected flight; only in that case is the logout request sent.
                    if (calendarStepNumber != null) {
                        CrmServiceTask.requestLogout(this);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    logMessage("REQUEST_OAUTH: canceled");
                }
                break;

            case REQUEST_CALENDAR:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra gives -1, which falls into the invalid index branch of
                    // saveSelectedCalendar and is logged there.
                    int selectionIndex = data.getIntExtra("resultSelectionIndex", -1);
                    saveSelectedCalendar(selectionIndex);
                }
                break;

            case REQUEST_OUTCOME:
                if (resultCode == Activity.RESULT_OK) {
                    // The outcome applies to selectedFlightId, which was stored by
                    // onFlightActionRequested and survives recreation through the saved state.
                    final Outcome outcome = data.getParcelableExtra("resultSelectedOutcome");
                    final long startDate = data.getLongExtra("resultSelectedStartDate", 0);
                    final String notes = data.getStringExtra("resultNotes");
                    if (flightPlansFragment != null) {
                        flightPlansFragment.saveOutcome(selectedFlightId, outcome, startDate, notes);
                    }
                }
                break;

            case REQUEST_TIME_FILTER:
                if (resultCode == Activity.RESULT_OK) {
                    // Without the extra, index 0 is used, which selects the first snooze interval.
                    int selectionIndex =
                            data.getIntExtra("resultSelectionIndex", 0);

                    // The returned index points into snoozeIntervalsMs, so that array must keep
                    // the same order as the snooze_options_array strings shown by
                    // showSnoozeOptions; for example, index 1 snoozes by 3600000 ms, and the last
                    // entry, 0, opens the date/time picker.
                    if (selectionIndex >= 0 && selectionIndex < snoozeIntervalsMs.length) {
                        if (flightPlansFragment != null) {
                            // Here the second argument is true and a duration is passed; onTimeSet
                            // passes false together with an absolute time. Showing the picker
                            // waits until onPostResume.
                            if (snoozeIntervalsMs[selectionIndex] > 0) {
                                // Snooze for an interval of time
                                flightPlansFragment.snoozeActionItems(snoozeIntervalsMs[selectionIndex], true);
                            } else {
                                // Show date/time dialog for custom snooze intervals
                                showDateTimeOnResume = true;
                            }
                        }
                    } else {
                        logMessage("invalid filter index = " + selectionIndex);
                    }
                }
                break;

            case REQUEST_PERMISSION:
                // Pending reply headers are dropped only when access was granted and some were
                // waiting.
                if (PermissionUtils.isAccessGranted(resultCode, data) && pendingReplyHeaders != null) {
                    pendingReplyHeaders = null;
                }
                break;
        }
    }

    /**
     * Event received when the user taps on an action item
     */
    @Override
    public void startActionItem(ActionItem actionItem) {
        // A null item or a null action type returns early, before the analytics event, so nothing
        // is recorded for them.
        if (actionItem == null) {
            return;
        }

        final String actionType = actionItem.getActionType();
        if (actionType == null) {
            return;
        }

        // Action types match case-insensitively; draft and bookmeeting_draft share a path, as do
        // reply and bookmeeting_reply, and an unknown type starts nothing.
        if (actionType.equalsIgnoreCase("auto_email")) {
            handleAutoEmailAction(actionItem);
        } else if (actionType.equalsIgnoreCase("call")) {
            handleTimedAction(actionItem, "fragmentTagCallDialog");
        } else if (actionType.equalsIgnoreCase("draft")) {
            openDraftForFlight(actionItem.getFlightId(), actionItem.getDraftId());
        } else if (actionType.equalsIgnoreCase("bookmeeting_draft")) {
            openDraftForFlight(actionItem.getFlightId(), actionItem.getDraftId());
        } else if (actionType.equalsIgnoreCase("manual_email")) {
            startManualEmail(actionItem);
        } else if (actionType.equalsIgnoreCase("bookmeeting_manual_email")) {
            startBookMeetingEmail(actionItem);
        } else if (actionType.equalsIgnoreCase("bookmeeting_auto_email")) {
            startBookMeetingEmail(actionItem);
        } else if (actionType.equalsIgnoreCase("reply")) {
            openReplyForMessage(actionItem.getMessageId(), actionItem.getPersonEmail());
        } else if (actionType.equalsIgnoreCase("bookmeeting_reply")) {
            openReplyForMessage(actionItem.getMessageId(), actionItem.getPersonEmail());
        } else if (actionType.equalsIgnoreCase("todo")) {
            handleTimedAction(actionItem, "fragmentTagToDoDialog");
        }

        // Capture analytics event
        final String actionLabel = FlightActions.getActionItemLabel(this, actionItem);
        if (actionLabel != null) {
            final int actionLateByMinutes = FlightActions.getMinutesUntilDue(actionItem);
            AnalyticsManager.getInstance(this).logActionOpen(actionLabel, actionLateByMinutes);
        }
    }

    /**
     * Event received to open the details of the action item's person.
     */
    @Override
    public void openActionItemDetails(ActionItem actionItem) {
        if (actionItem == null) {
            return;
        }

        final String personId = actionItem.getPersonId();
        // The object name passed to openRecord is derived from the person id by
        // ObjectNameResolver.
        CrmParentActivity.openRecord(this,
                ObjectNameResolver.resolve(personId), personId, actionItem.getPersonName());
    }

    /**
     * Event received when the user taps snooze
     */
    @Override
    public void onDueDateUpdateRequested(String label) {
        showSnoozeOptions(label);
    }

    /**
     * Event received when the user taps the error panel
     */
    @Override
    public void onErrorPanelTapped() {
        logMessage("onActionItemErrorsSelected");
        if (flightPlansFragment != null) {
            flightPlansFragment.showErrors();
        }
    }

    /**
     * Event received when the user stops a flight
     */
    @Override
    public void onFlightActionRequested(int flightId, String action) {
        // Only the "stop" action is handled; the flight id is stored first so the outcome result
        // can be applied to it when REQUEST_OUTCOME returns.
        if ("stop".equalsIgnoreCase(action)) {
            selectedFlightId = flightId;
            FlightPlansOutcomeActivity.startForResult(this, REQUEST_OUTCOME);
        }
    }

    /**
     * Event received when the user taps a dialog button.
     */
    @Override
    public void onDialogButtonClick(DialogFragment dialog, int which) {
        // The dialog is identified by its tag, and only which == 0 triggers work; any other value
        // falls through and does nothing.
        String tag = dialog.getTag();

        if ("fragmentTagAutoEmailDialog".equals(tag)) {
            if (which == 0) {
                createDraftForAction(emailAccount.getId(), selectedActionItem);
            }
        } else if ("fragmentTagCallDialog".equalsIgnoreCase(tag)) {
            if (which == 0) {
                // The call and to-do confirmations are shown only for items due in the future, so
                // confirming moves the flight with "act_now" before its screen opens.
                CrmServiceTask.transitionFlight(
                        this,
                        selectedActionItem.getFlightId(),
                        "act_now"
                );

                FlightPlansCallActivity.startForResult(this, selectedActionItem, REQUEST_LOG_CALL);
            }
        } else if ("fragmentTagToDoDialog".equalsIgnoreCase(tag)) {
            if (which == 0) {
                CrmServiceTask.transitionFlight(
                        this,
                        selectedActionItem.getFlightId(),
                        "act_now"
                );

                FlightPlansToDoActivity.start(this, selectedActionItem);
            }
        }
    }

    /**
     * Accept the user's date selection
     */
    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        // getInstance starts from the current moment, so seconds and milliseconds from now remain
        // in snoozeTime; onTimeSet later overwrites only the hour and minute. The month uses the
        // zero-based Calendar.MONTH convention, the same convention used to seed the picker in
        // showDateTimeDialog.
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.set(java.util.Calendar.YEAR, year);
        calendar.set(java.util.Calendar.MONTH, month);
        calendar.set(java.util.Calendar.DAY_OF_MONTH, dayOfMonth);

        snoozeTime = calendar.getTimeInMillis();
    }

    /**
     * Accept the user's time selection
     */
    @Override
    public void onTimeSet(int hourOfDay, int minute) {
        // Builds on the date stored by onDateSet; for example, picking 9 and 30 gives 09:30 on
        // that date, with seconds taken from when onDateSet ran.
        if (flightPlansFragment != null) {
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTimeInMillis(snoozeTime);
            calendar.set(java.util.Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(java.util.Calendar.MINUTE, minute);

            snoozeTime = calendar.getTimeInMillis();

            // false marks snoozeTime as an absolute time, unlike the duration passed in
            // onActivityResult.
            flightPlansFragment.snoozeActionItems(snoozeTime, false);
        }
    }

    /**
     * A cleared picker leaves snoozeTime unchanged and snoozes nothing.
     */
    @Override
    public void onClear() {
        // Nothing to do
    }

    /**
     * Handles a refresh request
     */
    @Override
    public void refresh() {
        refreshDrawer();
    }

    /**
     * Event received with the selection from the list of Google calendars
     */
    private void saveSelectedCalendar(int selectionIndex) {
        // With no stored list, no chooser was shown by this instance, so the result is ignored.
        if (calendars == null) {
            return;
        }

        if (selectionIndex >= 0 && selectionIndex < calendars.length) {
            // Get the calendar id
            String calendarId = calendars[selectionIndex].getId();

            // Persist latest Google calendar used
            SharedPreferences sp = getSharedPreferences("com.garnelin.cirrusinsight.flightplans.calendar", MODE_PRIVATE);
            // The remembered id becomes the fallback that findCalendarIndex preselects the next
            // time a flight names no calendar.
            sp.edit().putString(prefKeyLastUsedCalendar, calendarId).apply();

            // Continue trying to book meeting event on the server
            Flight.Data flightData = new Flight.Data(calendarId, calendarStepNumber, calendarId);
            // The chosen calendar and the step number from onFlightReceived go to the server for
            // the item chosen in startBookMeetingEmail; onFlightDataSet continues the flow once
            // this call succeeds.
            CrmServiceTask.setFlightData(this, selectedActionItem.getFlightId(), flightData.toString());
        } else {
            logMessage("invalid calendar index = " + selectionIndex);
        }
    }

    /**
     * Shows a dialog box asking the user for confirmation to continue creating an auto email
     */
    private void showAutoEmailWarning(ActionItem actionItem) {
        String dueDate;
        // The due date is formatted with userLocale, which is null when no account info was
        // loaded.
        dueDate = DateUtils.localizeDateTime(userLocale, actionItem.getDueDate());

        MessageDialogFragment dialog = MessageDialogFragment.newButtonDialog(null,
                getString(R.string.flight_warning_auto_email, dueDate),
                getString(R.string.button_okay),
                null,
                getString(R.string.button_cancel));
        dialog.setOnButtonListener(this);
        // The tag ties this dialog to its branch in onDialogButtonClick and to the listener
        // reattached in onCreate.
        dialog.show(getSupportFragmentManager(), "fragmentTagAutoEmailDialog");
    }

    private void showDateTimeDialog() {
        logMessage("openDateTimeDialog");

        // The picker opens at the current local date and time.
        java.util.Calendar defaultDateTime = java.util.Calendar.getInstance();

        final int year = defaultDateTime.get(java.util.Calendar.YEAR);
        final int month = defaultDateTime.get(java.util.Calendar.MONTH);
        final int day = defaultDateTime.get(java.util.Calendar.DAY_OF_MONTH);
        final int hour = defaultDateTime.get(java.util.Calendar.HOUR_OF_DAY);
        final int minute = defaultDateTime.get(java.util.Calendar.MINUTE);

        DateTimePickerDialog dialog =
                DateTimePickerDialog.newInstanceForDateTime(year, month, day, hour, minute);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "DateTimeDialogFragment");
    }

    /**
     * Show the snooze options
     */
    private void showSnoozeOptions(String label) {
        Intent intent = new Intent(this, SimpleOptionsActivity.class);
        intent.putExtra("extraTitle", getString(R.string.title_snooze));
        intent.putExtra("extraHeader", label);

        // The index of the chosen string comes back under REQUEST_TIME_FILTER and selects the
        // entry with the same index in snoozeIntervalsMs.
        String[] options = getResources().getStringArray(R.array.snooze_options_array);
        intent.putExtra("extraStringArray", options);

        startActivityForResult(intent, REQUEST_TIME_FILTER);
    }

    /**
     * Warn the user that the primary Google account is missing
     */
    private void showMissingGoogleIdError() {
        MessageDialogFragment dialog;
        // The message names the expected Google id when one is known, and uses a generic text
        // otherwise.
        if (accountInfo != null && accountInfo.getGoogleId() != null) {
            dialog = MessageDialogFragment.newButtonDialog(null,
                    getString(R.string.error_missing_primary_google_id, accountInfo.getGoogleId()),
                    getString(R.string.button_okay),
                    null,
                    null);
        } else {
            dialog = MessageDialogFragment.newButtonDialog(null,
                    getString(R.string.error_missing_primary_google_id_no_ai),
                    getString(R.string.button_okay),
                    null,
                    null);
        }

        // Shown without a tag and without a listener, so onCreate does not reattach it and its
        // button triggers nothing here.
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * @return the index of the calendar that matches savedCalendarId or the saved preference
     * or -1 if not calendar found
     */
    private int findCalendarIndex(Calendar[] calendars, String calendarId) {
        // A null id falls back to the last calendar saved by saveSelectedCalendar.
        if (calendarId == null) {
            SharedPreferences sp = getSharedPreferences("com.garnelin.cirrusinsight.flightplans.calendar", MODE_PRIVATE);
            calendarId = sp.getString(prefKeyLastUsedCalendar, "");
        }

        // Find the index of the calendar that matches preferences
        if (calendarId != null) {
            // Matching is case-insensitive and the first match wins; for example, ids ["a", "B"]
            // with calendarId "b" return 1, and when nothing matches, -1 is passed on as the
            // chooser's selection index.
            for (int index = 0, size = calendars.length; index < size; index++) {
                if (calendarId.equalsIgnoreCase(calendars[index].getId())) {
                    return index;
                }
            }
        }

        return -1;
    }

    /**
     * Show the list of calendars for booking events
     */
    private void showCalendarOptions(Calendar[] calendars, int selectionIndex) {
        // Stored first so that the index returned with REQUEST_CALENDAR refers to this same array;
        // the summaries below are built in the same order.
        this.calendars = calendars;

        Intent intent = new Intent(this, SimpleOptionsActivity.class);
        intent.putExtra("extraTitle",
                getString(R.string.title_configure_book_meeting));
        intent.putExtra("extraHeader",
                getString(R.string.dialog_configure_book_meeting));
        intent.putExtra("extraSelectionIndex", selectionIndex);
        intent.putExtra("extraCloseOption", 2);

        String[] summaries = new String[calendars.length];
        for (int i = 0; i < calendars.length; i++) {
            summaries[i] = calendars[i].getSummary();
        }
        intent.putExtra("extraStringArray", summaries);

        startActivityForResult(intent, REQUEST_CALENDAR);
    }

    /**
     * Auto emails need the local mail account; the item is remembered so that the OK button of the
     * warning creates its draft.
     */
    private void handleAutoEmailAction(ActionItem selectedItem) {
        if (emailAccount != null) {
            selectedActionItem = selectedItem;
            showAutoEmailWarning(selectedItem);
        } else {
            showMissingGoogleIdError();
        }
    }

    /**
     * A null due date does nothing. When the item is due now or overdue, its screen opens
     * directly; when it is due in the future, a confirmation names the due time, and the tag
     * decides both the screen and, through onDialogButtonClick, the extra "act_now" transition.
     */
    private void handleTimedAction(ActionItem selectedItem, String tag) {
        Date due = FlightActions.getDueDate(selectedItem);
        if (due != null) {
            if (due.getTime() <= System.currentTimeMillis()) {
                if ("fragmentTagCallDialog".equalsIgnoreCase(tag)) {
                    FlightPlansCallActivity.startForResult(this, selectedItem, REQUEST_LOG_CALL);
                } else if ("fragmentTagToDoDialog".equalsIgnoreCase(tag)) {
                    FlightPlansToDoActivity.start(this, selectedItem);
                }
            } else {
                selectedActionItem = selectedItem;

                final String message;
                message = getString(R.string.dialog_action_continue, DateUtils.formatDateTime(userLocale, due));
                MessageDialogFragment dialog = MessageDialogFragment.newButtonDialog(null,
                        message,
                        getString(R.string.button_okay),
                        null,
                        getString(R.string.button_cancel));

                dialog.setOnButtonListener(this);
                dialog.show(getSupportFragmentManager(), tag);
            }
        }
    }

    /**
     * Starts manual email work flow
     */
    private void startManualEmail(ActionItem selectedItem) {
        // The draft is created straight away, without the warning that auto emails get.
        if (emailAccount != null) {
            selectedActionItem = selectedItem;
            createDraftForAction(emailAccount.getId(), selectedItem);
        } else {
            showMissingGoogleIdError();
        }
    }

    /**
     * Starts book a meeting work flow
     */
    private void startBookMeetingEmail(ActionItem selectedItem) {
        // Starts two asynchronous steps: the flight request, whose answer arrives in
        // onFlightReceived, and the OAuth screen, which returns under REQUEST_OAUTH.
        // selectedActionItem lets those callbacks recognise the flight.
        if (emailAccount != null) {
            // Request the flight. Generate a "flight received" event.
            CrmServiceTask.requestFlightById(this, selectedItem.getFlightId());

            // Authorize a Google account to book a meeting.
            OAuthActivity.start(this,
                    "FlightPlans",
                    emailAccount.getEmail(),
                    false,
                    REQUEST_OAUTH);

            selectedActionItem = selectedItem;

        } else {
            showMissingGoogleIdError();
        }
    }

    /**
     * Open a draft for a flight
     */
    private void openDraftForFlight(int flightId, String draftId) {
        // The progress dialog and the headless fragment use the tags that onDraftCreated looks up
        // to dismiss and remove them once the draft is ready.
        if (emailAccount != null) {
            FragmentManager fm = getSupportFragmentManager();

            // Show a progress indicator
            MessageDialogFragment progressDialog =
                    MessageDialogFragment.newProgressDialog(null,
                            getString(R.string.dialog_flight_plan_retrieving_draft));

            progressDialog.show(fm, "fragmentTagCreateDraftDialog");

            // Recreate the draft before opening it
            fm.beginTransaction()
                    .add(CreateFlightPlanDraftFragment.newInstance(
                            emailAccount.getId(),
                            flightId,
                            draftId),
                            "fragmentTagCreateDraft")
                    .commit();
        } else {
            showMissingGoogleIdError();
        }
    }

    private void openReplyForMessage(String messageId, String person) {
        if (emailAccount == null) {
            showMissingGoogleIdError();
            return;
        }

        // Request a lookup of the person's email
        CrmServiceTask.requestEmailLookup(this, new String[]{person});

        // Check if the message is stored locally
        DatabaseManager dm = DatabaseManager.getInstance(this);
        EmailMessage message = dm.getEmailMessage(messageId);

        String replyUid = null;
        int replyFolderType = -1;

        if (message != null) {
            FolderMessageLink link = null;
            // Among this account's links, the loop keeps the first inbox link, or else the first
            // link of any folder type; for example, [sent, archive] picks sent, while [sent,
            // inbox] picks inbox.
            List<FolderMessageLink> links = dm.getFolderMessageLinks(emailAccount.getId(), message);

            if (!links.isEmpty()) {
                for (FolderMessageLink l : links) {
                    if (dm.getFolder(l).getAccount().getId() == emailAccount.getId()) {
                        if (l.getFolderType() == EmailFolder.FOLDER_TYPE_INBOX) {
                            link = l;
                            break;
                        } else if (link == null) {
                            link = l;
                        }
                    }
                }

                if (link != null) {
                    // Open local instance of message, preferring folder type 1
                    replyFolderType = link.getFolderType();
                    replyUid = link.getUid();
                }
            }
        }

        if (replyUid != null) {
            // Open the local instance of the reply message
            Intent intent = new Intent(this, MailActivity.class);
            intent.putExtra(MailActivity.extraAccountId, emailAccount.getId());
            intent.putExtra(MailActivity.extraFolderType, replyFolderType);
            intent.putExtra(MailActivity.extraUid, replyUid);
            intent.putExtra(MailActivity.extraCreateMessageBackstack, false);
            startActivity(intent);
        } else {
            // Start an asynchronous query for the reply message on the server
            replyAccountId = emailAccount.getId();
            replyMessageId = messageId;

            // Folder type 5 is searched when the account has such a folder, otherwise type 1; the
            // result lands in the field so that onSearchCompleted reads the uid from the same
            // folder.
            this.replyFolderType =  dm.getFolder(
                    emailAccount.getId(), 5) != null ?
                    5 :
                    1;

            // Completion arrives in mailServiceListener, which acts only when the account id
            // matches replyAccountId while replyMessageId is still set.
            MailTask.searchRemoteMessages(this,
                    replyAccountId,
                    this.replyFolderType,
                    2,
                    person,
                    20);

            // Show a progress indicator
            MessageDialogFragment dialog =
                    MessageDialogFragment.newProgressDialog(null,
                            getString(R.string.dialog_reply_loading));

            dialog.show(getSupportFragmentManager(), "fragmentTagSearchReplyDialog");
        }
    }

    /**
     * Handle the event that a draft was created for a flight
     */
    @Override
    public void onDraftCreated(boolean success, long accountId, int flightId, String draftId, String draftMessageId, String draftUid) {
        FragmentManager fm = getSupportFragmentManager();

        // Make sure the progress dialog is closed
        Fragment dialog = fm.findFragmentByTag("fragmentTagCreateDraftDialog");
        // The progress dialog is dismissed whether or not the draft was created.
        if (dialog != null && dialog instanceof MessageDialogFragment) {
            ((MessageDialogFragment)dialog).dismiss();
        }

        // Remove the fragment that processed the request
        Fragment fragment = fm.findFragmentByTag("fragmentTagCreateDraft");
        // Removes the headless fragment added by openDraftForFlight or createDraftForAction under
        // the same tag.
        fm.beginTransaction().remove(fragment).commit();

        // Open the draft in the composer if the draft was created successfully
        if (success) {
            Intent intent = new Intent(this, MessageComposeActivity.class);
            intent.putExtra("extraAccountId", accountId);
            intent.putExtra("extraType", 5);
            intent.putExtra("extraMessageUid", draftUid);
            startActivity(intent);
        } else {
            showErrorMessage(getString(R.string.error_recreating_draft));
        }
    }

    /**
     * Register to mail service events
     */
    private void registerMailReceiver() {
        // Only mail service completion broadcasts are delivered; a new receiver is created on each
        // start, and onStop unregisters that same instance.
        final IntentFilter filter = new IntentFilter("intent.action.MAIL_SERVICE_COMPLETED");

        mailServiceReceiver = new MailServiceReceiver(mailServiceListener);
        LocalBroadcastManager.getInstance(this).registerReceiver(mailServiceReceiver, filter);
    }

    /**
     * Unregister to mail service events
     */
    private void unregisterMailReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mailServiceReceiver);
    }

    /**
     * Handle events for the mail service
     */
    private final MailServiceReceiver.MailServiceCallback mailServiceListener = new MailServiceReceiver.NoOpMailServiceCallback() {
        @Override
        public void onSearchCompleted(int result, long accountId, int messageCount, int queryType, String queryString) {
            // Acts only on the pending reply search started by openReplyForMessage; a result of 0
            // means the messages are now stored locally, so the uid is looked up in the same
            // account and folder.
            if (replyAccountId == accountId && replyMessageId != null) {
                if (result == 0) {
                    // Open the local instance of the reply message
                    String replyUid = DatabaseManager.getInstance(FlightPlansActivity.this)
                            .getUid(replyAccountId, replyFolderType, replyMessageId);

                    if (replyUid != null) {
                        Intent intent = new Intent(FlightPlansActivity.this, MailActivity.class);
                        intent.putExtra(MailActivity.extraAccountId, replyAccountId);
                        intent.putExtra(MailActivity.extraFolderType, replyFolderType);
                        intent.putExtra(MailActivity.extraUid, replyUid);
                        intent.putExtra(MailActivity.extraCreateMessageBackstack, false);
                        startActivity(intent);
                    } else {
                        showErrorMessage(getString(R.string.alert_unable_to_find_message));
                    }
                } else {
                    showErrorMessage(getString(R.string.alert_unable_to_find_message));
                }

                // The progress dialog is closed on both success and failure.
                Fragment dialog = getSupportFragmentManager().findFragmentByTag("fragmentTagSearchReplyDialog");
                if (dialog != null && dialog instanceof MessageDialogFragment) {
                    ((MessageDialogFragment)dialog).dismiss();
                }

                // Clearing the id makes later search completions for this account be ignored until
                // a new reply search starts.
                replyMessageId = null;
            }
        }
    };


    /**
     * Register the CRM service listener
     */
    private void registerCrmReceiver() {
        crmServiceReceiver = new CrmServiceReceiver(crmServiceListener);
        CrmHelper.registerReceiver(this, crmServiceReceiver);
    }

    /**
     * Unregister the CRM service listener
     */
    private void unregisterCrmReceiver() {
        CrmHelper.unregisterReceiver(this, crmServiceReceiver);
    }

    /**
     * Handle events for the CRM service.
     */
    private final CrmHelper.CrmEventListener crmServiceListener = new CrmHelper.CrmEventAdapter() {
        @Override
        public void onFlightStatusUpdated(
                int result,
                int flightId,
                String transition,
                Flight updatedFlight) {
            // Only the "sent" transition produces a message; a result of -1, the same value as
            // Activity.RESULT_OK, marks success in each of these callbacks.
            if (transition.equals("sent")) {
                if (result == -1 && updatedFlight != null) {
                    String message = FlightActions.getFlightStatusMessage(
                            FlightPlansActivity.this,
                            updatedFlight
                    );

                    showSuccessMessage(message);

                } else {
                    showErrorMessage(getString(R.string.dialog_flight_transition_failure));
                }
            }
        }

        @Override
        public void onAccountInfoReceived(int result, AccountInfo accountInfo) {
            // Only accountInfo is replaced; emailAccount and userLocale keep the values set in
            // onCreate.
            if (result == -1 && accountInfo != null) {
                FlightPlansActivity.this.accountInfo = accountInfo;
            }
        }

        @Override
        public void onCalendarsReceived(int result, List<Calendar> calendarList) {
            if (result == -1 && calendarList != null) {
                // The list becomes an array so the same order is used for the chooser rows and for
                // mapping the returned index back.
                Calendar[] calendars = calendarList.toArray(new Calendar[calendarList.size()]);
                int selectionIndex = findCalendarIndex(calendars, calendarId);
                showCalendarOptions(calendars, selectionIndex);
            }
        }

        @Override
        public void onFlightDataSet(int result, int flightId) {
            // Continues a book-meeting flow after saveSelectedCalendar's setFlightData succeeded,
            // but only for the flight of the current item.
            if (result == -1 &&
                    selectedActionItem != null &&
                    flightId == selectedActionItem.getFlightId()) {

                final String actionType = selectedActionItem.getActionType();
                if (actionType != null) {

                    if (actionType.equalsIgnoreCase("bookmeeting_auto_email")) {
                        showAutoEmailWarning(selectedActionItem);
                    } else if (actionType.equalsIgnoreCase("bookmeeting_manual_email")) {
                        // Manual book-meeting emails go straight to a draft, while auto ones first
                        // show the warning, whose OK button creates the draft.
                        createDraftForAction(emailAccount.getId(), selectedActionItem);
                    }
                }
            }
        }

        @Override
        public void onFlightReceived(int result, Flight flight) {
            // Answers the request made in startBookMeetingEmail; a flight with no current step
            // leaves calendarStepNumber and calendarId unchanged.
            if (result == -1 && flight != null &&
                    selectedActionItem != null &&
                    selectedActionItem.getFlightId() == flight.getFlightId()) {

                Step step = flight.getStep();
                if (step != null) {
                    calendarStepNumber = String.valueOf(step.getStepNumber());

                    // Get the calendar for this flight, if any
                    calendarId = getCalendarForFlight(flight);
                }
            }
        }
    };

    /**
     * Create a draft for an action item
     */
    private void createDraftForAction(long emailAccountId, ActionItem actionItem) {
        // Uses the same two tags as openDraftForFlight, so onDraftCreated closes both flows in the
        // same way; no draft id is passed, so a new draft is generated.
        FragmentManager fm = getSupportFragmentManager();

        // Show a progress indicator
        MessageDialogFragment progressDialog =
                MessageDialogFragment.newProgressDialog(null,
                        getString(R.string.dialog_flight_plan_retrieving_draft));

        progressDialog.show(fm, "fragmentTagCreateDraftDialog");

        // Launch fragment to generate draft
        fm.beginTransaction()
                .add(CreateFlightPlanDraftFragment.newInstance(
                        emailAccountId,
                        actionItem.getFlightId(),
                        null,
                        false),
                        "fragmentTagCreateDraft").commit();
    }

    /**
     * Returns the step-specific calendar when the flight data names a calendar step equal to the
     * current step, otherwise the default calendar, and null without a flight or flight data. For
     * example, stepNumber "3" with current step 3 gives getCalendar(), while current step 2 gives
     * the default; a non-numeric stepNumber makes Integer.valueOf throw NumberFormatException.
     */
    public String getCalendarForFlight(Flight flight) {
        if (flight != null) {
            Flight.Data flightData = flight.getFlightData();
            if (flightData != null) {
                String defaultCalendar = flightData.getDefaultCalendar();
                String stepNumber = flightData.getCalendarStepNumber();
                if (stepNumber != null) {
                    int calendarStepNumber = Integer.valueOf(stepNumber);
                    Step currentStep = flight.getStep();
                    if (currentStep != null &&
                            currentStep.getStepNumber() == calendarStepNumber) {
                        return flightData.getCalendar();
                    }
                }

                return defaultCalendar;
            }
        }

        return null;
    }

    private static void logMessage(String message) {
    }
}
