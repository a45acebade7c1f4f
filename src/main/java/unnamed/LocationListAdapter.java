/*
 * Lists location names in a RecyclerView as two sections, favorites first and recent after, each
 * led by a header row, all kept in one flat items list whose indexes are the adapter positions.
 * setLocations rebuilds the list, while addLocation and removeLocation edit it in place, adding or
 * dropping a section header as its section fills or empties. Taps on a name and toggles of its
 * favorite box reach the LocationListener, and LocationFilter swaps items for the matching rows.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationListAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Filterable
{
    private static final String TAG = LocationListAdapter.class.getSimpleName();

    /**
     * VIEW_TYPE_NONE is returned only for positions past the end of items; onCreateViewHolder()
     * logs it and returns null.
     */
    private static final int VIEW_TYPE_NONE = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_ITEM = 2;

    /**
     * May be null; the holders then log a warning instead of reporting taps and toggles.
     */
    private LocationListener listener;
    private Context context;
    /**
     * Header and location rows in display order; every position used by the holders and the notify
     * calls indexes straight into this list, and publishResults may replace it with a filtered
     * copy.
     */
    private List<Location> items;
    private LocationFilter filter;
    private boolean filtered = false;

    protected class LocationViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
    {
        View divider;
        TextView text;
        CheckBox checkBox;

        public LocationViewHolder(View v)
        {
            super(v);
            this.divider = v.findViewById(ViewIds.a2ListDivider);
            this.text = (TextView)v.findViewById(ViewIds.a2ListText);
            this.text.setOnClickListener(this);
            this.checkBox = (CheckBox)v.findViewById(ViewIds.a2FavoriteIndicatorView);
        }

        /**
         * The check listener is removed while setting the box, so binding a recycled holder does
         * not fire onCheckedChanged and report a toggle the user never made.
         */
        public void bindFavorite(boolean favorite)
        {
            this.checkBox.setOnCheckedChangeListener(null);
            this.checkBox.setChecked(favorite);
            this.checkBox.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked)
        {
            // getAdapterPosition can return -1 while the holder's position is pending, so the
            // range check keeps items.get from throwing.
            final int p = getAdapterPosition();
            if (p >= 0 && p < LocationListAdapter.this.getItemCount())
            {
                final Location location = items.get(p);
                location.setFavorite(isChecked);
                if (listener != null)
                {
                    listener.onLocationChanged(p, location.getLocation(), isChecked);
                }
                else
                {
                    Log.w(TAG, "no OnLocationListener");
                }
            }
            else
            {
                Log.w(TAG, "invalid position: " + p);
            }
        }

        @Override
        public void onClick(View view)
        {
            if (listener != null)
            {
                final int p = getAdapterPosition();
                if (p >= 0 && p < LocationListAdapter.this.getItemCount())
                {
                    final Location location = items.get(p);
                    listener.onLocationClicked(location.getLocation());
                }
                else
                {
                    Log.w(TAG, "invalid position: " + p);
                }
            }
            else
            {
                Log.w(TAG, "no OnLocationListener");
            }
        }
    }

    protected class HeaderViewHolder
            extends RecyclerView.ViewHolder
    {
        TextView header;

        public HeaderViewHolder(View v)
        {
            super(v);
            this.header = (TextView)v.findViewById(ViewIds.sectionHeaderTextView);
        }
    }

    public interface LocationListener
    {
        void onLocationClicked(String name);

        void onLocationChanged(int position, String name, boolean favorite);
    }

    /**
     * A row is either a header (heading set, location null) or a location (location set, heading
     * null). getItemViewType() tells them apart by heading alone.
     */
    private class Location
    {
        private String heading;
        private String location;
        private boolean favorite;

        public Location(String heading)
        {
            this.heading = heading;
            this.location = null;
            this.favorite = false;
        }

        public String getHeading()
        {
            return this.heading;
        }

        public String getLocation()
        {
            return this.location;
        }

        public boolean getFavorite()
        {
            return this.favorite;
        }

        public void setFavorite(boolean favorite)
        {
            this.favorite = favorite;
        }

        public Location(String location, boolean favorite)
        {
            this.heading = null;
            this.location = location;
            this.favorite = favorite;
        }
    }

    /**
     * CopyOnWriteArrayList iterators read a snapshot, so the loop in performFiltering, which
     * Filter runs off the main thread, is not disturbed by edits made meanwhile.
     */
    public LocationListAdapter(Context context)
    {
        this.context = context;
        this.items = new CopyOnWriteArrayList<Location>();
        this.filter = new LocationFilter();
    }

    /**
     * Appends one section at the end: its header, then one row per name. An empty list adds
     * nothing, not even the header, and nothing is notified here.
     */
    private void addLocations(List<String> locations, boolean favorites)
    {
        final int count = locations.size();
        if (count > 0)
        {
            final int headerResId = favorites ? StringRes.location_favorites : StringRes.location_recent;
            final String headerName = context.getString(headerResId);
            final Location headerItem = new Location(headerName);
            items.add(headerItem);
            for (int i = 0; i < count; ++i)
            {
                final Location locationItem = new Location(locations.get(i), favorites);
                items.add(locationItem);
            }
        }
    }

    /**
     * For [header, A, B], A at index 1 follows the header and gets GONE, B at index 2 gets
     * VISIBLE; index 0 always gets VISIBLE.
     */
    private int dividerVisibility(int index)
    {
        if (index > 0 && getItemViewType(index - 1) == VIEW_TYPE_HEADER)
            return View.GONE;
        return View.VISIBLE;
    }

    /**
     * Inserts the name as the first row under its section's header, creating the header when
     * missing: the favorites header goes to index 0, the recent header to the end.
     */
    public void addLocation(String locationName, boolean favorite)
    {
        int headerResId = favorite ? StringRes.location_favorites : StringRes.location_recent;
        String headerName = context.getString(headerResId);
        int headerIndex = indexOfHeading(headerName);
        int newHeaderIndex = -1;

        if (headerIndex < 0)
        {
            // add header
            newHeaderIndex = favorite ? 0 : getItemCount();
            Location headerLocation = new Location(headerName);
            items.add(newHeaderIndex, headerLocation);
            headerIndex = newHeaderIndex + 1;
        }
        else
        {
            headerIndex += 1;
        }

        if (headerIndex < 0 || headerIndex > getItemCount())
            return;

        Location locationItem = new Location(locationName, favorite);
        items.add(headerIndex, locationItem);

        // New header: on an empty list, adding favorite X gives [header, X] and one range insert
        // of 2 rows from index 0.
        if (newHeaderIndex >= 0)
        {
            notifyItemRangeInserted(newHeaderIndex, 2);
        }
        else
        {
            // Existing header: with [header, A], adding B gives [header, B, A]; B is inserted at 1
            // and A, now at 2, is rebound so its divider, hidden while it was first, shows again.
            notifyItemInserted(headerIndex);
            notifyItemChanged(headerIndex + 1);
        }
    }

    /**
     * Rebuilds items and clears the filtered flag, then marks the overlap changed and inserts or
     * removes the rest: 5 old rows and 8 new give changed 0 to 4 and 3 inserted at 5; 8 old and 3
     * new give 5 removed from 3.
     */
    public void setLocations(List<String> favorites, List<String> recent)
    {
        final int oldSize = items.size();
        filtered = false;
        items.clear();
        addLocations(favorites, true);
        addLocations(recent, false);
        final int newSize = items.size();

        if (newSize > oldSize)
        {
            if (oldSize > 0)
                notifyItemRangeChanged(0, oldSize);
            notifyItemRangeInserted(oldSize, newSize - oldSize);
        }
        else if (newSize < oldSize)
        {
            if (newSize > 0)
                notifyItemRangeChanged(0, newSize);
            notifyItemRangeRemoved(newSize, oldSize - newSize);
        }
        else if (newSize > 0)
        {
            // Same size: mark every row as changed.
            notifyItemRangeChanged(0, newSize);
        }
    }

    /**
     * Returns the first header row whose text matches case-insensitively, or -1; location rows are
     * skipped because their heading is null.
     */
    public int indexOfHeading(String heading)
    {
        int index = -1;
        final int size = getItemCount();
        for (int i = 0; i < size; ++i)
        {
            final Location l = items.get(i);
            if (l.getHeading() != null && l.getHeading().equalsIgnoreCase(heading))
            {
                index = i;
                break;
            }
        }
        return index;
    }

    public boolean isFiltered()
    {
        return this.filtered;
    }

    /**
     * position must be a valid index or remove throws. headerIndex is the recent header's index
     * after the removal; a position at or before it means the removed row was a favorite.
     */
    public void removeLocation(int position)
    {
        items.remove(position);

        int headerIndex = indexOfHeading(context.getString(StringRes.location_recent));
        int removeIndex = -1;

        if (headerIndex < 0 || position <= headerIndex)
        {
            // [F, a, R, b] minus a leaves the recent header at 1; with no recent header, a lone
            // remaining row is the favorites header. Either way the header at 0 goes.
            if (headerIndex == 1 || getItemCount() == 1)
            {
                // remove the first header
                removeIndex = 0;
            }
        }
        else
        {
            // No recent items left: remove the recent header
            if (headerIndex == getItemCount() - 1)
            {
                removeIndex = headerIndex;
            }
        }

        // One range removal of 2 covers the header and the removed row, since that row sat right
        // after its header: [R, b] minus b removes positions 0 and 1.
        if (removeIndex >= 0)
        {
            items.remove(removeIndex);
            notifyItemRangeRemoved(removeIndex, 2);
        }
        else
        {
            // The row that moved into the removed place is rebound: [F, a, R, b, c] minus b shifts
            // c to 3, which now follows the header and must hide its divider.
            notifyItemRemoved(position);
            notifyItemChanged(position);
        }
    }

    public void setListener(LocationListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        if (position < items.size())
        {
            final Location item = items.get(position);
            if (item.getHeading() != null)
            {
                return VIEW_TYPE_HEADER;
            }
            return VIEW_TYPE_ITEM;
        }
        return VIEW_TYPE_NONE;
    }

    @Override
    public Filter getFilter()
    {
        return filter;
    }

    /**
     * The divider is recomputed on every bind from the row above, which is why insertions and
     * removals also rebind the neighboring row.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        final int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_HEADER)
        {
            final HeaderViewHolder holder = (HeaderViewHolder)viewHolder;
            final Location item = items.get(position);
            holder.header.setText(item.getHeading());
            holder.header.setVisibility(View.VISIBLE);
        }
        else if (viewType == VIEW_TYPE_ITEM)
        {
            final LocationViewHolder holder = (LocationViewHolder)viewHolder;
            holder.divider.setVisibility(dividerVisibility(position));
            final Location item = items.get(position);
            holder.text.setText(item.getLocation());
            holder.bindFavorite(item.getFavorite());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType)
        {
            case VIEW_TYPE_HEADER:
            {
                View headerView = inflater.inflate(LayoutRes.setting_header, parent, false);
                return new HeaderViewHolder(headerView);
            }

            case VIEW_TYPE_ITEM:
            {
                View itemView = inflater.inflate(LayoutRes.location_list_item, parent, false);
                return new LocationViewHolder(itemView);
            }

            default:
                Log.e(TAG, "Invalid view type: " + viewType);
                break;
        }
        return null;
    }

    /**
     * Matches rows by a case-insensitive substring of their location name; header rows never
     * match, since their location is null.
     */
    protected class LocationFilter
            extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults result = new FilterResults();
            List<Location> newList;
            // A null or empty constraint returns items itself with its full count, which
            // publishResults leaves untouched.
            if (constraint != null && constraint.length() != 0)
            {
                String filterString = constraint.toString().toLowerCase();
                final List<Location> list = items;
                final int size = list.size();
                newList = new ArrayList<>(size);
                for (Location location : list)
                {
                    String text = location.getLocation();
                    if (text != null && text.toLowerCase().contains(filterString))
                    {
                        newList.add(location);
                    }
                }
                result.values = newList;
                result.count = newList.size();
            }
            else
            {
                result.values = items;
                result.count = items.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Only a narrower result replaces items, with a copy and a full refresh: 6 rows with 2
            // matches keeps those 2 rows. Dropped rows stay gone until setLocations rebuilds them.
            filtered = (results.count < items.size());
            if (filtered)
            {
                items = new CopyOnWriteArrayList<Location>((List<Location>)results.values);
                notifyDataSetChanged();
            }
        }
    }
}
