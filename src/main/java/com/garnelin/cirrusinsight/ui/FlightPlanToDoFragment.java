/*
 * Shows one flight plan step with its name, HTML instructions and a required notes field, and
 * builds a LogFlightInfo from them. Arguments give the plan, flight and step ids and the person
 * and what ids; onStart asks CrmServiceTask to log the step, and onStepReceived fills in the step
 * when canShowError accepts the error code and the plan id matches. Typing notes tells the host
 * through Callbacks whether saving is allowed, and typed notes are kept across recreation in the
 * saved instance state.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.LogFlightInfo;
import com.garnelin.cirrusinsight.crm.database.Step;

/**
 * Displays the current step in a flight plan.
 *
 */
public class FlightPlanToDoFragment extends CrmErrorFragment {
    private static final String LOG_TAG = FlightPlanToDoFragment.class.getSimpleName();

    /* Information-Passing Interfaces */
    public interface Callbacks {
        /**
         * Implemented by the host; enabled is true whenever the notes field holds at least one
         * character.
         */
        void setSaveEnabled(boolean enabled);
    }

    /* Attributes */
    protected int flightPlanId;
    protected int flightId;
    protected int stepId;
    protected String personId;
    protected String whatId;
    /**
     * Set only by showStep, so it is null until a matching step has been shown.
     */
    protected String subject;

    private TextView stepNameView;
    private WebView instructionsView;
    private EditText notesView;

    private Callbacks callbacks;

    /**
     * A step with another step id is ignored even when its plan matches; the subject is built from
     * the step's content subject with format_log_todo_subject.
     */
    private void showStep(Step step) {
        if (step != null) {
            if (step.getId() == stepId) {
                stepNameView.setText(step.getName());
                subject = getString(R.string.format_log_todo_subject, step.getContentSubject());
                // The body is HTML, so it is loaded with a text/html type and UTF-8 encoding, with
                // null base and history URLs.
                instructionsView.loadDataWithBaseURL(null, step.getContentBody(), "text/html",
                        "UTF-8", null);
            }
        }
    }

    public static FlightPlanToDoFragment newInstance(int flightPlanId, int flightId, int stepId,
                                                     String personId, String whatId) {
        FlightPlanToDoFragment fragment = new FlightPlanToDoFragment();

        Bundle args = new Bundle();
        args.putInt("flightPlanId", flightPlanId);
        args.putInt("flightId", flightId);
        args.putInt("stepId", stepId);
        args.putString("personId", personId);
        args.putString("whatId", whatId);
        fragment.setArguments(args);

        return fragment;
    }

    // Saves the notes typed so far.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores whatever getNotesText returns, which is null when no notes view exists.
        outState.putString("savedNotes", getNotesText());
    }

    // Overrides
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the screen sends the log request again.
        submitFlightLog();
    }

    /**
     * Returns a LogFlightInfo object representing info about the flight, including any
     * user-entered data on this fragment.
     * @return the LogFlightInfo object.
     */
    public LogFlightInfo createLogFlightInfo() {
        // notesView is read directly, so this must be called after onCreateView; subject may still
        // be null if no step has arrived, and the date is the time of this call.
        LogFlightInfo.Builder flightInfoBuilder = new LogFlightInfo.Builder();
        flightInfoBuilder
                .setFlightPlanId(flightPlanId)
                .setFlightId(flightId)
                .setStepId(stepId)
                .setSubject(subject)
                .setDescription(notesView.getText().toString())
                .setWhoId(personId)
                .setWhatId(whatId)
                .setDate(System.currentTimeMillis());

        return flightInfoBuilder.create();
    }

    protected String getNotesText() {
        // Null before onCreateView has set notesView.
        return (notesView != null) ? notesView.getText().toString() : null;
    }

    public boolean hasNotes() {
        // False both before the view exists and while the field is empty.
        return (notesView != null) && (notesView.getText().length() > 0);
    }

    // Base Overrides
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restore the notes, if needed.
        if (savedInstanceState != null) {
            // This runs after onCreateView, so notesView exists; setting the text also fires the
            // text watcher, which sends the matching save state to the host.
            setNotesText(savedInstanceState.getString("savedNotes"));
        }
    }

    protected void submitFlightLog() {
        CrmServiceTask.logFlightPlanStep(getActivity(), flightPlanId, stepId, personId, whatId);
    }

    protected void setNotesText(String notes) {
        if (notesView != null) {
            notesView.setText(notes);
        }
    }

    @Override
    public void onStepReceived(int error, int flightPlanId, String personId, String whatId,
                               Step step) {
        // Replies for other plans are dropped, and showStep then also checks the step id.
        if (canShowError(error) && (this.flightPlanId == flightPlanId)) {
            showStep(step);
        }
    }

    // CrmErrorFragment Overrides
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Map callbacks to the container activity.
        try {
            // Attach runs before onCreateView, so callbacks is set before the text watcher can use
            // it; a host without Callbacks fails here.
            callbacks = (Callbacks) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString()
                    + " must implement FlightPlansToDoFragment.Callbacks");
        }
    }

    // Lifecycle overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments default to 0 for the numeric ids and null for the person and what ids.
        flightPlanId = getArguments().getInt("flightPlanId", 0);
        flightId = getArguments().getInt("flightId", 0);

        stepId = getArguments().getInt("stepId", 0);
        personId = getArguments().getString("personId", null);
        whatId = getArguments().getString("whatId", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flight_plans_to_do, container, false);

        // Set up the step name and instructions.
        View stepSection = setupSettingFieldNoText(view, R.id.step, R.string.step_label, true);
        // The step name is shown in the section's edit text view, recoloured to the primary text
        // color.
        stepNameView = (TextView) stepSection.findViewById(R.id.sectionFieldEditText);
        // Set the color to the primary text color.
        stepNameView.setTextColor(ContextCompat.getColor(getActivity(), R.color.setting_primary_text));

        View instructionsSection = setupSettingFieldNoText(view, R.id.instructions,
                R.string.step_to_do_content_label, false);
        instructionsView = (WebView) instructionsSection.findViewById(R.id.sectionFieldContent);

        // Set up the notes field and mark it as required.
        View notesSection = setupSettingFieldNoText(view, R.id.notes, R.string.notes_label, false);
        TextView notesLabelView = (TextView) notesSection.findViewById(R.id.sectionFieldLabelText);

        // The item_required colour marks notes as required; the watcher below ties saving to the
        // field not being empty.
        notesLabelView.setTextColor(ContextCompat.getColor(getActivity(), R.color.item_required));

        notesView = (EditText) notesSection.findViewById(R.id.sectionFieldEditText);
        notesView.setHint(R.string.notes_hint);
        notesView.setMinLines(5);
        notesView.setGravity(Gravity.TOP);

        // Watch for changes to the notesView and decide whether to enable saving.
        notesView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only length matters: a single space enables saving, and clearing the field
                // disables it.
                boolean enabled = (s.length() > 0);
                callbacks.setSaveEnabled(enabled);
            }
        });

        return view;
    }

}
