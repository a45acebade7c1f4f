/*
 * Shows task Records in a RecyclerView, ordered by ActivityDate, with an optional footer row after
 * the last task. Each record is wrapped in a TaskItem whose completion-in-progress flag shows a
 * progress view. Tapping the indicator of an open task notifies the listener and sets that flag;
 * markComplete or markOpen later clear it through updateCompletion. addTask, updateTasks and
 * removeTask find rows by record id, compared case-insensitively, and send the matching item-level
 * notify calls. Row content is read from the record's fields Subject, ActivityDate, Who, What,
 * Priority, Status, IsClosed and IsHighPriority.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Record;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "w7";

    // Debug logging is disabled
    private static void logDebug(String msg) {}

    /**
     * Pairs a record with the UI-only completion flag; setRecord swaps in a newer record while
     * keeping that flag.
     */
    private class TaskItem {

        private Record record;
        private boolean completionInProgress;

        public TaskItem(Record record) {
            this.record = record;
        }

        public Record getRecord() {
            return record;
        }

        public boolean isCompletionInProgress() {
            return completionInProgress;
        }

        public void setCompletionInProgress(boolean completionInProgress) {
            this.completionInProgress = completionInProgress;
        }

        public void setRecord(Record record) {
            this.record = record;
        }
    }

    /**
     * The footer row binds no data; it only occupies the position after the last task.
     */
    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }

    /**
     * The completion indicator and the info panel share one click handler and are told apart by
     * view id.
     */
    protected class TaskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        View infoPanel;
        View divider;
        ImageView completionIndicator;
        View completionProgress;
        TextView subject;
        TextView activityDate;
        TextView relatedRecords;
        ViewGroup statusContainer;

        public TaskViewHolder(View view) {
            super(view);

            infoPanel = view.findViewById(R.id.taskInfoPanel);
            divider = view.findViewById(R.id.taskItemDivider);
            completionIndicator = (ImageView) view.findViewById(R.id.taskCompletionIndicator);
            completionIndicator.setOnClickListener(this);
            completionProgress = view.findViewById(R.id.taskCompletionProgress);
            subject = (TextView) view.findViewById(R.id.taskSubject);
            activityDate = (TextView) view.findViewById(R.id.taskActivityDate);
            relatedRecords = (TextView) view.findViewById(R.id.taskRelatedRecords);
            statusContainer = (ViewGroup)view.findViewById(R.id.taskStatus);
            infoPanel.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (taskClickListener != null) {
                // A holder without a position gives NO_POSITION (-1), and getItemAt returns null
                // for it and for the footer position, so such clicks do nothing.
                int position = getAdapterPosition();
                TaskItem item = getItemAt(position);

                if (item != null) {
                    Record record = item.getRecord();

                    if (record != null) {
                        switch (view.getId()) {

                            case R.id.taskCompletionIndicator:
                                // A closed task cannot be completed again, so its indicator opens
                                // the task as a panel click does.
                                if (isClosed(record)) {
                                    // Already closed: treat it the same as a panel click
                                    taskClickListener.onTaskPanelClicked(record.getRecordId());
                                }

                                else {
                                    taskClickListener.onTaskCompleteClicked(record.getRecordId());
                                    // The flag shows the progress view until markComplete or
                                    // markOpen arrives for the same record id.
                                    item.setCompletionInProgress(true);
                                    notifyItemChanged(position);
                                }

                                break;

                            case R.id.taskInfoPanel:
                                taskClickListener.onTaskPanelClicked(record.getRecordId());
                                break;
                        }
                    }
                }
            }

            else {
                logDebug("no OnTaskClickListener");
            }
        }
    }

    public interface OnTaskClickListener {
        void onTaskPanelClicked(String recordId);
        void onTaskCompleteClicked(String recordId);
    }

    /**
     * List order is display order. When footerVisible is true, the footer occupies position
     * tasks.size().
     */
    private ArrayList<TaskItem> tasks = new ArrayList<>();
    private OnTaskClickListener taskClickListener;
    private boolean footerVisible;
    /**
     * Left null until setLocale is called; DateUtils.formatDate then uses the default locale.
     */
    private Locale locale;

    /**
     * The context argument is not stored.
     */
    public TaskListAdapter(Context context) {}

    /**
     * Inflates a new chip each call, even when the field value is null. The first chip has no
     * margin; later chips get a left margin of default_padding to space them apart. High-priority
     * styling applies only to the Priority field.
     */
    private void addStatusField(ViewGroup container, Record task, String fieldName) {
        if (task != null) {
            String fieldValue = task.getFieldValue(fieldName);
            TextView view = (TextView) LayoutInflater.from(container.getContext()).
                    inflate(R.layout.task_status_item, container, false);
            view.setText(fieldValue);
            if ("Priority".equalsIgnoreCase(fieldName) && isHighPriority(task)) {
                applyPriorityStyle(container.getContext(), view, R.color.task_priority_high);
            }
            if (container.getChildCount() > 0) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins((int)container.getResources().getDimension(R.dimen.default_padding), 0, 0, 0);
                container.addView(view, params);
            }
            else container.addView(view);
        }
    }

    /**
     * Determines the position in the list in which this task should be inserted. This method
     * assumes that the list is sorted by ActivityDate in chronological order, with undated tasks last.
     *
     * @param task The task record to insert into the list.
     * @return The position at which this task should be inserted.
     */
    private int findInsertPosition(Record task) {
        // A dated task goes before the first existing task that has a later date or no date.
        // before() is strict, so a task whose date equals an existing one goes after it, and tasks
        // with equal dates stay in arrival order. With [Mar 1, Mar 5, undated], Mar 3 goes to 1,
        // Mar 5 to 2 and an undated task to 3. A date that cannot be parsed counts as undated.
        int n = getTaskCount();
        Date activityDate = parseActivityDate(task);
        if (activityDate != null) {
            for (int i = 0; i < n; ++i) {
                Record r = tasks.get(i).getRecord();
                Date existingDate = parseActivityDate(r);
                if (existingDate == null || activityDate.before(existingDate))
                    return i;
            }
        }
        return n;
    }

    /**
     * Returns the first match, compared case-insensitively, or -1 for a null or unknown id.
     */
    private int indexOfRecord(String recordId) {
        if (recordId != null) {
            int n = getTaskCount();
            for (int i = 0; i < n; ++i) {
                if (recordId.equalsIgnoreCase(tasks.get(i).getRecord().getRecordId()))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Null when the field is missing or does not parse as yyyy-MM-dd.
     */
    private Date parseActivityDate(Record task) {
        if (task != null) {
            String activityDate = task.getFieldValue("ActivityDate");
            if (activityDate != null)
                return DateUtils.parseDate(activityDate, "yyyy-MM-dd");
        }
        return null;
    }

    /**
     * A null result makes onBindViewHolder hide the date line.
     */
    private String formatDateLabel(Context context, String dateValue) {
        if (dateValue != null) {
            Date date = DateUtils.parseDate(dateValue, "yyyy-MM-dd");
            if (date != null)
                return context.getString(R.string.my_tasks_date, DateUtils.formatDate(locale, date));
        }
        return null;
    }

    private TaskItem getItemAt(int position) {
        return position >= 0 && position < getTaskCount() ? tasks.get(position) : null;
    }

    /**
     * The field holds JSON of the form {"fields":{"Name":...}}. org.json's getJSONObject and
     * getString throw JSONException when a key is missing, so a missing object or name, or text
     * that is not JSON, ends in the catch and returns null.
     */
    private String getRelatedName(Record task, String fieldName) {
        String name = null;
        String fieldValue = task.getFieldValue(fieldName);

        if (fieldValue != null) {
            try {
                JSONObject object = new JSONObject(fieldValue);
                JSONObject fields = object.getJSONObject("fields");
                if (fields != null) {
                    name = fields.getString("Name");
                }
            }

            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return name;
    }

    /**
     * Who "Ann" and What "Acme" give "Ann, Acme"; only What gives "Acme"; neither gives "".
     */
    private String getRelatedNames(Record task) {
        StringBuilder buffer = new StringBuilder();

        if (task != null) {
            String whoName = getRelatedName(task, "Who");
            if (whoName != null)
                buffer.append(whoName);
            String whatName = getRelatedName(task, "What");
            if (whatName != null) {
                if (buffer.length() > 0)
                    buffer.append(", ");
                buffer.append(whatName);
            }
        }

        return buffer.toString();
    }

    private boolean isHighPriority(Record task) {
        // parseBoolean is true only for "true", in any case; a missing field (null) reads as
        // false.
        return Boolean.parseBoolean(task.getFieldValue("IsHighPriority"));
    }

    private boolean isClosed(Record task) {
        return Boolean.parseBoolean(task.getFieldValue("IsClosed"));
    }

    /**
     * The cast requires the status view's background to be a GradientDrawable.
     */
    private void applyPriorityStyle(Context context, TextView statusView, int priorityColor) {
        int color = ContextCompat.getColor(context, priorityColor);
        statusView.setTextColor(color);
        statusView.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable drawable = (GradientDrawable) statusView.getBackground();
        // mutate keeps the color change from spreading to other views that share the same drawable
        // resource.
        drawable.mutate();
        drawable.setColor(color);
        // An alpha of 32 out of 255 turns the chip background into a faint tint of the text color.
        drawable.setAlpha(32);
    }

    private void applyCompletedTextColor(TextView textView, Record task) {
        if (task != null) {
            if (isClosed(task)) {
                textView.setTextColor(ContextCompat.getColor(textView.getContext(),
                        R.color.task_completed));
            }
            else {
                textView.setTextColor(ContextCompat.getColor(textView.getContext(),
                        R.color.primary_text));
            }
        }
    }

    /**
     * A closed task gets the complete icon and its indicator background; an open task gets the
     * open icon with no background, which resets recycled views.
     */
    private void applyCompletionIndicator(ImageView imageView, Record task) {
        if (task != null) {
            if (isClosed(task)) {
                int normalColor = ContextCompat.getColor(imageView.getContext(),
                        R.color.task_completed);
                imageView.setImageResource(R.drawable.ic_task_complete_20dp);
                imageView.setColorFilter(normalColor);
                imageView.setBackground((GradientDrawable)
                        ContextCompat.getDrawable(imageView.getContext(), R.drawable.crm_task_complete_indicator));
            }
            else {
                int normalColor = ContextCompat.getColor(imageView.getContext(),
                        R.color.form_border);
                imageView.setImageResource(R.drawable.ic_task_open_20dp);
                imageView.setColorFilter(normalColor);
                imageView.setBackground(null);
            }
        }
    }

    /**
     * Always clears the progress flag, but only completed=true sets IsClosed; markOpen leaves the
     * record's fields untouched. An unknown id does nothing.
     */
    private void updateCompletion(String recordId, boolean completed) {
        int position = indexOfRecord(recordId);

        if (position >= 0) {
            TaskItem item = getItemAt(position);

            if (item != null) {
                item.setCompletionInProgress(false);

                if (completed)
                    item.getRecord().setFieldValue("IsClosed", Boolean.TRUE);

                notifyItemChanged(position);
            }
        }
    }

    public void addTask(Record task) {
        TaskItem item = new TaskItem(task);
        // Sorted insert keeps the list ordered by date, as findInsertPosition expects.
        int position = findInsertPosition(task);
        tasks.add(position, item);
        notifyItemInserted(position);
    }

    public void markOpen(String recordId) {
        updateCompletion(recordId, false);
    }

    public void clearTasks() {
        // The count is taken before clearing so the removal notice covers every former task row;
        // the footer is unaffected.
        int n = getTaskCount();
        tasks.clear();
        notifyItemRangeRemoved(0, n);
    }

    public int getTaskCount() { return tasks.size(); }

    public boolean isLastTask(int position) { return (position == getTaskCount() - 1); }

    /**
     * A known id replaces the record in place and keeps its position even if its date changed, and
     * the progress flag carries over. Unknown ids go through the sorted addTask.
     */
    public void updateTasks(List<Record> tasks) {
        for (Record task : tasks) {
            String recordId = task.getRecordId();
            int index = indexOfRecord(recordId);

            if (index >= 0) {
                getItemAt(index).setRecord(task);
                notifyItemChanged(index);
            }

            else addTask(task);
        }
    }

    public void removeTask(String recordId) {
        int index = indexOfRecord(recordId);

        if (index >= 0) {
            tasks.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * The footer sits at index getTaskCount(), so inserting or removing it is notified at that
     * index.
     */
    public void setFooterVisible(boolean visible) {
        if (visible != footerVisible) {
            footerVisible = visible;
            if (!footerVisible)
                notifyItemRemoved(getTaskCount());
            else notifyItemInserted(getTaskCount());
        }
    }

    public void setLocale(Locale locale) { this.locale = locale; }

    public void setOnTaskClickListener(OnTaskClickListener listener) {
        taskClickListener = listener;
    }

    @Override
    public int getItemCount() {
        int n = getTaskCount();
        return (footerVisible ? n + 1 : n);
    }

    public void markComplete(String recordId) { updateCompletion(recordId, true); }

    @Override
    public int getItemViewType(int position) {
        // 1 marks a task row and 2 the footer; 0 is returned for any other position, and
        // onCreateViewHolder logs it and returns null.
        int viewType = 0;   // invalid

        int n = getTaskCount();

        if (position < n)
            viewType = 1;
        else if (position == n && footerVisible)
            viewType = 2;

        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only task rows are bound; the footer has nothing to fill.
        int itemViewType = getItemViewType(position);

        logDebug("onBindViewHolder: position = " + position +
                ", itemViewType = " + itemViewType);

        if (itemViewType == 1) {
            TaskItem item = getItemAt(position);

            if (item != null) {
                Record task = item.getRecord();

                if (task != null) {
                    TaskViewHolder viewHolder = (TaskViewHolder) holder;

                    // Hide divider for first item
                    viewHolder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                    // Every per-row view state is set on each bind because holders are recycled
                    // between tasks.
                    viewHolder.infoPanel.setFocusable(true);
                    viewHolder.completionProgress.setVisibility(
                            item.isCompletionInProgress() ? View.VISIBLE : View.GONE);
                    applyCompletionIndicator(viewHolder.completionIndicator, task);

                    String subjectField = task.getFieldValue("Subject");
                    viewHolder.subject.setText(subjectField);
                    viewHolder.subject.setTypeface(Typeface.DEFAULT_BOLD);
                    applyCompletedTextColor(viewHolder.subject, task);

                    String activityDate = formatDateLabel(viewHolder.activityDate.getContext(),
                            task.getFieldValue("ActivityDate"));
                    if (activityDate != null) {
                        viewHolder.activityDate.setText(activityDate);
                        viewHolder.activityDate.setVisibility(View.VISIBLE);
                    }
                    else viewHolder.activityDate.setVisibility(View.GONE);

                    // An empty string hides the related-records line.
                    String relatedNames = getRelatedNames(task);
                    if (relatedNames.length() > 0) {
                        viewHolder.relatedRecords.setText(relatedNames);
                        viewHolder.relatedRecords.setVisibility(View.VISIBLE);
                    }
                    else viewHolder.relatedRecords.setVisibility(View.GONE);

                    // Remove current status fields
                    if (viewHolder.statusContainer.getChildCount() > 0)
                        viewHolder.statusContainer.removeAllViews();
                    // Add fields for priority and status
                    addStatusField(viewHolder.statusContainer, task, "Priority");
                    // Status is added after Priority, so it always receives the left margin when
                    // the task is present.
                    addStatusField(viewHolder.statusContainer, task, "Status");
                }

                else logDebug("no record");
            }
        }
    }

    /**
     * Creates a task holder for type 1 and a footer holder for type 2; any other type is logged
     * and leaves the holder null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        switch (viewType) {
            case 1:
                view = inflater.inflate(R.layout.crm_task_item, parent, false);
                viewHolder = new TaskViewHolder(view);
                break;
            case 2:
                view = inflater.inflate(R.layout.message_list_footer, parent, false);
                viewHolder = new FooterViewHolder(view);
                break;
            default:
                Log.e(TAG, "Invalid view type: " + viewType);
                break;
        }
        return viewHolder;
    }

}
