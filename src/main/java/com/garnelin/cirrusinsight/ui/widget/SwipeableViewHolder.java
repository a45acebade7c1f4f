package com.garnelin.cirrusinsight.ui.widget;

import android.view.View;

/**
 * SwipeItemTouchCallback drives and draws holders through getItemView rather than the holder's own
 * item view.
 */
public interface SwipeableViewHolder {

    /**
     * Values as used by SwipeItemTouchCallback: 0 when interaction clears, 1 after a left swipe, 2
     * after a right swipe.
     */
    public void setSwipeState(int state);

    /**
     * Set the back area that will be drawn behind the view depending on the user-applied swipe
     * offset.
     *
     * @param direction 1 when the view is swiped to the left, 2 when it is swiped to the right
     * @param offset The user-applied horizontal offset of the view
     */
    public void setSwipeOffset(int direction, float offset);
    public View getItemView();
}
