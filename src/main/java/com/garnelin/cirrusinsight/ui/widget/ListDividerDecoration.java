package com.garnelin.cirrusinsight.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.garnelin.cirrusinsight.R;

/**
 * Hands the list_divider drawable to the superclass through setDrawable once construction finishes.
 */
public class ListDividerDecoration extends androidx.recyclerview.widget.DividerItemDecoration {
    public ListDividerDecoration(Context context, int orientation) {
        super(context, orientation);
        Drawable dividerDrawable = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.list_divider);
        setDrawable(dividerDrawable);
    }
}
