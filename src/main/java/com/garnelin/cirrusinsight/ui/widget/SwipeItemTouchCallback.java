package com.garnelin.cirrusinsight.ui.widget;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.j;

import java.util.ArrayList;
import java.util.List;

import unnamed.MessageListAdapter;

/**
 * A swipe-only callback that acts only on SwipeableViewHolders and does its drawing on
 * getItemView.
 */
public class SwipeItemTouchCallback extends j.f {
    private boolean swipeEnabled = true;
    private List<?> trackedItems = new ArrayList<>();

    @Override
    public boolean z(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void B(RecyclerView.ViewHolder viewHolder, int actionState) {
        if(viewHolder != null && viewHolder instanceof SwipeableViewHolder) {
            j.f.i().b(((SwipeableViewHolder) viewHolder).getItemView());
        }
    }

    @Override
    public void C(RecyclerView.ViewHolder viewHolder, int direction) {
        if(viewHolder instanceof SwipeableViewHolder) {
            // Direction 4 is a swipe to the left (state 1), anything else to the right (state 2)
            ((SwipeableViewHolder) viewHolder).setSwipeState(direction == 4 ? 1 : 2);
        }
    }

    /**
     * Read by l each time. When false, l reports no swipe flags for any item.
     */
    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public void c(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if(viewHolder instanceof SwipeableViewHolder) {
            SwipeableViewHolder svh = (SwipeableViewHolder) viewHolder;
            // Resets the state to 0 before the item view is passed to a.
            svh.setSwipeState(0);
            j.f.i().a(svh.getItemView());
        }
    }

    @Override
    public boolean r() {
        return true;
    }

    @Override
    public int l(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag flags are always 0.
        final int dragFlags = 0;
        // Left (4) and right (8) swipes
        int swipeFlags = 12;

        if(!swipeEnabled) {
            swipeFlags = 0;
        } else if(recyclerView.getAdapter() instanceof MessageListAdapter &&
                ((MessageListAdapter) recyclerView.getAdapter()).hasPendingAction(viewHolder.m())) {
            // Disable swipe interaction for items with pending actions
            swipeFlags = 0;
        }
        return j.f.u(dragFlags, swipeFlags);
    }

    @Override
    public void v(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if(viewHolder instanceof SwipeableViewHolder) {
            // The offset is only updated while the user is touching. Movement after release leaves
            // the last reported offset.
            if(isCurrentlyActive) {
                // Float.compare orders -0.0 below 0.0 and NaN above it, so those report directions
                // 1 and 2. Exactly 0.0 sets no offset.
                if(Float.compare(dX, 0.0f) > 0) {
                    ((SwipeableViewHolder) viewHolder).setSwipeOffset(2, dX);
                } else if(Float.compare(dX, 0.0f) < 0) {
                    ((SwipeableViewHolder) viewHolder).setSwipeOffset(1, dX);
                }
            }
            j.f.i().d(c, recyclerView, ((SwipeableViewHolder) viewHolder).getItemView(), dX, dY,
                    actionState, isCurrentlyActive);
        }
    }

    @Override
    public void w(Canvas c, RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState,
                                boolean isCurrentlyActive) {
        // Holders that aren't SwipeableViewHolder get no drawing here.
        if(viewHolder instanceof SwipeableViewHolder) {
            j.f.i().c(c, recyclerView, ((SwipeableViewHolder) viewHolder).getItemView(), dX, dY,
                    actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean s() {
        return false;
    }
}
