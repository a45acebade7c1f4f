/*
 * Feeds a RecyclerView a flight-plan timeline in which view position 0 holds a caller-supplied
 * header view and positions 1 to items.size() each map to one TimelineItem: a step, a trigger rule
 * or an outcome. addSteps finds each step's place by step number and hands it to insertStep, which
 * puts a trigger row above every step numbered above 1. addOutcome appends a trigger row plus the
 * outcome at the end. getItemViewType picks the row layout from the item's role and
 * onBindViewHolder fills it. Click handlers map adapter positions back to items, and the item list
 * can be saved and restored as Parcelables.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Outcome;
import com.garnelin.cirrusinsight.crm.database.Step;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FlightPlanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "d8";

    /**
     * Row view types are compared as plain ints across getItemViewType, onCreateViewHolder and
     * onBindViewHolder, so each value must stay distinct.
     */
    private static final int H_TYPE_ITEM = 0;
    private static final int H_TYPE_STEP = 1;
    private static final int H_TYPE_TRIGGER_LINK = 2;
    private static final int H_TYPE_OUTCOME = 3;
    private static final int H_TYPE_HEADER = 4;

    /**
     * Plural resource ids indexed by trigger time unit (0 minutes, 1 days); the array is static,
     * filled once by the first adapter built and then shared by all instances.
     */
    private static int[] triggerUnitPlurals;

    /**
     * Pixel padding for the left and right of step, link and outcome rows, read from the default
     * margin dimension; the header row gets none.
     */
    private int horizontalPadding;
    private Locale locale;
    /**
     * Timeline rows without the header: list index i is shown at view position i + 1, so every
     * conversion between the two goes through itemAt or subtracts one.
     */
    private ArrayList<TimelineItem> items;
    private Resources resources;
    private ItemActionListener listener;
    /**
     * Caller-supplied view placed inside the header row's container at bind time; while it is null
     * the header row stays empty.
     */
    private View header;

    /**
     * These format strings are static, so each new adapter overwrites them with strings from its
     * own context and every instance uses the latest ones.
     */
    private static String triggerAtFormat;
    private static String stepNumberFormat;
    private static String outcomeFormat;

    // Callbacks used when a step or outcome item is clicked.
    public interface ItemActionListener {
        void onStepClicked(Step step);
        void onOutcomeClicked(Outcome outcome);
    }

    // Track a single item in the timeline.
    private static class TimelineItem implements Parcelable {
        /**
         * Each public constructor fills only its own role's fields: a step, the trigger flag with
         * its timing values, or an outcome; isStep, isTriggerRule and isOutcome read exactly those
         * fields.
         */
        private Step step;

        // Trigger rule.
        private boolean hasTriggerRule;
        /**
         * Delay before the row below, in the unit held by triggerAfterTimeUnit; triggerAtTime is a
         * time of day that formatTime parses as H:mm:ss.
         */
        private int triggerAfterTime;
        private int triggerAfterTimeUnit;
        private String triggerAtTime;

        private Outcome outcome;

        public TimelineItem(Step step) {
            this.step = step;
        }

        public TimelineItem(int triggerAfterTime, int triggerAfterTimeUnit, String triggerAtTime) {
            this.hasTriggerRule = true;
            this.triggerAfterTime = triggerAfterTime;
            this.triggerAfterTimeUnit = triggerAfterTimeUnit;
            this.triggerAtTime = triggerAtTime;
        }

        public TimelineItem(Outcome outcome) {
            this.outcome = outcome;
        }

        public Outcome getOutcome() {
            return outcome;
        }

        public Step getStep() {
            return step;
        }

        public String getStepName() {
            return step != null ? step.getName() : "";
        }

        /**
         * Non-step rows report 0, which findInsertPosition relies on: a positive step number is
         * never below or equal to 0, so trigger and outcome rows never stop its scan.
         */
        public int getStepNumber() {
            return step != null ? step.getStepNumber() : 0;
        }

        public String getStepType() {
            return step != null ? step.getType() : "";
        }

        public int getTriggerAfterTime() {
            return triggerAfterTime;
        }

        public int getTriggerAfterTimeUnit() {
            return triggerAfterTimeUnit;
        }

        public String getTriggerAtTime() {
            return triggerAtTime;
        }

        public boolean isTriggerRule() {
            return hasTriggerRule;
        }

        public boolean isOutcome() {
            return outcome != null;
        }

        public boolean isStep() {
            return step != null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(step, flags);
            dest.writeInt(hasTriggerRule ? 1 : 0);
            dest.writeInt(triggerAfterTime);
            dest.writeInt(triggerAfterTimeUnit);
            dest.writeString(triggerAtTime);
            dest.writeParcelable(outcome, flags);
        }

        private TimelineItem(Parcel in) {
            // Each nested object is read with its own class's loader so Step and Outcome can be
            // instantiated during unparceling.
            step = in.readParcelable(Step.class.getClassLoader());
            hasTriggerRule = in.readInt() == 1;
            triggerAfterTime = in.readInt();
            triggerAfterTimeUnit = in.readInt();
            triggerAtTime = in.readString();

            outcome = in.readParcelable(Outcome.class.getClassLoader());
        }

        /**
         * Creator required by the Parcelable contract; Android uses it to rebuild items when an
         * array produced by toParcelables is unparceled.
         */
        public static final Creator<TimelineItem> CREATOR = new Creator<TimelineItem>() {
            @Override
            public TimelineItem createFromParcel(Parcel source) {
                return new TimelineItem(source);
            }

            @Override
            public TimelineItem[] newArray(int size) {
                return new TimelineItem[size];
            }
        };
    }

    /**
     * Starts with no timeline items, so getItemCount is 1 (the header row alone) until steps or
     * outcomes are added.
     */
    public FlightPlanAdapter(Context context) {
        resources = context.getResources();
        horizontalPadding = resources.getDimensionPixelOffset(R.dimen.default_margin);
        items = new ArrayList<>();
        triggerAtFormat = context.getString(R.string.format_trigger_at);
        stepNumberFormat = context.getString(R.string.step_number);
        outcomeFormat = context.getString(R.string.flight_plan_outcome);
        initTriggerUnits(context);
    }

    // Attempt to find an ideal insert position for a step. Insert positions can't precede the first step,
    // and any step inserted at a position following the last item is simply appended. If the step
    // number already exists in the list, -1 is returned.
    private int findInsertPosition(Step step) {
        // Returns a view position, not a list index, for use with insertStep; view 0 is the
        // header, where itemAt returns null. Example: items [trigger, step 2] at views 1 and 2;
        // adding step 1 skips the trigger (number 0), stops at step 2 because 1 < 2, finds the
        // trigger at view 1 and returns 1, so step 1 lands above that trigger.
        int count = getItemCount();
        for (int i=0; i < count; i++) {
            TimelineItem tItem = itemAt(i);
            if (tItem != null) {
                if (step.getStepNumber() < tItem.getStepNumber()) {
                    // Insert ahead of the trigger row that precedes the found step, if any.
                    TimelineItem prevItem = itemAt(i - 1);
                    return (prevItem != null && prevItem.isTriggerRule()) ? i - 1 : i;
                } else if (step.getStepNumber() == tItem.getStepNumber()) {
                    return -1;
                }
            }
        }

        // If an insert position wasn't found, simply append the step.
        return count;
    }

    /**
     * Converts a 24-hour H:mm:ss string into lowercase h:mm a text, so in an English locale
     * 14:05:00 becomes 2:05 pm; if DateUtils.parseDate yields null, the result is null and
     * buildTriggerText shows no text.
     */
    private String formatTime(String time) {
        String formattedTime = null;
        Date timeDate = DateUtils.parseDate(time, "H:mm:ss");
        if (timeDate != null) {
            formattedTime = DateFormat.format("h:mm a", timeDate).toString().toLowerCase();
        }
        return formattedTime;
    }

    /**
     * View 0 (the header), positions past the end, and negative positions such as
     * RecyclerView.NO_POSITION (-1) all yield null.
     */
    private TimelineItem itemAt(int viewPos) {
        // Account for the header view.
        int pos = viewPos - 1;
        return (pos >= 0 && pos < items.size()) ? items.get(pos) : null;
    }

    // Unit 0 is minutes, unit 1 is days.
    private String buildTriggerText(int delay, int delayUnit, String time) {
        // Returns null when nothing can be shown: no time together with a delay of 0 or less or a
        // unit other than 0 or 1, or a time that fails to parse.
        String triggerText = null;

        if (time == null || time.isEmpty()){
            if (delay > 0) {
                if (delayUnit == 0 || delayUnit == 1) {
                    // The delay serves both as the quantity that picks the plural form and as the
                    // format argument, so delay 3 with unit 1 selects the days plural for 3 and
                    // inserts 3.
                    triggerText = resources.getQuantityString(triggerUnitPlurals[delayUnit], delay, delay);
                }
            }
        } else {
            String formatted = formatTime(time);
            if (formatted != null) {
                // A day delay combines with the time, so delay 2, unit 1 and time 09:30:00 pass 2
                // and "9:30 am"; a minute delay or no delay is dropped, and only the time goes
                // through triggerAtFormat.
                if (delay > 0 && delayUnit == 1) {
                    triggerText = resources.getQuantityString(R.plurals.format_trigger_at_after_days, delay, delay, formatted);
                } else {
                    triggerText = String.format(triggerAtFormat, formatted);
                }
            }
        }

        return triggerText;
    }

    private void initTriggerUnits(Context context) {
        // Runs only for the first adapter built, since the array is static; indexes 0 and 1 match
        // the unit codes that buildTriggerText accepts.
        if (triggerUnitPlurals == null) {
            triggerUnitPlurals = new int[2];
            triggerUnitPlurals[0] = R.plurals.format_trigger_after_minutes;
            triggerUnitPlurals[1] = R.plurals.format_trigger_after_days;
        }
    }

    /**
     * The inflated header layout's root is cast to ViewGroup, so that root must be a ViewGroup or
     * the constructor throws ClassCastException.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        ViewGroup container;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.container = (ViewGroup) itemView;
        }
    }

    /**
     * Outcome row whose click reaches the listener only when its current position still resolves
     * to an outcome item.
     */
    private class OutcomeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View root;
        TextView outcomeLabel;

        public OutcomeViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            outcomeLabel = (TextView) root.findViewById(R.id.outcomeText);
            root.setPadding(horizontalPadding, 0, horizontalPadding, 0);
            root.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) for a row no longer tied
                // to adapter data; itemAt then returns null and the click is ignored.
                int position = getAdapterPosition();
                TimelineItem item = itemAt(position);
                if (item != null && item.isOutcome()) {
                    listener.onOutcomeClicked(item.getOutcome());
                }
            }
        }
    }

    /**
     * Trigger rule row; unlike step and outcome rows it registers no click handler.
     */
    private class LinkViewHolder extends RecyclerView.ViewHolder {
        View root;
        TextView linkLabel;

        public LinkViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            linkLabel = (TextView) root.findViewById(R.id.linkLabel);
            root.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        }
    }

    private class StepViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View root;
        ImageView stepIcon;
        TextView stepNumberText;
        TextView stepNameText;

        public StepViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            stepIcon = (ImageView) root.findViewById(R.id.stepIcon);
            stepNumberText = (TextView) root.findViewById(R.id.stepNumber);
            stepNameText = (TextView) root.findViewById(R.id.stepName);
            root.setPadding(horizontalPadding, 0, horizontalPadding, 0);
            root.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                int position = getAdapterPosition();
                // Same position check as the outcome row, so a click reaches onStepClicked only
                // for a row that still holds a step.
                TimelineItem item = itemAt(position);
                if (item != null && item.isStep()) {
                    listener.onStepClicked(item.getStep());
                }
            }
        }
    }

    public void addOutcome(Outcome outcome) {
        // A null outcome, or a new outcome while the last row is already an outcome, changes
        // nothing and sends no notification.
        if (outcome != null) {
            log("addOutcome: outcome = " + outcome.toString());

            // Only the last item can be an outcome.
            if (items.isEmpty() || !items.get(items.size()-1).isOutcome()) {
                // Read before adding, so it equals items.size() + 1, the view position of the new
                // trigger row; with 3 items the trigger lands at view 4 and the outcome at view 5.
                int lastPosition = getItemCount();

                // First add the trigger rule preceding the outcome.
                TimelineItem tItem = new TimelineItem(outcome.getTriggerAfterTime(),
                        outcome.getTriggerAfterTimeUnit(), outcome.getTriggerAtTime());
                items.add(tItem);

                TimelineItem oItem = new TimelineItem(outcome);
                items.add(oItem);

                // Notify the adapter that we have added two items, one for the trigger rule, then
                // another for the outcome.
                this.notifyItemRangeInserted(lastPosition, 2);
            }
        }
    }

    public void insertStep(Step step, int viewPos) {
        if (step != null) {
            // viewPos is a view position, so pos is the list index; valid viewPos values run from
            // 1 to items.size() + 1, and any other value is ignored without notifying.
            int pos = viewPos - 1;

            // Only insert within the current range of items.
            if (pos >= 0 && pos <= items.size()) {
                int addCount = 0;

                // We don't need a trigger rule if the step is the first in the flight plan.
                if (step.getStepNumber() > 1) {
                    TimelineItem triggerItem = new TimelineItem(
                            step.getTriggerAfterTime(), step.getTriggerAfterTimeUnit(), step.getTriggerAtTime());
                    // The trigger goes at pos and the step right after it, so each trigger sits
                    // directly above the step it describes.
                    items.add(pos, triggerItem);
                    addCount++;
                }

                // Add the step.
                TimelineItem stepItem = new TimelineItem(step);
                items.add(pos + addCount, stepItem);
                addCount++;

                // Notifications use view positions: a trigger and step pair is announced as a
                // range of two starting at viewPos, a lone first step as a single insert.
                if (addCount > 1) {
                    notifyItemRangeInserted(viewPos, addCount);
                } else {
                    notifyItemInserted(viewPos);
                }
            }
        }
    }

    /**
     * The array holds the same TimelineItem objects as the list, in list order and without the
     * header; restoreItems takes this array back.
     */
    public Parcelable[] toParcelables() {
        Parcelable[] parcelableItems = new Parcelable[items.size()];
        for (int i=0; i < parcelableItems.length; i++) {
            parcelableItems[i] = items.get(i);
        }
        return parcelableItems;
    }

    /**
     * Scans in list order and returns the first step row with that number, or null; trigger and
     * outcome rows are skipped by isStep.
     */
    public Step findStepByNumber(int stepNumber) {
        Step foundStep = null;
        for (TimelineItem item : items) {
            if (item.isStep() && item.getStepNumber() == stepNumber) {
                foundStep = item.getStep();
                break;
            }
        }
        return foundStep;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void restoreItems(Parcelable[] parcelableItems) {
        // Only a non-empty array replaces the list, so null or empty input keeps the current
        // items; every element must be a TimelineItem or the cast throws ClassCastException, and
        // no adapter notification is sent.
        if (parcelableItems != null && parcelableItems.length > 0) {
            items.clear();
            for (int i=0; i < parcelableItems.length; i++) {
                TimelineItem tItem = (TimelineItem) parcelableItems[i];
                items.add(tItem);
            }
        }
    }

    public void addSteps(List<Step> steps) {
        // Each step's position is computed against the rows already present, including steps added
        // earlier in this loop; a step whose number is already present gets -1 and is skipped.
        for (Step step : steps) {
            int insertPosition = findInsertPosition(step);
            if (insertPosition >= 0) {
                insertStep(step, insertPosition);
            }
        }
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    // Set the header view, which will be the first view in the adapter.
    public void setHeader(View header) {
        if (this.header != header) {
            this.header = header;

            // Snatch the view if it is already attached to a parent view.
            ViewGroup parent = (ViewGroup) header.getParent();
            if (parent != null) {
                parent.removeView(this.header);
            }

            log("- notify change");
            // Rebinds view 0, where onBindViewHolder empties the header container and adds this
            // view; the removal above is needed because a View that already has a parent can't be
            // added to another ViewGroup.
            notifyItemChanged(0);
        }
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public int getItemCount() {
        // The count includes a header view, which is the first view in the list.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The header is checked first; every other position takes its type from the item's role,
        // with step tested before trigger and outcome, and H_TYPE_ITEM when there is no item or no
        // role.
        if (position == 0) {
            return H_TYPE_HEADER;
        }
        TimelineItem tItem = itemAt(position);
        if (tItem != null) {
            if (tItem.isStep()) {
                return H_TYPE_STEP;
            } else if (tItem.isTriggerRule()) {
                return H_TYPE_TRIGGER_LINK;
            } else if (tItem.isOutcome()) {
                return H_TYPE_OUTCOME;
            }
        }
        return H_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);

        if (type == H_TYPE_HEADER) {
            HeaderViewHolder hHolder = (HeaderViewHolder) holder;
            // Emptying the container on every bind keeps a rebind from adding a second copy, and
            // it leaves the row empty when the header is null.
            hHolder.container.removeAllViews();
            if (header != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) hHolder.container.getLayoutParams();
                hHolder.container.setLayoutParams(params);
                hHolder.container.addView(header);
            }
        } else {
            TimelineItem tItem = itemAt(position);
            if (tItem != null) {
                if (type == H_TYPE_STEP) {
                    StepViewHolder sHolder = (StepViewHolder) holder;

                    sHolder.root.setFocusable(true);

                    // Set the icon.
                    Drawable stepImage = FlightActions.getStepIcon(sHolder.root.getContext(), tItem.getStepType());
                    sHolder.stepIcon.setImageDrawable(stepImage);

                    // Set the step number.
                    String stepNumber = String.format(stepNumberFormat, tItem.getStepNumber());

                    sHolder.stepNumberText.setText(stepNumber);

                    // Set the step name.
                    sHolder.stepNameText.setText(tItem.getStepName());
                } else if (type == H_TYPE_TRIGGER_LINK) {
                    LinkViewHolder lHolder = (LinkViewHolder) holder;
                    // buildTriggerText can return null, and setText(null) leaves the label empty.
                    String linkText = buildTriggerText(tItem.getTriggerAfterTime(), tItem.getTriggerAfterTimeUnit(), tItem.getTriggerAtTime());
                    lHolder.linkLabel.setText(linkText);
                } else if (type == H_TYPE_OUTCOME) {
                    OutcomeViewHolder oHolder = (OutcomeViewHolder) holder;
                    // This type is chosen only when isOutcome found a non-null outcome, so
                    // getLabel runs without a null check.
                    String label = String.format(outcomeFormat, tItem.getOutcome().getLabel());
                    oHolder.outcomeLabel.setText(label);
                }
            }
        }
    }

    /**
     * Discards every message, so the log calls in addOutcome and setHeader produce no output.
     */
    private static void log(String message) {}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        View view = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == H_TYPE_HEADER) {
            view = inflater.inflate(R.layout.header, parent, false);
            viewHolder = new HeaderViewHolder(view);
        } else if (viewType == H_TYPE_STEP) {
            view = inflater.inflate(R.layout.step, parent, false);
            viewHolder = new StepViewHolder(view);
        } else if (viewType == H_TYPE_TRIGGER_LINK) {
            view = inflater.inflate(R.layout.link, parent, false);
            viewHolder = new LinkViewHolder(view);
        } else if (viewType == H_TYPE_OUTCOME) {
            view = inflater.inflate(R.layout.outcome, parent, false);
            viewHolder = new OutcomeViewHolder(view);
        } else {
            Log.e(TAG, "Invalid view type: " + viewType);
        }

        return viewHolder;
    }
}
