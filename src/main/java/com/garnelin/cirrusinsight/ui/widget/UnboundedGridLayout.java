package com.garnelin.cirrusinsight.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.gridlayout.widget.GridLayout;

/**
 * A GridLayout that allows its child views to have a height larger than the view's parent.
 */
public class UnboundedGridLayout extends GridLayout {
    public UnboundedGridLayout(Context context) {
        super(context);
    }

    /**
     * Children are measured with an UNSPECIFIED height, so GridLayout does not cap them at the
     * parent's height. Any incoming height limit is ignored.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size 0 is ignored in UNSPECIFIED mode.
        int unlimitedHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        super.onMeasure(widthMeasureSpec, unlimitedHeight);
    }

    public UnboundedGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnboundedGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
