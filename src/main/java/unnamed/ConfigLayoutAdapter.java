/*
 * Holds two parallel lists with one entry per field across all sections of a layout: the field,
 * and whether it is checked. setConfigLayout rebuilds both lists, the view holders flip entries on
 * click, and getFields and hasChanges read them back. The two lists must keep the same length and
 * order. A click changes only the checked list, never the fields, so a caller reads the choice
 * before setting another layout.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.crm.database.ConfigLayout;
import com.garnelin.cirrusinsight.crm.database.ConfigSection;
import com.garnelin.cirrusinsight.crm.database.ConfigSectionField;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the fields of a layout, each checked while it is shown in the layout (not excluded); the
 * user checks or unchecks fields, and getFields gives the checked ones in layout order.
 */
public class ConfigLayoutAdapter extends RecyclerView.Adapter<ConfigLayoutAdapter.ViewHolder> {

    private final List<ConfigSectionField> fields = new ArrayList<>();
    /**
     * Index i here belongs to index i of fields; both are filled together, so their sizes always
     * match.
     */
    private final List<Boolean> shown = new ArrayList<>();

    /**
     * Flattens the sections in order. A null layout, a null section list or a null field list in a
     * section gives fewer or no rows rather than failing. Both lists are cleared first so a second
     * layout replaces the first, and each field starts checked when it is not excluded.
     */
    public void setConfigLayout(ConfigLayout configLayout, boolean isCustomLayout) {
        fields.clear();
        shown.clear();
        if (configLayout != null && configLayout.getSections() != null) {
            for (ConfigSection section : configLayout.getSections()) {
                if (section.getFields() == null) {
                    continue;
                }
                for (ConfigSectionField field : section.getFields()) {
                    fields.add(field);
                    shown.add(!field.isExclude());
                }
            }
        }
        // A full refresh, since any row may have changed.
        notifyDataSetChanged();
    }

    /**
     * The checked fields, in layout order.
     */
    public List<ConfigSectionField> getFields() {
        List<ConfigSectionField> checked = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            if (shown.get(i)) {
                checked.add(fields.get(i));
            }
        }
        return checked;
    }

    public boolean hasChanges() {
        for (int i = 0; i < fields.size(); i++) {
            // A row starts as !isExclude, so being equal to isExclude means the user flipped it.
            // For example, an excluded field that was checked gives true == true, which is a
            // change. Flipping a row twice restores it and counts as no change.
            if (shown.get(i) == fields.get(i).isExclude()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder((CheckedTextView) LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.text.setText(fields.get(position).getLabel());
        holder.text.setChecked(shown.get(position));
    }

    @Override
    public int getItemCount() {
        return fields.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final CheckedTextView text;

        ViewHolder(CheckedTextView itemView) {
            super(itemView);
            text = itemView;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A detached holder, or a row whose update is still pending, reports NO_POSITION, and
            // the click is then ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // The stored state and the view flip together, so a later rebind shows the same
                // check.
                shown.set(position, !shown.get(position));
                text.setChecked(shown.get(position));
            }
        }
    }
}
