/*
 * Feeds a RecyclerView from one list of Item objects, where row 0 may be a header with a company
 * name and optional logo and every other row shows a label, optional value and optional link text.
 * addHeader inserts at index 0 and addListItem appends, so a header added after the list items
 * still comes first. Neither method raises a change notification. getItemViewType returns 1 only
 * for a named item at row 0 and 2 otherwise; onCreateViewHolder inflates the layout for that type
 * and onBindViewHolder casts the holder by the same type. A tap on a row's link text looks up that
 * row's item and passes its label and link value to the registered listener.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;

import java.util.ArrayList;

/**
 * Displays company information.
 *
 * The first row may display the company name, optionally together with a company logo.
 *
 * Additional rows display a label, an optional value and an optional link label. Tapping the link
 * label passes the row's label and link value to the {@link OnItemSelectedListener}.
 */
public class CompanyInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Log tag used by the error log in onCreateViewHolder.
     */
    private static final String TAG = "r7";

    /**
     * The header item, if any, sits at index 0; list items follow in the order they were added.
     */
    private ArrayList<Item> items;
    /**
     * Null until setListener is called; onClick checks for null before using it.
     */
    private OnItemSelectedListener listener;

    public interface OnItemSelectedListener {
        void onItemSelected(String label, String uri);
    }

    public CompanyInfoAdapter(Context context) {
        items = new ArrayList<>();
    }

    /**
     * A header item sets only name, and a list item leaves name null. hasName relies on that to
     * tell the two kinds apart.
     */
    private class Item {
        private String name;
        private androidx.core.graphics.drawable.RoundedBitmapDrawable logo;
        private String label;
        private String value;
        private String linkLabel;
        private String linkValue;

        public Item(String companyName) {
            name = companyName;
        }

        public Item(String label, String value, String linkLabel, String linkValue) {
            this.label = label;
            this.value = value;
            this.linkLabel = linkLabel;
            this.linkValue = linkValue;
        }

        public String getLabel() {
            return label;
        }

        public String getLinkLabel() {
            return linkLabel;
        }

        public String getLinkValue() {
            return linkValue;
        }

        public androidx.core.graphics.drawable.RoundedBitmapDrawable getLogo() {
            return logo;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public boolean hasName() {
            return name != null;
        }

        /**
         * Tests linkValue, not linkLabel, so a row can show link text and still ignore taps when
         * its linkValue is null.
         */
        public boolean hasLink() {
            return linkValue != null;
        }

        public void setLogo(androidx.core.graphics.drawable.RoundedBitmapDrawable logo) {
            this.logo = logo;
        }
    }

    /**
     * Null or empty names add nothing. A second call inserts another header ahead of the first:
     * after addHeader("A") then addHeader("B"), "B" is at 0 and "A" at 1 is bound as an ordinary
     * row with a null label.
     */
    public void addHeader(String companyName) {
        if (companyName != null && !companyName.isEmpty()) {
            log("addHeader: companyName = " + companyName);
            items.add(0, new Item(companyName));
        }
    }

    /**
     * A row is kept only if value or linkLabel is non-empty, and the label alone is not enough.
     * ("Phone", "", null, null) is dropped, while ("Web", null, "Open", url) is kept.
     */
    public void addListItem(String label, String value, String linkLabel, String linkValue) {
        if ((value != null && !value.isEmpty()) || (linkLabel != null && !linkLabel.isEmpty())) {
            log("addListItem: label = " + label + ", value = " + value);
            items.add(new Item(label, value, linkLabel, linkValue));
        }
    }

    /**
     * Does nothing when the list is empty (getItem(0) returns null) or row 0 is not a header.
     * Otherwise it stores the logo and rebinds row 0 so the logo view is shown.
     */
    public void setHeaderLogo(androidx.core.graphics.drawable.RoundedBitmapDrawable logo) {
        Item header = getItem(0);
        if (header != null && header.hasName()) {
            header.setLogo(logo);
            notifyItemChanged(0);
        }
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be a header, and only when its item has a name; an ordinary item at
        // row 0 gets type 2.
        if (position == 0) {
            Item header = getItem(position);
            if (header != null && header.hasName()) {
                return 1;
            }
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Recomputed from the current items instead of read from the holder; the casts below
        // assume this matches the type the holder was created for.
        final int viewType = getItemViewType(position);
        log("onBindViewHolder: position = " + position + ", itemViewType = " + viewType);
        switch (viewType) {
            case 1: {
                HeaderViewHolder header = (HeaderViewHolder)viewHolder;
                Item item = items.get(position);
                header.nameView.setText(item.getName());
                androidx.core.graphics.drawable.RoundedBitmapDrawable logo = item.getLogo();
                // Visibility is set in both branches because holders are recycled, and a reused
                // view could otherwise keep a logo from an earlier binding.
                if (logo != null) {
                    header.logoView.setImageDrawable(logo);
                    header.logoView.setVisibility(View.VISIBLE);
                }
                else {
                    header.logoView.setVisibility(View.GONE);
                }
                break;
            }
            case 2: {
                InfoViewHolder info = (InfoViewHolder)viewHolder;
                Item item = items.get(position);
                info.labelView.setText(item.getLabel());
                String value = item.getValue();
                // Only null hides the value. An empty value kept because linkLabel was non-empty
                // is shown as empty visible text.
                if (value != null) {
                    info.valueView.setText(value);
                    info.valueView.setVisibility(View.VISIBLE);
                }
                else {
                    info.valueView.setVisibility(View.GONE);
                }
                String linkLabel = item.getLinkLabel();
                if (linkLabel != null) {
                    info.linkView.setText(linkLabel);
                    info.linkView.setVisibility(View.VISIBLE);
                }
                else {
                    info.linkView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Types 1 and 2 are the only ones getItemViewType returns; any other type is logged and yields
     * null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 1:
                // attachToRoot is false because the RecyclerView attaches item views itself; the
                // parent only supplies layout parameters.
                View headerView = inflater.inflate(R.layout.company_header, parent, false);
                holder = new HeaderViewHolder(headerView);
                break;
            case 2:
                View infoView = inflater.inflate(R.layout.company_item, parent, false);
                holder = new InfoViewHolder(infoView);
                break;
            default:
                Log.e(TAG, "Invalid view type: " + viewType);
                return null;
        }
        return holder;
    }

    protected class HeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView logoView;
        TextView nameView;

        public HeaderViewHolder(View view) {
            super(view);
            logoView = view.findViewById(R.id.companyLogo);
            nameView = view.findViewById(R.id.companyName);
        }
    }

    protected class InfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View view;
        TextView labelView;
        TextView valueView;
        TextView linkView;

        public InfoViewHolder(View view) {
            super(view);
            this.view = view;
            labelView = view.findViewById(R.id.label);
            valueView = view.findViewById(R.id.value);
            linkView = view.findViewById(R.id.linkLabel);
            // Only the link text is clickable, not the whole row.
            linkView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // The position is read at tap time, so it reflects the row's current place in the
                // adapter rather than the position it was bound at.
                int position = getAdapterPosition();
                log("civh: onClick - position = " + position);
                Item item = getItem(position);
                if (item != null && item.hasLink()) {
                    listener.onItemSelected(item.getLabel(), item.getLinkValue());
                }
            }
            else {
                log("no OnItemSelectedListener");
            }
        }
    }

    /**
     * Returns null for positions at or past the end of the list instead of throwing.
     */
    private Item getItem(int position) {
        return position < getItemCount() ? items.get(position) : null;
    }

    // Trace logging is disabled in this build.
    private static void log(String message) {
    }
}
