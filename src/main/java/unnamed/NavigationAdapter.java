/*
 * Feeds a RecyclerView navigation list from MenuEntry rows framed by container slots. Adapter
 * position 0 is always the header slot, even with no header view. Rows follow, shifted by one, and
 * toItemIndex and toAdapterPosition convert between the two numberings. A footer slot comes last
 * only while a footer view is set. View types are 0 header, 1 menu row with icon, 2 submenu row
 * and 3 footer, and creation and binding switch on the same codes.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.ui.widget.MenuEntry;

import java.util.ArrayList;
import java.util.List;

public class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "u8";

    private List<MenuEntry> items = new ArrayList<MenuEntry>();
    private View headerView;
    private View footerView;
    private Rect insets = new Rect();
    /**
     * Adapter position drawn as activated. It starts at 0, the header slot, and a click on the row
     * at this position is not reported.
     */
    private int selectedPosition;
    private OnItemClickListener listener;

    public void setAccounts(List<EmailAccount> accounts) {
        int startPosition = 0;
        // Finds the first entry with item id 11, and the account rows go right after it; with no
        // such entry startPosition stays 0, so accounts are inserted at the top of the item list.
        for (int i = 0, size = items.size(); i < size; ++i) {
            if (items.get(i).getItemId() == 11) {
                // accounts follow the first entry with this id
                startPosition = i + 1;
                break;
            }
        }

        // remove accounts
        while (startPosition < items.size() && items.get(startPosition).getItemId() == 11) {
            // items.size() is reread on each pass as rows go, so every consecutive id-11 row after
            // the anchor is dropped, each with its own removal notice at the adapter position.
            items.remove(startPosition);
            notifyItemRemoved(toAdapterPosition(startPosition));
        }

        // build account list
        for (int i = 0, size = accounts.size(); i < size; ++i) {
            EmailAccount account = accounts.get(i);
            // Each account becomes a clickable submenu entry with id 11 carrying the account id as
            // data; with startPosition 3, two accounts land at indices 3 and 4, adapter positions
            // 4 and 5.
            items.add(startPosition + i, MenuEntry.Builder.subMenu(11, account.getEmail())
                    .setClickable(true)
                    .setData(account.getId())
                    .build());
        }

        // One range notice covers all new rows; an empty account list inserts a range of zero.
        notifyItemRangeInserted(toAdapterPosition(startPosition), accounts.size());
    }

    /**
     * The footer is the last position only while footerView is set, so order matters. On removal
     * the position is taken before clearing. On insertion the field is set first so getItemCount
     * already counts the new slot.
     */
    public void setFooterView(View view) {
        if (view == null) {
            if (footerView != null) {
                int position = -1 + getItemCount();
                footerView = null;
                notifyItemRemoved(position);
            }
        } else {
            if (footerView != null) {
                footerView = view;
                notifyItemChanged(-1 + getItemCount());
            } else {
                footerView = view;
                notifyItemInserted(-1 + getItemCount());
            }
        }
    }

    /**
     * The header slot exists whether or not a view is set, so setting, replacing and clearing all
     * refresh position 0 instead of inserting or removing.
     */
    public void setHeaderView(View view) {
        if (view == null) {
            if (headerView != null){
                this.headerView = null;
                notifyItemChanged(0);
            }
        } else {
            if (headerView != null) {
                headerView = view;
                notifyItemChanged(0);
            } else {
                headerView = view;
                notifyItemChanged(0);
            }
        }
    }

    /**
     * Only the top inset is compared, so a change to other edges alone is ignored; the caller's
     * Rect is kept and binding applies its top as a margin.
     */
    public void setInsets(Rect insets) {
        if (insets.top != this.insets.top) {
            this.insets = insets;
            notifyItemChanged(0);
        }
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list don't
     * show, then redraws everything.
     */
    public void setItems(List<MenuEntry> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        int count = items.size() + 1;
        if (footerView != null) count += 1;
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            final int size = getItemCount();
            // Three items with a footer give a count of 5: position 4 is the footer, and positions
            // 1 to 3 map to item indices 0 to 2. Without a footer the last position is a row.
            if (position == size - 1) {
                if (footerView != null) {
                    return 3;
                }
            }

            MenuEntry item = items.get(toItemIndex(position));
            return item.getKind() == MenuEntry.Kind.MENU ? 1 : 2;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int viewType = getItemViewType(position);
        switch (viewType) {
            case 0:
                final ContainerViewHolder containerViewHolder = (ContainerViewHolder)holder;
                containerViewHolder.setContent(headerView);
                // add top margin to account for the translucent status bar
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)containerViewHolder.itemView.getLayoutParams();
                params.topMargin = insets.top;
                containerViewHolder.itemView.setLayoutParams(params);
                break;

            case 1:
            case 2:
                final ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
                final MenuEntry item = items.get(toItemIndex(position));
                itemViewHolder.itemView.setEnabled(item.isClickable());
                itemViewHolder.name.setText(item.getTitle());
                if (viewType == 1) {
                    itemViewHolder.icon.setImageResource(item.getIconResId());
                }
                itemViewHolder.itemView.setActivated(position == selectedPosition);
                break;

            case 3:
                final ContainerViewHolder footerViewHolder = (ContainerViewHolder)holder;
                footerViewHolder.setContent(footerView);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case 0:
            case 3:
                // Header and footer share one container layout and differ only in the content set
                // when bound.
                View containerView = inflater.inflate(R.layout.navigation_item_header_footer, parent, false);
                return new ContainerViewHolder(containerView);

            case 1:
                View itemView = inflater.inflate(R.layout.navigation_item, parent, false);
                return new ItemViewHolder(itemView);

            case 2:
                View submenuItemView = inflater.inflate(R.layout.navigation_item_submenu, parent, false);
                return new ItemViewHolder(submenuItemView);

            // Unknown view types are logged and yield null instead of a holder.
            default:
                Log.e(TAG, "Invalid view type: " + viewType);
                return null;
        }
    }

    private int toItemIndex(int position) {
        return position - 1;
    }

    private int toAdapterPosition(int itemIndex) {
        return itemIndex + 1;
    }

    public interface OnItemClickListener {
        void onItemClick(MenuEntry item);
    }

    private static class ContainerViewHolder extends RecyclerView.ViewHolder {
        ViewGroup container;

        public ContainerViewHolder(View view) {
            super(view);
            this.container = (ViewGroup)view.findViewById(R.id.container);
        }

        /**
         * Puts contentView into the container unless it is already the first child, so rebinding
         * the same view does nothing; null content empties the container.
         */
        public void setContent(View contentView) {
            if (contentView == null) {
                if (container.getChildCount() != 0) {
                    container.removeAllViews();
                }
            } else if (container.getChildAt(0) != contentView) {
                // getChildAt gives null for an empty container, so that case is taken here too.
                container.removeAllViews();
                // A view can have only one parent, so it is detached from any earlier container
                // before addView.
                ViewGroup parent = (ViewGroup)contentView.getParent();
                if (parent != null) {
                    parent.removeView(contentView);
                }
                container.addView(contentView);
            }
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView icon;
        TextView name;

        public ItemViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView)itemView.findViewById(R.id.item_icon);
            name = (TextView)itemView.findViewById(R.id.item_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION while the adapter is changing, a click on the selected row, or no
            // listener all drop the click; otherwise the entry is found by shifting past the
            // header.
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && position != selectedPosition && listener != null) {
                listener.onItemClick(items.get(toItemIndex(position)));
            }
        }
    }
}
