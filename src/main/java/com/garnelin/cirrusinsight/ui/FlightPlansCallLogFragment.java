/*
 * Lets the user log a phone call made for one step of a flight plan: notes, the person called, an
 * optional related record, custom fields and a required call result. The call is timed across the
 * fragment's own lifecycle: once a call is marked started, the next onPause records the start time
 * and the next onResume turns the elapsed time into whole seconds. Related-record details arrive
 * through the CRM callbacks (onDefaultRecordReceived, onRecordReceived, onConfigReceived) and fill
 * the view fields. onSaveInstanceState keeps the timing, the result and whatId; onCreate restores
 * the timing and whatId, and onActivityCreated restores the result once the views exist.
 * createLogFlightInfo gathers everything into a LogFlightInfo.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.LogFlightInfo;
import com.garnelin.cirrusinsight.crm.database.Record;

import org.json.JSONObject;

import unnamed.ObjectNameResolver;

public class FlightPlansCallLogFragment extends FlightPlanToDoFragment
        implements OnClickListener {
    /**
     * Extends the parent's Callbacks; setSaveEnabled, used in setCallResult, comes from there.
     */
    public interface FlightPlansCallLogCallbacks extends Callbacks {
        void openResultPicker();

        void openRecord(String recordType);
    }

    private static final String TAG = FlightPlansCallLogFragment.class
            .getSimpleName();
    private static final String SAVED_IS_CALL_STARTED = "savedIsCallStarted";
    private static final String SAVED_CALL_START = "savedCallStart";
    private static final String SAVED_CALL_DURATION = "savedCallDuration";
    private static final String SAVED_RESULT = "savedResult";
    private static final String SAVED_RESULT_LABEL = "savedResultLabel";
    private static final String SAVED_WHAT_ID = "savedwhatId";

    private FlightPlansCallLogCallbacks callLogCallbacks;
    /**
     * Set from the isCallStarted argument or saved state and cleared at the first onPause, so
     * timing starts only once.
     */
    private boolean callStarted;
    /**
     * Holds a value only after LogFlightInfo.isValidCallResult accepts it in setCallResult, and
     * hasNotes depends on that.
     */
    private String callResult;
    private EditText notesEditText;
    private TextView relatedToText;
    private TextView relatedRecordLabel;
    private TextView relatedRecordText;
    /**
     * Set by loadRecord and passed to openRecord when the related record row is tapped.
     */
    private String recordType;
    private TextView resultText;
    /**
     * Milliseconds from System.currentTimeMillis at the pause that starts timing; 0 means no
     * measurement is pending.
     */
    private long callStartTime;
    /**
     * Whole seconds between that pause and the next resume.
     */
    private int callDuration;
    private TaskCustomFieldsFragment customFieldsFragment;

    /**
     * leadId is stored under the key personId, while the other values keep their own names.
     */
    public static FlightPlansCallLogFragment newInstance(int flightPlanId,
            int flightId, int stepId, String leadId, String whatId,
            boolean isCallStarted) {
        FlightPlansCallLogFragment fragment = new FlightPlansCallLogFragment();

        Bundle args = new Bundle();
        args.putInt("flightPlanId", flightPlanId);
        args.putInt("flightId", flightId);
        args.putInt("stepId", stepId);
        args.putString("personId", leadId);
        args.putString("whatId", whatId);
        args.putBoolean("isCallStarted", isCallStarted);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();

        logDebug("onPause");

        // Example: a call marked started pauses at 10,000 ms, so callStartTime becomes 10,000 and
        // callStarted is cleared, which stops later pauses from moving the start.
        if (callStarted) {
            callStartTime = System.currentTimeMillis();
            callStarted = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        logDebug("onResume");

        // Continuing the example, a resume at 95,500 ms gives (95,500 - 10,000) / 1000 = 85
        // seconds after integer division.
        if (callStartTime > 0) {
            // calculate how long the call lasted (in seconds)
            callDuration = (int)
                    ((System.currentTimeMillis() - callStartTime) / 1000);

            logDebug("call duration = " + callDuration + " seconds");

            // reset so the duration is only computed once per call
            callStartTime = 0;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SAVED_IS_CALL_STARTED, callStarted);
        outState.putLong(SAVED_CALL_START, callStartTime);
        outState.putInt(SAVED_CALL_DURATION, callDuration);
        outState.putString(SAVED_RESULT, callResult);
        // The shown label is saved along with the result code, so setCallResult can restore both.
        outState.putString(SAVED_RESULT_LABEL, getResultText());
        outState.putString(SAVED_WHAT_ID, whatId);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public LogFlightInfo createLogFlightInfo() {
        JSONObject customFields = getCustomFieldsJson();
        String subject = getSubject();
        String description = getNotesText();

        LogFlightInfo.Builder builder = new LogFlightInfo.Builder();

        // The call result is used as both result and status, and the date is the time this is
        // built, not when the call began.
        builder.setCustomFields(customFields).setDate(System.currentTimeMillis())
                .setDescription(description).setFlightId(flightId)
                .setFlightPlanId(flightPlanId).setResult(callResult)
                .setStatus(callResult).setStepId(stepId).setSubject(subject)
                .setWhatId(whatId).setWhoId(personId);

        // log the call duration in seconds
        if (callDuration > 0 && callDuration < 60 * 60 * 2) {
            // only positive durations under 2 hours are logged
            builder.setDuration(callDuration);
        }

        return builder.create();
    }

    private JSONObject getCustomFieldsJson() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.customFields);
        JSONObject json = null;

        // Returns null when the custom fields child fragment has not been added yet.
        if (fragment != null && fragment instanceof BaseFieldEditorFragment) {
            TaskCustomFieldsFragment fieldEditorFragment = (TaskCustomFieldsFragment) fragment;
            json = fieldEditorFragment.getCustomFields();
        }

        return json;
    }

    private String getRecordTypeLabel(String recordType) {
        String label = null;

        // A null or empty type gives no label. When the config is missing, object fields are
        // requested and null is returned for now, so the label can arrive later through
        // onConfigReceived.
        if (recordType != null && !recordType.isEmpty()) {
            ConfigItem config = CrmDatabaseManager.getInstance(getActivity())
                    .getConfig(recordType);

            if (config != null) {
                label = config.getLabel();
            } else {
                CrmServiceTask.requestObjectFields(getActivity(), recordType);
            }
        }

        return label;
    }

    private String getResultText() {
        String resultText = null;

        if (this.resultText != null) {
            resultText = this.resultText.getText().toString();
        }

        return resultText;
    }

    private String getSubject() {
        String subject = null;

        // Null before the view exists; otherwise the person's name is formatted into the subject
        // string resource.
        if (relatedToText != null) {
            subject = getString(R.string.format_log_call_subject,
                    relatedToText.getText().toString());
        }

        return subject;
    }

    private void updateRelatedLabel(ConfigItem config) {
        if (config != null) {
            String objectName = config.getObject();

            // The label changes only when the config's object name equals, ignoring case, the name
            // ObjectNameResolver gives for the current whatId, so configs for other objects are
            // ignored.
            if (objectName != null
                    && objectName.equalsIgnoreCase(ObjectNameResolver.resolve(whatId))) {
                relatedRecordLabel.setText(config.getLabel());
            }
        }
    }

    @Override
    public boolean hasNotes() {
        return LogFlightInfo.isValidCallResult(callResult);
    }

    /**
     * Runs after onCreateView, so resultText exists and setCallResult can restore the chosen
     * result.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only on recreation; setCallResult re-checks the saved result, so an unset or invalid one
        // leaves save disabled.
        if (savedInstanceState != null) {
            setCallResult(
                    savedInstanceState.getString(SAVED_RESULT_LABEL),
                    savedInstanceState.getString(SAVED_RESULT));
        }
    }

    @Override
    protected String getNotesText() {
        String notesText = null;

        if (notesEditText != null) {
            notesText = notesEditText.getText().toString();
        }

        return notesText;
    }

    @Override
    protected void setNotesText(String notesText) {
        if (notesEditText != null) {
            notesEditText.setText(notesText);
        }
    }

    @Override
    protected void submitFlightLog() {
        // request the related record if set; otherwise, the person's records
        if (personId != null) {
            CrmDatabaseManager databaseManager = CrmDatabaseManager
                    .getInstance(getActivity());
            Record record = databaseManager.getRecord(personId);

            loadPerson(record);

            if (whatId != null) {
                CrmServiceTask.requestRecordDetails(getActivity(), whatId);
            } else {
                CrmServiceTask.requestWhoRecords(getActivity(), personId);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case (R.id.relatedRecord): {
                callLogCallbacks.openRecord(recordType);
                break;
            }
            case (R.id.result): {
                callLogCallbacks.openResultPicker();
                break;
            }
        }
    }

    @Override
    public void onConfigReceived(int status, ConfigItem config) {
        if (canShowError(status)) {
            updateRelatedLabel(config);
        }
    }

    /**
     * Applies only to the current person. It sets the record type, whatId and the shown name.
     */
    @Override
    public void onDefaultRecordReceived(int status, String whoId,
            String recordName, String recordType, String recordId, String recordLabel) {
        if (canShowError(status)) {
            // Replies for any other person, compared ignoring case, are ignored.
            if (this.personId != null
                    && this.personId.equalsIgnoreCase(whoId)) {
                setRelatedRecord(recordType, recordId, recordName);
            }
        }
    }

    @Override
    public void onRecordReceived(int status, Record record) {
        if (canShowError(status)) {
            // Only the record matching the current whatId, ignoring case, fills the row.
            if (record != null && whatId != null &&
                    whatId.equalsIgnoreCase(record.getRecordId())) {
                loadRecord(record.getType(), record.getName());
            }
        }
    }

    private void loadPerson(Record record) {
        logDebug("loadPerson: record = " + record.toString());

        relatedToText.setText(record.getName());
    }

    private void loadRecord(String recordType, String name) {
        logDebug("loadRecord: recordType = " + recordType + ", recordName = "
                + name);

        // Stored before the label lookup so a later tap on the row opens this type even when no
        // label is available yet.
        this.recordType = recordType;

        String label = getRecordTypeLabel(recordType);

        if (label != null) {
            // config is available for this record type
            relatedRecordLabel.setText(label);
        }

        relatedRecordText.setText(name);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            callLogCallbacks = (FlightPlansCallLogCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FlightPlansCallLogFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments, so a recreated fragment keeps its timing instead of
        // restarting it from isCallStarted.
        if (savedInstanceState != null) {
            whatId = savedInstanceState.getString(SAVED_WHAT_ID);
            callStarted = savedInstanceState.getBoolean(SAVED_IS_CALL_STARTED);
            callStartTime = savedInstanceState.getLong(SAVED_CALL_START);
            callDuration = savedInstanceState.getInt(SAVED_CALL_DURATION);
        } else {
            Bundle args = getArguments();

            callStarted = args.getBoolean("isCallStarted", false);
        }
    }

    protected void logDebug(String text) {
        Log.d(TAG, text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_flight_plans_call_log, container, false);

        // setup Notes heading
        View headingText = setupHeading(view, R.id.notesHeading,
                R.string.notes_label);

        // setup Notes editor
        View fieldView = setupSettingFieldNoText(view, R.id.notes,
                R.string.notes_label, false);
        notesEditText = (EditText) fieldView
                .findViewById(R.id.sectionFieldEditText);

        // setup Related To heading
        headingText = setupHeading(view, R.id.relatedToHeading,
                R.string.ats_related_to);

        // setup Related To editor
        String objectType = ObjectNameResolver.resolve(personId);
        // The person id's resolved object name picks the row label: lead, ignoring case, gets the
        // lead label and anything else the contact label.
        boolean relatedToIsLead = "lead".equalsIgnoreCase(objectType);
        int relatedLabel;

        if (relatedToIsLead) {
            relatedLabel = R.string.lead;
        } else {
            relatedLabel = R.string.contact;
        }

        fieldView = setupSettingFieldNoText(view, R.id.relatedTo,
                relatedLabel, false);
        relatedToText = (TextView) fieldView
                .findViewById(R.id.sectionFieldEditText);

        // setup Related Record editor
        fieldView = setupSettingFieldNoText(view, R.id.relatedRecord,
                R.string.ats_record, false);
        relatedRecordLabel = (TextView) fieldView
                .findViewById(R.id.sectionFieldLabelText);
        relatedRecordText = (TextView) fieldView
                .findViewById(R.id.sectionFieldEditText);

        // Leads get no related record row, so only contacts can open the record picker.
        if (relatedToIsLead) {
            // hide Related Record for leads
            fieldView.setVisibility(View.GONE);
        } else {
            // setup OnClickListener
            fieldView.setOnClickListener(this);
        }

        // setup custom fields
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.customFields);

        // Reuses the child fragment already restored by the manager, so recreation does not add a
        // second copy.
        if (fragment == null) {
            customFieldsFragment = TaskCustomFieldsFragment.newInstance();
            fragmentManager.beginTransaction()
                    .add(R.id.customFields,
                            customFieldsFragment)
                    .commit();
        } else {
            customFieldsFragment = (TaskCustomFieldsFragment) fragment;
        }

        // setup required label color
        int requiredTextColor = ContextCompat.getColor(getContext(), R.color.item_required);

        // setup Result heading
        headingText = setupHeading(view, R.id.resultHeading,
                R.string.result_label);

        // setup Result editor
        fieldView = setupSettingFieldNoText(view, R.id.result,
                R.string.result_label, false);
        headingText = (TextView) fieldView
                .findViewById(R.id.sectionFieldLabelText);
        ((TextView) headingText).setTextColor(requiredTextColor);
        resultText = (TextView) fieldView.findViewById(
                R.id.sectionFieldEditText);

        // setup OnClickListener
        fieldView.setOnClickListener(this);

        return view;
    }

    public void setRelatedRecord(String recordType, String recordId,
            String name) {
        logDebug("setRelatedRecord: recordType = " + recordType
                + ", recordId = " + recordId
                + ", recordName = " + name);

        // whatId is set even before the view exists; the row fills now only if it has been built.
        whatId = recordId;

        if (relatedRecordText != null) {
            loadRecord(recordType, name);
        }
    }

    public void setCallResult(String label, String result) {
        if (resultText != null) {
            resultText.setText(label);

            // An invalid result still shows its label but leaves callResult and the save state as
            // they were.
            if (LogFlightInfo.isValidCallResult(result)) {
                callResult = result;
                callLogCallbacks.setSaveEnabled(true);
            }
        }
    }
}
