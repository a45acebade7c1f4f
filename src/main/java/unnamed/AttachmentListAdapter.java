/*
 * Shows a list of message attachments by file name, with a single footer row appended after the
 * last one. The constructor copies the given parts, and every list position except the last maps
 * straight to the same index in that copy. View type 1 is an attachment row and type 2 the footer,
 * and both view-creation and binding switch on those two values. Tapping an attachment row toggles
 * its selection through the inherited SelectableAdapter. Binding then shows or hides the row's
 * check mark from isSelected.
 */
package unnamed;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.MessageSinglePart;

import java.util.ArrayList;
import java.util.List;

public class AttachmentListAdapter extends SelectableAdapter<RecyclerView.ViewHolder>
{
    private static final String tag = "t7";
    private final List<MessageSinglePart> parts;

    private class ItemViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView fileNameView;
        private View checkView;

        /**
         * Looks up the name and check-mark views once and registers the holder as its own click
         * listener, so each inflated row keeps one listener.
         */
        ItemViewHolder(final View itemView) {
            super(itemView);
            fileNameView = itemView.findViewById(com.android.ex.chips.R.id.text);
            checkView = itemView.findViewById(R.id.check);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final int position = getAdapterPosition();
            // A holder that is no longer bound reports -1 here, and that value must not reach
            // toggleSelection.
            if (position == android.widget.ListView.INVALID_POSITION) {
                return;
            }
            // only item rows (view type 1) can be selected
            if (getItemViewType() == 1) {
                toggleSelection(position);
            }
        }
    }

    private class FooterViewHolder
            extends RecyclerView.ViewHolder {
        FooterViewHolder(final View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the footer, so an empty parts list still yields one row.
        return parts.size() + 1;
    }

    @Override
    public int getItemViewType(final int position) {
        // Only the last position is the footer, so parts.get(position) in binding stays in range
        // for every type-1 row.
        if (position == getItemCount() - 1) {
            return 2;
        } else {
            return 1;
        }
    }

    public AttachmentListAdapter(final List<MessageSinglePart> parts) {
        super();
        // Copying means later changes to the caller's list are not reflected in the rows.
        this.parts = new ArrayList<>(parts);
        setSelectionEnabled(true);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Footer rows carry no data, so they are skipped.
        if (getItemViewType(position) == 1) {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            final MessageSinglePart part = parts.get(position);
            itemViewHolder.fileNameView.setText(part.getFileName());
            itemViewHolder.checkView.setVisibility(isSelected(position) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 1: {
                final View view = layoutInflater.inflate(R.layout.alias_list_item, parent, false);
                return new ItemViewHolder(view);
            }
            case 2: {
                final View view = layoutInflater.inflate(R.layout.alias_list_footer, parent, false);
                return new FooterViewHolder(view);
            }

            // getItemViewType only returns 1 or 2, so this branch is not reached for this
            // adapter's own types.
            default: {
                Log.e(tag, "Invalid view type: " + viewType);
                return null;
            }
        }
    }
}
