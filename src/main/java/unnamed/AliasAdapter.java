package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists an account's own address (row 0) and its aliases, with a check mark on the default one. A
 * tap makes the row the default; while selection is enabled a tap on an alias selects it for
 * deletion instead. The account's own address can't be selected or deleted.
 */
public class AliasAdapter extends SelectableAdapter<AliasAdapter.AliasViewHolder> {
    private final String address;
    private final List<String> aliases = new ArrayList<>();
    private String defaultAlias;

    public AliasAdapter(String address) {
        this.address = address;
        defaultAlias = address;
    }

    private String getAddressAt(int position) {
        return position == 0 ? address : aliases.get(position - 1);
    }

    /** Adds an alias at the end; the account's address and aliases already listed are ignored. */
    public void addAlias(String alias) {
        if (!alias.equals(address) && !aliases.contains(alias)) {
            aliases.add(alias);
            notifyItemInserted(aliases.size());
        }
    }

    /**
     * Removes the selected aliases. A deleted default alias gives way to the account's address.
     */
    public void deleteSelected() {
        List<Integer> positions = getSelectedPositions();
        clearSelections();
        // From the last position back, so earlier positions stay valid.
        Collections.reverse(positions);
        for (int position : positions) {
            if (position > 0) {
                String removed = aliases.remove(position - 1);
                notifyItemRemoved(position);
                if (removed.equals(defaultAlias)) {
                    defaultAlias = address;
                    notifyItemChanged(0);
                }
            }
        }
    }

    public List<String> getAliases() {
        return new ArrayList<>(aliases);
    }

    public String getDefaultAlias() {
        return defaultAlias;
    }

    public void setAliases(List<String> aliases) {
        this.aliases.clear();
        this.aliases.addAll(aliases);
        notifyDataSetChanged();
    }

    public void setDefaultAlias(String defaultAlias) {
        this.defaultAlias = defaultAlias;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return aliases.size() + 1;
    }

    @Override
    public void onBindViewHolder(AliasViewHolder holder, int position) {
        String alias = getAddressAt(position);
        holder.textView.setText(alias);
        holder.checkView.setVisibility(alias.equals(defaultAlias) ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(isSelected(position));
    }

    @Override
    public AliasViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.alias_list_item, parent, false);
        return new AliasViewHolder(view);
    }

    class AliasViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView textView;
        private final View checkView;

        AliasViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text);
            checkView = itemView.findViewById(R.id.check);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (isSelectionEnabled()) {
                if (position > 0) {
                    toggleSelection(position);
                }
            } else {
                setDefaultAlias(getAddressAt(position));
            }
        }
    }
}
