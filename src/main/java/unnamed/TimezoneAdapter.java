/*
 * Lists time zone options in a RecyclerView, sorted by descending offset, each row showing the
 * label and an hour offset. It narrows the list by label through a Filter. setTimezones replaces
 * the whole list. The filter matches labels case-insensitively, and publishing a smaller result
 * replaces the adapter's list itself, so each filter pass works on whatever the previous pass
 * left. A tapped row's option goes to an optional listener.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.assistantto.api.TimeZoneOption;

import java.util.ArrayList;
import java.util.List;

public class TimezoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private static final String logTag = TimezoneAdapter.class.getSimpleName();
    /**
     * One filter instance reused for every getFilter call.
     */
    private TimezoneFilter filter = new TimezoneFilter();
    /**
     * True after a publish that shrank the list; a publish with an equal count or a setTimezones
     * call resets it.
     */
    private boolean isFiltered = false;
    private OnTimezoneClickListener listener;
    /**
     * Format string read from resources once, at construction.
     */
    private String offsetFormat;
    /**
     * Filtering builds results on the Filter's worker thread while binding reads on the UI thread,
     * so the reference swaps are made volatile.
     */
    private volatile List<TimeZoneOption> timezones = new ArrayList();

    protected class TimezoneFilter extends Filter {
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A result with the same count as the current list, such as an empty constraint, only
            // clears the flag and leaves the list and view untouched.
            TimezoneAdapter.this.isFiltered = results.count < TimezoneAdapter.this.timezones.size();
            if (TimezoneAdapter.this.isFiltered) {
                TimezoneAdapter.this.timezones = (ArrayList) results.values;
                TimezoneAdapter.this.notifyDataSetChanged();
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence nameFilter) {
            FilterResults results = new FilterResults();
            // Null or empty text matches everything, handing back the current list itself.
            if (nameFilter == null || nameFilter.length() == 0) {
                results.values = TimezoneAdapter.this.timezones;
                results.count = TimezoneAdapter.this.timezones.size();
            } else {
                // Both sides are lowercased with the default locale, so "lon" matches "London".
                nameFilter = nameFilter.toString().toLowerCase();
                List<TimeZoneOption> filteredList = new ArrayList(TimezoneAdapter.this.timezones.size());
                for (TimeZoneOption option : TimezoneAdapter.this.timezones) {
                    if (option.getLabel().toLowerCase().contains(nameFilter)) {
                        filteredList.add(option);
                    }
                }
                results.values = filteredList;
                results.count = filteredList.size();
            }
            return results;
        }
    }

    protected class TimezoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView primaryText;
        TextView secondaryText;

        public TimezoneViewHolder(View itemView) {
            super(itemView);
            this.primaryText = (TextView) itemView.findViewById(ViewIds.a2PrimaryText);
            this.secondaryText = (TextView) itemView.findViewById(ViewIds.a2SecondaryText);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (TimezoneAdapter.this.listener == null) {
                Log.w(TimezoneAdapter.logTag, "no OnTimezoneClickListener");
                return;
            }
            int position = getAdapterPosition();
            // Rejects -1 from an unbound holder and positions beyond a list that filtering has
            // shrunk.
            if (position < 0 || position >= TimezoneAdapter.this.getItemCount()) {
                Log.w(TimezoneAdapter.logTag, "invalid position: " + position);
                return;
            }
            TimeZoneOption selectedOption = TimezoneAdapter.this.timezones.get(position);
            TimezoneAdapter.this.listener.onTimezoneClick(selectedOption);
        }
    }

    public interface OnTimezoneClickListener {
        void onTimezoneClick(TimeZoneOption timeZoneOption);
    }

    public TimezoneAdapter(Context context) {
        this.offsetFormat = context.getString(StringRes.timezone_offset);
    }

    /**
     * Integer division by -60 truncates toward zero and flips the sign: -300 gives 5 and 330 gives
     * -5.
     */
    private String formatOffset(int offsetMinutes) {
        return String.format(this.offsetFormat, new Object[]{Integer.valueOf(offsetMinutes / -60)});
    }

    public int indexOfTimezone(TimeZoneOption option) {
        return this.timezones.indexOf(option);
    }

    public boolean isFiltered() {
        return this.isFiltered;
    }

    public void setOnTimezoneClickListener(OnTimezoneClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null or empty array leaves the current list as it is. Otherwise each option is inserted
     * before the first entry with a smaller offset, or appended when there is none, so equal
     * offsets keep input order. Offsets 60, -120, 60 end up as 60, 60, -120.
     */
    public void setTimezones(TimeZoneOption[] optionsArray) {
        if (optionsArray != null && optionsArray.length > 0) {
            List<TimeZoneOption> sorted = new ArrayList();
            this.isFiltered = false;
            // Keep the list sorted by descending offset
            for (TimeZoneOption option : optionsArray) {
                int indexToStartAt = -1;
                int size = sorted.size();
                for (int i = 0; i < size; i++) {
                    if (option.getOffsetMinutes() > sorted.get(i).getOffsetMinutes()) {
                        indexToStartAt = i;
                        break;
                    }
                }
                if (indexToStartAt < 0) {
                    sorted.add(option);
                } else {
                    sorted.add(indexToStartAt, option);
                }
            }
            this.timezones = sorted;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return this.timezones.size();
    }

    /**
     * Only type 1 exists; onCreateViewHolder logs an error and returns null for anything else.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 1:
                return new TimezoneViewHolder(inflater.inflate(LayoutRes.timezone_list_item, parent, false));
            default:
                Log.e(logTag, "Invalid view type: " + viewType);
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 1:
                TimezoneViewHolder tzHolder = (TimezoneViewHolder) holder;
                TimeZoneOption tzOption = this.timezones.get(position);
                tzHolder.primaryText.setText(tzOption.getLabel());
                tzHolder.secondaryText.setText(formatOffset(tzOption.getOffsetMinutes()));
                return;
            default:
                return;
        }
    }

    @Override
    public Filter getFilter() {
        return this.filter;
    }
}
