package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.FlightPlan;
import com.garnelin.cirrusinsight.crm.database.Outcome;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.crm.database.Step;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.DateTimePickerDialog;
import unnamed.DateUtils;
import unnamed.FlightActions;
import unnamed.FlightPlanAdapter;
import unnamed.LocaleResolver;
import unnamed.MessageDialogFragment;

/**
 * Fragment used to display the steps in the flight plan.
 */
public class FlightPlanOverviewFragment extends CrmErrorFragment
    implements View.OnClickListener, DateTimePickerDialog.DateTimeListener,
        FlightPlanAdapter.ItemActionListener {

  /**
   * Tag used when this fragment is added to or looked up in a fragment manager.
   */
  public static final String TAG = FlightPlanOverviewFragment.class.getSimpleName();

  /** Callback interface used by the owning activity to handle events from this fragment. */
  public interface FlightPlanOverviewListener {
    /** Invoked to handle when a particular step in the flight plan is selected. */
    void onStepChosen(@NonNull Step step);
    /** Invoked to handle when the current recipient (target of the flight plan) is selected. */
    void onRecipientClicked();
    /** Invoked to handle when the current record (target of the flight plan) is selected. */
    void onRecordClicked();
    /** Invoked to handle when the flight plan outcome is selected. */
    void onOutcomeChosen(@NonNull Outcome outcome);
  }

  private FlightPlanOverviewListener listener;

  protected FlightPlanAdapter adapter;
  private FlightPlan flightPlan;
  private Locale locale;

  protected TextView startDateText;
  protected TextView startTimeText;
  protected RecyclerView planRecyclerView;
  protected View loadingView;
  protected TextView recipientText;
  protected TextView recordLabelText;
  protected TextView recordNameText;

  private boolean datePickerEnabled;
  private boolean atsFieldsEnabled;
  private boolean changeRecipientEnabled;
  private String personId;
  private String personName;
  private String recordLabel;
  private String recordName;
  private String whatId;
  private int flightPlanId;
  private long startDateMillis;

  /**
   * Called once during fragment creation.
   *
   * @param savedInstanceState  Previous fragment state, if any.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    logDebug("onCreate");
    Bundle args = getArguments();
    // getArguments() must be non-null, so the fragment has to be built through newInstance or
    // newInstanceFromPlan.
    personId = args.getString("personId");
    whatId = args.getString("whatId");
    if (savedInstanceState != null) {
      personId = savedInstanceState.getString("savedPersonId");
      if (savedInstanceState.containsKey("savedWhatId")) {
        whatId = savedInstanceState.getString("savedWhatId");
      }
      personName = savedInstanceState.getString("savedPersonName");
      recordLabel = savedInstanceState.getString("savedRecordLabel");
      recordName = savedInstanceState.getString("savedRecordName");
    }
    flightPlan = args.getParcelable("flightPlan");
    atsFieldsEnabled = args.getBoolean("atsFieldsEnabled");
    changeRecipientEnabled = args.getBoolean("changeRecipientEnabled");
    // A plan passed as an argument takes precedence; its id replaces "flightPlanId", which
    // newInstanceFromPlan never stores. If neither is present the id is 0.
    if (flightPlan != null) {
      flightPlanId = flightPlan.getId();
    } else {
      flightPlanId = args.getInt("flightPlanId", 0);
    }
    datePickerEnabled = args.getBoolean("datePickerEnabled", false);
    // With the picker disabled, startDateMillis stays 0 and updateStartDateDisplay does nothing,
    // because the start date views are never built.
    if (datePickerEnabled) {
      startDateMillis = defaultStartMillis(savedInstanceState);
    }
    adapter = new FlightPlanAdapter(getContext());
    AccountInfo accountInfo = CrmDatabaseManager.getInstance(getContext()).getAccountInfo();
    // Falls back to Locale.US when no account info is stored yet. The adapter and the date and
    // time formatting both use this locale.
    locale = accountInfo != null ?
        LocaleResolver.resolveLocale(accountInfo.getLocale())
        : Locale.US;
    adapter.setLocale(locale);
    adapter.setListener(this);
    // A picker dialog left open across a configuration change is re-created without its listener,
    // so it is re-attached here. The tag must match the one passed to show() in
    // openDateTimePicker.
    FragmentManager fragmentManager = getFragmentManager();
    Fragment dateTimeDialog = fragmentManager.findFragmentByTag("DateTimeDialogFragment");
    if (dateTimeDialog != null && dateTimeDialog instanceof DateTimePickerDialog) {
      ((DateTimePickerDialog) dateTimeDialog).setListener(this);
    }
    // Names come back asynchronously through onRecordReceived, which matches each record by id
    // against personId or whatId.
    if (atsFieldsEnabled) {
      if (personId != null) {
        CrmServiceTask.requestRecordDetails(getContext(), personId);
      }
      if (whatId != null) {
        CrmServiceTask.requestRecordDetails(getContext(), whatId);
      }
    }
  }

  /**
   * Called once during view creation.
   *
   * @param inflater            Inflates views.
   * @param container           Container for this view.
   * @param savedInstanceState  Previous fragment state, if any.
   * @return The new view.
   */
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    logDebug("onCreateView");
    View root = inflater.inflate(R.layout.fragment_flight_plan_overview, container, false);
    // The header has to be built before anything touches recipientText, recordLabelText,
    // recordNameText, startDateText or startTimeText, because buildHeaderView assigns them.
    View header = buildHeaderView();
    adapter.setHeader(header);
    planRecyclerView = root.findViewById(R.id.flightPlanRecyclerView);
    planRecyclerView.setHasFixedSize(false);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    planRecyclerView.setLayoutManager(layoutManager);
    planRecyclerView.setAdapter(adapter);
    loadingView = root.findViewById(R.id.spinner);
    // After a restore, the saved items are used and nothing is fetched. The adapter is created in
    // onCreate, so if the view is re-created on the same instance it still holds its steps, and
    // the emptiness check prevents a second request.
    if (savedInstanceState != null) {
      restoreAdapter(savedInstanceState.getParcelableArray("savedAdapterItems"));
    } else if (adapter.isEmpty()) {
      requestFlightPlan();
    }
    return root;
  }

  /**
   * Called when the fragment starts.
   */
  @Override
  public void onStart() {
    super.onStart();
    logDebug("onStart");
    // Runs on every start so the date and time text reflect any change made while the view was
    // gone. A value of 0 shows blank text.
    updateStartDateDisplay(startDateMillis);
    if (flightPlan != null) {
      setTitle(flightPlan.getName());
    }
  }

  /**
   * Called when the fragment is destroyed.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    logDebug("onDestroy");
  }

  /**
   * Called when the fragment stops.
   */
  @Override
  public void onStop() {
    super.onStop();
    logDebug("onStop");
  }

  /**
   * Called once during fragment attach.
   *
   * @param context Fragment context.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // The host activity must implement FlightPlanOverviewListener. The cast failure is rethrown
      // with a message naming the interface.
      listener = (FlightPlanOverviewListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement " +
          FlightPlanOverviewListener.class.getSimpleName());
    }
  }

  /**
   * Stores the current fragment display and data in the specified bundle for state restoration.
   *
   * @param outState Bundle that will receive the saved state.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    logDebug("onSaveInstanceState");
    if (adapter != null) {
      outState.putParcelableArray("savedAdapterItems", adapter.toParcelables());
    }
    // A cleared date is saved as 0 and restored as 0 by defaultStartMillis, which only substitutes
    // a default for negative values. A cleared start date therefore stays cleared.
    outState.putLong("savedStartTime", startDateMillis);
    outState.putString("savedPersonId", personId);
    outState.putString("savedWhatId", whatId);
    outState.putString("savedPersonName", personName);
    outState.putString("savedRecordLabel", recordLabel);
    outState.putString("savedRecordName", recordName);
  }

  /**
   * Invoked when a date is chosen in the date picker dialog.
   *
   * @param year  Chosen year.
   * @param month Chosen month (0-based).
   * @param day   Chosen day of month.
   */
  @Override
  public void onDateSet(int year, int month, int day) {
    // Only the date fields change; the hour, minute, second and millisecond of the previous value
    // are kept. If the value was 0 (cleared), those come from instant 0 in the default time zone.
    Calendar currentDate = Calendar.getInstance();
    currentDate.setTimeInMillis(startDateMillis);
    currentDate.set(Calendar.YEAR, year);
    // The month is 0-based, the same convention Calendar.MONTH uses, so it is set as is.
    currentDate.set(Calendar.MONTH, month);
    currentDate.set(Calendar.DAY_OF_MONTH, day);
    startDateMillis = currentDate.getTimeInMillis();
    updateStartDateDisplay(startDateMillis);
  }

  /**
   * Invoked when a time is chosen in the time picker dialog.
   *
   * @param hour    Chosen hours.
   * @param minute  Chosen minutes.
   */
  @Override
  public void onTimeSet(int hour, int minute) {
    // Only the hour and minute change, so the date and any leftover seconds and milliseconds are
    // kept.
    Calendar currentDate = Calendar.getInstance();
    currentDate.setTimeInMillis(startDateMillis);
    currentDate.set(Calendar.HOUR_OF_DAY, hour);
    currentDate.set(Calendar.MINUTE, minute);
    startDateMillis = currentDate.getTimeInMillis();
    updateStartDateDisplay(startDateMillis);
  }

  /**
   * Invoked when the "Clear" button is clicked in a date picker dialog.
   */
  @Override
  public void onClear() {
    // 0 is the "no start date" value. Displays show blank text for it, and the picker opens at the
    // current time instead.
    startDateMillis = 0;
    updateStartDateDisplay(startDateMillis);
  }

  /**
   * Returns the currently selected flight-plan start date.
   *
   * @return Start date in milliseconds.
   */
  public long getStartDateMillis() {
    return startDateMillis;
  }

  /**
   * Returns the flight plan step with the specified number, or null if not found.
   *
   * @param stepNumber  Number of the step to search for.
   * @return The step with the specified number, or null if not found.
   */
  @Nullable
  public Step getStep(int stepNumber) {
    return adapter != null ? adapter.findStepByNumber(stepNumber) : null;
  }

  /**
   * Sets the name of the person that the flight plan is targeting.
   *
   * @param person  Target person.
   */
  public void setPerson(@NonNull Person person) {
    // Does nothing when the same person is chosen again. A new person resets the record to none,
    // and for a "lead" the record label becomes the custom-fields label. Requires the ATS header,
    // since recipientText is only assigned there.
    if (!person.getRecordId().equals(personId)) {
      personId = person.getRecordId();
      personName = person.getName();
      recipientText.setText(personName);
      boolean leadRecord = person.getRecordType().equals("lead");
      if (leadRecord) {
        setRecord(null, null, getString(R.string.label_custom_fields));
      } else {
        setRecord(null, null, null);
      }
    }
  }

  /**
   * Invoked by the owning activity to update the display and stored data to reflect the
   * specified record label and name.
   *
   * @param recordId    Record id.
   * @param recordName  Record name displayed.
   * @param recordLabel Record label displayed.
   */
  public void setRecord(@Nullable String recordId, @Nullable String recordName,
                        @Nullable String recordLabel) {
    // A null label falls back to the generic record label. The id replaces whatId, so a later
    // onRecordReceived for the new record updates these views.
    if (recordLabel == null) {
      recordLabel = getString(R.string.label_record);
    }
    whatId = recordId;
    this.recordLabel = recordLabel;
    this.recordName = recordName;
    recordLabelText.setText(recordLabel);
    recordNameText.setText(recordName);
  }

  /**
   * Invoked when the steps of a flight plan are received.
   *
   * @param status        Request status.
   * @param flightPlanId  Flight plan id.
   * @param steps         Returned steps in the requested flight plan, if successful.
   */
  @Override
  public void onStepsReceived(int status, int flightPlanId, String recordId,
                              String whatId, List<Step> steps) {
    if (canShowError(status)) {
      // Only the response to requestFlightPlan is accepted: the same plan id with no person or
      // what id. Responses for other plans or records are ignored and leave the loading state as
      // it was.
      if (this.flightPlanId == flightPlanId && recordId == null && whatId == null) {
        adapter.addSteps(steps);
        // When the plan object is not known yet, loading stays visible and the plan is fetched.
        // onFlightPlanReceived then hides the spinner and applies the default outcome.
        if (flightPlan != null) {
          applyDefaultOutcome(flightPlan);
          setLoading(false);
        } else {
          CrmServiceTask.requestFlightPlan(getContext(), this.flightPlanId);
        }
      }

    } else {
      // A rejected status only hides the spinner; the adapter keeps whatever it had.
      setLoading(false);
    }
  }

  /**
   * Invoked when the flight plan requested by this fragment is received.
   *
   * @param status      Request status;
   * @param flightPlan  Matching flight plan, if successful.
   */
  @Override
  public void onFlightPlanReceived(int status, FlightPlan flightPlan) {
    // The spinner is hidden whatever the status, so a failed plan request does not leave the
    // screen loading.
    setLoading(false);
    logDebug("onFlightPlansReceived: status = " + status);
    if (canShowError(status) && flightPlan != null) {
      logDebug("flightPlan = " + flightPlan.toString());
      this.flightPlan = flightPlan;
      applyDefaultOutcome(flightPlan);
    }
  }

  /**
   * Invoked when a record for this flight plan is received and stores the returned data if the
   * record is a person or what.
   *
   * @param status  Request status;
   * @param record  Returned record.
   */
  @Override
  public void onRecordReceived(int status, Record record) {
    if (canShowError(status) && record != null) {
      String recordId = record.getRecordId();
      // The person id is checked first. A record whose id equals both personId and whatId
      // therefore only updates the recipient.
      if (recordId.equals(personId)) {
        personName = record.getFieldValue("Name");
        recipientText.setText(personName);
        if (record.getType().equals("lead")) {
          recordLabel = getString(R.string.label_custom_fields);
          recordLabelText.setText(recordLabel);
        }
      } else if (recordId.equals(whatId)) {
        recordLabel = record.getLabel();
        recordName = record.getFieldValue("Name");
        recordLabelText.setText(recordLabel);
        recordNameText.setText(recordName);
      }
    }
  }

  /**
   * Invoked when a step is clicked.
   *
   * @param step  Clicked step.
   */
  @Override
  public void onStepClicked(Step step) {
    // A null step and a step type FlightActions does not support both show the same dialog instead
    // of reaching the listener.
    if (step == null || !FlightActions.isSupportedStepType(step.getType())) {
      showUnsupportedStepDialog();
    } else {
      listener.onStepChosen(step);
    }
  }

  /**
   * Invoked when an outcome is clicked.
   *
   * @param outcome Clicked outcome.
   */
  @Override
  public void onOutcomeClicked(Outcome outcome) {
    listener.onOutcomeChosen(outcome);
  }

  /**
   * Invoked when a view is clicked.
   *
   * @param view  Clicked view.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.recipient:
        listener.onRecipientClicked();
        break;
      case R.id.record:
        listener.onRecordClicked();
        break;
      case R.id.sectionFieldDateText:
        // Picker type 3 opens date and time; any other value (1 here) opens time only.
        openDateTimePicker(startDateMillis, 3);
        break;
      case R.id.sectionFieldTimeText:
        openDateTimePicker(startDateMillis, 1);
        break;
      default:
        break;
    }
  }

  /**
   * Applies the outcome marked as default in the specified flight plan to the adapter, if any.
   *
   * @param flightPlan  Flight plan to search for default outcome.
   */
  private void applyDefaultOutcome(FlightPlan flightPlan) {
    adapter.addOutcome(flightPlan.getDefaultOutcome());
  }

  /**
   * Shows or hides the loading indicator.
   *
   * @param loading True to show the loading indicator, false to hide it.
   */
  private void setLoading(boolean loading) {
    if (loading) {
      planRecyclerView.setVisibility(View.GONE);
      loadingView.setVisibility(View.VISIBLE);
    } else {
      planRecyclerView.setVisibility(View.VISIBLE);
      loadingView.setVisibility(View.GONE);
    }
  }

  /**
   * Restores the adapter with the specified array of parcelable data.
   *
   * @param adapterItems  Data to render in the adapter.
   */
  private void restoreAdapter(Parcelable[] adapterItems) {
    logDebug("restoreAdapter: adapterItems = " + adapterItems.length);
    adapter.restoreItems(adapterItems);
  }

  /**
   * Opens the date time picker with the specified date/time and picker type.
   *
   * @param millis  Date/time to preselect.
   * @param picker  Type of the picker (3 for date and time, otherwise time only).
   */
  private void openDateTimePicker(long millis, int picker) {
    logDebug("openDateTimePickerDialog");
    Calendar cal = Calendar.getInstance();
    // A value of 0 or less (cleared or never set) preselects the current date and time.
    if (millis > 0) {
      cal.setTimeInMillis(millis);
    }
    int year = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH);
    int day = cal.get(Calendar.DAY_OF_MONTH);
    int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
    int minute = cal.get(Calendar.MINUTE);
    DateTimePickerDialog dialog = picker == 3
        ? DateTimePickerDialog.newInstanceForDateTime(year, month, day, hourOfDay, minute)
        : DateTimePickerDialog.newInstanceForTime(hourOfDay, minute);
    dialog.setListener(this);
    // This tag is the one onCreate searches for to re-attach the listener after re-creation.
    dialog.show(getFragmentManager(), "DateTimeDialogFragment");
  }

  /** Shows an error dialog indicating that the specified step is not supported. */
  private void showUnsupportedStepDialog() {
    MessageDialogFragment.newButtonDialog(
        getString(R.string.dialog_title_unsupported_step),
        getString(R.string.dialog_message_unsupported_step),
        getString(R.string.button_okay), null, null
    ).show(getFragmentManager(), "unsupportedStepDialog");
  }

  /**
   * Builds and returns an adapter header view containing all static non-step content
   * about the flight plan overview.
   *
   * @return Built header view.
   */
  private View buildHeaderView() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    // Inflated without a parent because the adapter owns where the header goes.
    View root = inflater.inflate(R.layout.flight_plan_overview_header, null);
    // Without ATS fields, recipientText, recordLabelText and recordNameText stay null. setPerson,
    // setRecord and onRecordReceived would then fail if called.
    if (atsFieldsEnabled) {
      root.findViewById(R.id.atsInfoHeader).setVisibility(View.VISIBLE);
      View recipient = setupSettingFieldNoText(root, R.id.recipient, R.string.label_recipient, true);
      recipient.setVisibility(View.VISIBLE);
      // The recipient row is clickable only when changing the recipient is allowed; the record row
      // is always clickable.
      if (changeRecipientEnabled) {
        recipient.setOnClickListener(this);
      }
      recipientText = recipient.findViewById(R.id.sectionFieldEditText);
      View record = setupSettingFieldNoText(root, R.id.record, R.string.label_record, false);
      record.setVisibility(View.VISIBLE);
      record.setOnClickListener(this);
      recordLabelText = record.findViewById(R.id.sectionFieldLabelText);
      recordNameText = record.findViewById(R.id.sectionFieldEditText);
      // Values received before this view existed, or kept from an earlier view of the same
      // instance, are shown again.
      if (personName != null) {
        recipientText.setText(personName);
      }
      if (recordLabel != null) {
        recordLabelText.setText(recordLabel);
      }
      if (recordName != null) {
        recordNameText.setText(recordName);
      }
    }
    if (datePickerEnabled) {
      View startTimeSection = setupSettingFieldNoText(root, R.id.startTime, R.string.flight_plan_start_time, true);
      startTimeSection.setVisibility(View.VISIBLE);
      startDateText = startTimeSection.findViewById(R.id.sectionFieldDateText);
      startDateText.setOnClickListener(this);
      startTimeText = startTimeSection.findViewById(R.id.sectionFieldTimeText);
      startTimeText.setOnClickListener(this);
      root.findViewById(R.id.startTimeHeader).setVisibility(View.VISIBLE);
    }
    // The divider appears only when at least one optional section is visible.
    if (atsFieldsEnabled || datePickerEnabled) {
      root.findViewById(R.id.headerDivider).setVisibility(View.VISIBLE);
    }
    return root;
  }

  private long defaultStartMillis(Bundle savedState) {
    // -1 marks "nothing saved"; a saved 0 (cleared) is kept.
    long savedStartTime = -1;
    if (savedState != null) {
      savedStartTime = savedState.getLong("savedStartTime", -1);
    }
    if (savedStartTime < 0) {
      // The default start is five minutes from now: 5 × 60 × 1000 = 300,000 ms added to the
      // current time.
      return Calendar.getInstance().getTime().getTime() + (5 * 60 * 1000);
    } else {
      return savedStartTime;
    }
  }

  private void updateStartDateDisplay(long startDateMillis) {
    if (datePickerEnabled) {
      if (startDateMillis > 0) {
        Date date = new Date(startDateMillis);
        startDateText.setText(DateUtils.formatDate(locale, date));
        startTimeText.setText(DateUtils.formatTime(locale, date));
      } else {
        startDateText.setText("");
        startTimeText.setText("");
      }
    }
  }

  private void requestFlightPlan() {
    // The null person and what ids are what onStepsReceived checks to recognise this response.
    CrmServiceTask.requestFlightPlanStart(getContext(), flightPlanId, null, null);
    setLoading(true);
  }


  /**
   * Builds and returns an instance of FlightPlanOverviewFragment for the specified arguments.
   * Application code should use this instead of the constructor.
   *
   * @param flightPlanId                The id of the flight plan for which steps should be
   *                                    retrieved.
   * @param personId                    The id of the target person of the flight plan.
   * @param whatId                      The id of the target custom object or opportunity of the
   *                                    flight plan.
   * @param shouldHandleDatetimeChanges Indicates if datetime should be handled by date and time
   *                                    pickers or not.
   * @return A new instance of FlightPlanOverviewFragment.
   */
  public static FlightPlanOverviewFragment newInstance(int flightPlanId, String personId,
                                                       String whatId,
                                                       boolean shouldHandleDatetimeChanges,
                                                       boolean atsFieldsEnabled,
                                                       boolean changeRecipientEnabled) {
    FlightPlanOverviewFragment fragment = new FlightPlanOverviewFragment();
    Bundle args = new Bundle();
    args.putInt("flightPlanId", flightPlanId);
    args.putString("personId", personId);
    args.putString("whatId", whatId);
    args.putBoolean("datePickerEnabled", shouldHandleDatetimeChanges);
    args.putBoolean("atsFieldsEnabled", atsFieldsEnabled);
    args.putBoolean("changeRecipientEnabled", changeRecipientEnabled);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Builds and returns an instance of FlightPlanOverviewFragment for the specified arguments.
   * Application code should use this instead of the constructor.
   *
   * @param flightPlan                  The flight plan details object.
   * @param personId                    The id of the target person of the flight plan.
   * @param whatId                      The id of the target custom object or opportunity of the
   *                                    flight plan.
   * @param shouldHandleDatetimeChanges Indicates if datetime should be handled by date and time
   *                                    pickers or not.
   * @return A new instance of FlightPlanOverviewFragment.
   */
  public static FlightPlanOverviewFragment newInstanceFromPlan(FlightPlan flightPlan,
                                                               String personId, String whatId,
                                                               boolean shouldHandleDatetimeChanges,
                                                               boolean atsFieldsEnabled,
                                                               boolean changeRecipientEnabled) {
    FlightPlanOverviewFragment fragment = new FlightPlanOverviewFragment();
    Bundle args = new Bundle();
    args.putParcelable("flightPlan", flightPlan);
    args.putString("personId", personId);
    args.putString("whatId", whatId);
    args.putBoolean("datePickerEnabled", shouldHandleDatetimeChanges);
    args.putBoolean("atsFieldsEnabled", atsFieldsEnabled);
    args.putBoolean("changeRecipientEnabled", changeRecipientEnabled);
    fragment.setArguments(args);
    return fragment;
  }

  /** Debug logging hook; intentionally does nothing. */
  static private void logDebug(String msg) { }
}
