package com.garnelin.cirrusinsight.ui.widget.table;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lays out adapter positions as a row-major grid of columnCount cells per row: position p sits in
 * row p / columnCount and column p % columnCount. With 4 columns, position 9 is row 2, column 1.
 */
class CirrusTableLayoutManager extends RecyclerView.LayoutManager {

	private static final String LOG_TAG = "CirrusTableLayoutManager";

	private final SparseIntArray childWidths; // item position to width
	private final SparseIntArray childHeights; // item position to height
	private final SparseArray<View> viewsByPosition; // current layout views by position

	private int columnCount = 4; // number of columns in the grid
	private int firstVisiblePosition; // adapter position of first visible item
	private int pendingScrollPosition = RecyclerView.NO_POSITION; // position requested by scrollToPosition
	private int visibleColumnCount = 0; // number of columns currently visible
	private int visibleRowCount = 0; // number of rows currently visible

	/**
	 * Set by onItemsRemoved and reset to 0 at the start of every onLayoutChildren pass where
	 * state.isPreLayout() is false. changeStart is also the fallback position in
	 * getPositionForChild.
	 */
	private int changeStart;
	private int changeCount;

	CirrusTableLayoutManager(int columnCount) {
		this.columnCount = columnCount;
		childWidths = new SparseIntArray();
		childHeights = new SparseIntArray();
		viewsByPosition = new SparseArray<>();
		setAutoMeasureEnabled(true);
	}

	/**
	 * direction takes 0 to 3 as in the case comments; any other value (callers pass -1) keeps the
	 * first position and offsets. Current children are indexed by position, detached, and
	 * reattached when their position is laid out again. Whatever is left goes to
	 * recycler.recycleView, so viewsByPosition is always empty on return.
	 */
	private void fillGrid(int direction, int emptyLeft, int emptyTop, RecyclerView.Recycler recycler, RecyclerView.State state) {
		debugLog("fillGrid: direction=" + direction + ", emptyLeft=" + emptyLeft +
				", emptyTop=" + emptyTop);

		// The lower clamp runs first, so when getItemCount() is 0 the position ends up -1.
		if (firstVisiblePosition < 0) firstVisiblePosition = 0;
		if (firstVisiblePosition >= getItemCount()) firstVisiblePosition = getItemCount() - 1;

		debugLog("- getChildCount=" + getChildCount());

		int leftOffset, topOffset;

		if (getChildCount() == 0) {
			leftOffset = emptyLeft;
			topOffset = emptyTop;
		} else {
			View topView = getChildAt(0);
			int topPosition = getPosition(topView);
			leftOffset = getDecoratedLeft(topView);
			topOffset = getDecoratedTop(topView);
			// The new start offset is the old top-left cell's offset, shifted by the cached size
			// of the row or column that scrolled past.
			switch (direction) {
				case 3: // moved down one row
					topOffset += childHeights.get(topPosition);
					break;
				case 2: // moved up one row
					if (topPosition - columnCount >= 0)
						topOffset -= childHeights.get(topPosition - columnCount);
					break;
				case 1: // moved right one column
					leftOffset += childWidths.get(topPosition);
					break;
				case 0: // moved left one column
					if (topPosition > 0)
						leftOffset -= childWidths.get(topPosition - 1);
					break;
			}

			// Cache scrap views
			for (int i = 0; i < getChildCount(); ++i) {
				// The position is derived from the child index and the previous fill's
				// visibleColumnCount, not read from the view. This relies on children having been
				// added row by row.
				int position = getPositionForChild(i);
				View view = getChildAt(i);
				viewsByPosition.put(position, view);
			}

			// Temporarily detach scrap views.
			for (int i = 0; i < viewsByPosition.size(); ++i) {
				detachView(viewsByPosition.valueAt(i));
			}
		}

		int startLeftOffset = leftOffset;
		int startTopOffset = topOffset;
		debugLog("- startLeftOffset=" + startLeftOffset + ", startTopOffset=" + startTopOffset);

		// A row step is getGridColumnCount(), which equals getItemCount() when there are fewer
		// items than columns.
		switch (direction) {
			case 3: // moved down one row
				firstVisiblePosition += getGridColumnCount();
				break;
			case 2: // moved up one row
				firstVisiblePosition -= getGridColumnCount();
				break;
			case 1: // moved right one column
				firstVisiblePosition += 1;
				break;
			case 0: // moved left one column
				firstVisiblePosition -= 1;
				break;
		}

		debugLog("- mFirstVisiblePosition=" + firstVisiblePosition);

		// Calculate bounds for layout.
		int rightBound = getWidthMode() != 0 ? getAvailableWidth() : Integer.MAX_VALUE;
		int bottomBound = getHeightMode() != 0 ? getAvailableHeight() : Integer.MAX_VALUE;

		int heightMode = getHeightMode();
		debugLog("- maxWidth=" + rightBound + ", maxHeight=" + bottomBound + ", heightMode=" + heightMode);
		debugLog("- state.getItemCount=" + state.getItemCount());

		int nextPosition = firstVisiblePosition;
		leftOffset = startLeftOffset;
		topOffset = startTopOffset;

		visibleColumnCount = 0;
		visibleRowCount = 0;

		// Vertical loop to fill data on screen.
		while (topOffset < bottomBound && nextPosition < state.getItemCount()) {
			// The row advances by the height of the last cell placed in it, not the tallest. A row
			// that places nothing does not advance.
			int nextTopOffset = topOffset;
			debugLog("- topOffset=" + topOffset);

			// Horizontal loop to fill data from left to right.
			for (int i = 0; i < columnCount; ++i) {
				debugLog("-   leftOffset=" + leftOffset + ", nextPosition=" + nextPosition);

				int nextLeftOffset;
				View view = viewsByPosition.get(nextPosition);
				try {
					// New views are measured and their size cached by position. Reattached views
					// take their size from that cache, so a size must already be stored for every
					// reused position.
					if (view == null) {
						debugLog("-     create view");
						view = recycler.getViewForPosition(nextPosition);

						addView(view);
						// Grid indexes are recorded only when state.isPreLayout() is false.
						// layoutDisappearingView compares them against the view's later position.
						if (!state.isPreLayout()) {
							CirrusTableLayoutManager.LayoutParams layoutParams
									= (CirrusTableLayoutManager.LayoutParams) view.getLayoutParams();
							layoutParams.rowIndex = getRowIndex(nextPosition);
							layoutParams.columnIndex = getColumnIndex(nextPosition);
						}

						measureChildWithMargins(view, 0, 0);
						int width = getDecoratedMeasuredWidth(view);
						int height = getDecoratedMeasuredHeight(view);
						childWidths.put(nextPosition, width);
						childHeights.put(nextPosition, height);

						layoutDecorated(view, leftOffset, topOffset, leftOffset + width, topOffset + height);
						nextLeftOffset = leftOffset + width;
						nextTopOffset = topOffset + height;
					} else {
						debugLog("-     reattach view");
						attachView(view);
						viewsByPosition.remove(nextPosition);
					}

					int width = childWidths.get(nextPosition);
					int height = childHeights.get(nextPosition);
					nextLeftOffset = leftOffset + width;
					nextTopOffset = topOffset + height;

					debugLog("-     view width=" + width);
					debugLog("-     view height=" + height);

					++nextPosition;
					// Columns are counted only in the first row, and later rows are stepped by
					// that count.
					if (visibleRowCount == 0)
						++visibleColumnCount;
				} catch (Exception e) {
					// Skip a cell that cannot be laid out.
					debugLog(e.getMessage());
					// A failed cell adds no width, and nextPosition is not advanced.
					nextLeftOffset = leftOffset;
				}

				leftOffset = nextLeftOffset;
			}

			topOffset = nextTopOffset;
			++visibleRowCount;

			leftOffset = startLeftOffset;
			// Example: first position 5 with 3 visible columns gives 11 after two rows.
			nextPosition = firstVisiblePosition + visibleRowCount * visibleColumnCount;
		}

		debugLog("- mVisibleRowCount=" + visibleRowCount + ", mVisibleColumnCount=" + visibleColumnCount);

		// Finally recycle any leftover scrap views.
		for (int i = viewsByPosition.size() - 1; i >= 0; --i) {
			recycler.recycleView(viewsByPosition.valueAt(i));
			viewsByPosition.removeAt(i);
		}
	}

	private void fill(int direction, RecyclerView.Recycler recycler, RecyclerView.State state) {
		fillGrid(direction, 0, 0, recycler, state);
	}

	private int getFirstVisibleColumn() {
		return firstVisiblePosition % getGridColumnCount();
	}

	private int getFirstVisibleRow() {
		return firstVisiblePosition / getGridColumnCount();
	}

	private int getColumnIndex(int position) {
		return position % columnCount;
	}

	private int getRowIndex(int position) {
		return position / columnCount;
	}

	private int getAvailableWidth() {
		return getWidthMode() != 0 ?
				(getWidth() - getPaddingRight() - getPaddingLeft()) : Integer.MAX_VALUE;
	}

	private int getLastVisibleColumn() {
		return getFirstVisibleColumn() + visibleColumnCount;
	}

	private int getLastVisibleRow() {
		return getFirstVisibleRow() + visibleRowCount;
	}

	/**
	 * This is min(getItemCount(), columnCount); for example, 3 items with 4 columns gives 3.
	 */
	private int getGridColumnCount() {
		return getItemCount() < columnCount ? getItemCount() : columnCount;
	}

	/**
	 * Rounds up, so 10 items in 4 columns gives 3 rows. An empty adapter or zero columns gives 0
	 * and avoids division by zero.
	 */
	private int getGridRowCount() {
		if (getItemCount() == 0 || columnCount == 0) return 0;

		int rowCount = getItemCount() / columnCount;
		if (getItemCount() % columnCount != 0) rowCount++;
		return rowCount;
	}

	private int getAvailableHeight() {
		return getHeightMode() != 0 ? getHeight() - getPaddingBottom() - getPaddingTop() : Integer.MAX_VALUE;
	}

	private int getVisibleItemCount() {
		return visibleColumnCount * visibleRowCount;
	}

	/**
	 * Moves the view by the row and column difference between layoutParams.getViewAdapterPosition()
	 * and its recorded indexes. Each step is the view's own height or width, measured from where it
	 * is now.
	 */
	private void layoutDisappearingView(View disappearingChild) {
		addDisappearingView(disappearingChild);
		LayoutParams layoutParams = (LayoutParams) disappearingChild.getLayoutParams();
		int rowDelta = getRowIndex(layoutParams.getViewAdapterPosition()) - layoutParams.rowIndex;
		int columnDelta = getColumnIndex(layoutParams.getViewAdapterPosition()) - layoutParams.columnIndex;
		layoutChildRelative(disappearingChild, rowDelta, columnDelta, disappearingChild);
	}

	private void layoutChildRelative(View child, int rowDelta, int colDelta, View reference) {
		int h = getDecoratedMeasuredHeight(child);
		int w = getDecoratedMeasuredWidth(child);
		int top = getDecoratedTop(reference) + rowDelta * h;
		int left = getDecoratedLeft(reference) + colDelta * w;

		measureChildWithMargins(child, 0, 0);
		layoutDecorated(child, left, top, left + w, top + h);
	}

	/**
	 * Example: first position 8, 3 visible columns, 4 grid columns. Child 4 is row 1, column 1, so
	 * position 8 + 4 + 1 = 13.
	 */
	private int getPositionForChild(int childIndex) {
		if (visibleColumnCount <= 0) return changeStart;

		int row = (childIndex / visibleColumnCount);
		int column = (childIndex % visibleColumnCount);
		return firstVisiblePosition + (row * getGridColumnCount()) + column;
	}

	private int getRowForChild(int childIndex) {
		int position = getPositionForChild(childIndex);
		return position / getGridColumnCount();
	}

	/**
	 * Returns 0 with no children or when the laid-out width is less than getAvailableWidth(). At
	 * the first or last column, the shift is capped so the edge cell stops at the bound instead of
	 * overshooting.
	 */
	@Override
	public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
		if (getChildCount() == 0) return 0;

		View topLeftView = getChildAt(0);
		View bottomRightView = getChildAt(visibleColumnCount - 1);
		if (topLeftView == null || bottomRightView == null) return 0;

		int width = getDecoratedRight(bottomRightView) - getDecoratedLeft(topLeftView);
		if (width < getAvailableWidth()) {
			return 0;
		}

		boolean leftBoundReached = getFirstVisibleColumn() == 0;
		boolean rightBoundReached = getLastVisibleColumn() >= getGridColumnCount();
		int delta;

		if (dx > 0) { // view moves left
			if (rightBoundReached) {
				int rightEdge = getAvailableWidth() - getDecoratedRight(bottomRightView);
				delta = Math.max(-dx, rightEdge + getPaddingRight());
			} else {
				delta = -dx;
			}
		} else {  // view moves right
			if (leftBoundReached) {
				int leftEdge = -getDecoratedLeft(topLeftView);
				delta = Math.min(-dx, leftEdge + getPaddingLeft());
			} else {
				delta = -dx;
			}
		}
		offsetChildrenHorizontal(delta);

		// Steps one column (direction 1 or 0) depending on the sign of
		// getDecoratedRight(topLeftView) or getDecoratedLeft(topLeftView). Otherwise it relays out
		// in place with -1. Nothing is refilled at a bound.
		if (dx > 0) {
			if (getDecoratedRight(topLeftView) < 0 && !rightBoundReached) {
				fill(1, recycler, state);
			} else if (!rightBoundReached) {
				fill(-1, recycler, state);
			}
		} else if (getDecoratedLeft(topLeftView) > 0 && !leftBoundReached) {
			fill(0, recycler, state);
		} else if (!leftBoundReached) {
			fill(-1, recycler, state);
		}

		// Return the distance actually scrolled.
		return -delta;
	}

	@Override
	public void scrollToPosition(int position) {
		// Out-of-range positions are logged and ignored. Negative ones are clamped to 0 later in
		// fillGrid.
		if (position >= getItemCount()) {
			Log.e(LOG_TAG, "Cannot scroll to " + position + ", item count is " + getItemCount());
			return;
		}
		firstVisiblePosition = position;
		pendingScrollPosition = position;
		removeAllViews();
		requestLayout();
	}

	/**
	 * Vertical counterpart of scrollHorizontallyBy, using rows, getGridRowCount() and directions 3
	 * and 2.
	 */
	@Override
	public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
		if (getChildCount() == 0) return 0;

		View topLeftView = getChildAt(0);
		View bottomRightView = getChildAt(getChildCount() - 1);
		int height = getDecoratedBottom(bottomRightView) - getDecoratedTop(topLeftView);
		if (height < getAvailableHeight()) {
			return 0;
		}

		int gridRowCount = getGridRowCount();
		boolean topBoundReached = getFirstVisibleRow() == 0;
		boolean bottomBoundReached = getLastVisibleRow() >= gridRowCount;
		int delta;

		if (dy > 0) { // view moves up
			if (bottomBoundReached) {
				int lastVisibleRowIndex = getRowForChild(getChildCount() - 1);
				if (lastVisibleRowIndex >= gridRowCount - 1) {
					delta = Math.max(-dy, getAvailableHeight() - getDecoratedBottom(bottomRightView) + getPaddingBottom());
				} else {
					delta = Math.max(-dy, getAvailableHeight() - (getDecoratedBottom(bottomRightView) + getDecoratedMeasuredHeight(bottomRightView)) + getPaddingBottom());
				}
			} else {
				delta = -dy;
			}
		} else {  // view moves down
			if (topBoundReached) {
				int topEdge = -getDecoratedTop(topLeftView);
				delta = Math.min(-dy, topEdge + getPaddingTop());
			} else {
				delta = -dy;
			}
		}
		offsetChildrenVertical(delta);

		if (dy > 0) {
			if (getDecoratedBottom(topLeftView) < 0 && !bottomBoundReached) {
				fill(3, recycler, state);
			} else if (!bottomBoundReached) {
				fill(-1, recycler, state);
			}
		} else if (getDecoratedTop(topLeftView) > 0 && !topBoundReached) {
			fill(2, recycler, state);
		} else if (!topBoundReached) {
			fill(-1, recycler, state);
		}

		// Return the distance actually scrolled.
		return -delta;
	}

	@Override
	public boolean canScrollHorizontally() {
		return true;
	}

	@Override
	public boolean canScrollVertically() {
		return true;
	}

	@Override
	public View findViewByPosition(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			if (getPositionForChild(i) == position) return getChildAt(i);
		}
		return null;
	}

	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
		return new LayoutParams(c, attrs);
	}

	@Override
	public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
		return lp instanceof ViewGroup.MarginLayoutParams
				? new LayoutParams((ViewGroup.MarginLayoutParams) lp)
				: new LayoutParams(lp);
	}

	@Override
	public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
		removeAllViews();
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
		if (position >= getItemCount()) {
			Log.e(LOG_TAG, "Cannot scroll to " + position + ", item count is " + getItemCount());
			return;
		}
		new LinearSmoothScroller(recyclerView.getContext()) {
			@Override
			public PointF computeScrollVectorForPosition(int targetPosition) {
				int rowPosition = getRowIndex(targetPosition);
				int rowOffset = rowPosition - getRowIndex(firstVisiblePosition);
				int columnPosition = getColumnIndex(targetPosition);
				int columnOffset = columnPosition - getColumnIndex(firstVisiblePosition);
				return new PointF(0.0F, 0.0F);
			}
		};
	}

	@Override
	public boolean supportsPredictiveItemAnimations() {
		return true;
	}

	@Override
	public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
		changeStart = positionStart;
		changeCount = itemCount;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		debugLog("onLayoutChildren");
		// With no items, all views go to detachAndScrapAttachedViews(recycler) and nothing is
		// filled.
		if (getItemCount() == 0) {
			detachAndScrapAttachedViews(recycler);
			return;
		}

		// Nothing to lay out in pre-layout without children.
		if (getChildCount() == 0 && state.isPreLayout()) {
			return;
		}

		if (!state.isPreLayout()) {
			changeCount = 0;
			changeStart = 0;
		}

		int leftOffset;
		int topOffset;
		if (getChildCount() == 0) { // Initial layout
			debugLog("- first/empty layout");
			firstVisiblePosition = pendingScrollPosition != RecyclerView.NO_POSITION ? pendingScrollPosition : 0;
			pendingScrollPosition = RecyclerView.NO_POSITION;
			leftOffset = getPaddingLeft();
			topOffset = getPaddingTop();
		} else if (!state.isPreLayout() && getVisibleItemCount() >= state.getItemCount()) {
			debugLog("- data too small, reset position");
			firstVisiblePosition = 0;
			leftOffset = getPaddingLeft();
			topOffset = getPaddingTop();
		} else {
			debugLog("- adapter data set change");
			// Offsets are read before detachAndScrapAttachedViews(recycler) and handed to fillGrid
			// as the start for an empty layout.
			View topView = getChildAt(0);
			leftOffset = getDecoratedLeft(topView);
			topOffset = getDecoratedTop(topView);
		}

		detachAndScrapAttachedViews(recycler);
		fillGrid(-1, leftOffset, topOffset, recycler, state);

		// Scrap left after the fill, except views whose lp.isItemRemoved() is true, is placed as
		// disappearing.
		if (!state.isPreLayout() && !recycler.getScrapList().isEmpty()) {
			final List<RecyclerView.ViewHolder> scrapList = recycler.getScrapList();
			final Set<View> disappearingViews = new HashSet<>(scrapList.size());

			for (RecyclerView.ViewHolder holder : scrapList) {
				final View child = holder.itemView;
				final LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (lp.isItemRemoved()) {
					continue;
				}
				disappearingViews.add(child);
			}

			for (final View child : disappearingViews) {
				layoutDisappearingView(child);
			}
		}
	}

	@Override
	public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
		super.onMeasure(recycler, state, widthSpec, heightSpec);
		debugLog("onMeasure");
		int widthMode = View.MeasureSpec.getMode(widthSpec);
		int widthSize = View.MeasureSpec.getSize(widthSpec);
		int heightMode = View.MeasureSpec.getMode(heightSpec);
		int heightSize = View.MeasureSpec.getSize(heightSpec);
		debugLog("- width mode=" + widthMode + ", width size=" + widthSize +
				", height mode=" + heightMode + ", height size=" + heightSize);
	}

	@Override
	public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
		return lp instanceof LayoutParams;
	}

	/**
	 * rowIndex and columnIndex hold the grid cell from the last pass where state.isPreLayout() was
	 * false.
	 */
	public static class LayoutParams extends RecyclerView.LayoutParams {
		public int rowIndex;
		public int columnIndex;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.MarginLayoutParams source) {
			super(source);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	// Debug output is disabled.
	private static void debugLog(String message) {
	}
}
