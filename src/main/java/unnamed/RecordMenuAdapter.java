/*
 * Lists a RecordMenu's options in a RecyclerView. A tap either reports the option to a listener or
 * toggles its check mark, depending on the choice mode. Checked state is kept in checkedItems,
 * keyed by adapter position; setMenu rebuilds it from each option's excluded flag, so the
 * positions match the option list as it was at that call. getCheckedItems hands out a clone, so
 * callers cannot change the adapter's own state.
 */
package unnamed;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.RecordMenu;
import com.garnelin.cirrusinsight.crm.database.RecordOption;

import java.util.List;

public class RecordMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = OptionsAdapter.class.getSimpleName();

    /**
     * The row view is the click target. Clicks that arrive while the holder has no adapter
     * position are ignored.
     */
    private class MenuItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView label;
        ImageView checkIcon;

        public MenuItemViewHolder(View view) {
            super(view);
            label = (TextView)view.findViewById(com.android.ex.chips.R.id.text);
            checkIcon = (ImageView)view.findViewById(R.id.check);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();

            if (position != RecyclerView.NO_POSITION) {
                // Only CHOICE_MODE_NONE reports the option; every other mode toggles it, so single
                // and multiple choice behave the same here.
                if (choiceMode == AbsListView.CHOICE_MODE_NONE) {
                    listener.onOptionSelected(menu.getOptions().get(position));
                }
                else {
                    // A position missing from the array counts as unchecked. The rebind after the
                    // toggle updates the label color and the check icon.
                    checkedItems.put(position, !checkedItems.get(position, false));
                    notifyItemChanged(position);
                }
            }
        }
    }

    private final OnOptionSelectedListener listener;
    private final int primaryColor;
    private final int secondaryColor;
    private SparseBooleanArray checkedItems;
    private int choiceMode;
    private RecordMenu menu;

    public RecordMenuAdapter(Context context, OnOptionSelectedListener listener) {
        this.listener = listener;
        this.primaryColor = ContextCompat.getColor(context, R.color.primary_text);
        this.secondaryColor = ContextCompat.getColor(context, R.color.secondary_text_dark);
        checkedItems = new SparseBooleanArray();
        choiceMode = AbsListView.CHOICE_MODE_NONE;
    }

    public SparseBooleanArray getCheckedItems() { return checkedItems.clone(); }

    /**
     * All rows are rebound only when the mode actually changes and a menu is set, so check icons
     * appear or disappear at once.
     */
    public void setChoiceMode(int choiceMode) {
        if (choiceMode != this.choiceMode) {
            this.choiceMode = choiceMode;
            if (menu != null)
                notifyItemRangeChanged(0, menu.getOptions().size());
        }
    }

    public void setMenu(RecordMenu menu) {
        this.menu = menu;
        // Cleared first so that entries from a longer previous menu do not linger beyond the new
        // list.
        checkedItems.clear();

        if (menu != null) {
            List<RecordOption> options = menu.getOptions();
            int n = options.size();
            for (int i = 0; i < n; ++i) {
                RecordOption option = options.get(i);
                // An option that is not excluded starts checked: options [A excluded, B included]
                // give {0: false, 1: true}.
                checkedItems.put(i, !option.isExcluded());
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null menu yields zero rows, so onBindViewHolder, which dereferences menu, is not
        // reached without one.
        return (menu != null ? menu.getOptions().size() : 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MenuItemViewHolder viewHolder = (MenuItemViewHolder)holder;
        RecordOption option = menu.getOptions().get(position);
        viewHolder.label.setText(option.getLabel());

        // Without a choice mode every label uses the primary color and no icon shows; otherwise
        // unchecked rows are dimmed to the secondary color.
        if (choiceMode == AbsListView.CHOICE_MODE_NONE) {
            viewHolder.label.setTextColor(primaryColor);
            viewHolder.checkIcon.setVisibility(View.GONE);
        }

        else {
            boolean checked = checkedItems.get(position, false);
            viewHolder.label.setTextColor(checked ? primaryColor : secondaryColor);
            viewHolder.checkIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.record_menu_item, parent, false);
        return new MenuItemViewHolder(view);
    }

    public interface OnOptionSelectedListener {
        public void onOptionSelected(RecordOption option);
    };
}
