/*
 * Extends FrameLayout so that adding or clearing children repaints only the rectangles those
 * children cover. addView works out each rectangle from a child's margin layout params before the
 * child is laid out. removeAllViews reads each child's current bounds before dropping it. Both
 * request a new layout, invalidate just those rectangles, and log the coordinates they use.
 */
package com.garnelin.assistantto.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A frame layout that invalidates only the regions of views being added or removed.
 */
public class OverlappedViewLayout extends FrameLayout {

    public OverlappedViewLayout(Context ctx) {
        super(ctx);
    }

    public OverlappedViewLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public OverlappedViewLayout(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        requestLayout();

        // For margin params, the dirty area comes from the margins plus the requested size,
        // or reaches the layout's edge when the size is match-parent or wrap-content.
        // leftMargin 10 and width 100 give left 10 and right 110.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mp = (MarginLayoutParams) params;
            int l = mp.leftMargin;
            int r = mp.width >= 0 ? l + mp.width : getWidth();
            int t = mp.topMargin;
            int b = mp.height >= 0 ? t + mp.height : getHeight();

            Log.i("OverlappedViewLayout", "addView "
                    + "left = " + l
                    + ", top = " + t
                    + ", right = " + r
                    + ", bottom = " + b);

            Log.i("OverlappedViewLayout", "view "
                    + "x = " + getX()
                    + ", y = " + getY()
                    + ", width = " + getWidth()
                    + ", height = " + getHeight());

            // The rectangle is invalidated before the child is attached. addViewInLayout with
            // index -1 appends the child after the existing ones, and false leaves its layout
            // request enabled.
            invalidate(l, t, r, b);
            addViewInLayout(child, -1, params, false);
        } else {
            // Params without margins carry no position, so such children take the normal
            // FrameLayout path.
            super.addView(child, params);
        }
    }

    @Override
    public void invalidate() {
        Log.i("OverlappedViewLayout", "invalidate");
    }

    @Override
    public void removeAllViews() {
        final int cnt = getChildCount();
        // Bounds are copied now because, after removeAllViewsInLayout, the children can no longer
        // be reached through getChildAt. With no children cnt is 0 and nothing is invalidated.
        Rect rect[] = new Rect[cnt];
        for (int i = 0; i < cnt; i++) {
            View v = getChildAt(i);
            rect[i] = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        }

        removeAllViewsInLayout();
        requestLayout();

        for (int i = 0; i < cnt; i++) {
            Rect r = rect[i];
            Log.i("OverlappedViewLayout", "removeAllViews: "
                    + "left = " + r.left
                    + ", top = " + r.top
                    + ", right = " + r.right
                    + ", bottom = " + r.bottom);
            // Each recorded rectangle is passed to invalidate on its own, so a child that sat at
            // 0,0,50,50 yields exactly that rectangle.
            invalidate(rect[i]);
        }
    }
}
