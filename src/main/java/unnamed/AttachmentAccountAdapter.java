/*
 * Feeds a RecyclerView a list of cloud file accounts, one row each, showing the icon and name of
 * the account's service and the account's name. The service is found by id in a service list
 * loaded once at construction. Selection mode starts off. A long press turns it on and toggles
 * that row, and while it is on a click toggles rows instead of reaching the
 * OnAccountClickListener. A data observer registered in the constructor keeps the optional empty
 * view visible exactly when the list is empty.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.CloudFileAccount;
import com.garnelin.csk.CloudServiceInfo;
import com.garnelin.csk.CloudServiceManager;

import java.util.ArrayList;
import java.util.List;

public class AttachmentAccountAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {
    /**
     * Owned by the adapter: setAccounts copies entries in, so later changes to the caller's list
     * are not seen until setAccounts runs again.
     */
    private final List<CloudFileAccount> accounts = new ArrayList<>();

    private final CloudServiceInfo[] services;
    private OnAccountClickListener listener;
    private View emptyView;

    public AttachmentAccountAdapter(Context context) {
        services = CloudServiceManager.getInstance(context).getServices();

        // With selection off, the first plain click goes to the listener rather than toggling a
        // row.
        setSelectionEnabled(false);
        // Keeps the empty view in sync with the data set.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            // Only the callbacks that can change the item count are overridden, since range
            // changes and moves leave the empty state as it was.
            @Override
            public void onChanged() {
                updateEmptyView();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyView();
            }
        });
    }

    /**
     * Does nothing until setEmptyView supplies a view.
     */
    private void updateEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(accounts.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Linear search that returns the first service whose id equals the given id, or null when none
     * matches.
     */
    private CloudServiceInfo findService(int serviceId) {
        for (CloudServiceInfo service: services) {
            if (service.getServiceId() == serviceId) {
                return service;
            }
        }
        return null;
    }

    public CloudFileAccount getAccount(int position) {
        return accounts.get(position);
    }

    // Number of accounts shown.
    @Override
    public int getItemCount() {
        return accounts.size();
    }

    // Binds the account at the position to the holder.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates AccountViewHolder instances.
        AccountViewHolder viewHolder = (AccountViewHolder) holder;

        CloudFileAccount account = accounts.get(position);
        CloudServiceInfo service = findService(account.getService());
        viewHolder.iconView.setImageResource(service.getIconResId());
        viewHolder.serviceView.setText(service.getServiceName());
        viewHolder.nameView.setText(account.getName());

        // Activated mirrors the selection state so the row layout can style selected rows.
        viewHolder.itemView.setActivated(isSelected(position));
    }

    // Creates a holder for one account row.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
            R.layout.attachment_account_list_item, parent, false
        );
        return new AccountViewHolder(view);
    }

    /**
     * The registered observer's onItemRangeRemoved then shows the empty view if this was the last
     * account.
     */
    public void removeAt(int position) {
        // The list shrinks before notifyItemRemoved(position) is called with the removed index.
        accounts.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Matches by id rather than by reference, and removes only the first match.
     */
    public void removeAccount(CloudFileAccount account) {
        String accountId = account.getId();
        for (int i = 0, size = accounts.size(); i < size; i++) {
            CloudFileAccount each = accounts.get(i);
            if (each.getId().equals(accountId)) {
                removeAt(i);
                // The break is required because size was read before the loop: after removing
                // index 0 of [A, B], going on to i = 1 with size 2 would read past the one
                // remaining entry.
                break;
            }
        }
    }

    /**
     * notifyDataSetChanged reaches the observer's onChanged, which updates the empty view for the
     * new contents.
     */
    public void setAccounts(List<CloudFileAccount> accounts) {
        this.accounts.clear();
        this.accounts.addAll(accounts);
        notifyDataSetChanged();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        // Applies the current state at once instead of waiting for the next data change.
        updateEmptyView();
    }

    public void setListener(OnAccountClickListener listener) {
        this.listener = listener;
    }

    /**
     * Inner, not static, so it can reach the adapter's accounts, listener and selection state.
     */
    private class AccountViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {
        private final ImageView iconView;
        private final TextView serviceView;
        private final TextView nameView;

        public AccountViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(com.android.ex.chips.R.id.icon);
            serviceView = (TextView) itemView.findViewById(R.id.service);
            nameView = (TextView) itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (isSelectionEnabled()) {
                toggleSelection(position);
            }
            else if (listener != null) {
                listener.onAccountClick(accounts.get(position));
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Enters selection mode when nothing is selected, then toggles this row; if that
            // leaves zero selected, as when long-pressing the only selected row, the mode turns
            // off so clicks go back to the listener.
            if (getSelectedCount() == 0) {
                setSelectionEnabled(true);
            }

            toggleSelection(getAdapterPosition());

            if (getSelectedCount() == 0) {
                setSelectionEnabled(false);
            }
            // Returning true consumes the event so no click follows the long press.
            return true;
        }
    }

    public interface OnAccountClickListener {
        void onAccountClick(CloudFileAccount account);
    }
}
