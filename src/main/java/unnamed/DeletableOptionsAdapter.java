package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.ui.widget.SwipeableViewHolder;

/**
 * Options whose rows can be swiped away: a row swiped to the left is reported to the
 * OnOptionChosenListener, which then removes the option or restores its row.
 */
public class DeletableOptionsAdapter extends OptionsAdapter {

    public interface OnOptionChosenListener {
        /** Called with the label of the option whose row was swiped away. */
        void onOptionChosen(String optionText);
    }

    private final OnOptionChosenListener chosenListener;

    public <T extends OnOptionSelectedListener & OnOptionChosenListener> DeletableOptionsAdapter(
            T listener) {
        super(listener);
        chosenListener = listener;
    }

    /** Appends an option after the last row. */
    public void addOption(String optionText) {
        items.add(new OptionItem(false, optionText));
        notifyItemInserted(items.size() - 1);
    }

    public String getOptionLabel(int index) {
        return items.get(toPosition(index)).getText();
    }

    /** The position of the option with the label, or -1. */
    private int findOption(String optionText) {
        for (int i = 0; i < items.size(); i++) {
            OptionItem item = items.get(i);
            if (!item.isHeading() && item.getText().equals(optionText)) {
                return i;
            }
        }
        return -1;
    }

    public void removeOption(String optionText) {
        int position = findOption(optionText);
        if (position != -1) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /** Puts a swiped row back in place. */
    public void restoreOption(String optionText) {
        int position = findOption(optionText);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.itemView.setTranslationX(0);
        holder.itemView.setAlpha(1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.simple_options_item, parent, false);
            return new SwipeableOptionViewHolder(view);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    protected class SwipeableOptionViewHolder extends OptionViewHolder
            implements SwipeableViewHolder {

        public SwipeableOptionViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void setSwipeState(int state) {
            int position = getAdapterPosition();
            if (state == 1 && position != RecyclerView.NO_POSITION) {
                chosenListener.onOptionChosen(items.get(position).getText());
            }
        }

        /** The row fades as it is swiped out. */
        @Override
        public void setSwipeOffset(int direction, float offset) {
            int width = itemView.getWidth();
            if (width > 0) {
                itemView.setAlpha(Math.max(0f, 1f - Math.abs(offset) / width));
            }
        }

        @Override
        public View getItemView() {
            return itemView;
        }
    }
}
