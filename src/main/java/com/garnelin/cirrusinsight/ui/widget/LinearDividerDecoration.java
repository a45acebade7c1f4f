package com.garnelin.cirrusinsight.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;

import androidx.core.view.ViewCompat;

/**
 * Reserves space after each item and draws the list_divider drawable into it.
 */
public class LinearDividerDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    /**
     * Bit 1 skips position 0 and bit 2 skips the last position. For example, 3 with five items
     * leaves positions 0 and 4 without dividers.
     */
    private final int excludeFlag;
    private final Drawable divider;
    private final Rect bounds = new Rect();

    /**
     * Create a divider decoration that will be drawn around and between views of a
     * LinearRecyclerView.
     *
     * @param context The android context used to retrieve the divider drawable
     * @param orientation Whether the list is vertical (1) or horizontal (0)
     * @param excludeFlag A flag to indicate where dividers shouldn't be drawn: 1 for the first
     *                    item, 2 for the last item (bitwise OR these to exclude both)
     */
    public LinearDividerDecoration(Context context, int orientation, int excludeFlag) {
        // Only 0 and 1 are accepted; any other value throws.
        if (orientation != 1 && orientation != 0) {
            throw new IllegalArgumentException("invalid orientation");
        }

        Drawable dividerDrawable = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.list_divider);
        this.divider = dividerDrawable;
        this.excludeFlag = excludeFlag;
        this.orientation = orientation;
    }

    /**
     * getAdapter() is only reached when bit 2 is set, so an adapter must be attached in that case.
     */
    private boolean shouldDrawDivider(int childAdapterPosition, RecyclerView parent) {
        return !(((excludeFlag & 1) == 1 && childAdapterPosition == 0) ||
                ((excludeFlag & 2) == 2 && childAdapterPosition ==
                        parent.getAdapter().getItemCount() - 1));
    }

    /**
     * Draws a vertical line at each child's right edge spanning top to bottom; used when
     * orientation is 0.
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        // save and restore bracket the clipRect so the clip doesn't leak to later drawing.
        c.save();
        // The top/bottom bounds of the divider
        final int top;
        final int bottom;

        if(parent.getClipToPadding()) {
            // Take padding into account when clipping the divider
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            c.clipRect(parent.getPaddingLeft(), top,
                    parent.getWidth() - parent.getPaddingRight(), bottom);
        } else {
            // Not clipping to padding, use the full height of the view
            top = 0;
            bottom = parent.getHeight();
        }

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final int itemPosition = parent.getChildViewHolder(child).getLayoutPosition();
            if(!shouldDrawDivider(itemPosition, parent)) {
                continue;
            }
            parent.getLayoutManager().getDecoratedBoundsWithMargins(child, bounds);
            // For example, bounds.right 300 with ViewCompat.getTranslationX 12.4 gives right 312.
            // An intrinsic width of 2 then gives left 310.
            final int right = bounds.right + Math.round(ViewCompat.getTranslationX(child));
            final int left = right - divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
        c.restore();
    }

    /**
     * Draws a horizontal line along each child's bottom edge; used when orientation is 1. It fills
     * the bottom strip reserved in getItemOffsets.
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        c.save();

        final int left;
        final int right;

        if(parent.getClipToPadding()) {
            // Take padding into account when clipping the divider
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            c.clipRect(left, parent.getPaddingTop(), right,
                    parent.getHeight() - parent.getPaddingBottom());
        } else {
            // Not clipping to padding, use the full width of the view
            left = 0;
            right = parent.getWidth();
        }

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final int itemPosition = parent.getChildViewHolder(child).getLayoutPosition();
            if(!shouldDrawDivider(itemPosition, parent)) {
                continue;
            }
            parent.getDecoratedBoundsWithMargins(child, bounds);
            final int bottom = bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
            // For example, bottom 480 and an intrinsic height of 2 give top 478.
            final int top = bottom - divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
        c.restore();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Space is reserved on the same side that drawing uses: bottom for orientation 1, right
        // for 0. Excluded positions reserve nothing.
        final int childPosition = ((RecyclerView.LayoutParams) view.getLayoutParams())
                .getViewLayoutPosition();

        if(!shouldDrawDivider(childPosition, parent)) {
            // No space is reserved for a divider
            outRect.set(0, 0, 0, 0);
        } else if (orientation == 1) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Nothing is drawn without a layout manager, since drawVertical calls it.
        if(parent.getLayoutManager() == null) {
            return;
        }

        // Orientation 1 lists get horizontal lines between rows, hence drawHorizontal.
        if(orientation == 1) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }
}
