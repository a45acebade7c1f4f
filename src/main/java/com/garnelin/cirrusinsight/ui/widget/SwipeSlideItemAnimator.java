package com.garnelin.cirrusinsight.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import androidx.core.view.ViewCompat;

/**
 * Handles holders of view type 1 itself and passes all other view types to the superclass.
 */
public class SwipeSlideItemAnimator extends androidx.recyclerview.widget.DefaultItemAnimator {
    // View holders of view type 1 whose animation runs on the next pending-animation pass
    private List<RecyclerView.ViewHolder> pendingViewHolders = new ArrayList<>();

    public SwipeSlideItemAnimator() {
        super();
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        // View type 1 holders are queued here and animated the next time runPendingAnimations runs.
        if(holder.getItemViewType() == 1) {
            pendingViewHolders.add(holder);
            return true;
        }
        return super.animateRemove(holder);
    }

    @Override
    public void runPendingAnimations() {
        // The queue is cleared after the animations start, so each holder animates only once.
        for (RecyclerView.ViewHolder holder : pendingViewHolders) {
            animateSlide(holder);
        }
        pendingViewHolders.clear();

        super.runPendingAnimations();
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        int viewType = holder.getItemViewType();
        // View type 1 holders go to dispatchAddFinished and return false instead of reaching the
        // superclass.
        if(viewType == 1) {
            dispatchAddFinished(holder);
            return false;
        }
        return super.animateAdd(holder);
    }

    // Runs the animation for the given holder and reports its start and end.
    private void animateSlide(final RecyclerView.ViewHolder viewHolder) {
        // The listener stays set on the view's ViewPropertyAnimator after this animation ends.
        // ViewCompat.setTranslationZ receives -1 at start and 0 at end.
        viewHolder.itemView.animate().setDuration(getMoveDuration()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                ViewCompat.setTranslationZ(viewHolder.itemView, -1);
                SwipeSlideItemAnimator.this.dispatchRemoveStarting(viewHolder);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ViewCompat.setTranslationZ(viewHolder.itemView, 0);
                SwipeSlideItemAnimator.this.dispatchRemoveFinished(viewHolder);
            }
        }).start();
    }
}
