/*
 * Backs a RecyclerView list of email tracking rows, with an optional footer row after them.
 * Callers feed rows through updateTrackings, which merges a ranked batch into the current list
 * using compareTracking and drops rows that reappear under the same GUID. The add, insert, replace
 * and clear methods each fire the matching RecyclerView notification. addPersons fills an
 * email-to-Person map used when binding recipients, and a click on a row is forwarded with its
 * EmailTracking to the registered listener.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.EmailTracking;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.ui.widget.CirrusRecipientTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EmailTrackingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = "c8";

    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());

    /**
     * Looked up by recipient address at bind time; a recipient with no entry is passed to the view
     * with a null Person.
     */
    private Map<String, Person> personsByEmail;
    private List<EmailTracking> trackings;
    private final String noSubject;
    private final String numberOpens;
    private final String numberReplies;
    private final String numberClicks;
    private OnTrackingClickListener listener;
    /**
     * A value of 1 makes rows show the last-open time; any other value shows the sent time.
     */
    private int listType;
    /**
     * When true, getItemCount reports one extra position after the last tracking, and that
     * position is bound as the footer.
     */
    private boolean footerEnabled;

    public EmailTrackingAdapter(Context context) {
        noSubject = context.getString(R.string.no_subject);
        numberOpens = context.getString(R.string.number_opens);
        numberReplies = context.getString(R.string.number_replies);
        numberClicks = context.getString(R.string.number_clicks);
        trackings = new ArrayList<>();
        personsByEmail = new HashMap<>();
    }

    /**
     * Returns a positive value when newTracking ranks above oldTracking, a negative one when it
     * ranks below, and zero for a tie. A tracking with events always ranks above one without. Two
     * trackings with events compare by last event time, and two without compare by sent time.
     * Example: new has events, old has none, so the result is 1; both have events at 500 and 300,
     * so the result is 200.
     */
    private long compareTracking(EmailTracking newTracking, EmailTracking oldTracking) {
        if (newTracking.hasEvents()) {
            if (!oldTracking.hasEvents()) {
                return 1;
            }
            return newTracking.getLastEventTime() - oldTracking.getLastEventTime();
        } else if (oldTracking.hasEvents()) {
            return -1;
        }
        return newTracking.getSentTime() - oldTracking.getSentTime();
    }

    public void addTracking(EmailTracking trackingItem) {
        trackings.add(trackingItem);
        notifyItemInserted(trackings.size() - 1);
    }

    public void insertTracking(EmailTracking trackingItem, int position) {
        trackings.add(position, trackingItem);
        notifyItemInserted(position);
    }

    public void addPersons(List<Person> persons) {
        if (!persons.isEmpty()) {
            for (Person person : persons) {
                personsByEmail.put(person.getEmail(), person);
            }
            // Every row is rebound so recipients already on screen pick up the new Person data; a
            // later Person with the same email replaces the earlier one.
            notifyItemRangeChanged(0, trackings.size());
        }
    }

    public void clear() {
        // The size is read before clearing because the removed range must cover the old rows.
        int count = trackings.size();
        trackings.clear();
        notifyItemRangeRemoved(0, count);
    }

    public boolean hasRecipient(String email) {
        return personsByEmail.containsKey(email);
    }

    public boolean isEmpty() {
        return trackings.isEmpty();
    }

    public boolean isFooterEnabled() {
        return footerEnabled;
    }

    /**
     * An empty list takes the whole batch as it is. Otherwise updates must arrive in descending
     * rank order: oldIndex only moves forward, so an update that outranks rows already passed is
     * still placed after them.
     */
    public void updateTrackings(List<EmailTracking> updates) {
        if (trackings.isEmpty()) {
            trackings.addAll(updates);
            notifyItemRangeInserted(0, updates.size());
            return;
        }

        // The search position carries over from one update to the next
        int oldIndex = 0;
        for (EmailTracking update : updates) {
            int oldCount = trackings.size();
            // Once the scan has passed the end of the list, the remaining updates are appended.
            if (oldIndex >= oldCount) {
                addTracking(update);
                continue;
            }

            boolean goodPosition = false;
            // Example: rows are [A with last event 50, B with last event 30] and update C has last
            // event 40. Against A the result is -10, so the scan moves on. Against B it is 10, so
            // C is inserted at index 1 and any later row with C's GUID is dropped. oldIndex stays
            // 1, so the next update is compared with C first.
            while (oldIndex < oldCount) {
                EmailTracking oldItem = trackings.get(oldIndex);
                // An update goes just before the first item it does not rank below. A GUID match
                // at that slot is replaced; otherwise a later row with the same GUID is removed.
                if (compareTracking(update, oldItem) >= 0) {
                    goodPosition = true;
                    if (update.getGuid().equals(oldItem.getGuid())) {
                        replaceTracking(update, oldIndex);
                    } else {
                        insertTracking(update, oldIndex);
                        removeLaterDuplicate(update, oldIndex + 1);
                    }
                    break;
                }

                ++oldIndex;
            }

            // No remaining row ranks at or below the update, so it goes at the end. oldIndex then
            // equals the new size, and every later update is appended as well.
            if (!goodPosition) {
                addTracking(update);
                ++oldIndex;
            }
        }
    }

    /**
     * Removes only the first match at or after start; rows before start, including the one just
     * inserted, are not checked.
     */
    private void removeLaterDuplicate(EmailTracking update, int start) {
        for (int i = start; i < trackings.size(); i++) {
            if (update.getGuid().equals(trackings.get(i).getGuid())) {
                trackings.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    public void replaceTracking(EmailTracking trackingItem, int position) {
        trackings.set(position, trackingItem);
        notifyItemChanged(position);
    }

    //region View Holders
    private class TrackingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CirrusRecipientTextView recipientsView;
        TextView subjectView;
        TextView dateView;
        TextView opensView;
        TextView repliesView;
        TextView clicksView;

        public TrackingViewHolder(View itemView) {
            super(itemView);
            recipientsView = itemView.findViewById(R.id.recipients);
            subjectView = itemView.findViewById(R.id.subject);
            dateView = itemView.findViewById(R.id.date);
            opensView = itemView.findViewById(R.id.opensCount);
            clicksView = itemView.findViewById(R.id.clicksCount);
            repliesView = itemView.findViewById(R.id.repliesCount);

            recipientsView.setCrmIndicatorEnabled(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks are ignored while the holder has no current adapter position. Footer holders
            // are a different class, so the position always indexes trackings.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                EmailTracking tracking = trackings.get(position);
                listener.onTrackingClick(tracking);
            }
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View view) {
            super(view);
        }
    }
    //endregion

    //region Adapter
    @Override
    public int getItemCount() {
        return trackings.size() + (footerEnabled ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // 2 is the footer, 1 is a tracking item
        if (position == getItemCount() - 1 && footerEnabled) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == 2) {
            holder.itemView.setVisibility(footerEnabled ? View.VISIBLE : View.GONE);
        } else {
            TrackingViewHolder threadHolder = (TrackingViewHolder) holder;

            // Set the common attributes for the item
            EmailTracking tracking = trackings.get(position);
            String subject = tracking.getSubject();
            threadHolder.subjectView.setText(subject != null ? subject : noSubject);

            long lastTime;
            if (listType == 1) {
                lastTime = tracking.getLastOpen();
            } else {
                lastTime = tracking.getSentTime();
            }

            threadHolder.dateView.setText(DateUtils.formatRelativeTime(lastTime, System.currentTimeMillis()));

            String[] recipients = tracking.getRecipients();
            if (recipients.length != 0) {
                threadHolder.recipientsView.clear();
                for (String recipient : recipients) {
                    threadHolder.recipientsView.addEmailRecipient(recipient, personsByEmail.get(recipient));
                }
            } else {
                threadHolder.recipientsView.clear();
            }

            // Each count is formatted into a pattern string read in the constructor, so those
            // resources must accept the count as their format argument.
            threadHolder.opensView.setText(String.format(numberOpens, tracking.getOpens()));
            threadHolder.repliesView.setText(String.format(numberReplies, tracking.getReplies()));
            threadHolder.clicksView.setText(String.format(numberClicks, tracking.getClicks()));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An unknown view type is logged, and null is returned.
        RecyclerView.ViewHolder holder = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView;
        switch (viewType) {
            case 1:
                itemView = inflater.inflate(R.layout.email_tracking_list_item, parent, false);
                holder = new TrackingViewHolder(itemView);
                break;
            case 2:
                itemView = inflater.inflate(R.layout.message_list_footer, parent, false);
                holder = new FooterViewHolder(itemView);
                break;
            default:
                Log.e(TAG, "Invalid view type: " + viewType);
        }

        return holder;
    }
    //endregion

    public void setListType(int type) {
        listType = type;
    }

    /**
     * The footer is the last position. When disabling, getItemCount is read after the flag flips,
     * so it equals the tracking count, which was the footer's index. For example, with 5 trackings
     * the footer at 5 is removed. When enabling, the new count minus one is that same index 5.
     */
    public void setFooterEnabled(boolean enabled) {
        if (enabled != footerEnabled) {
            footerEnabled = enabled;
            if (!enabled) {
                notifyItemRemoved(getItemCount());
            } else {
                notifyItemInserted(getItemCount() - 1);
            }
        }
    }

    public void setListener(OnTrackingClickListener listener) {
        this.listener = listener;
    }

    //region Helpers
    public interface OnTrackingClickListener {
        /**
         * Callback for when a tracking item is clicked
         */
        void onTrackingClick(EmailTracking tracking);
    }
    //endregion
}
