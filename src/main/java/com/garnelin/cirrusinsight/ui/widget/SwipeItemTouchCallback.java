/*
 * Lets list items that implement SwipeableViewHolder be swiped left or right, with dragging and
 * reordering turned off. getMovementFlags allows swipes for each item unless
 * setSwipeEnabled(false) was called or a MessageListAdapter reports a pending action at that
 * position. While the finger is down, onChildDraw passes the swipe direction and offset to the
 * holder and then lets the default UI util move the holder's view. onSwiped records the final
 * direction as a state, and clearView resets it to 0.
 */
package com.garnelin.cirrusinsight.ui.widget;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import java.util.ArrayList;
import java.util.List;

import unnamed.MessageListAdapter;

public class SwipeItemTouchCallback extends ItemTouchHelper.Callback {
    private boolean swipeEnabled = true;
    private List<?> trackedItems = new ArrayList<>();

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false refuses any reorder; getMovementFlags also sets the drag flags to 0.
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The superclass is not called, so only a non-null SwipeableViewHolder reaches onSelected,
        // and it acts on the view chosen by getItemView().
        if(viewHolder != null && viewHolder instanceof SwipeableViewHolder) {
            ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(((SwipeableViewHolder) viewHolder).getItemView());
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if(viewHolder instanceof SwipeableViewHolder) {
            // Direction 4 is a swipe to the left (state 1), anything else to the right (state 2)
            ((SwipeableViewHolder) viewHolder).setSwipeState(direction == 4 ? 1 : 2);
        }
    }

    /**
     * Read by getMovementFlags each time. When false, getMovementFlags reports no swipe flags for
     * any item.
     */
    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if(viewHolder instanceof SwipeableViewHolder) {
            SwipeableViewHolder svh = (SwipeableViewHolder) viewHolder;
            // Resets the state to 0 before the item view is passed to getDefaultUIUtil().clearView.
            svh.setSwipeState(0);
            ItemTouchHelper.Callback.getDefaultUIUtil().clearView(svh.getItemView());
        }
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = 0;
        // Left (4) and right (8) swipes
        int swipeFlags = 12;

        if(!swipeEnabled) {
            swipeFlags = 0;
        } else if(recyclerView.getAdapter() instanceof MessageListAdapter &&
                ((MessageListAdapter) recyclerView.getAdapter()).hasPendingAction(viewHolder.getAdapterPosition())) {
            // Disable swipe interaction for items with pending actions
            swipeFlags = 0;
        }
        // For example, swipeFlags 12 with dragFlags 0 allows left and right swipes and no drag; 0
        // makes the item ignore swipes.
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if(viewHolder instanceof SwipeableViewHolder) {
            // The offset is only passed on while the user is touching the item, so the animation
            // after release doesn't change it.
            if(isCurrentlyActive) {
                // Positive dX gives direction 2 (right) and negative dX gives 1 (left), the same
                // numbers onSwiped uses; a dX of exactly 0 reports nothing.
                if(Float.compare(dX, 0.0f) > 0) {
                    ((SwipeableViewHolder) viewHolder).setSwipeOffset(2, dX);
                } else if(Float.compare(dX, 0.0f) < 0) {
                    ((SwipeableViewHolder) viewHolder).setSwipeOffset(1, dX);
                }
            }
            // The view from getItemView() is translated rather than viewHolder.itemView, so the
            // holder decides which view moves.
            ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, ((SwipeableViewHolder) viewHolder).getItemView(), dX, dY,
                    actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState,
                                boolean isCurrentlyActive) {
        if(viewHolder instanceof SwipeableViewHolder) {
            ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, ((SwipeableViewHolder) viewHolder).getItemView(), dX, dY,
                    actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Drag stays off; swipes start from isItemViewSwipeEnabled returning true.
        return false;
    }
}
