package com.garnelin.assistantto.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**A view divider for vertical and horizontal list orientations. */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Reads the theme's listDivider drawable. If the theme defines none, divider is null and
     * getItemOffsets reserves no space.
     */
    private static final int[] ATTRS = new int[] {
            android.R.attr.listDivider
    };

    private Drawable divider;

    /**Creates a DividerItemDecoration.
     * @param ctx The context for the divider. */
    public DividerItemDecoration(Context ctx) {
        TypedArray a = ctx.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        // The TypedArray is recycled right after the drawable is read and must not be used
        // afterwards.
        a.recycle();
    }

    /**Draws separators between the views of the given horizontally oriented RecyclerView.
     * @param c The canvas to draw the separator on.
     * @param parent The RecyclerView to draw the separator on. */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        final int cnt = parent.getChildCount();

        for (int i = 0; i < cnt; i++) {
            final View v = parent.getChildAt(i);
            // The last adapter item gets no divider after it.
            if (isLastItem(v, parent)) {
                continue;
            }

            final RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) v.getLayoutParams();
            final int left = v.getRight() + p.rightMargin;
            // The divider's width is taken from its intrinsic height, the same value
            // getItemOffsets reserves on the right.
            final int right = left + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**Draws separators between the views of the given vertically oriented RecyclerView.
     * @param c The canvas to draw the separator on.
     * @param parent The RecyclerView to draw the separator on. */
    private void drawVertical(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        final int cnt = parent.getChildCount();
        for (int i = 0; i < cnt; i++) {
            final View v = parent.getChildAt(i);
            // The last adapter item gets no divider below it.
            if (isLastItem(v, parent)) {
                continue;
            }

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) v.getLayoutParams();
            // The divider sits below the child's bottom margin. Bottom 200, margin 8 and intrinsic
            // height 2 give bounds from 208 to 210.
            final int top = v.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**Finds the orientation of the given RecyclerView.
     * @param parent The RecyclerView to find orientation for.
     * @return The direction the items are stacked (horizontal or vertical). */
    private int getOrientation(RecyclerView parent) {
        RecyclerView.LayoutManager mgr = parent.getLayoutManager();
        if (mgr instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) mgr).getOrientation();
        } else {
            // Orientation is read only from a LinearLayoutManager. Any other manager throws here,
            // from both offset and draw calls.
            throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager");
        }
    }

    /**Determines if the given view is the last item in the given RecyclerView.
     * @param view The view to test.
     * @param parent The RecyclerView to perform the test on.
     * @return True if the given view is the last item in the list. */
    private boolean isLastItem(View view, RecyclerView parent) {
        int pos = parent.getChildViewHolder(view).getLayoutPosition();
        return pos == (parent.getAdapter().getItemCount() - 1);
    }

    /** {@inheritDoc}*/
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (divider == null) {
            return;
        }

        // Views with no adapter position, such as ones already removed from the adapter, get no
        // offset.
        if (parent.getChildAdapterPosition(view) < 0) {
            return;
        }

        // Space is reserved after every item, including the last, using the intrinsic height that
        // the draw methods also use.
        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            outRect.bottom = divider.getIntrinsicHeight();
        } else {
            outRect.right = divider.getIntrinsicHeight();
        }
    }

    /** {@inheritDoc}*/
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }
}
