/*
 * Shows a table as two side-by-side RecyclerViews: one pane for fixed columns and one for the
 * rest. Each pane that has visible columns gets a ColumnRangeAdapter over its column range of the
 * same outer Adapter, and a CirrusTableLayoutManager with one column per visible column in that
 * range. setAdapter walks the table's columns to size the fixed pane, decide which panes get
 * content, and register the range adapters so notifyRowRangeInserted reaches both. A shared scroll
 * listener copies each pane's scroll onto the other, and a touch listener on the body passes
 * events to the body's label decoration. initViews runs from every constructor and must come
 * before setAdapter, because it looks up the panes.
 */
package com.garnelin.cirrusinsight.ui.widget.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Table;
import com.garnelin.cirrusinsight.crm.database.TableColumn;
import com.garnelin.cirrusinsight.ui.widget.ListDividerDecoration;

import java.util.HashSet;
import java.util.Set;

public class CirrusTableView extends LinearLayout {
	private static final String LOG_TAG = CirrusTableView.class.getSimpleName();

	/**
	 * Supplies the table, the cells and the labels. mInternalAdapters holds the ColumnRangeAdapter
	 * instances that setAdapter registers, so row changes reported here go out to every pane
	 * showing this adapter.
	 */
	public abstract static class Adapter<LVH, VH extends RecyclerView.ViewHolder> {

		private final Set<ColumnRangeAdapter> mInternalAdapters = new HashSet<>();

		public boolean hasFixedColumnWidth() {
			return false;
		}

		public abstract Table getTable();

		public abstract LVH onCreateLabelViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindLabelViewHolder(LVH holder, int column);

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int column, int row);

		public abstract int getColumnWidth(int column);

		private void addInternalAdapter(ColumnRangeAdapter adapter) {
			mInternalAdapters.add(adapter);
		}

		private void removeInternalAdapter(ColumnRangeAdapter adapter) {
			mInternalAdapters.remove(adapter);
		}

		private void clearInternalAdapters() {
			mInternalAdapters.clear();
		}

		/**
		 * positionStart and itemCount are row numbers. Each range adapter turns them into item
		 * positions by multiplying by its own visible column count.
		 */
		public void notifyRowRangeInserted(int positionStart, int itemCount) {
			for (ColumnRangeAdapter adapter : mInternalAdapters) {
				adapter.onRowRangeInserted(positionStart, itemCount);
			}
		}
	}

	private RecyclerView fixedColumnsView;
	private RecyclerView bodyView;
	private View fixedColumnDivider;

	private Adapter adapter;
	private TableLabelDecoration fixedColumnsDecoration;
	private TableLabelDecoration bodyDecoration;

	private boolean fixedColumnDividerEnabled;

	public CirrusTableView(Context context) {
		super(context);
		initViews();
	}

	public CirrusTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public CirrusTableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initViews() {
		setOrientation(LinearLayout.HORIZONTAL);
		LayoutInflater.from(getContext()).inflate(R.layout.cirrus_table_view, this, true);

		fixedColumnsView = (RecyclerView) findViewById(R.id.fixed_columns);
		bodyView = (RecyclerView) findViewById(R.id.body);
		fixedColumnDivider = findViewById(R.id.fixed_column_divider);

		fixedColumnsView.addItemDecoration(new ListDividerDecoration(getContext(), LinearLayout.VERTICAL));
		bodyView.addItemDecoration(new ListDividerDecoration(getContext(), LinearLayout.VERTICAL));

		fixedColumnsView.addOnScrollListener(scrollSyncListener);
		bodyView.addOnScrollListener(scrollSyncListener);

		bodyView.addOnItemTouchListener(touchListener);

		// During construction fixedColumnDividerEnabled still holds its default false, so the
		// divider starts out hidden.
		fixedColumnDivider.setVisibility(fixedColumnDividerEnabled ? VISIBLE : GONE);
	}

	public void setAdapter(Adapter adapter) {
		// Drops the range adapters registered with the previous outer Adapter, so its
		// notifyRowRangeInserted no longer reaches panes that now show other data.
		if (this.adapter != null) {
			// Unregister adapter changed listeners.
			this.adapter.clearInternalAdapters();
		}

		this.adapter = adapter;
		int fixedColumns = 0;
		int fixedColumnWidth = 0;
		int totalFixedColumns = 0;
		int totalBodyColumns = 0;

		// totalFixedColumns is one past the index of the last fixed column, hidden or not, and
		// marks where the body range starts. fixedColumns, fixedColumnWidth and totalBodyColumns
		// count only visible columns. For example, columns [fixed, fixed hidden, body, body
		// hidden, body] give totalFixedColumns 2, fixedColumns 1 and totalBodyColumns 2.
		Table table = adapter.getTable();
		for (int i = 0; i < table.getColumnCount(); ++i) {
			TableColumn column = table.getColumn(i);
			if (column.isFixed()) {
				totalFixedColumns = i + 1;
				if (!column.isHidden()) {
					++fixedColumns;
					fixedColumnWidth += adapter.getColumnWidth(i);
				}
			} else if (!column.isHidden()) {
				++totalBodyColumns;
			}
		}

		// The fixed pane takes the summed width of its visible columns; widths 120 and 80 give a
		// 200-pixel pane.
		if (fixedColumns > 0) {
			// Set the layout width.
			ViewGroup.LayoutParams columnsViewLayoutParams = fixedColumnsView.getLayoutParams();
			columnsViewLayoutParams.width = fixedColumnWidth;
			fixedColumnsView.setLayoutParams(columnsViewLayoutParams);

			if (fixedColumnsDecoration != null) {
				fixedColumnsView.removeItemDecoration(fixedColumnsDecoration);
			}
			fixedColumnsDecoration = new TableLabelDecoration(getContext(), adapter, 0, totalFixedColumns);
			// The column count passed here equals the number of visible columns that
			// ColumnRangeAdapter finds in the range 0 to totalFixedColumns, because hidden columns
			// are skipped in both places.
			CirrusTableLayoutManager columnsLayoutManager = new CirrusTableLayoutManager(
					fixedColumns);
			fixedColumnsView.setLayoutManager(columnsLayoutManager);
			fixedColumnsView.addItemDecoration(fixedColumnsDecoration);
			fixedColumnsView.setItemAnimator(null);
			ColumnRangeAdapter fixedAdapter = new ColumnRangeAdapter(this.adapter, 0, totalFixedColumns);
			fixedColumnsView.setAdapter(fixedAdapter);
			this.adapter.addInternalAdapter(fixedAdapter);
		} else {
			// With no visible fixed columns, fixedColumnWidth is still 0, so the pane collapses to
			// zero width and loses its adapter and decoration.
			ViewGroup.LayoutParams columnsViewLayoutParams = fixedColumnsView.getLayoutParams();
			columnsViewLayoutParams.width = fixedColumnWidth;
			fixedColumnsView.setLayoutParams(columnsViewLayoutParams);
			if (fixedColumnsDecoration != null) {
				fixedColumnsView.removeItemDecoration(fixedColumnsDecoration);
				fixedColumnsDecoration = null;
			}
			fixedColumnsView.setAdapter(null);
		}

		// The body range runs from totalFixedColumns to the end of the table, and its layout
		// manager lays out totalBodyColumns cells per row.
		if (totalBodyColumns > 0) {
			int columnCount = table.getColumnCount();

			if (bodyDecoration != null) {
				bodyView.removeItemDecoration(bodyDecoration);
			}
			bodyDecoration = new TableLabelDecoration(getContext(), adapter,
					totalFixedColumns, columnCount);
			CirrusTableLayoutManager bodyLayoutManager = new CirrusTableLayoutManager(
					totalBodyColumns);
			bodyView.setLayoutManager(bodyLayoutManager);
			bodyView.addItemDecoration(bodyDecoration);
			bodyView.setItemAnimator(null);
			ColumnRangeAdapter nonFixedAdapter = new ColumnRangeAdapter(this.adapter,
					totalFixedColumns, columnCount);
			bodyView.setAdapter(nonFixedAdapter);
			this.adapter.addInternalAdapter(nonFixedAdapter);
		} else {
			if (bodyDecoration != null) {
				bodyView.removeItemDecoration(bodyDecoration);
				bodyDecoration = null;
			}
			bodyView.setAdapter(null);
		}
	}

	public void setFixedColumnDividerEnabled(boolean enabled) {
		if (fixedColumnDividerEnabled != enabled) {
			fixedColumnDividerEnabled = enabled;
			fixedColumnDivider.setVisibility(enabled ? VISIBLE : GONE);
		}
	}

	/**
	 * scrollPeer takes this listener off the peer before scrollBy and puts it back after. Without
	 * that, the peer's onScrolled would scroll the first pane again, and the two would keep
	 * triggering each other.
	 */
	private final RecyclerView.OnScrollListener scrollSyncListener = new RecyclerView.OnScrollListener() {
		private void scrollPeer(RecyclerView peer, int x, int y) {
			peer.removeOnScrollListener(this);
			peer.scrollBy(x, y);
			peer.addOnScrollListener(this);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int x, int y) {
			if (recyclerView == fixedColumnsView) {
				scrollPeer(bodyView, x, y);
			} else if (recyclerView == bodyView) {
				scrollPeer(fixedColumnsView, x, y);
			}
		}
	};

	/**
	 * It always returns false, so the body keeps its normal touch handling; the decoration only
	 * sees each event as it passes.
	 */
	private final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.SimpleOnItemTouchListener() {
		@Override
		public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent motionEvent) {
			if (bodyDecoration != null) {
				bodyDecoration.interceptTouch(view, motionEvent);
			}
			return false;
		}
	};
}
