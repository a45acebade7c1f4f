/*
 * Shows a confirmation screen for a CRM outcome rebuilt from JSON: the outcome label with a tinted
 * thumbs-up or thumbs-down icon, an optional flight plan panel with a switch and a start date and
 * time, and a notes field. The shared field startDateMillis holds the chosen start, with 0 meaning
 * unset. It is changed by the picker callbacks onDateSet and onTimeSet, by onClear and by
 * switching the plan off, and each change is rendered through showStartDate using the resolved
 * locale. onCreate must parse the outcome and resolve the locale before onCreateView binds the
 * views. The host reads the results through getNotes and getStartDateMillis.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Outcome;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.DateTimePickerDialog;
import unnamed.DateUtils;
import unnamed.LocaleResolver;

/**
 * Receives picker results through DateTimePickerDialog.DateTimeListener and flight plan switch
 * changes through OnCheckedChangeListener; onClear is inherited from CrmErrorFragment and
 * overridden here.
 */
public class FlightPlanConfirmationFragment extends CrmErrorFragment
        implements CrmHelper.CrmEventListener, View.OnClickListener, DateTimePickerDialog.DateTimeListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = FlightPlanConfirmationFragment.class.getSimpleName();

    /**
     * All view fields are assigned in onCreateView, so methods that touch them, such as getNotes
     * or showStartDate, need the view to exist.
     */
    private TextView outcomeNameText, flightPlanNameText;
    private View flightPlanPanel, startDateRow;
    private SwitchCompat flightPlanSwitch;
    private TextView dateText, timeText;
    private EditText notesEditText;

    private Outcome outcome;
    /**
     * Formats the start date; falls back to Locale.US when no account info is stored.
     */
    private Locale locale;

    /**
     * Epoch milliseconds of the flight plan start; showStartDate and openDateTimeDialog treat any
     * value of 0 or below as unset.
     */
    private long startDateMillis;

    public static FlightPlanConfirmationFragment newInstance(String outcomeJson) {
        FlightPlanConfirmationFragment fragment = new FlightPlanConfirmationFragment();
        Bundle args = new Bundle();
        args.putString("outcomeJson", outcomeJson);
        // Stores the JSON under "outcomeJson", the key onCreate reads back to rebuild the outcome.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume()  {
        super.onResume();
        log("onResume");
        // Focus is cleared only when the notes already hold text; an empty field keeps its current
        // focus.
        if (notesEditText.getText().length() > 0) {
            notesEditText.clearFocus();
        }
    }

    @Override
    public void onClear() {
        // Resets the start date to unset and blanks both the date and time texts, whatever the
        // switch state.
        startDateMillis = 0;
        showStartDate(0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        log("onSaveInstanceState");
        // Both values are read back in onCreateView, but only when it receives a non-null bundle.
        outState.putLong("savedStartDate", startDateMillis);
        outState.putString("savedNotes", getNotes());
    }

    @Override
    public void onStart() {
        super.onStart();
        log("onStart");
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        // Merge the date changes into the date time contained in startDateMillis.
        Calendar calendar = Calendar.getInstance();
        // Unlike onTimeSet there is no zero check, so with no date set the time of day comes from
        // the epoch instant in the device time zone.
        calendar.setTimeInMillis(startDateMillis);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        startDateMillis = calendar.getTimeInMillis();
        showStartDate(startDateMillis);
    }

    /**
     * Returns the live text of the notes field, possibly empty.
     */
    public String getNotes() {
        return notesEditText.getText().toString();
    }

    /**
     * Returns 0 when no start date is set or the flight plan switch was turned off.
     */
    public long getStartDateMillis() {
        return startDateMillis;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        log("onActivityCreated");

        // Fetch the user's account info locale and resolve the locale to be used to format
        // dates and times.
        AccountInfo account = CrmDatabaseManager.getInstance(getActivity()).getAccountInfo();
        locale = account != null ? LocaleResolver.resolveLocale(account.getLocale()) : Locale.US;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // The switch listener is attached only in bindOutcome when the outcome has a flight plan
        // name.
        if (view.getId() == R.id.flightPlanSwitch) {
            if (isChecked) {
                startDateRow.setVisibility(View.VISIBLE);
                startDateRow.setOnClickListener(this);
            }
            else {
                startDateRow.setVisibility(View.GONE);
                startDateRow.setOnClickListener(null);
                // Turning the plan off discards the chosen start, so getStartDateMillis reports 0
                // afterwards.
                startDateMillis = 0;
                showStartDate(0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The row and the date text open the combined date and time picker (type 3); the time
            // text opens a time-only picker (type 1).
            case R.id.startDate:
            case R.id.sectionFieldDateText:
                openDateTimeDialog(startDateMillis, 3);
                break;

            case R.id.sectionFieldTimeText:
                openDateTimeDialog(startDateMillis, 1);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        log("onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate: savedInstanceState=" + (savedInstanceState != null));

        // Relies on arguments set by newInstance; a missing key passes null to the Outcome
        // constructor.
        String outcomeJson = getArguments().getString("outcomeJson", null);
        outcome = new Outcome(outcomeJson);

        // Resolve the locale here as well, so a restored start date can be formatted in onCreateView.
        AccountInfo account = CrmDatabaseManager.getInstance(getActivity()).getAccountInfo();
        locale = account != null ? LocaleResolver.resolveLocale(account.getLocale()) : Locale.US;

        // Check if there is an instance of DateTimePickerDialog already attached to the
        // fragment manager. If there is, then reconnect it to this fragment.
        Fragment dialog = getFragmentManager().findFragmentByTag("DateTimeDialogFragment");
        if (dialog != null && dialog instanceof DateTimePickerDialog) {
            ((DateTimePickerDialog)dialog).setListener(this);
        }
    }

    @Override
    public void onTimeSet(int hour, int minute) {
        // Merge the time changes into the date time contained in startDateMillis.
        Calendar calendar = Calendar.getInstance();
        // When nothing is set yet, hour and minute are applied to the current date.
        if (startDateMillis > 0) {
            calendar.setTimeInMillis(startDateMillis);
        }
        // Seconds and milliseconds are kept from the base value. For example, a start of March 4
        // 10:00 followed by onTimeSet(14, 5) gives March 4 14:05.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        startDateMillis = calendar.getTimeInMillis();
        showStartDate(startDateMillis);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        View view = inflater.inflate(R.layout.fragment_flight_plans_confirmation, container, false);

        outcomeNameText = (TextView) view.findViewById(R.id.outcomeName);
        View notesSection = setupSettingFieldNoText(view, R.id.notes,
                R.string.notes_label, false);
        // The notes input comes from the shared section layout returned by setupSettingFieldNoText
        // and is turned into a five-line, top-aligned, multi-line text box.
        notesEditText = (EditText) notesSection.findViewById(R.id.sectionFieldEditText);
        notesEditText.setHint(R.string.notes_hint);
        notesEditText.setMinLines(5);
        notesEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        notesEditText.setGravity(Gravity.TOP);
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) notesEditText.getLayoutParams();
        layoutParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.padding_small);
        notesEditText.setLayoutParams(layoutParams);

        flightPlanPanel = view.findViewById(R.id.flightPlanPanel);
        flightPlanSwitch = (SwitchCompat) flightPlanPanel.findViewById(R.id.flightPlanSwitch);
        View flightPlanSection = flightPlanPanel.findViewById(R.id.flightPlan);
        flightPlanNameText = (TextView) flightPlanSection.findViewById(R.id.flightPlanName);
        startDateRow = setupSettingFieldNoText(flightPlanPanel, R.id.startDate,
                R.string.outcome_next_flight_start_date, false);
        // Set unconditionally here; bindOutcome sets it again when a flight plan is present, and
        // the switch handler removes it when the plan is turned off.
        startDateRow.setOnClickListener(this);
        dateText = (TextView) startDateRow.findViewById(R.id.sectionFieldDateText);
        dateText.setOnClickListener(this);
        timeText = (TextView) startDateRow.findViewById(R.id.sectionFieldTimeText);
        timeText.setOnClickListener(this);

        // Binding runs before the saved values are restored, so a restored start date and notes
        // replace the freshly bound state.
        bindOutcome(outcome);
        if (savedInstanceState != null) {
            // A zero saved value leaves both date texts blank through showStartDate.
            startDateMillis = savedInstanceState.getLong("savedStartDate");
            showStartDate(startDateMillis);
            notesEditText.setText(savedInstanceState.getString("savedNotes"));
        }

        return view;
    }

    private void bindOutcome(Outcome outcome) {
        // Only an indication equal to "positive", ignoring case, gets the thumbs-up icon and
        // positive colour; any other value, including null, gets the negative styling.
        final boolean positive = "positive".equalsIgnoreCase(outcome.getIndication());

        // Style the results indication.
        int indicationDrawable = positive ? R.drawable.ic_thumbs_up_20dp
                : R.drawable.ic_thumbs_down_20dp;
        int indicationColor = positive ? R.color.outcome_positive : R.color.outcome_negative;
        Drawable drawable =
                ContextCompat.getDrawable(getActivity(), indicationDrawable);
        DrawableCompat.setTint(drawable,
                ContextCompat.getColor(getActivity(), indicationColor));
        outcomeNameText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        outcomeNameText.setText(outcome.getLabel());

        // Fill in the flight plan name.
        String flightPlanName = outcome.getFlightPlanName();
        if (flightPlanName != null) {
            flightPlanNameText.setText(flightPlanName);
            // The switch is checked before its listener is attached, so binding does not fire
            // onCheckedChanged.
            flightPlanSwitch.setChecked(true);
            flightPlanSwitch.setOnCheckedChangeListener(this);
            startDateRow.setOnClickListener(this);
        }
        else {
            // Without a flight plan name the whole panel is hidden and the switch never gets a
            // listener.
            flightPlanPanel.setVisibility(View.GONE);
        }
    }

    private void showStartDate(long startDateMillis) {
        // Values of 0 or below blank both the date and time texts.
        if (startDateMillis > 0) {
            Date startDate = new Date(startDateMillis);
            String dateTimeStr = DateUtils.formatDateTime(locale, startDate);
            // The formatted text is split at the first space: part 0 fills the date field and
            // part 1 the time field. For example, "3/4/21 2:05 PM" shows "3/4/21" and "2:05 PM".
            // With fewer than two parts both fields keep their previous text.
            String[] dateTimeParts = dateTimeStr.split(" ", 2);
            if (dateTimeParts.length >= 2) {
                dateText.setText(dateTimeParts[0]);
                timeText.setText(dateTimeParts[1]);
            }
        }
        else {
            dateText.setText("");
            timeText.setText("");
        }
    }

    private static void log(String message) {
    }

    private void openDateTimeDialog(long dateTime, int dialogType) {
        log("openDateTimeDialog");

        // Resolve the time related fields given the specified date time.
        Calendar calendar = Calendar.getInstance();
        // With no start set, the picker opens at the current date and time.
        if (dateTime > 0) {
            calendar.setTimeInMillis(dateTime);
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        DateTimePickerDialog picker;
        // Type 3 opens the combined picker; any other value opens the time-only picker.
        if (dialogType == 3) {
            picker = DateTimePickerDialog.newInstanceForDateTime(year, month, day, hour, minute);
        }
        else {
            picker = DateTimePickerDialog.newInstanceForTime(hour, minute);
        }
        picker.setListener(this);
        // Same tag that onCreate looks up to reattach the listener after recreation.
        picker.show(getFragmentManager(), "DateTimeDialogFragment");
    }
}
