/*
 * Drives a RecyclerView list of action-item filters. allFilters holds every filter and
 * shownFilters holds the subset whose labels match the current text query. Both lists hold the
 * same filter objects, so selection set through a shown row is also visible in allFilters. Rows
 * show a label and a summary of selected child filters. In multi-select mode a tap toggles
 * selection locally; otherwise the tap is forwarded to the listener.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.ActionItemsFilter;

import java.util.ArrayList;
import java.util.List;

public class ActionFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * Backs every position the adapter reports; filter() replaces its contents.
   */
  private final List<ActionItemsFilter> shownFilters;
  /**
   * The full, unfiltered list that filter() searches. Nothing in this adapter changes it after
   * construction.
   */
  private final List<ActionItemsFilter> allFilters;
  private boolean multiSelectEnabled;
  private OnFilterClickListener listener;

  public interface OnFilterClickListener {
    void onFilterClicked(ActionItemsFilter filter);
  }

  /**
   * Both lists are copies of the caller's list, so later changes to that list do not reach the
   * adapter; the filter objects themselves are shared.
   */
  public ActionFilterAdapter(List<ActionItemsFilter> filters) {
    allFilters = new ArrayList<>(filters);
    shownFilters = new ArrayList<>(filters);
  }

  /**
   * Deselects only filters currently shown. Filters hidden by filter() keep their selection. Only
   * rows that actually changed are notified.
   */
  private void clearSelection() {

    final int count = shownFilters.size();

    for (int i = 0; i < count; i++) {
      ActionItemsFilter filter = shownFilters.get(i);
      if (filter.isSelected()) {
        filter.setSelected(false);
        notifyItemChanged(i);
      }
    }

  }

  /**
   * Returns null when the filter has no children. Otherwise it returns the labels of the selected
   * children, joined by ", ", or an empty string if none is selected. For example, children A
   * (selected), B and C (selected) give "A, C". For "flightplan" a child counts when any of its
   * own children is selected, because selection is stored one level lower there.
   */
  private String buildSelectionSummary(ActionItemsFilter filter) {
    final List<ActionItemsFilter> nodes = filter.getNodes();
    if (nodes.isEmpty()) return null;
    final StringBuilder builder = new StringBuilder();
    if ("flightplan".equals(filter.getId())) {
      // This filter has child filters, so we need to go a level deeper to check
      // if any of the children are selected
      for (final ActionItemsFilter child : nodes) {
        boolean hasSelection = false;
        for (final ActionItemsFilter grandchild : child.getNodes()) {
          if (grandchild.isSelected()) {
            hasSelection = true;
            break;
          }
        }
        if (hasSelection) {
          if (builder.length() > 0) builder.append(", ");
          builder.append(child.getLabel());
        }
      }
    } else {
      for (final ActionItemsFilter child : nodes) {
        if (child.isSelected()) {
          if (builder.length() > 0) builder.append(", ");
          builder.append(child.getLabel());
        }
      }
    }
    return builder.toString();
  }

  /**
   * Matching is a case-insensitive substring test on labels. A null or empty query matches every
   * filter, since contains("") is always true.
   */
  public void filter(String constraint) {
    if (constraint == null) constraint = "";
    constraint = constraint.toLowerCase();
    final List<ActionItemsFilter> filtered = new ArrayList<>();
    for (final ActionItemsFilter filter : allFilters) {
      if (filter.getLabel().toLowerCase().contains(constraint)) {
        filtered.add(filter);
      }
    }
    // The diff must be calculated before shownFilters is cleared, because the callback is given
    // this same list object as the old list.
    final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ActionItemsFilter.DiffCallback(this.shownFilters, filtered));
    this.shownFilters.clear();
    this.shownFilters.addAll(filtered);
    diffResult.dispatchUpdatesTo(this);
  }

  /**
   * Returns the live list; changing it directly skips the adapter's change notifications.
   */
  List<ActionItemsFilter> getShownFilters() {
    return shownFilters;
  }

  List<ActionItemsFilter> getAllFilters() {
    return allFilters;
  }

  public void setListener(OnFilterClickListener listener) {
    this.listener = listener;
  }

  /**
   * Rebinds all shown rows only on a real change, so check marks and title colours follow the new
   * mode.
   */
  public void setMultiSelectEnabled(boolean multiSelectEnabled) {
    if (this.multiSelectEnabled != multiSelectEnabled) {
      this.multiSelectEnabled = multiSelectEnabled;
      notifyItemRangeChanged(0, shownFilters.size());
    }

  }

  /**
   * A shown filter of type "remove" is hidden only when it is last. For example, five shown
   * filters ending in "remove" report a count of 4, while a "remove" in any other position is
   * still displayed.
   */
  @Override
  public int getItemCount() {
    if (shownFilters.isEmpty()) {
      return 0;
    } else {
      int count = shownFilters.size();
      if ("remove".equals(shownFilters.get(count - 1).getType())) {
        count--;
      }
      return count;
    }
  }

  /**
   * Type 2 means "divider"; any other type, including null, maps to the normal item type 1.
   */
  @Override
  public int getItemViewType(int position) {
    final String type = shownFilters.get(position).getType();
    if (type != null) {
      switch (type) {
        default:
          break;
        case "divider":
          return 2;
      }
    }
    return 1;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    switch (getItemViewType(position)) {
      case 1: {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        final ActionItemsFilter filter = shownFilters.get(position);
        itemHolder.titleView.setText(filter.getLabel());

        String summary = buildSelectionSummary(filter);
        if (summary != null && !summary.isEmpty()) {
          itemHolder.subtitleView.setText(summary);
          itemHolder.subtitleView.setVisibility(View.VISIBLE);
        } else {
          itemHolder.subtitleView.setVisibility(View.GONE);
        }

        // The title colour is changed only in multi-select mode; otherwise the layout colour is restored.
        if (multiSelectEnabled) {
          final Context context = itemHolder.itemView.getContext();
          if (filter.isSelected()) {
            itemHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text));
            itemHolder.checkView.setVisibility(View.VISIBLE);
          } else {
            itemHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_dark));
            itemHolder.checkView.setVisibility(View.GONE);
          }
        } else {
          // Holders are recycled, so the colours captured when the holder was created must be
          // restored here; otherwise a colour set in multi-select mode would persist.
          itemHolder.titleView.setTextColor(itemHolder.defaultTitleColors);
          itemHolder.checkView.setVisibility(View.GONE);
        }
        break;
      }

      // Divider rows have no data to bind.
      case 2: {
        break;
      }
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    switch (viewType) {
      case 1: {
        final View view = inflater.inflate(R.layout.action_filter_list_item, parent, false /* attachToRoot */);
        return new ItemViewHolder(view);
      }

      case 2: {
        final View view = inflater.inflate(R.layout.action_filter_list_divider, parent, false /* attachToRoot */);
        return new DividerViewHolder(view);
      }

      // getItemViewType only produces 1 or 2, so this branch is not reached by the adapter's own
      // types.
      default: {
        return null;
      }
    }
  }

  private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView titleView;
    private TextView subtitleView;
    private View checkView;
    private final ColorStateList defaultTitleColors;

    ItemViewHolder(View view) {
      super(view);
      // The item layout must contain a view with this id from the chips library's R class, or the
      // next line fails.
      this.titleView = view.findViewById(com.android.ex.chips.R.id.text);
      // Captured before any setTextColor call, so it reflects the layout's own colours.
      this.defaultTitleColors = titleView.getTextColors();
      this.subtitleView = view.findViewById(R.id.subtext);
      this.checkView = view.findViewById(R.id.check);
      view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      final int position = getAdapterPosition();
      // A holder can lack a position while it is being removed or laid out, and such clicks are
      // dropped.
      if (position == RecyclerView.NO_POSITION) return;
      final ActionItemsFilter filter = shownFilters.get(position);
      if (multiSelectEnabled) {
        // Read before clearSelection, because clearing also deselects this filter when it was
        // selected.
        final boolean wasSelected = filter.isSelected();

        // For example, with B selected, tapping single-choice A clears B and then selects A.
        // Tapping A again clears A and leaves it deselected. A multi filter toggles only itself.
        if (!filter.isMulti()) clearSelection();

        filter.setSelected(!wasSelected);
        notifyItemChanged(position);
      } else if (listener != null) {
        listener.onFilterClicked(filter);
      }
    }
  }

  private class DividerViewHolder extends RecyclerView.ViewHolder {
    DividerViewHolder(View view) {
      super(view);
    }
  }
}
