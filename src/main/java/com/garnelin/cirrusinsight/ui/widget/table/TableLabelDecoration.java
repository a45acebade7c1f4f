/*
 * Draws column labels as a fixed header over a RecyclerView whose adapter positions run row by
 * row, with columnCount cells per row. Label views come from the adapter's label holder methods,
 * are measured and laid out off-screen once, and are cached by column index. onDrawOver paints
 * them lined up with the first visible child's horizontal position, then a divider below them.
 * getItemOffsets pushes the first row down to make room, and measures labelHeight the first time
 * it runs. interceptTouch hit-tests the label strip, storing pressedColumn for TapListener, which
 * clicks the cached label on a single tap.
 */
package com.garnelin.cirrusinsight.ui.widget.table;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Table;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

/**
 * The item decoration for drawing the column labels above the table and the divider below them.
 */
class TableLabelDecoration extends RecyclerView.ItemDecoration {
    /**
     * Once created, a label view is reused for every later draw and is never rebound.
     */
    private final SparseArray<View> labelViews;
    private final ShapeDrawable dividerDrawable;
    private final CirrusTableView.Adapter adapter;
    /**
     * Stays 0 until getItemOffsets first sees an item in the first row.
     */
    private int labelHeight;
    /**
     * Number of non-hidden columns in the constructor's range; positions are divided by it, so it
     * must be nonzero.
     */
    private final int columnCount;
    /**
     * Reused by drawing and hit-testing to avoid allocating a Rect on every call.
     */
    private final Rect tempRect = new Rect();
    /**
     * Keys are kept sorted, so keyAt(i) is the i-th visible column in column order; for example,
     * with columns 0 to 4 and column 2 hidden, the keys are 0, 1, 3, 4 and keyAt(2) is 3.
     */
    private final SparseBooleanArray visibleColumns;
    private final GestureDetectorCompat gestureDetector;
    /**
     * -1 means no label is under the current touch.
     */
    private int pressedColumn;

    TableLabelDecoration(Context context, CirrusTableView.Adapter adapter,
                         int columnStartIndex, int columnEndIndex) {
        this.adapter = adapter;
        visibleColumns = new SparseBooleanArray();
        labelViews = new SparseArray<>();
        gestureDetector = new GestureDetectorCompat(context, new TapListener());

        dividerDrawable = new ShapeDrawable(new RectShape());
        dividerDrawable.getPaint().setColor(androidx.core.content.ContextCompat.getColor(context, R.color.divider_dark));
        // The divider is 2 px tall. The label height and the item offset in getItemOffsets both add
        // this value.
        dividerDrawable.setIntrinsicHeight(2);

        Table table = adapter.getTable();

        // The end index is exclusive.
        for (int i = columnStartIndex; i < columnEndIndex; i++) {
            if (!table.getColumn(i).isHidden()) {
                visibleColumns.put(i, true);
            }
        }

        columnCount = visibleColumns.size();
    }

    private void drawLabels(Canvas canvas, RecyclerView parent) {
        // Paired with the restore at the end, so the clip and translations do not leak into the
        // rest of the RecyclerView's drawing.
        canvas.save();

        int left;
        int right;
        int top;
        int bottom;

        if (parent.getClipToPadding()) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            canvas.clipRect(left, parent.getPaddingTop(),
                    right, parent.getHeight() - parent.getPaddingBottom());
        } else {
            left = 0;
            right = parent.getWidth();
        }

        int width = right - left;
        int itemLeft = 0;
        int counter = 0;

        // With no children, labels start at x 0 from the first visible column.
        if (parent.getChildCount() > 0) {
            View child = parent.getChildAt(0);
            parent.getDecoratedBoundsWithMargins(child, tempRect);
            int position = parent.getChildAdapterPosition(child);
            // The first child's column slot picks the first label to draw; with 4 visible columns
            // and the first child at position 9, 9 % 4 gives 1, so drawing starts at keyAt(1).
            counter = position % columnCount;
            // Adding translationX keeps the labels moving with the child during animations.
            itemLeft = tempRect.left + Math.round(ViewCompat.getTranslationX(child));
        }

        int size = visibleColumns.size();

        for (int i = counter; i < size; i++) {
            int columnIndex = visibleColumns.keyAt(i);
            View labelView = getLabelView(parent, columnIndex);
            int itemRight = itemLeft + labelView.getWidth();

            // Only draw this label if it is visible on screen.
            if (itemRight > 0 && itemLeft < width) {
                // Labels are always drawn at y 0, so they stay at the top while rows scroll under
                // them.
                canvas.translate(itemLeft, 0);
                labelView.draw(canvas);
                canvas.translate(-itemLeft, 0);
            }

            itemLeft = itemRight;
        }

        // The divider runs from labelHeight to labelHeight + 2, across the same horizontal span
        // used for the clip.
        top = labelHeight;
        bottom = top + dividerDrawable.getIntrinsicHeight();
        dividerDrawable.setBounds(left, top, right, bottom);
        dividerDrawable.draw(canvas);
        canvas.restore();
    }

    /**
     * Creates, binds, measures and lays out a label the first time its column is asked for, then
     * caches it.
     */
    private View getLabelView(RecyclerView parent, int columnIndex) {
        View labelView = labelViews.get(columnIndex);

        if (labelView == null) {
            RecyclerView.ViewHolder viewHolder =
                    (RecyclerView.ViewHolder) adapter.onCreateLabelViewHolder(parent, columnIndex);
            adapter.onBindLabelViewHolder(viewHolder, columnIndex);
            labelView = viewHolder.itemView;

            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(),
                    View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(),
                    View.MeasureSpec.UNSPECIFIED);
            // A non-negative column width becomes an exact size, so every label is exactly as wide
            // as its column.
            int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                    parent.getPaddingLeft() + parent.getPaddingRight(),
                    adapter.getColumnWidth(columnIndex));
            int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                    parent.getPaddingTop() + parent.getPaddingBottom(),
                    labelView.getLayoutParams().height);

            labelView.measure(childWidth, childHeight);
            // The view is never attached, so layout gives it the size that getWidth, getHeight and
            // draw rely on; it is placed by canvas translation.
            labelView.layout(0, 0, labelView.getMeasuredWidth(), labelView.getMeasuredHeight());
            labelViews.put(columnIndex, labelView);
        }

        return labelView;
    }

    /**
     * Always returns false so the RecyclerView still receives the event; the method only records
     * pressedColumn and feeds the gesture detector.
     */
    boolean interceptTouch(RecyclerView parent, MotionEvent event) {
        View child = parent.getChildAt(0);

        if (child == null) {
            // No rows are laid out, so there is nothing to hit-test.
            return false;
        }

        parent.getDecoratedBoundsWithMargins(child, tempRect);
        int position = parent.getChildAdapterPosition(child);
        int counter = position % columnCount;
        int startX = tempRect.left + Math.round(ViewCompat.getTranslationX(child));
        int startY = tempRect.top + Math.round(ViewCompat.getTranslationY(child));
        int endX = startX;

        // For example, if the first child's decorated top is 0 and labelHeight is 48, a touch at y
        // 60 is passed through as a cell touch.
        if (startY + labelHeight < event.getY()) {
            // The touch occurred on a table item, not a label.
            return false;
        }

        // Reset first so that a touch to the right of the last label leaves no column pressed.
        pressedColumn = -1;
        int size = visibleColumns.size();

        for (int i = counter; i < size; i++) {
            int columnIndex = visibleColumns.keyAt(i);
            View labelView = getLabelView(parent, columnIndex);
            endX += labelView.getWidth();

            // Picks the first label whose right edge passes the touch; with 100 px labels starting
            // at x -30, a touch at x 150 gives right edges 70 and then 170, so the second visible
            // column is chosen.
            if (endX > event.getX()) {
                pressedColumn = columnIndex;
                break;
            }
        }

        gestureDetector.onTouchEvent(event);

        // Do not consume the touch event.
        return false;
    }

    // Reserves room above the first row for the labels and the divider.
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        // The layout position is used so the first-row test follows the current layout, not
        // pending adapter changes.
        int itemPosition = lp.getViewLayoutPosition();

        // Only positions 0 to columnCount - 1 form the first row.
        if (itemPosition / columnCount == 0) {
            if (labelHeight == 0) {
                // todo: What if a new view is measured that needs to be taller than the current height?
                // Create the label view and measure its height.
                View labelView = getLabelView(parent, 0);
                // getHeight is valid here because getLabelView already laid the view out.
                labelHeight = labelView.getHeight();
            }

            // The first row is pushed down by the label height plus the divider, with 1 px added
            // below it.
            outRect.set(0, labelHeight + dividerDrawable.getIntrinsicHeight(), 0, 1);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    // Draws the labels and the divider.
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent.getLayoutManager() == null) {
            return;
        }

        drawLabels(c, parent);
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (pressedColumn != -1) {
                // The cache already holds this view, because interceptTouch created it while
                // finding pressedColumn.
                View labelView = labelViews.get(pressedColumn);

                if (labelView != null) {
                    // performClick runs whatever click listener the label view has.
                    labelView.performClick();
                }
            }

            return true;
        }
    }
}
