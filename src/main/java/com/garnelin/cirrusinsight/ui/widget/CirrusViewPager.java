/*
 * Wraps a ViewPager so that swiping between pages can be switched off. While swipeEnabled is
 * false, both intercept and touch handling return false without reaching ViewPager, so drags never
 * change the page. Swiping is on by default.
 */
package com.garnelin.cirrusinsight.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A custom view pager to control the swipe function
 */
public class CirrusViewPager extends ViewPager {
    private boolean swipeEnabled = true;

    public CirrusViewPager(Context context) {
        super(context);
    }

    public CirrusViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.swipeEnabled && super.onTouchEvent(event);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
