package unnamed;

import java.util.Arrays;

/**
 * Options in groups, each group under its header, with one selection per group. Selections are
 * kept as the index of the chosen option within its group, -1 where none is chosen.
 */
public class SelectionAdapter extends OptionsAdapter {

    private int[] selections = new int[0];

    public SelectionAdapter(OnOptionSelectedListener listener) {
        super(listener);
    }

    /**
     * Every group is added with its header row, so a header starts each group.
     */
    @Override
    public void addOptionGroup(OptionGroup optionGroup, boolean includeEmptyHeaders) {
        if (optionGroup == null) return;
        selections = Arrays.copyOf(selections, selections.length + 1);
        selections[selections.length - 1] = -1;
        super.addOptionGroup(optionGroup, true);
    }

    /** The group of the row at position: the number of headers up to it, less one. */
    private int groupOf(int position) {
        int group = -1;
        for (int i = 0; i <= position; i++) {
            if (items.get(i).isHeading()) group++;
        }
        return group;
    }

    /** The index within its group of the option row at position. */
    private int indexInGroup(int position) {
        int index = 0;
        for (int i = position - 1; i >= 0 && !items.get(i).isHeading(); i--) index++;
        return index;
    }

    /** The position of option index within group, or -1 where there is none. */
    private int positionOf(int group, int index) {
        if (index < 0) return -1;
        int g = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isHeading()) {
                g++;
            } else if (g == group && i - 1 - index >= 0 && items.get(i - 1 - index).isHeading()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected boolean isSelected(int position) {
        if (items.get(position).isHeading()) return false;
        return selections[groupOf(position)] == indexInGroup(position);
    }

    /**
     * Selects the option at index (counted over all groups, headers left out) in its group, in
     * place of the group's previous selection.
     */
    @Override
    public void select(int index) {
        int position = toPosition(index);
        if (position >= items.size()) return;
        int group = groupOf(position);
        int old = positionOf(group, selections[group]);
        selections[group] = indexInGroup(position);
        if (old != position) {
            if (old >= 0) notifyItemChanged(old);
            notifyItemChanged(position);
        }
    }

    public int[] getSelections() {
        return selections.clone();
    }

    /** Selections per group as getSelections gives them; a null array changes nothing. */
    public void restoreSelections(int[] restored) {
        if (restored == null) return;
        System.arraycopy(restored, 0, selections, 0, Math.min(restored.length, selections.length));
        notifyDataSetChanged();
    }
}
