/*
 * Shows a read-only detail screen for either a sequence step or an outcome, taken from the
 * fragment arguments. onCreate reads both argument keys, and onCreateView inflates the layout,
 * sets up the setting fields and hides those that don't apply. It also keeps references to the
 * inner text and web views. onStart then fills those views with data, so binding relies on
 * onCreateView having stored them. The step is checked before the outcome in both places, so a
 * step wins if both are present. The switches only display values and are disabled.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Outcome;
import com.garnelin.cirrusinsight.crm.database.Step;

import unnamed.FlightActions;

public class StepDetailFragment extends BaseFragment {
    public static final String TAG = StepDetailFragment.class.getSimpleName();
    private Step step;
    private Outcome outcome;

    private TextView outcomeNameView;
    private TextView startDateView;
    private TextView subjectView;
    private SwitchCompat sendAutomaticallySwitch;
    private SwitchCompat allowOffHoursSwitch;
    private SwitchCompat sendAsReplySwitch;
    private WebView contentWebView;

    /**
     * Chooses the content label by step type, ignoring case; any other type, including null, gets
     * the email label.
     */
    private int getContentLabelRes(String stepType) {
        int resId;
        if ("call".equalsIgnoreCase(stepType)) {
            resId = R.string.step_call_content_label;
        }
        else if ("todo".equalsIgnoreCase(stepType)) {
            resId = R.string.step_to_do_content_label;
        }
        else {
            resId = R.string.step_email_content_label;
        }
        return resId;
    }

    /**
     * Works like getContentLabelRes, but for the subject label; unknown or null types fall back to
     * the email label.
     */
    private int getSubjectLabelRes(String stepType) {
        int resId;
        if ("call".equalsIgnoreCase(stepType)) {
            resId = R.string.step_call_subject_label;
        }
        else if ("todo".equalsIgnoreCase(stepType)) {
            resId = R.string.step_to_do_subject_label;
        }
        else {
            resId = R.string.step_email_subject_label;
        }
        return resId;
    }

    /**
     * Returns false when the type is null, because the constant string is the receiver of
     * equalsIgnoreCase.
     */
    private boolean isEmailStep(Step step) {
        return ("email".equalsIgnoreCase(step.getType()));
    }

    /**
     * Fills the start date from the outcome's trigger times and sets the outcome's name and icon;
     * outcomeNameView is only set in onCreateView's outcome branch.
     */
    private void bindOutcome(Outcome outcome) {
        String startDateString = FlightActions.formatTrigger(getActivity(),
                outcome.getTriggerAfterTime(), outcome.getTriggerAfterTime(),
                outcome.getTriggerAtTime());
        bindStartDate(startDateString);
        int iconResId;
        int colorResId;
        // Only an indication of "positive" (in any case) gets the thumbs-up icon; any other value,
        // including null, gets thumbs-down in the negative color.
        if ("positive".equalsIgnoreCase(outcome.getIndication())) {
            iconResId = R.drawable.ic_thumbs_up_20dp;
            colorResId = R.color.outcome_positive;
        }
        else {
            iconResId = R.drawable.ic_thumbs_down_20dp;
            colorResId = R.color.outcome_negative;
        }
        Drawable icon = ContextCompat.getDrawable(getActivity(), iconResId);
        // The icon is tinted at runtime from a color resource and placed at the start of the name
        // text.
        DrawableCompat.setTint(icon, ContextCompat.getColor(getActivity(), colorResId));
        outcomeNameView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        outcomeNameView.setText(outcome.getLabel());
    }

    /**
     * Fills the start date, the subject (for email steps only) and the HTML body; it relies on the
     * view fields that onCreateView's step branch set.
     */
    private void bindStep(Step step) {
        String startDateString = FlightActions.formatTrigger(getActivity(),
                step.getTriggerAfterTime(), step.getTriggerAfterTime(), step.getTriggerAtTime());
        bindStartDate(startDateString);
        int colorResId = R.color.setting_primary_text;
        int color = ContextCompat.getColor(getActivity(), colorResId);
        // Only email steps get a subject; for other types onCreateView has already hidden the
        // subject field.
        if (isEmailStep(step)) {
            subjectView.setText(step.getContentSubject());
            subjectView.setTextColor(color);
            subjectView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.text_medium));
        }
        // The body is rendered as UTF-8 HTML with no base URL, so it is shown as-is rather than
        // escaped as text.
        contentWebView.loadDataWithBaseURL(null, step.getContentBody(), "text/html", "UTF-8", null);
    }

    /**
     * Both bind paths use this, so steps and outcomes show the start date in the same primary
     * color and medium size, given in pixels from the dimension resource.
     */
    private void bindStartDate(String startDateString) {
        int color = ContextCompat.getColor(getActivity(), R.color.setting_primary_text);
        startDateView.setText(startDateString);
        startDateView.setTextColor(color);
        startDateView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.text_medium));
    }

    /**
     * Only the outcome key is set here, so onCreate reads the step as null and the screen shows an
     * outcome.
     */
    public static StepDetailFragment newInstance(Outcome outcome) {
        StepDetailFragment fragment = new StepDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("outcome", outcome);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the step key is set here, so the outcome read in onCreate is null.
     */
    public static StepDetailFragment newInstance(Step appStep) {
        StepDetailFragment fragment = new StepDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("step", appStep);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        logLifecycleEvent("onSaveInstanceState");
    }

    @Override
    public void onStart() {
        super.onStart();
        logLifecycleEvent("onStart");
        if (step != null) {
            bindStep(step);
        }
        else if (outcome != null) {
            bindOutcome(outcome);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        logLifecycleEvent("onStop");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logLifecycleEvent("onActivityCreated");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logLifecycleEvent("onCreate");
        Bundle args = getArguments();
        // getParcelable returns null for whichever key the factory did not set, and later methods
        // rely on that null to pick step or outcome.
        step = args.getParcelable("step");
        outcome = args.getParcelable("outcome");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        logLifecycleEvent("onCreateView");

        View fragmentView = inflater.inflate(R.layout.fragment_flight_plans_step, container, false);

        // Only a step with number 1 counts as first; outcomes are never first.
        boolean isFirstStep = (step != null) ? (step.getStepNumber() == 1) : false;
        // This local container shadows the startDateView field: the field keeps the inner TextView
        // for binding, and the local is the wrapper hidden below.
        View startDateView = setupSettingFieldNoText(fragmentView, R.id.startDate,
                R.string.step_start_date, true);
        this.startDateView = (TextView) startDateView.findViewById(R.id.sectionFieldEditText);

        View sendAutomaticallyView = setupSettingFieldNoText(fragmentView, R.id.sendAutomatically,
                R.string.step_send_email_automatically, isFirstStep);
        View allowOffHoursView = setupSettingFieldNoText(fragmentView, R.id.allowOffHoursDelivery,
                R.string.step_allow_off_hours_delivery, false);
        View sendAsReplyView = setupSettingFieldNoText(fragmentView, R.id.sendAsReply,
                R.string.step_send_email_as_reply, false);

        setupHeading(fragmentView, R.id.sectionDivider, 0);
        View contentInfoHolderView = fragmentView.findViewById(R.id.stepInfo);
        View outcomeInfoHolderView = fragmentView.findViewById(R.id.outcomeInfo);
        if (step != null) {
            sendAutomaticallySwitch =
                    (SwitchCompat) sendAutomaticallyView.findViewById(R.id.sectionCheckBoxField);
            // The switch is on when the step does not save emails to drafts, e.g.
            // isSaveEmailsToDraft true shows it off.
            sendAutomaticallySwitch.setChecked(!step.isSaveEmailsToDraft());
            // Disabling keeps the value on display only, and all three switches share one thumb
            // tint list.
            sendAutomaticallySwitch.setEnabled(false);
            ColorStateList thumbColorList =
                    ContextCompat.getColorStateList(getActivity(), R.color.switch_thumb);
            sendAutomaticallySwitch.setThumbTintList(thumbColorList);

            allowOffHoursSwitch =
                    (SwitchCompat) allowOffHoursView.findViewById(R.id.sectionCheckBoxField);
            // The off-hours switch shows the step's weekend-delivery flag.
            allowOffHoursSwitch.setChecked(step.isAllowWeekendDelivery());
            allowOffHoursSwitch.setEnabled(false);
            allowOffHoursSwitch.setThumbTintList(thumbColorList);

            sendAsReplySwitch =
                    (SwitchCompat) sendAsReplyView.findViewById(R.id.sectionCheckBoxField);
            sendAsReplySwitch.setChecked(step.isKeepEmailsInThread());
            sendAsReplySwitch.setEnabled(false);
            sendAsReplySwitch.setThumbTintList(thumbColorList);

            View subjectView = setupSettingFieldNoText(contentInfoHolderView, R.id.subject,
                    getSubjectLabelRes(step.getType()), true);
            // As with the start date, the field keeps the inner TextView, while the local
            // subjectView is the wrapper that may be hidden.
            this.subjectView = (TextView) subjectView.findViewById(R.id.sectionFieldEditText);

            // This is true only for steps that are not email and is passed as the last argument
            // when the content field is set up.
            boolean hideContent = false;
            if (!isEmailStep(step)) {
                subjectView.setVisibility(View.GONE);
                hideContent = true;
            }

            View contentView = setupSettingFieldNoText(contentInfoHolderView, R.id.content,
                    getContentLabelRes(step.getType()), hideContent);
            contentWebView =
                    (WebView) contentView.findViewById(R.id.sectionFieldContent);

            // Hide non-applicable views depending on step type
            String stepType = step.getType();
            // For email, a first step hides the start date and send-as-reply; bookmeeting also
            // hides the content; any other type always hides all three switches, and hides the
            // start date only on the first step.
            if ("email".equalsIgnoreCase(stepType)) {
                if (isFirstStep) {
                    startDateView.setVisibility(View.GONE);
                    sendAsReplyView.setVisibility(View.GONE);
                }
            }
            else if ("bookmeeting".equalsIgnoreCase(stepType)) {
                contentView.setVisibility(View.GONE);
                if (isFirstStep) {
                    startDateView.setVisibility(View.GONE);
                    sendAsReplyView.setVisibility(View.GONE);
                }
            }
            else {
                if (isFirstStep) {
                    startDateView.setVisibility(View.GONE);
                }
                sendAutomaticallyView.setVisibility(View.GONE);
                allowOffHoursView.setVisibility(View.GONE);
                sendAsReplyView.setVisibility(View.GONE);
            }
        }
        else if (outcome != null) {
            // For an outcome, only the start date stays visible from the settings; the step info
            // holder is swapped for the outcome holder.
            sendAutomaticallyView.setVisibility(View.GONE);
            allowOffHoursView.setVisibility(View.GONE);
            sendAsReplyView.setVisibility(View.GONE);

            contentInfoHolderView.setVisibility(View.GONE);
            outcomeInfoHolderView.setVisibility(View.VISIBLE);

            outcomeNameView = (TextView) outcomeInfoHolderView.findViewById(R.id.outcomeName);
        }

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logLifecycleEvent("onDestroy");
    }

    /**
     * The body is empty, so each lifecycle call to it has no effect.
     */
    private static void logLifecycleEvent(@SuppressWarnings("unused") String event) {
    }
}
