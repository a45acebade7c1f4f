/*
 * Presents one column range of a CirrusTableView.Adapter as a flat RecyclerView list, numbering
 * cells row by row over the range's visible columns only. A position gives its row by division and
 * its table column through the sorted keys of visibleColumns. The item count is kept in
 * totalItemCount, set from the table's row count, and grows through onRowRangeInserted.
 */
package com.garnelin.cirrusinsight.ui.widget.table;

import android.util.SparseBooleanArray;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.crm.database.Table;

class ColumnRangeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final CirrusTableView.Adapter adapter;
	/**
	 * SparseBooleanArray keeps its keys in ascending order, so keyAt(index) returns the index-th
	 * visible column in table order.
	 */
	private final SparseBooleanArray visibleColumns;
	private final int visibleColumnCount;
	private int totalItemCount;

	ColumnRangeAdapter(CirrusTableView.Adapter adapter, int startColumn, int endColumn) {
		this.adapter = adapter;
		Table table = adapter.getTable();
		visibleColumns = new SparseBooleanArray();
		for (int column = startColumn; column < endColumn; ++column) {
			if (!table.getColumn(column).isHidden()) {
				visibleColumns.put(column, true);
			}
		}
		visibleColumnCount = visibleColumns.size();
		// For example, 10 rows with 3 visible columns give 30 items.
		totalItemCount = table.getRowCount() * visibleColumnCount;
	}

	/**
	 * With visible columns {2, 4, 5}, position 7 gives index 1, which is table column 4, and row 7
	 * / 3 = 2.
	 */
	private int getColumnForPosition(int position) {
		int index = position % visibleColumnCount;
		return visibleColumns.keyAt(index);
	}

	private int getRowForPosition(int position) {
		return position / visibleColumnCount;
	}

	void onRowRangeInserted(int positionStart, int itemCount) {
		// Rows become items: inserting 2 rows at row 3 with 3 visible columns reports 6 items
		// starting at position 9.
		int insertCount = visibleColumnCount * itemCount;
		totalItemCount += insertCount;
		notifyItemRangeInserted(positionStart * visibleColumnCount, insertCount);
	}

	@Override
	public int getItemCount() {
		return totalItemCount;
	}

	@Override
	public int getItemViewType(int position) {
		// The view type is the table column, used by onCreateViewHolder for the width. With fixed
		// widths it is 0, so every cell takes column 0's width.
		return adapter.hasFixedColumnWidth() ? 0 : getColumnForPosition(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(viewGroup, viewType);
		// Set the layout width based on the column.
		RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
		// viewType is the table column from getItemViewType, or 0 when widths are fixed.
		lp.width = adapter.getColumnWidth(viewType);
		holder.itemView.setLayoutParams(lp);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		adapter.onBindViewHolder(viewHolder, getColumnForPosition(position), getRowForPosition(position));
	}
}
