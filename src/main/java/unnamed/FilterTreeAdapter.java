/*
 * Shows action filters as a two-level RecyclerView list: each shown filter is a header row, and
 * when its entry in expandedStates is true its nodes follow it as child rows. getItemCount,
 * getItemViewType, getItemAt and the diff callback each repeat the same walk over the shown
 * groups, so they must agree on one row layout. filter narrows the groups for a search, expands or
 * collapses them all and animates the change with DiffUtil. Tapping a header toggles its
 * expansion; tapping a child toggles its selection and clears selections in the other groups.
 */
package unnamed;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.ActionItemsFilter;

import java.util.ArrayList;
import java.util.List;

public class FilterTreeAdapter extends ActionFilterAdapter {

    /**
     * Expanded flag per group, keyed by the group's index in the shown filter list and not by
     * adapter position; a missing key reads as false, meaning collapsed. These indices go stale
     * when the shown list changes, so filter rewrites the flags each time it replaces the list.
     */
    private final SparseBooleanArray expandedStates;

    /**
     * Constructs the adapter.
     *
     * @param filters The list of filters to display.
     */
    public FilterTreeAdapter(List<ActionItemsFilter> filters) {
        super(filters);
        expandedStates = new SparseBooleanArray(filters.size());
    }

    /**
     * Child rows get a "call" or "email" icon from the filter's type; a null or any other type
     * falls back to the checked icon.
     */
    private int getIconResId(ActionItemsFilter filter) {
        String type = filter.getType();
        if (type != null) {
            if (type.equals("call")) {
                return R.drawable.ic_call_20dp;
            } else if (type.equals("email")) {
                return R.drawable.ic_email_20dp;
            }
        }
        return R.drawable.ic_checked_20dp;
    }

    /**
     * Joins the labels of selected nodes with ", " for the header subtitle, e.g. selected "Call"
     * and "Email" give "Call, Email". A group without nodes gives null, while a group whose nodes
     * are all unselected gives an empty string.
     */
    private String getSelectedLabels(ActionItemsFilter filter) {
        List<ActionItemsFilter> nodes = filter.getNodes();
        if (nodes.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (ActionItemsFilter node : nodes) {
            if (node.isSelected()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(node.getLabel());
            }
        }
        return sb.toString();
    }

    /**
     * One row per shown group plus the nodes of each expanded group. For A (3 nodes, expanded), B
     * (2 nodes, collapsed) and a trailing "remove" entry, the count is 3 - 1 + 3 = 5: A at 0, its
     * nodes at 1 to 3, B at 4.
     */
    @Override
    public int getItemCount() {
        List<ActionItemsFilter> filters = getShownFilters();
        if (filters.isEmpty()) {
            return 0;
        }
        // Don't include 'Remove'
        int count = filters.size();
        ActionItemsFilter last = filters.get(count - 1);
        if ("remove".equals(last.getType())) {
            --count;
        }
        for (int i = 0, size = filters.size(); i < size; i++) {
            if (expandedStates.get(i)) {
                ActionItemsFilter filter = filters.get(i);
                count += filter.getNodes().size();
            }
        }
        return count;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Null means the position lies past every group in the walk, and the holder is left
        // unbound.
        ActionItemsFilter filter = getItemAt(position);
        if (filter == null) {
            return;
        }
        final int type = getItemViewType(position);
        switch (type) {
            case 1:
                GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
                groupViewHolder.title.setText(filter.getLabel());
                groupViewHolder.subtitle.setText(getSelectedLabels(filter));
                // The arrow is chosen by the group's index in the shown list, found with equals;
                // an index of -1 reads as collapsed.
                if (expandedStates.get(getShownFilters().indexOf(filter))) {
                    groupViewHolder.expander.setImageResource(R.drawable.ic_arrow_up_20dp);
                } else {
                    groupViewHolder.expander.setImageResource(R.drawable.ic_arrow_down_20dp);
                }
                break;
            case 2:
                ChildViewHolder childViewHolder = (ChildViewHolder) holder;
                Context context = childViewHolder.itemView.getContext();
                String title = context.getString(R.string.filters_step_label,
                        filter.getProperty("stepNumber"), filter.getLabel());
                childViewHolder.title.setText(title);
                childViewHolder.icon.setImageResource(getIconResId(filter));
                // Selection is shown only through the enabled states and the checkmark.
                if (filter.isSelected()) {
                    childViewHolder.title.setEnabled(true);
                    childViewHolder.icon.setEnabled(true);
                    childViewHolder.checkmark.setVisibility(View.VISIBLE);
                } else {
                    childViewHolder.title.setEnabled(false);
                    childViewHolder.icon.setEnabled(false);
                    childViewHolder.checkmark.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types inflate the same row layout; the holders differ only in which views they
        // show and what a tap does. Any view type other than 1 or 2 yields null.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 1:
                final View groupItemView =
                        inflater.inflate(R.layout.action_filter_list_item, parent, false);
                return new GroupViewHolder(groupItemView);
            case 2:
                final View childItemView =
                        inflater.inflate(R.layout.action_filter_list_item, parent, false);
                return new ChildViewHolder(childItemView);
        }
        return null;
    }

    /**
     * childOffset holds the current group's header position: a position equal to it is a header
     * (1), a position inside an expanded group's span is a child (2), and otherwise the offset
     * moves past the header and any shown nodes. With A expanded over 3 nodes, position 3 gives 2,
     * and position 4 reaches B's header and gives 1.
     */
    @Override
    public int getItemViewType(int position) {
        List<ActionItemsFilter> filters = getShownFilters();
        int childOffset = 0;
        for (int i = 0, size = filters.size(); i < size; i++) {
            if (childOffset == position) {
                return 1;
            }
            if (expandedStates.get(i)) {
                ActionItemsFilter filter = filters.get(i);
                int count = filter.getNodes().size();
                if (position <= childOffset + count) {
                    return 2;
                } else {
                    childOffset += count + 1;
                }
            } else {
                ++childOffset;
            }
        }
        return 2;
    }

    /**
     * Same walk as getItemViewType, returning the row's filter. For a child, index - childOffset -
     * 1 skips the header row: with A at 0, position 2 is A's node at index 1.
     */
    private ActionItemsFilter getItemAt(int index) {
        List<ActionItemsFilter> filters = getShownFilters();
        int childOffset = 0;
        for (int i = 0, size = filters.size(); i < size; i++) {
            ActionItemsFilter filter = filters.get(i);
            if (childOffset == index) {
                return filter;
            }
            if (expandedStates.get(i)) {
                int count = filter.getNodes().size();
                if (index <= childOffset + count) {
                    int indexOfNext = index - childOffset - 1;
                    return filter.getNodes().get(indexOfNext);
                } else {
                    childOffset += count + 1;
                }
            } else {
                ++childOffset;
            }
        }
        return null;
    }

    @Override
    public void filter(String text) {
        // A null query becomes the empty query, which every label contains, so all groups are
        // kept.
        if (text == null) {
            text = "";
        }
        text = text.toLowerCase();
        final List<ActionItemsFilter> newFilters = new ArrayList<>();
        final List<ActionItemsFilter> allFilters = getAllFilters();
        for (ActionItemsFilter filter : allFilters) {
            // Group and node labels must not be null, since they are lowercased here.
            String label = filter.getLabel().toLowerCase();
            // A group is kept whole when its own label or any node label matches; its nodes are
            // not filtered one by one, and break keeps the group from being added twice.
            if (label.contains(text)) {
                newFilters.add(filter);
            } else {
                for (ActionItemsFilter node : filter.getNodes()) {
                    label = node.getLabel().toLowerCase();
                    if (label.contains(text)) {
                        newFilters.add(filter);
                        break;
                    }
                }
            }
        }
        // A non-empty query shows all matching groups expanded, while an empty query collapses
        // them all.
        final boolean expand = !text.isEmpty();
        // The callback holds the live shown list and the live expandedStates as its old state, so
        // calculateDiff must run here, before either is changed below; run afterwards, it would
        // compare the new layout with itself.
        final FilterDiffCallback diffCallback =
                new FilterDiffCallback(getShownFilters(), newFilters, expandedStates, expand);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
        if (!expand) {
            expandedStates.clear();
        } else {
            // Sets each new group index to expanded, matching the all-expanded layout the diff was
            // computed against.
            for (int i = 0, size = newFilters.size(); i < size; i++) {
                expandedStates.put(i, true);
            }
        }
        // The shown list is refilled before dispatching, so the counts RecyclerView reads during
        // the update already match the new layout.
        getShownFilters().clear();
        getShownFilters().addAll(newFilters);
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Describes the flat row lists before and after a search for DiffUtil: the old side uses the
     * per-group flags, while the new side treats every group as expanded, or every group as
     * collapsed, according to isNewListExpanded.
     */
    private static class FilterDiffCallback extends DiffUtil.Callback {

        private List<ActionItemsFilter> oldItems;
        private List<ActionItemsFilter> newItems;
        private SparseBooleanArray expandedStates;
        private boolean isNewListExpanded;

        FilterDiffCallback(List<ActionItemsFilter> oldFilters, List<ActionItemsFilter> newFilters,
        SparseBooleanArray oldStates, boolean isNewExpanded) {
            oldItems = oldFilters;
            newItems = newFilters;
            expandedStates = oldStates;
            isNewListExpanded = isNewExpanded;
        }

        private ActionItemsFilter getNewItemAt(int index) {
            int childOffset = 0;
            for (ActionItemsFilter filter : newItems) {
                if (childOffset == index) {
                    return filter;
                }
                if (isNewListExpanded) {
                    int count = filter.getNodes().size();
                    if (index <= childOffset + count) {
                        int indexOfNext = index - childOffset - 1;
                        return filter.getNodes().get(indexOfNext);
                    } else {
                        childOffset += count + 1;
                    }
                } else {
                    ++childOffset;
                }
            }
            return null;
        }

        private ActionItemsFilter getOldItemAt(int index) {
            int childOffset = 0;
            for (int i = 0, size = oldItems.size(); i < size; i++) {
                ActionItemsFilter filter = oldItems.get(i);
                if (childOffset == index) {
                    return filter;
                }
                if (expandedStates.get(i)) {
                    int count = filter.getNodes().size();
                    if (index <= childOffset + count) {
                        int indexOfNext = index - childOffset - 1;
                        return filter.getNodes().get(indexOfNext);
                    } else {
                        childOffset += count + 1;
                    }
                } else {
                    ++childOffset;
                }
            }
            return null;
        }

        /**
         * Same count as getItemCount, taken from the captured old list and flags, with a guard for
         * an empty list.
         */
        @Override
        public int getOldListSize() {
            int count = oldItems.size();
            if (count > 0 && "remove".equals(oldItems.get(count - 1).getType())) {
                --count;
            }
            for (int i = 0, size = oldItems.size(); i < size; i++) {
                ActionItemsFilter filter = oldItems.get(i);
                if (expandedStates.get(i)) {
                    count += filter.getNodes().size();
                }
            }
            return count;
        }

        @Override
        public int getNewListSize() {
            int count = newItems.size();
            if (count > 0 && "remove".equals(newItems.get(count - 1).getType())) {
                --count;
            }
            for (ActionItemsFilter filter : newItems) {
                if (isNewListExpanded) {
                    count += filter.getNodes().size();
                }
            }
            return count;
        }

        /**
         * A group and a node count as the same row only when ActionItemsFilter.equals says so.
         */
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            ActionItemsFilter oldItem = getOldItemAt(oldItemPosition);
            ActionItemsFilter newItem = getNewItemAt(newItemPosition);
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Nodes are not in oldItems, so indexOf gives -1 and their contents count as
            // unchanged. A group's contents differ only when its expanded flag changes, which
            // makes DiffUtil rebind the header and flip its arrow.
            int index = oldItems.indexOf(getOldItemAt(oldItemPosition));
            if (index == -1) {
                return true;
            }
            boolean old = expandedStates.get(index);
            return old == isNewListExpanded;
        }
    }

    /**
     * Header row holder: it shows the expander and toggles its group's expansion on tap.
     */
    private class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView title;
        private TextView subtitle;
        private ImageView expander;

        GroupViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text);
            subtitle = itemView.findViewById(R.id.subtext);
            expander = itemView.findViewById(R.id.expander);
            expander.setVisibility(View.VISIBLE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final int position;
            // getAdapterPosition returns -1, RecyclerView.NO_POSITION, while the row is being
            // removed or layout is pending, and the tap is ignored then.
            if ((position = getAdapterPosition()) == -1) {
                return;
            }
            ActionItemsFilter filter = getItemAt(position);
            int filterPosition = getShownFilters().indexOf(filter);
            // The flag changes before the notifications so that getItemCount already reflects the
            // inserted or removed nodes when RecyclerView asks for it.
            boolean isExpanded = !expandedStates.get(filterPosition);
            expandedStates.put(filterPosition, isExpanded);
            // The header is rebound for its arrow, then the nodes are inserted or removed as a
            // block right after it, e.g. a header at 4 with 2 nodes inserts rows 5 and 6.
            FilterTreeAdapter.this.notifyItemChanged(position);
            if (isExpanded) {
                FilterTreeAdapter.this.notifyItemRangeInserted(position + 1, filter.getNodes().size());
            } else {
                FilterTreeAdapter.this.notifyItemRangeRemoved(position + 1, filter.getNodes().size());
            }
        }
    }

    /**
     * Child row holder: it hides the subtitle, shows the type icon and toggles the node's
     * selection on tap.
     */
    private class ChildViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView title;
        private ImageView icon;
        private View checkmark;

        ChildViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text);
            icon = itemView.findViewById(R.id.icon);
            checkmark = itemView.findViewById(R.id.check);
            itemView.findViewById(R.id.subtext).setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final int position;
            if ((position = getAdapterPosition()) == -1) {
                return;
            }
            ActionItemsFilter filter = getItemAt(position);
            // The clicked node keeps its new state, and the walk below clears selections in all
            // other groups, so several nodes may be selected but only within one group.
            filter.setSelected(!filter.isSelected());
            FilterTreeAdapter.this.notifyItemChanged(position);

            // Copy of all filters, including those hidden by the current search; each shown group
            // is removed once visited, and what remains is cleared at the end without
            // notifications since it has no rows.
            List<ActionItemsFilter> unselectedFilters = new ArrayList<>(getAllFilters());

            int childOffset = 0, groupIndex = 0;
            List<ActionItemsFilter> filters = getShownFilters();
            for (int i = 0, size = filters.size(); i < size; i++) {
                ActionItemsFilter group = filters.get(i);
                // A "remove" entry is skipped, so it stays in unselectedFilters and its nodes are
                // cleared by the last loop.
                if (!"remove".equals(group.getType())) {
                    List<ActionItemsFilter> nodes = group.getNodes();
                    groupIndex = childOffset;
                    if (expandedStates.get(i)) {
                        int count = group.getNodes().size();
                        // This is the clicked group: only its header is rebound for the new
                        // subtitle, and its nodes keep their selections.
                        if (position >= childOffset && position <= childOffset + count) {
                            FilterTreeAdapter.this.notifyItemChanged(groupIndex);
                            childOffset += count + 1;
                        } else {
                            boolean selected = false;
                            for (ActionItemsFilter node : nodes) {
                                // childOffset advances before the check, so it equals the node's
                                // own row position when that row is rebound.
                                ++childOffset;
                                if (node.isSelected()) {
                                    node.setSelected(false);
                                    FilterTreeAdapter.this.notifyItemChanged(childOffset);
                                    selected = true;
                                }
                            }
                            if (selected) {
                                FilterTreeAdapter.this.notifyItemChanged(groupIndex);
                            }
                            ++childOffset;
                        }
                    } else {
                        // A collapsed group has no child rows, so only its header is rebound when
                        // clearing changes its subtitle.
                        boolean selected = false;
                        for (ActionItemsFilter node : nodes) {
                            if (node.isSelected()) {
                                node.setSelected(false);
                                selected = true;
                            }
                        }
                        if (selected) {
                            FilterTreeAdapter.this.notifyItemChanged(groupIndex);
                        }
                        ++childOffset;
                    }
                    unselectedFilters.remove(group);
                }
            }

            for (ActionItemsFilter group : unselectedFilters) {
                for (ActionItemsFilter node : group.getNodes()) {
                    node.setSelected(false);
                }
            }
        }
    }
}
