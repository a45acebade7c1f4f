/*
 * Shows a fixed number of day labels, each a plain centred TextView one cell wide, so the header
 * lines up with cells of the same width. Position n shows the day n days after the start time,
 * computed in the adapter's zone. setTimezone replaces both the start and the zone and redraws
 * every label.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.assistantto.api.TimeZoneOption;
import com.garnelin.cirrusinsight.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The day labels above the calendar columns, one cell-wide column per day from today in the
 * selected time zone, e.g. "Tue" over "Mar 5".
 */
public class DayHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int totalDays;
    private final int cellWidth;
    /**
     * Defaults to the moment the adapter is built, and the zone below to the device zone, until
     * setTimezone replaces both.
     */
    private long startMillis = System.currentTimeMillis();
    private TimeZone timeZone = TimeZone.getDefault();

    public DayHeaderAdapter(Context context, int totalDays) {
        this.totalDays = totalDays;
        // getDimension gives a float in pixels; the cast drops the fraction.
        this.cellWidth = (int) context.getResources().getDimension(R.dimen.cell_width);
    }

    public void setTimezone(long currentTimeMillis, TimeZoneOption timezone) {
        this.startMillis = currentTimeMillis;
        this.timeZone = timezone.getTimeZone();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return totalDays;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView label = new TextView(parent.getContext());
        label.setLayoutParams(new RecyclerView.LayoutParams(cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        label.setGravity(Gravity.CENTER);
        return new RecyclerView.ViewHolder(label) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The calendar uses the selected zone, so adding days follows that zone's dates and keeps
        // the time of day. For example, a start at 23:30 on Mar 4 with position 1 gives 23:30 on
        // Mar 5, labelled Mar 5.
        Calendar day = Calendar.getInstance(timeZone, Locale.US);
        day.setTimeInMillis(startMillis);
        day.add(Calendar.DAY_OF_MONTH, position);
        ((TextView) holder.itemView).setText(DateFormatter.formatDate(day.getTime(), "EEE\nMMM d", timeZone));
    }
}
