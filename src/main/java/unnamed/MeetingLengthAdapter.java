/*
 * A RecyclerView adapter over an int array of meeting lengths in minutes. Each row is the
 * platform's one-line list item, its text formatted from a string resource. A tap hands the row's
 * minute value to the listener, if one is set.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;

/**
 * Lists the meeting lengths offered by the config, in minutes or hours; a tap reports the length.
 */
public class MeetingLengthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Never null: it starts empty, and setMeetingLengths swaps null for an empty array.
     */
    private int[] meetingLengths = new int[0];
    private OnMeetingLengthClickListener listener;

    public interface OnMeetingLengthClickListener {
        void onMeetingLengthClick(int minutes);
    }

    public MeetingLengthAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null array lists nothing.
     */
    public void setMeetingLengths(int[] meetingLengths) {
        this.meetingLengths = meetingLengths != null ? meetingLengths : new int[0];
        // Redraws the whole list; there is no per-item diffing.
        notifyDataSetChanged();
    }

    public void setOnMeetingLengthClickListener(OnMeetingLengthClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return meetingLengths.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        // An anonymous subclass, since ViewHolder is abstract and there is only one view type.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) { };
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is read at tap time, not at bind time. A row not bound to the adapter
                // (-1) or an index past a shrunk array is ignored.
                int position = holder.getBindingAdapterPosition();
                if (listener != null && position >= 0 && position < meetingLengths.length) {
                    listener.onMeetingLengthClick(meetingLengths[position]);
                }
            }
        });
        return holder;
    }

    /**
     * 45 reads as minutes, 120 as 2 hours and 90 as 1.5 hours.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int minutes = meetingLengths[position];
        String text;
        if (minutes < 60) {
            // Under 60: 45 fills the minute string with 45.
            text = context.getString(R.string.meeting_length_minute, minutes);
        } else if (minutes % 60 == 0) {
            // Whole hours: 120 fills the hour string with 2.
            text = context.getString(R.string.meeting_length_hour, minutes / 60);
        } else {
            // Other lengths as a float: 90 / 60.0 = 1.5.
            text = context.getString(R.string.meeting_length_hour_float, minutes / 60.0F);
        }
        ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(text);
    }
}
