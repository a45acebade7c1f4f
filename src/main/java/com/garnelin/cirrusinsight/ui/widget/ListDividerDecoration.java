package com.garnelin.cirrusinsight.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.garnelin.cirrusinsight.R;

/**
 * Hands the list_divider drawable to the superclass through n once construction finishes.
 */
public class ListDividerDecoration extends androidx.recyclerview.widget.g {
    public ListDividerDecoration(Context context, int orientation) {
        super(context, orientation);
        Drawable dividerDrawable = androidx.core.content.a.f(context, R.drawable.list_divider);
        n(dividerDrawable);
    }
}
