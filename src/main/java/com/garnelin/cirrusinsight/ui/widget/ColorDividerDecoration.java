package com.garnelin.cirrusinsight.ui.widget;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Fills the gaps between a list's children with a solid color while item animations run.
 */
public class ColorDividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * Null until setColor is called; nothing is filled before that.
     */
    private Drawable divider;
    /**
     * -1 marks that no color has been set yet. It also equals opaque white, so setting white
     * always rebuilds the drawable.
     */
    private int color = -1;

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Fills only while isRunning() on the item animator is true and a color has been set.
        if(parent.getItemAnimator().isRunning() && divider != null) {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            int width = parent.getWidth();
            // Fill the gap between each child and the next one
            int childCount = layoutManager.getChildCount();
            // childCount - 1 pairs are checked; with 0 or 1 children the loop doesn't run.
            for(int i = 0; i < childCount - 1; i++) {
                View currentChild = layoutManager.getChildAt(i);
                View nextChild = layoutManager.getChildAt(i + 1);

                int top = currentChild.getBottom() + (int) currentChild.getTranslationY();
                int bottom = nextChild.getTop() + (int) nextChild.getTranslationY();
                // Gaps of 0 or 1px are left alone, for example top 200 and bottom 201.
                if(bottom - top > 1) {
                    divider.setBounds(0, top, width, bottom);
                    divider.draw(c);
                }
            }

            // Fill the space above the first child
            View invisibleChild = layoutManager.getChildAt(0);
            // Checked for null because getChildAt(0) is called even when there are no children.
            if(invisibleChild != null) {
                int top = invisibleChild.getTop() + (int) invisibleChild.getTranslationY();
                if(top > 0) {
                    divider.setBounds(0, 0, width, top);
                    divider.draw(c);
                }
            }
        }

        // The superclass draws after the fill.
        super.onDraw(c, parent, state);
    }


    public void setColor(int color) {
        if(this.color == -1 || this.color != color) {
            this.color = color;
            divider = new ColorDrawable(color);
        }
    }
}
