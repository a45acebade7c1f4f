package unnamed;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a list of options that the user can choose from.
 * <p>
 * The list can either display a header-less list of options or it can
 * present options in different groups that each have a header.
 * </p>
 */
public class OptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Tag passed to Log.e when onCreateViewHolder gets a view type other than 0 or 1.
     */
    private static final String TAG = "y8";
    public interface OnOptionSelectedListener {
        /** Called when the user selects an option. */
        void onOptionSelected(int optionIndex);
    }

    /**
     * onClick calls this listener without a null check, so the constructor needs a non-null
     * listener.
     */
    protected final OnOptionSelectedListener listener;
    // list items are either options to pick from or headers that precede
    // sub lists of options.
    protected List<OptionItem> items;
    // position of selected item
    protected int selectedPosition;

    public OptionsAdapter(OnOptionSelectedListener listener) {
        items = new ArrayList<OptionItem>();
        this.listener = listener;
        // NO_POSITION never equals a bound position, so no row starts out selected.
        selectedPosition = RecyclerView.NO_POSITION;
    }

    /**
     * Adds a group of options, consisting of a header and options. This method
     * issues notification that the dataset changed.
     */
    public void addOptionGroup(OptionGroup optionGroup) {
        addOptionGroup(optionGroup, true);
    }

    /**
     * Adds a group of options, consisting of a header and options. If includeEmptyHeaders
     * is false then a header with no text will not be added to items. This method issues
     * notifications that dataset changed.
     */
    public void addOptionGroup(OptionGroup optionGroup, boolean includeEmptyHeaders) {
        if (optionGroup == null) return;
        int optionCount = 0;

        // determine positionStart for change notification
        int positionStart = items.size();

        // determine if there is a header, if there is, add it to items
        String header = optionGroup.getHeader();
        // A null header is skipped only when includeEmptyHeaders is false. Otherwise it is added
        // as a row whose header text view is hidden.
        if ((header != null) || includeEmptyHeaders) {
            items.add(new OptionItem(true, optionGroup.getHeader()));
            optionCount++;
        }
        // add options to items
        String[] options = optionGroup.getItems();
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                items.add(new OptionItem(false, options[i]));
                optionCount++;
            }
        }
        // optionCount counts every appended row, the header included. So the range starting at
        // positionStart covers exactly the new rows.
        notifyItemRangeInserted(positionStart, optionCount);
    }

    /** Maps a position in this adapter to an option index (position ignoring headers). */
    protected int toOptionIndex(int position) {
        int numHeaders = 0;
        // Headers are counted up to and including position. For [H, A, B, H, C], position 4 passes
        // 2 headers and maps to option index 2. Position must be below items.size(), or get
        // throws.
        for (int i = 0; i <= position; i++) {
            if (items.get(i).isHeading()) { numHeaders++; }
        }
        return position - numHeaders;
    }

    /** Maps and option index to a position in this adapter (accounting for headers). */
    protected int toPosition(int index) {
        int numberOfItems = items.size();
        // An index that matches no option, negative or too large, maps to items.size(). That value
        // matches no row.
        int p = numberOfItems;
        int optionCount = 0;

        for (int i = 0; i < numberOfItems; i++) {
            if (items.get(i).isHeading()) { continue; }
            // Headers are never counted. For [H, A, B, H, C], index 2 maps to position 4.
            if (optionCount == index) { p = i; break; }
            else { optionCount++; }
        }
        return p;
    }

    /** Whether or not the options at given position is currently selected. */
    protected boolean isSelected(int position) {
        return position == selectedPosition;
    }

    /** Selects an items in this adapter at given index. */
    public void select(int index) {
        int newSelectedPosition = toPosition(index);
        int oldSelectedPosition = selectedPosition;

        // Reselecting the same row returns early, so neither row is redrawn.
        if (newSelectedPosition == oldSelectedPosition) {
            return;
        }
        selectedPosition = newSelectedPosition;
        // redraw the item being unselected and the newly selected one
        notifyItemChanged(oldSelectedPosition);
        notifyItemChanged(selectedPosition);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 1 means header and 0 means option. onCreateViewHolder and onBindViewHolder switch on
        // these same values.
        if (items.get(position).isHeading()) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0: {
                OptionViewHolder viewHolder = (OptionViewHolder) holder;
                boolean hideDivider = true;
                // The divider is hidden on the first row and on any option directly below a
                // header, so it only separates two options.
                if (position != 0) {
                    int itemType = getItemViewType(position - 1);
                    hideDivider = itemType == 1;
                }
                viewHolder.divider.setVisibility(hideDivider ? View.GONE : View.VISIBLE);
                viewHolder.titleText.setText(items.get(position).getText());
                // The selected row gets the primary text colour and a visible check icon. Every
                // other option gets the secondary colour and no icon, so recycled views are always
                // reset.
                boolean selected = isSelected(position);
                viewHolder.titleText.setTextColor(
                        androidx.core.content.ContextCompat.getColor(
                                viewHolder.titleText.getContext(),
                                selected ? R.color.primary_text : R.color.secondary_text_dark));
                viewHolder.checkIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
                break;
            }
            case 1: {
                HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
                String headerText = items.get(position).getText();
                if (headerText != null) {
                    viewHolder.headerText.setText(headerText);
                    viewHolder.headerText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.headerText.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 0:
                View view = layoutInflater.inflate(R.layout.simple_options_item, parent, false);
                holder = new OptionViewHolder(view);
                break;
            case 1:
                view = layoutInflater.inflate(R.layout.setting_header, parent, false);
                holder = new HeaderViewHolder(view);
                break;
            default:
                Log.e(TAG, "Invalid view type: " + viewType);
                holder = null;
        }
        return holder;
    }

    protected class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View divider;
        TextView titleText;
        ImageView checkIcon;

        public OptionViewHolder(View itemView) {
            super(itemView);
            this.divider = itemView.findViewById(R.id.divider);
            this.checkIcon = (ImageView) itemView.findViewById(R.id.check);
            this.titleText = (TextView) itemView.findViewById(com.android.ex.chips.R.id.text);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int index = toOptionIndex(getAdapterPosition());
            // The adapter updates its own selection before it notifies the listener.
            select(index);
            listener.onOptionSelected(index);
        }
    }

    protected static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.headerText = (TextView) itemView.findViewById(R.id.sectionHeaderTextView);
        }
    }

    protected class OptionItem {
        boolean heading;
        String text;

        /**
         * For headers, text may be null.
         */
        public OptionItem(boolean heading, String text) {
            this.heading = heading;
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public boolean isHeading() {
            return heading;
        }
    }
}
