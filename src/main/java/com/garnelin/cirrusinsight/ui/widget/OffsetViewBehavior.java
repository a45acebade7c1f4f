/*
 * Offsets a CoordinatorLayout child below an app bar. While the coordinator checks siblings in
 * layoutDependsOn, the height of any AppBarLayout or Toolbar found is stored, or zero when it is
 * not visible. onMeasureChild then copies that value into the child's top margin before
 * measurement.
 */
package com.garnelin.cirrusinsight.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class OffsetViewBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * Last height recorded by layoutDependsOn; it is read on the next measure pass.
     */
    private int dependencyHeight;

    public OffsetViewBehavior() {

    }

    public OffsetViewBehavior(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        boolean dependsOn = dependency instanceof AppBarLayout || dependency instanceof Toolbar;
        if (dependsOn)
            dependencyHeight = dependency.getVisibility() == View.VISIBLE ? dependency.getHeight() : 0;
        return dependsOn;
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

        if(layoutParams.topMargin != dependencyHeight) {
            layoutParams.topMargin = dependencyHeight;
        }

        // False lets the coordinator measure the child normally, now with the updated margin.
        return false;
    }
}
