/*
 * Shows CloudServiceInfo providers in a RecyclerView, one row per provider with its icon and
 * service name, and reports row clicks to a ProviderClickListener. setProviders replaces the
 * adapter's own list and redraws every row. Each view holder finds the clicked provider in that
 * list from its adapter position at the moment of the click.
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
import com.garnelin.csk.CloudServiceInfo;

import java.util.ArrayList;
import java.util.List;

public class ProviderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<CloudServiceInfo> providers = new ArrayList<CloudServiceInfo>();
    private ProviderClickListener listener;

    public interface ProviderClickListener {
        void onProviderClick(CloudServiceInfo provider);
    }

    private class ProviderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView iconView;
        private final TextView nameView;

        public ProviderViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView)itemView.findViewById(com.android.ex.chips.R.id.icon);
            nameView = (TextView)itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A click is dropped when no listener is set or when the row has no adapter position,
            // as happens while it is being removed.
            if (listener != null && position != RecyclerView.NO_POSITION) listener.onProviderClick(providers.get(position));
        }
    }

    public ProviderListAdapter(Context context) {
    }

    public void setProviders(List<CloudServiceInfo> list) {
        providers.clear();
        // Entries are copied, so later changes to the caller's list have no effect until
        // setProviders is called again.
        providers.addAll(list);
        notifyDataSetChanged();
    }

    public void setOnProviderClickListener(ProviderClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return providers.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only ProviderViewHolder instances.
        ProviderViewHolder h = (ProviderViewHolder)holder;
        CloudServiceInfo info = providers.get(position);
        h.iconView.setImageResource(info.getIconResId());
        h.nameView.setText(info.getServiceName());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = inflater.inflate(R.layout.attachment_provider_list_item, parent, false);
        return new ProviderViewHolder(view);
    }
}
