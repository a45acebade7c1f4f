package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Flight;
import com.garnelin.cirrusinsight.crm.database.Outcome;
import com.garnelin.cirrusinsight.crm.database.Step;
import com.garnelin.cirrusinsight.crm.database.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Adapter with a single view type (1) covering positions below the flight count. Rows are bound
 * from FlightItem wrappers kept in list order, and button clicks are reported to a
 * FlightActionListener.
 */
public class FlightListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface FlightActionListener {
        void onViewFlightPlan(int flightPlanId, String name);
        void onFlightAction(int flightId, String action);
        void onChooseOutcome(int flightId);
    }

    private static final String LOG_TAG = "j8";
    /**
     * Looks up every subview once when the holder is created and handles clicks for the plan
     * summary, the steps toggle and the four action buttons.
     */
    protected class FlightViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        View rootView;

        ImageView crmIndicator;
        TextView personText;
        View personPanel;

        View flightPlanSummary;
        TextView flightPlanName;
        TextView flightPlanStatus;

        TextView flightOutcome;

        ImageView stepsToggle;

        View flightOwnerView;

        TextView flightOwner;

        ViewGroup stepsContainer;
        View stepsError;

        View stepInfo;
        ImageView stepIcon;
        TextView stepNumber;
        TextView stepName;

        View activitySummary;
        TextView lastActivityDate;
        ColorStateList lastActivityDateColors;
        TextView nextActivityDate;

        View warningSummary;
        TextView warningText;

        View actionButtonsTop;
        View actionButton1;
        TextView actionButton1Text;
        View actionButton2;
        TextView actionButton2Text;

        View actionButtonsBottom;
        View actionButton3;
        TextView actionButton3Text;
        View actionButton4;
        TextView actionButton4Text;

        public FlightViewHolder(View itemView) {
            super(itemView);

            this.rootView = itemView;

            personPanel = itemView.findViewById(R.id.personPanel);
            crmIndicator = personPanel.findViewById(R.id.crmIndicator);
            personText = personPanel.findViewById(R.id.personText);

            // Flight plan name summary
            flightPlanSummary = itemView.findViewById(R.id.flightPlanSummary);
            // The summary is never bound through bindActionButton, so this tag is set once here
            // and never changes. ACTION_VIEW_FLIGHT_PLAN has no entry in the style maps for the
            // same reason.
            flightPlanSummary.setTag(ACTION_VIEW_FLIGHT_PLAN);
            flightPlanName = flightPlanSummary.findViewById(R.id.flightPlanName);
            flightPlanStatus = flightPlanSummary.findViewById(R.id.flightPlanStatus);

            // Final flight plan outcome
            flightOutcome = itemView.findViewById(R.id.flightOutcome);

            // Toggle to show steps
            stepsToggle = itemView.findViewById(R.id.stepsToggle);

            // Flight owner information
            flightOwnerView = itemView.findViewById(R.id.flightOwnerView);
            flightOwner = flightOwnerView.findViewById(R.id.flightOwner);

            // Container for flight steps and the error view shown inside it if needed.
            stepsContainer = itemView.findViewById(R.id.stepsContainer);
            // bindSteps keeps only the child with this id when it empties stepsContainer. Step
            // views added on earlier binds are removed each time, while the error view survives.
            stepsError = itemView.findViewById(R.id.stepsError);

            // Current flight step
            stepInfo = itemView.findViewById(R.id.stepInfo);
            stepIcon = stepInfo.findViewById(R.id.stepIcon);
            stepNumber = stepInfo.findViewById(R.id.stepNumber);
            stepName = stepInfo.findViewById(R.id.stepName);

            // Activity summary info
            activitySummary =  itemView.findViewById(R.id.activitySummary);
            lastActivityDate = activitySummary.findViewById(R.id.lastActivityDateTime);
            lastActivityDateColors = lastActivityDate.getTextColors();
            nextActivityDate = activitySummary.findViewById(R.id.nextActivityDateTime);

            // Warning summary info
            warningSummary = itemView.findViewById(R.id.warningSummary);
            warningText = warningSummary.findViewById(R.id.warningText);

            // Top row action buttons
            actionButtonsTop = itemView.findViewById(R.id.flightActionButtonsTop);
            actionButton1 = actionButtonsTop.findViewById(R.id.flightActionButton1);
            actionButton1Text = actionButton1.findViewById(R.id.iconButtonText);
            actionButton2 = actionButtonsTop.findViewById(R.id.flightActionButton2);
            actionButton2Text = actionButton2.findViewById(R.id.iconButtonText);

            // Bottom row action buttons
            actionButtonsBottom = itemView.findViewById(R.id.flightActionButtonsBottom);
            actionButton3 = actionButtonsBottom.findViewById(R.id.flightActionButton3);
            actionButton3Text = actionButton3.findViewById(R.id.iconButtonText);
            actionButton4 = actionButtonsBottom.findViewById(R.id.flightActionButton4);
            actionButton4Text = actionButton4.findViewById(R.id.iconButtonText);

            // Event listeners
            flightPlanSummary.setOnClickListener(this);
            stepsToggle.setOnClickListener(this);

            // Action buttons
            actionButton1.setOnClickListener(this);
            actionButton2.setOnClickListener(this);
            actionButton3.setOnClickListener(this);
            actionButton4.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Toggle steps display
            if (view == stepsToggle) {
                // The expanded state is kept only as the container's visibility, and a bind
                // resets it only when it hides the toggle. Otherwise it stays with the holder,
                // not the flight, when the holder is recycled.
                boolean expanded = stepsContainer.getVisibility() == View.VISIBLE;

                if (expanded) {
                    stepsToggle.setImageResource(R.drawable.ic_arrow_down_20dp);
                    stepsContainer.setVisibility(View.GONE);
                } else {
                    stepsToggle.setImageResource(R.drawable.ic_arrow_up_20dp);
                    stepsContainer.setVisibility(View.VISIBLE);
                }

                // Returning here keeps the toggle local: it never reaches the listener, and it
                // still works when no listener is set.
                return;
            }

            if (listener != null) {
                int position = getAdapterPosition();
                FlightListAdapter.FlightItem item = getItem(position);

                if (item != null) {
                    Flight flight = item.getFlight();
                    String flightStatus = flight.getStatus();
                    // Action buttons get their tag from applyButtonStyle on every bind, and the
                    // plan summary gets its tag once in the constructor. The tag alone decides
                    // which callback runs, and it is compared case-insensitively.
                    String viewTag = (String) view.getTag();

                    // Check the button that was clicked.
                    if (viewTag.equalsIgnoreCase(ACTION_PAUSE)) {
                        // PAUSE button
                        listener.onFlightAction(flight.getFlightId(), "pause");
                    } else if (viewTag.equalsIgnoreCase(ACTION_RESUME)) {
                        // RESUME or PROCEED button
                        String action = "reply_received".equals(flightStatus)
                                ? "continue"
                                : "resume";

                        // A reply_received flight sends "continue" and any other status sends
                        // "resume". isPausedStatus counts both paused and reply_received as
                        // paused, so one RESUME button reaches this branch for both.
                        listener.onFlightAction(flight.getFlightId(), action);
                    } else if (viewTag.equalsIgnoreCase(ACTION_CHOOSE_OUTCOME)) {
                        // CHOOSE OUTCOME button
                        listener.onChooseOutcome(flight.getFlightId());
                    } else if (viewTag.equalsIgnoreCase(ACTION_VIEW_FLIGHT_PLAN)) {
                        // View flight plan name summary
                        listener.onViewFlightPlan(flight.getFlightPlanId(), flight.getFlightPlanName());
                    } else if (viewTag.equalsIgnoreCase(ACTION_RETRY)) {
                        // RETRY button
                        listener.onFlightAction(flight.getFlightId(), "retry");
                    } else if (viewTag.equalsIgnoreCase(getSkipAction())) {
                        // SKIP button
                        listener.onFlightAction(flight.getFlightId(), "skip");
                    }
                } else {
                    logDebug("invalid adapter position = " + position);
                }
            } else {
                logDebug("no OnActionItemListener");
            }
        }
    }

    // Static action strings.  These should be kept in sync with the initResources() function.
    private static String ACTION_CHOOSE_OUTCOME = "choose_outcome";
    private static String ACTION_PAUSE = "pause";
    private static String ACTION_RESUME = "resume";
    private static String ACTION_RETRY = "retry";
    private static String ACTION_SKIP = "skip";
    private static String ACTION_VIEW_FLIGHT_PLAN = "view_flight_plan";

    /**
     * Shared style tables keyed by the ACTION_ strings, and filled by initResources.
     */
    private static HashMap<String, Integer> actionLabels;
    private static HashMap<String, Drawable> actionIcons;
    private static HashMap<String, Integer> actionBackgrounds;
    private static HashMap<String, Integer> actionLabelColors;

    /**
     * These are reassigned on every constructor call, unlike the style maps, so all instances use
     * the strings from the most recently constructed adapter.
     */
    private static String pausedStatusText;
    private static String errorStatusText;
    private static String ownerFormat;
    private static String stepNumberFormat;
    private static int unsupportedStepColor;
    private static String unsupportedStepLabel;
    private static String firstActivityFormat;
    private static String nextActivityFormat;
    private static String lastActivityFormat;

    /**
     * updateFlight and removeFlight find items by flight id, while addFlight appends without
     * checking for an existing item with the same id.
     */
    private ArrayList<FlightItem> flights;
    /**
     * Null until setCurrentUserId is called; see the owner check in onBindViewHolder.
     */
    private String currentUserId;
    private Locale locale;
    private boolean showPersonInfo;
    private boolean showStepDetails;
    private FlightActionListener listener;
    /**
     * Only the button 3 choice for in-progress flights reads this flag.
     */
    private boolean actionsEnabled;

    /**
     * Reads display strings and the unsupported-step color from the context, starts with an empty
     * list, details hidden and actions enabled, then fills the shared style maps.
     */
    public FlightListAdapter(Context context) {
        // Capture some resources for later use
        pausedStatusText = context.getString(R.string.flight_plan_status_paused);
        errorStatusText = context.getString(R.string.flight_plan_status_error);
        stepNumberFormat = context.getString(R.string.step_number);
        ownerFormat = context.getString(R.string.format_flight_owner);
        unsupportedStepLabel = context.getString(R.string.step_unsupported_label);
        unsupportedStepColor = androidx.core.content.ContextCompat.getColor(context, R.color.step_unsupported_text);
        firstActivityFormat = context.getString(R.string.format_first_activity);
        nextActivityFormat = context.getString(R.string.format_next_activity);
        lastActivityFormat = context.getString(R.string.format_last_activity);

        this.flights = new ArrayList<>();

        // Defaults
        this.showPersonInfo = false;
        this.showStepDetails = false;
        this.actionsEnabled = true;

        initResources(context);
    }

    static String getSkipAction() { return ACTION_SKIP; }


    /**
     * Adds a horizontal link representing an transition with a date/time label.
     *
     * @param inflater
     * @param parent
     * @param transitionTime
     */
    private void addTransitionLink(LayoutInflater inflater, ViewGroup parent,
                                   String transitionTime) {

        View linkView = inflater.inflate(R.layout.link, parent, false /* attachToRoot */);

        // A null time adds the link without changing its label, so it keeps whatever text the link
        // layout declares.
        if (transitionTime != null) {
            TextView linkLabel = linkView.findViewById(R.id.linkLabel);
            String date = DateUtils.localizeDateTime(this.locale, transitionTime);

            linkLabel.setText(date);
        }

        parent.addView(linkView);
    }

    /**
     * Adds a view for a final, default outcome.
     *
     * @param context
     * @param inflater
     * @param parent
     * @param defaultOutcome
     */
    private void addOutcomeView(Context context, LayoutInflater inflater, ViewGroup parent,
                                Outcome defaultOutcome) {

        View outcomeView = inflater.inflate(R.layout.outcome, parent, false /* attachToRoot */);
        TextView outcomeText = outcomeView.findViewById(R.id.outcomeText);

        outcomeText.setText(context.getString(R.string.flight_plan_outcome,
                defaultOutcome.getLabel()));

        parent.addView(outcomeView);
    }

    /**
     * Adds a step view consisting of a step number, name, and an icon representing the step type.
     *
     * @param context
     * @param inflater
     * @param parent
     * @param step
     */
    private void addStepView(Context context, LayoutInflater inflater, ViewGroup parent, Step step) {
        // The step number uses the same step_number format that is cached in stepNumberFormat for
        // the compact layout.
        View stepView = inflater.inflate(R.layout.step, parent, false /* attachToRoot */);
        ImageView icon = stepView.findViewById(R.id.stepIcon);
        TextView name = stepView.findViewById(R.id.stepName);
        TextView number = stepView.findViewById(R.id.stepNumber);

        // Set the text and icon.
        icon.setImageDrawable(FlightActions.getStepIcon(context, step.getType()));
        name.setText(step.getName());
        number.setText(context.getString(R.string.step_number, step.getStepNumber()));

        parent.addView(stepView);
    }

    /**
     * Callers still build their message strings, but nothing is written.
     */
    private static void logDebug(String text) {
        // Debug logging is disabled.
    }

    /**
     * Linear scan that returns the index of the first item with this flight id, or -1 when no item
     * matches.
     */
    private int findFlightIndex(int flightId) {
        int count = getFlightCount();

        for (int i = 0; i < count; i++) {
            FlightItem item = flights.get(i);

            if (item.getFlight().getFlightId() == flightId) {
                logDebug("findFlight: flightId = " + flightId);
                return i;
            }
        }

        return -1;
    }

    /**
     * A null flight maps to -1, the same as a flight that is not in the list.
     */
    private int indexOfFlight(Flight flight) {
        return (flight != null) ? findFlightIndex(flight.getFlightId()) : -1;
    }

    /**
     * Parses the date-time string and localizes it, then uses the format string to generate a
     * nicely formatted date and time.  The date and time are split into two parts, so we can apply
     * different styles to each part if needed.
     *
     * @param formatString
     * @param dateTime
     * @return
     */
    private String formatActivityDate(String formatString, String dateTime) {
        String result = null;

        if (dateTime != null) {
            dateTime = DateUtils.localizeDateTime(this.locale, dateTime);
            String[] parts = dateTime.split(" ");

            if (parts.length >= 2) {
                result = String.format(formatString, parts[0], parts[1]);

                // Check if the time includes AM/PM
                if (parts.length == 3) {
                    // Lower-cased before it is appended, so a token of "PM" is shown as "pm".
                    String timeType = parts[2].toLowerCase();

                    if (timeType.equalsIgnoreCase("am") || timeType.equalsIgnoreCase("pm")) {
                        // Add the time indication to the date.
                        result = result + " " + timeType;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null for negative positions and for positions at or past the count.
     */
    private FlightListAdapter.FlightItem getItem(int adapterPosition) {
        return (adapterPosition >= 0 && adapterPosition < getFlightCount()) ? flights.get(adapterPosition) : null;

    }

    /**
     * Returns 0 when the person type is unknown, and View.setBackgroundResource(0) then removes
     * the background. Types other than contact and lead get the gray outline.
     */
    private int getPersonBackground(String personId) {
        String personType = ObjectNameResolver.getPersonType(personId);
        int result = 0;

        if (personType != null) {
            if ("contact".equalsIgnoreCase(personType)) {
                result = R.drawable.outlined_background_contact;
            } else if ("lead".equalsIgnoreCase(personType)) {
                result = R.drawable.outlined_background_lead;
            } else {
                result = R.drawable.outlined_background_gray;
            }
        }

        return result;
    }

    /**
     * Returns 0 for anything but contact or lead, and the caller hides the indicator for that
     * value.
     */
    private int getPersonIndicator(String personId) {
        String personType = ObjectNameResolver.getPersonType(personId);
        int result = 0;

        if (personType != null) {
            if ("contact".equalsIgnoreCase(personType)) {
                result = R.drawable.contact_indicator;
            } else if ("lead".equalsIgnoreCase(personType)) {
                result = R.drawable.lead_indicator;
            }
        }

        return result;
    }

    /**
     * A null name gives empty text even when a company is given. For a five-character name, only
     * characters 0 to 5 are bold and ", company" stays plain. EXCLUSIVE_EXCLUSIVE keeps text
     * inserted at either edge of the name from turning bold.
     */
    private CharSequence buildPersonText(String name, String company) {
        SpannableStringBuilder result = new SpannableStringBuilder();

        if (name != null) {
            // Start with the person name and make it bold
            result.append(name);

            if (company != null) {
                result.append(", ");
                result.append(company);
            }

            // Set the initial span to BOLD
            result.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return result;
    }

    private Step findStepById(int stepId, List<Step> steps) {

        if (steps != null) {
            for (Step step : steps) {
                if (step.getId() == stepId) {
                    return step;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first step with this number, or null when the list is null or has no such
     * number; onBindViewHolder uses it with current ±1.
     */
    private Step findStepByNumber(int stepNumber, List<Step> steps) {

        if (steps != null) {
            for (Step step : steps) {
                if (step.getStepNumber() == stepNumber) {
                    return step;
                }
            }
        }

        return null;
    }

    /**
     * Each map is built only while it is still null, so only the first adapter ever constructed
     * fills them and all later instances share them. bindActionButton unboxes the Integer values,
     * so any action passed to it needs an entry in actionLabels, actionBackgrounds and
     * actionLabelColors.
     */
    private void initResources(Context context) {

        if (FlightListAdapter.actionLabels == null) {
            actionLabels = new HashMap<>();
            actionLabels.put(ACTION_CHOOSE_OUTCOME, R.string.button_label_choose_outcome);
            actionLabels.put(ACTION_PAUSE, R.string.button_label_pause);
            actionLabels.put(ACTION_RESUME, R.string.button_label_proceed);
            actionLabels.put(ACTION_RETRY, R.string.button_label_retry);
            actionLabels.put(ACTION_SKIP, R.string.button_label_skip);
        }

        if (FlightListAdapter.actionIcons == null) {
            actionIcons = new HashMap<>();

            // Only the pause and resume actions have icons.
            actionIcons.put(ACTION_CHOOSE_OUTCOME, null);
            actionIcons.put(ACTION_PAUSE, androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_pause_20dp));
            actionIcons.put(ACTION_RESUME, androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_play_20dp));
            actionIcons.put(ACTION_RETRY, null);
            actionIcons.put(ACTION_SKIP, null);
        }

        if (FlightListAdapter.actionBackgrounds == null) {
            actionBackgrounds = new HashMap<>();
            actionBackgrounds.put(ACTION_CHOOSE_OUTCOME, R.drawable.outlined_button_background_gray);
            actionBackgrounds.put(ACTION_PAUSE, R.drawable.outlined_button_background_gray);
            actionBackgrounds.put(ACTION_RESUME, R.drawable.solid_button_background_red);
            actionBackgrounds.put(ACTION_RETRY, R.drawable.solid_button_background_red);
            actionBackgrounds.put(ACTION_SKIP, R.drawable.outlined_button_background_gray);
        }

        if (FlightListAdapter.actionLabelColors == null) {
            actionLabelColors = new HashMap<>();
            actionLabelColors.put(ACTION_CHOOSE_OUTCOME,
                    androidx.core.content.ContextCompat.getColor(context, R.color.setting_primary_text));
            actionLabelColors.put(ACTION_PAUSE,
                    androidx.core.content.ContextCompat.getColor(context, R.color.setting_primary_text));
            actionLabelColors.put(ACTION_RESUME,
                    androidx.core.content.ContextCompat.getColor(context, R.color.primary_text_inverse));
            actionLabelColors.put(ACTION_RETRY,
                    androidx.core.content.ContextCompat.getColor(context, R.color.primary_text_inverse));
            actionLabelColors.put(ACTION_SKIP,
                    androidx.core.content.ContextCompat.getColor(context, R.color.setting_primary_text));
        }
    }

    private boolean isErrorStatus(String status) {
        return "error".equalsIgnoreCase(status);
    }

    private boolean isFinishedStatus(String status) {
        return "finished".equalsIgnoreCase(status);
    }

    private boolean isInProgressStatus(String status) {
        return "in_progress".equalsIgnoreCase(status);
    }

    private boolean isNotStartedStatus(String status) {
        return "not_started".equalsIgnoreCase(status);
    }

    /**
     * reply_received counts as paused here, so it gets the paused sub-status and the RESUME
     * button.
     */
    private boolean isPausedStatus(String status) {
        return "paused".equalsIgnoreCase(status) ||
                "reply_received".equalsIgnoreCase(status);
    }

    private void bindActionButton(View container, String action) {

        this.applyButtonStyle(container, action, actionLabels.get(action), actionLabelColors.get(action),
                actionBackgrounds.get(action), actionIcons.get(action));
    }

    /**
     * Every bind sets the tag, background, label, color, icon, enabled state and visibility. A
     * recycled button therefore carries nothing over from the flight it showed before.
     * labelColorResource holds the value stored in actionLabelColors and goes straight to
     * setTextColor, so it is used as a color, not as a resource id.
     */
    private void applyButtonStyle(View container, String actionTag,
                                  int labelResource, int labelColorResource,
                                  int backgroundResource, Drawable icon) {

        container.setTag(actionTag);
        container.setBackgroundResource(backgroundResource);

        TextView textView = container.findViewById(R.id.iconButtonText);
        textView.setText(labelResource);
        textView.setTextColor(labelColorResource);

        // Set the icons.  No icon is allowed for some actions.
        textView.setCompoundDrawablesWithIntrinsicBounds(icon, null /* top */, null /* right */,
                null /* bottom */);

        if (icon != null) {
            androidx.core.graphics.drawable.DrawableCompat.setTint(icon, labelColorResource);
        }
        // Re-enable a recycled button that may have been disabled by an earlier bind.
        container.setEnabled(true);
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the current step, a transition link, then either the next step or the plan's default
     * outcome. With no current step only the cleared container remains, and a null steps list
     * shows the error view.
     */
    private void bindSteps(FlightViewHolder holder, Flight flight, Step currentStep, Step nextStep) {

        if (flight.getSteps() != null) {
            // We have steps to show in the steps box
            Context context = holder.itemView.getContext();

            // Make sure the steps error is no longer showing.
            holder.stepsError.setVisibility(View.GONE);

            // We reuse the step view for multiple bind events, so make sure we remove any child
            // views that have been added to it between updates. Remember to iterate backwards
            // since we are deleting in place.
            for (int i = holder.stepsContainer.getChildCount() - 1; i >= 0; i--) {
                View stepView = holder.stepsContainer.getChildAt(i);

                if (stepView.getId() != R.id.stepsError) {
                    holder.stepsContainer.removeViewAt(i);
                }
            }

            // Render the current step and transition.
            if (currentStep != null) {
                // Add step view to the container.
                LayoutInflater inflater = LayoutInflater.from(context);

                // Current flight step followed by a horizontal transition link.
                addStepView(context, inflater, holder.stepsContainer, currentStep);
                // The next transition may be null, in which case the link keeps its layout text.
                addTransitionLink(inflater, holder.stepsContainer, flight.getNextTransition());

                // Add the next step or final outcome.
                if (nextStep != null) {
                    addStepView(context, inflater, holder.stepsContainer, nextStep);
                } else {
                    // Reached when the current step is the highest-numbered one, because no step
                    // has the next number.
                    Outcome defaultOutcome = flight.getFlightPlanDefaultOutcome();

                    addOutcomeView(context, inflater, holder.stepsContainer, defaultOutcome);
                }
            }
        } else {
            // We do not have steps, show an error message.
            holder.stepsError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always appends at the end. Call updateFlight instead to avoid two items for the same flight
     * id.
     */
    public void addFlight(Flight flight) {
        FlightListAdapter.FlightItem item = new FlightListAdapter.FlightItem(flight);
        int position = getFlightCount();

        logDebug("addFlight: flightId = " + flight.getFlightId() + ", position = " + position);

        // Add the flight to the end of the list.
        flights.add(item);

        notifyItemInserted(position);
    }

    /**
     * Remove all flights from this adapter.
     */
    public void clear() {
        // The count is read before clear() empties the list, because it is the number of positions
        // removed.
        int count = getItemCount();

        flights.clear();

        notifyItemRangeRemoved(0, count);
    }

    public int getFlightCount() {
        return flights.size();
    }

    /**
     * Returns the FlightItem objects themselves, in list order, as restoreState expects.
     */
    public Parcelable[] saveState() {
        int count = getItemCount();
        Parcelable[] result = new Parcelable[count];

        for (int i = 0; i < count; i++) {
            result[i] = flights.get(i);
        }

        return result;
    }

    /**
     * Returns the number of flights in the adapter.
     *
     * @return int
     */
    @Override
    public int getItemCount() {
        return getFlightCount();
    }

    /**
     * Returns the flight item type if the position is less than the number of flights, otherwise
     * 0 is returned.
     *
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position) {
        return (position < getFlightCount()) ? 1 : 0;
    }

    /**
     * Restores the flights saved by {@link #saveState()}.
     * @param parcels
     */
    public void restoreState(Parcelable[] parcels) {

        // A null or empty array leaves the current flights in place instead of clearing them.
        if (parcels != null && parcels.length > 0) {
            // Clear any existing state
            this.flights.clear();

            for (int i = 0; i < parcels.length; i++) {
                // Every element must be a FlightItem, as saveState produces; any other Parcelable
                // throws ClassCastException here.
                FlightListAdapter.FlightItem flight = (FlightListAdapter.FlightItem) parcels[i];

                this.flights.add(flight);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Updates the flight in the list, or adds it if it is not in the list yet.
     *
     * @param flight
     */
    public void updateFlight(Flight flight) {
        // A known flight replaces the Flight inside its existing item, so its position is kept.
        int index = indexOfFlight(flight);

        if (index >= 0) {
            getItem(index).setFlight(flight);

            // Notify only the flight item that the data has changed.
            notifyItemChanged(index);
        } else {
            // Add the flight to adapter.
            addFlight(flight);
        }
    }

    public void updateFlights(List<Flight> flights) {

        // Each flight costs one linear scan. Updating 50 flights in a list of 200 compares up to
        // 10,000 ids.
        for (Flight flight : flights) {
            updateFlight(flight);
        }
    }

    public void removeFlight(Flight flight) {
        int index = indexOfFlight(flight);

        // An unknown or null flight is ignored.
        if (index >= 0) {
            this.flights.remove(index);

            notifyItemRemoved(index);
        }
    }

    /**
     * Sets the locale used to localize the transition date/times.
     *
     * @param locale
     */
    public void setLocale(Locale locale) {
        // Rows already bound keep their old localization until they are bound again.
        this.locale = locale;
    }

    public void setListener(FlightActionListener listener) {
        // A null listener makes onClick log and drop every action except the steps toggle.
        this.listener = listener;
    }

    /**
     * Globally enable/disable all button actions in the adapter.
     *
     * @param enabled
     */
    public void setActionsEnabled(boolean enabled) {

        // Refreshes only when the value actually changes.
        if (this.actionsEnabled != enabled) {
            this.actionsEnabled = enabled;

            notifyItemRangeChanged(0, this.flights.size());
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int adapterPosition) {
        int itemViewType = getItemViewType(adapterPosition);

        logDebug("onBindViewHolder: position = " + adapterPosition + ", itemViewType = " + itemViewType);

        if (itemViewType == 1) {
            // Flight item case
            FlightListAdapter.FlightItem item = getItem(adapterPosition);

            if (item != null) {
                Flight flight = item.getFlight();

                if (flight != null) {
                    FlightViewHolder holder = (FlightViewHolder) baseHolder;

                    // Make the item focusable.
                    holder.rootView.setFocusable(true);

                    // Cache key values.
                    String flightStatus = flight.getStatus();

                    // Flight plan name
                    holder.flightPlanName.setText(flight.getFlightPlanName());

                    // PAUSED sub-status
                    if (isPausedStatus(flightStatus)) {
                        holder.flightPlanStatus.setText(pausedStatusText);
                        holder.flightPlanStatus.setVisibility(View.VISIBLE);
                    } else if (isErrorStatus(flightStatus)) {
                        // ERROR sub-status
                        holder.flightPlanStatus.setText(errorStatusText);
                        holder.flightPlanStatus.setVisibility(View.VISIBLE);
                    } else {
                        // No sub-status
                        holder.flightPlanStatus.setVisibility(View.GONE);
                    }

                    boolean showActionButtons = true;
                    User flightOwner = flight.getOwner();
                    // A null currentUserId treats every flight as the user's own, which hides the
                    // owner line and keeps the buttons. The ids are compared ignoring case, so
                    // "ABC" and "abc" count as the same owner.
                    String textInfo = null;

                    // Check if the current user is the flight owner.
                    if (this.currentUserId != null &&
                            !this.currentUserId.equalsIgnoreCase(flightOwner.getId())) {
                        // Show the flight owner information.
                        textInfo = flightOwner.getName();

                        holder.flightOwner.setText(String.format(ownerFormat, textInfo));
                        holder.flightOwnerView.setVisibility(View.VISIBLE);

                        // We hide action buttons if the flight is owned by another user.
                        showActionButtons = false;
                    } else {
                        // The current user is the flight owner and can perform actions.
                        holder.flightOwnerView.setVisibility(View.GONE);
                    }

                    // This visibility only reaches the button rows in the error branch and the
                    // bottom row in the last branch. Finished flights with an outcome hide both
                    // rows regardless of owner.
                    final int actionButtonVisibility = (showActionButtons) ? View.VISIBLE : View.GONE;
                    // currentStep is null when the current id is absent or the steps list is null.
                    // nextStep is then null as well.
                    Step currentStep = findStepById(flight.getCurrentStepId(), flight.getSteps());
                    // The next step is looked up by number, not by position in the list. For
                    // current step 3 it looks for step 4, and if there is none, nextStep is null.
                    // That null makes bindSteps show the default outcome and makes an error flight
                    // offer only RETRY.
                    Step nextStep = (currentStep != null) ? findStepByNumber(
                            currentStep.getStepNumber() + 1, flight.getSteps()) : null;

                    // Either show the steps container with its toggle, or only the current step.
                    if (this.showStepDetails) {
                        // The single step info is replaced by the steps container.
                        holder.stepInfo.setVisibility(View.GONE);

                        // Statuses not listed below, such as not_started, keep false and hide the
                        // toggle and the container. When the toggle is shown, the container's
                        // own visibility is left as the toggle set it.
                        boolean showToggleAndSteps = false;

                        // Determine if we can display the steps based on the flight status.
                        switch (flight.getStatus()) {
                            case "error":
                                showToggleAndSteps = true;
                                break;

                            case "in_progress":
                            case "paused":
                            case "reply_received":
                                showToggleAndSteps = true;
                                break;

                            case "finished":
                                // A finished flight only shows its steps when it has no outcome.
                                showToggleAndSteps = flight.getOutcome() == null;
                                break;
                        }

                        if (showToggleAndSteps) {
                            // Show the toggle to display/hide the steps container.
                            holder.stepsToggle.setVisibility(View.VISIBLE);
                            bindSteps(holder, flight, currentStep, nextStep);
                        } else {
                            holder.stepsToggle.setVisibility(View.GONE);
                            holder.stepsToggle.setImageResource(R.drawable.ic_arrow_down_20dp);
                            holder.stepsContainer.setVisibility(View.GONE);
                        }
                    } else {
                        // Simpler UI WITHOUT showing the steps
                        holder.stepInfo.setVisibility(View.VISIBLE);
                        holder.stepInfo.setClickable(false);
                        holder.stepsToggle.setVisibility(View.GONE);

                        // Not showing the steps, but show the current step.
                        if (currentStep != null) {
                            Drawable iconDrawable = FlightActions.getStepIcon(
                                    holder.itemView.getContext(), currentStep.getType());

                            // Formatted step number and name
                            holder.stepIcon.setImageDrawable(iconDrawable);
                            holder.stepIcon.setVisibility(View.VISIBLE);
                            holder.stepNumber.setText(String.format(stepNumberFormat,
                                    currentStep.getStepNumber()));
                            holder.stepName.setText(currentStep.getName());
                        } else {
                            // Current step not found. Clear the step info and use a blank spacer.
                            holder.stepIcon.setVisibility(View.INVISIBLE);
                            holder.stepNumber.setText("");
                            holder.stepName.setText("");
                        }
                    }

                    if (this.showPersonInfo) {
                        holder.personPanel.setVisibility(View.VISIBLE);

                        int backgroundResource = getPersonBackground(flight.getPersonId());
                        holder.personPanel.setBackgroundResource(backgroundResource);

                        // Set the image for the type indicator
                        int indicatorResource = getPersonIndicator(flight.getPersonId());
                        if (indicatorResource > 0) {
                            holder.crmIndicator.setImageResource(indicatorResource);
                            holder.crmIndicator.setVisibility(View.VISIBLE);
                        } else {
                            holder.crmIndicator.setVisibility(View.GONE);
                        }

                        CharSequence formattedText = buildPersonText(flight.getName(),
                                flight.getCompany());

                        holder.personText.setText(formattedText);
                    } else {
                        // Do not show the person information for this flight.
                        holder.personPanel.setVisibility(View.GONE);
                    }

                    // Check for special case of an error to show other action buttons
                    if (isErrorStatus(flightStatus)) {
                        // Hide the activity summary and the outcome
                        holder.activitySummary.setVisibility(View.GONE);
                        holder.flightOutcome.setVisibility(View.GONE);

                        holder.actionButtonsTop.setVisibility(actionButtonVisibility);
                        holder.actionButtonsBottom.setVisibility(actionButtonVisibility);

                        // With step details off, the error state hides stepInfo again, overriding
                        // the VISIBLE set above, and shows the warning in its place.
                        if (this.showStepDetails) {
                            holder.warningSummary.setVisibility(View.GONE);
                        } else {
                            // Show the warning summary information.
                            holder.stepInfo.setVisibility(View.GONE);
                            holder.warningSummary.setVisibility(View.VISIBLE);
                        }

                        // Remove the icon of the first top-row button. If the next step is
                        // missing, we only have a retry action in the top row.
                        holder.actionButton1Text.setCompoundDrawablesWithIntrinsicBounds(0 /* left */,
                                0 /* top */, 0 /* right */, 0 /* bottom */);

                        // Update the action buttons
                        if (nextStep != null) {
                            // When a next step exists, the error row offers SKIP then RETRY. On
                            // the last step RETRY moves into the first slot and the second slot is
                            // hidden.
                            bindActionButton(holder.actionButton1, ACTION_SKIP);
                            bindActionButton(holder.actionButton2, ACTION_RETRY);
                        } else {
                            bindActionButton(holder.actionButton1, ACTION_RETRY);
                            holder.actionButton2.setVisibility(View.GONE);
                        }

                        // Always show the CHOOSE OUTCOME button in an error state.
                        bindActionButton(holder.actionButton3, ACTION_CHOOSE_OUTCOME);

                        // Hide the fourth button
                        holder.actionButton4.setVisibility(View.GONE);
                    } else if (isFinishedStatus(flightStatus) && flight.getOutcome() != null) {
                        holder.activitySummary.setVisibility(View.GONE);
                        holder.warningSummary.setVisibility(View.GONE);
                        holder.stepInfo.setVisibility(View.GONE);
                        holder.flightOutcome.setVisibility(View.VISIBLE);

                        // Update the action buttons with NONE at this point.
                        holder.actionButtonsTop.setVisibility(View.GONE);
                        holder.actionButtonsBottom.setVisibility(View.GONE);

                        // Add an outcome indicator with color and icons.
                        Context context = holder.itemView.getContext();
                        Outcome outcome = flight.getOutcome();

                        final int iconResource, colorResource;
                        // Only the exact string "positive" gets the thumbs-up icon and positive
                        // color. Any other indication, including a different letter case, is shown
                        // as negative.
                        if (outcome.getIndication().equals("positive")) {
                            iconResource = R.drawable.ic_thumbs_up_20dp;
                            colorResource = R.color.outcome_positive;
                        } else {
                            iconResource = R.drawable.ic_thumbs_down_20dp;
                            colorResource = R.color.outcome_negative;
                        }

                        Drawable leftDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(
                                androidx.core.content.ContextCompat.getDrawable(context, iconResource));

                        androidx.core.graphics.drawable.DrawableCompat.setTint(leftDrawable,
                                androidx.core.content.ContextCompat.getColor(context, colorResource));

                        holder.flightOutcome.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null,
                                null, null);
                        holder.flightOutcome.setText(outcome.getLabel());
                    } else {
                        //
                        // All other cases show the activity summary and the action buttons depending
                        // on the flight status.  In these cases, the outcome and the warning are
                        // not displayed, so hide both boxes.
                        //
                        holder.activitySummary.setVisibility(View.VISIBLE);
                        holder.warningSummary.setVisibility(View.GONE);
                        holder.flightOutcome.setVisibility(View.GONE);

                        holder.actionButtonsTop.setVisibility(View.GONE);
                        // Outside the error state the top row is never used; only buttons 3 and 4
                        // carry actions.
                        holder.actionButtonsBottom.setVisibility(actionButtonVisibility);

                        if (isPausedStatus(flightStatus) || isInProgressStatus(flightStatus)) {
                            // In the PAUSED and IN PROGRESS cases, show the next and last activity
                            // dates, or a warning if the current step type is unsupported.
                            if (!this.showStepDetails && currentStep != null) {
                                if (FlightActions.isSupportedStepType(currentStep.getType())) {
                                    // If there is a next transition, show it and format the same as the
                                    // last activity date/time. It may be null, which hides it.
                                    String nextTransitionDate = flight.getNextTransition();

                                    if (nextTransitionDate != null) {
                                        holder.nextActivityDate.setText(formatActivityDate(
                                                nextActivityFormat, nextTransitionDate));
                                        holder.nextActivityDate.setVisibility(View.VISIBLE);
                                    } else {
                                        holder.nextActivityDate.setVisibility(View.GONE);
                                    }

                                    // Show the last transition's completion time, which is the date/time from our previous step
                                    Step previousStep = findStepByNumber(currentStep.getStepNumber() - 1,
                                            flight.getSteps());
                                    holder.lastActivityDate.setTextColor(holder.lastActivityDateColors);

                                    if (previousStep != null) {
                                        holder.lastActivityDate.setText(formatActivityDate(
                                                lastActivityFormat, previousStep.getDate()));
                                        holder.lastActivityDate.setVisibility(View.VISIBLE);
                                    } else {
                                        holder.lastActivityDate.setVisibility(View.GONE);
                                    }
                                } else {
                                    // The current step is an unsupported type, so show a warning
                                    // message using the place of the last activity date/time, in
                                    // its own color, and hide the next date/time.
                                    String dateTimeLabel = unsupportedStepLabel;

                                    holder.lastActivityDate.setText(dateTimeLabel);
                                    holder.lastActivityDate.setTextColor(unsupportedStepColor);
                                    holder.lastActivityDate.setVisibility(View.VISIBLE);
                                    holder.nextActivityDate.setVisibility(View.GONE);
                                }
                            } else {
                                // If showing the steps container, hide the activity summary.
                                holder.activitySummary.setVisibility(View.GONE);
                            }

                            // If we are paused, show the resume (proceed) button. Otherwise, show
                            // the pause button if actions have not been disabled.
                            if (isPausedStatus(flightStatus)) {
                                // Paused and reply_received flights always get an enabled RESUME,
                                // whatever actionsEnabled is.
                                bindActionButton(holder.actionButton3, ACTION_RESUME);
                            } else {
                                // Show the pause button as usual, unless actions have been disabled.
                                if (this.actionsEnabled) {
                                    bindActionButton(holder.actionButton3, ACTION_PAUSE);
                                } else {
                                    // Actions were disabled, show the RESUME button but disable it.
                                    bindActionButton(holder.actionButton3, ACTION_RESUME);
                                    // applyButtonStyle always re-enables the view it binds, so the
                                    // disable has to come after bindActionButton; reversing the
                                    // two lines would leave this RESUME button clickable.
                                    holder.actionButton3.setEnabled(false);
                                }
                            }

                            // Choose OUTCOME button is always visible in these states.
                            bindActionButton(holder.actionButton4, ACTION_CHOOSE_OUTCOME);
                        } else if (isNotStartedStatus(flightStatus)) {
                            // Hide the last activity, which is not available in this case.
                            holder.lastActivityDate.setVisibility(View.GONE);

                            // If there is an initial transition, show it. It may be null, which
                            // hides the activity summary.
                            String firstTransitionDate = flight.getNextTransition();

                            // A not-started flight has no last activity. Its summary shows only
                            // the first transition, and it is hidden entirely when step details
                            // are shown or the transition is null.
                            if (this.showStepDetails || firstTransitionDate == null) {
                                // If showing steps or the first transition is missing, hide the activity summary.
                                holder.activitySummary.setVisibility(View.GONE);
                            } else {
                                holder.nextActivityDate.setText(formatActivityDate(firstActivityFormat,
                                        firstTransitionDate));
                                holder.nextActivityDate.setVisibility(View.VISIBLE);
                            }

                            // In the NOT_STARTED state, only the CHOOSE OUTCOME button is shown.
                            bindActionButton(holder.actionButton3, ACTION_CHOOSE_OUTCOME);
                            holder.actionButton4.setVisibility(View.GONE);
                        }
                    }
                } else {
                    logDebug("no record");
                }
            }
        }
    }

    public void setShowPersonInfo(boolean showPersonInfo) {
        // Refreshes only when the value actually changes.
        if (this.showPersonInfo != showPersonInfo) {
            this.showPersonInfo = showPersonInfo;

            notifyItemRangeChanged(0, this.flights.size());
        }
    }

    public void setShowStepDetails(boolean showStepDetails) {
        // Refreshes only when the value actually changes.
        if (this.showStepDetails != showStepDetails) {
            this.showStepDetails = showStepDetails;

            notifyItemRangeChanged(0, this.flights.size());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case 1: {
                // Inflate the layout for the flight item.
                View contactView = inflater.inflate(R.layout.flight, parent, false /* attachToRoot */);

                viewHolder = new FlightListAdapter.FlightViewHolder(contactView);
            } break;

            default: {
                // We should never reach this, but handle it just in case.
                Log.e(LOG_TAG, "Invalid view type: " + viewType);
            } break;
        }

        // Could still be null in the default case above.
        return viewHolder;
    }

    public void setCurrentUserId(String userId) {
        // Rows already bound keep their owner display until they are bound again.
        this.currentUserId = userId;
    }

    /**
     * Wraps a Flight so that updateFlight can swap it in place. The wrapper's parcel holds only
     * the flight.
     */
    private static class FlightItem implements Parcelable {

        public static final Creator<FlightItem> CREATOR = new Creator<FlightItem>() {
            @Override
            public FlightItem createFromParcel(Parcel in) {
                return new FlightItem(in);
            }

            @Override
            public FlightItem[] newArray(int size) {
                return new FlightItem[size];
            }
        };

        private Flight flight;

        public FlightItem(Flight flight) {
            this.flight = flight;
        }

        public Flight getFlight() {
            return this.flight;
        }

        public void setFlight(Flight flight) {
            this.flight = flight;
        }
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // The constructor below reads back this single Parcelable, so the write and read must
            // stay symmetric.
            parcel.writeParcelable(this.flight, i);
        }

        protected FlightItem(Parcel in) {
            this.flight = in.readParcelable(Flight.class.getClassLoader());
        }
    }
}
