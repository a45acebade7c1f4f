package com.garnelin.assistantto.ui.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**A {@link androidx.recyclerview.widget.LinearLayoutManager} that computes the item position a
 * fling should end on. */
public class DiscreteLinearLayoutManager extends LinearLayoutManager {
    private static final String TAG = DiscreteLinearLayoutManager.class.getSimpleName();

    // deceleration = 386.0878 in/s^2 * 160 dpi * density * 0.84
    private double deceleration;
    /**
     * ln(0.75) / ln(0.9) ≈ 2.7305. computeSplineDistance uses the ratio D / (D - 1) ≈ 1.578 as its
     * exponent.
     */
    private static final float DECELERATION_EXPONENT = (float) (Math.log(0.75) / Math.log(0.9));

    private boolean debugEnabled = false;

    /**Creates a DiscreteLinearLayoutManager.
     * @param context The context for this layout manager. */
    public DiscreteLinearLayoutManager(Context context) {
        super(context);
        init(context);
    }

    /**Initializes the layout manager. Calculates deceleration values.
     * @param context The context for this layout manager. */
    private void init(Context context) {
        // In pixels per second squared. On a density 2.0 screen: 386.0878 * 160 * 2.0 * 0.84 ≈
        // 103,780.
        deceleration = context.getResources().getDisplayMetrics().density * 386.0878f * 160.0f * 0.84;
        log("mDecleration = " + deceleration
                + ", friction = " + ViewConfiguration.getScrollFriction()
                + ", alpha = " + (deceleration * ViewConfiguration.getScrollFriction()));
    }

    /** {@inheritDoc}*/
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Snaps the target view to the start of the list.
        RecyclerView.SmoothScroller linearSmoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return DiscreteLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected int getVerticalSnapPreference() {
                        return -1;
                    }

                    @Override
                    protected int getHorizontalSnapPreference() {
                        return -1;
                    }
                };
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

    /** Calculates the new position in the list following a fling motion.
     * @param velocityX The amount of x velocity applied to the fling.
     * @param velocityY The amount of y velocity applied to the fling.
     * @return The position to scroll to. */
    public int computeFlingPosition(int velocityX, int velocityY) {
        // With no attached children there is no reference view, so the fling resolves to position
        // 0.
        if (getChildCount() == 0) return 0;

        // Only the velocity along the layout orientation is used; the other axis is ignored.
        if (getOrientation() == HORIZONTAL) {
            return calculatePosition(
                    velocityX, getChildAt(0).getLeft(),
                    getChildAt(0).getWidth(), getPosition(getChildAt(0)));
        } else {
            return calculatePosition(
                    velocityY, getChildAt(0).getTop(),
                    getChildAt(0).getHeight(), getPosition(getChildAt(0)));
        }
    }

    /** Calculates the new position based on the velocity and position of the first view in the
     * given direction.
     * @param velocity The amount of velocity applied to the fling.
     * @param currScroll The current scroll (in pixels).
     * @param childSize The size of the first view in the direction of the fling (in pixels).
     * @param currPos The current position before scrolling.
     * @return The position to scroll to. */
    private int calculatePosition(int velocity, int currScroll, int childSize, int currPos) {
        int pos;
        double dist = computeSplineDistance(velocity);
        // Converts distance to whole items, rounding half up. For example, 1250 px over 100 px
        // items gives 12.5 + 0.5 = 13. Only the first child's size is used, so items are taken to
        // be uniform.
        int deltaPos = (int) (dist / childSize + 0.5);
        if (velocity < 0) {
            // Backward flings are clamped at position 0.
            pos = Math.max(currPos - deltaPos, 0);
        } else {
            pos = currPos + deltaPos;
        }
        log("calculatePosition: dist = " + dist + ", currPos = " + currPos
                + ", deltaPos = " + deltaPos + ", pos = " + pos);
        return pos;
    }

    /** Calculates the log value of the given velocity. Used for finding the distance of flings.
     * @param velocity The velocity to calculate the log value for.
     * @return The calculated log value. */
    private double computeLogVelocity(double velocity) {
        double slowdown = 0.35f;
        // Only the magnitude counts; calculatePosition applies the direction. A zero velocity
        // gives log(0) = -Infinity, which computeSplineDistance turns into a distance of 0.
        return Math.log(Math.abs(velocity) * slowdown / (ViewConfiguration.getScrollFriction() * deceleration));
    }

    /** Calculates the distance the view should scroll during a fling.
     * @param velocity The amount of velocity applied to the fling.
     * @return The calculated distance the view should scroll. */
    private double computeSplineDistance(double velocity) {
        double log = computeLogVelocity(velocity);
        // distance = friction * deceleration * exp(1.578 * log), so distance grows with the scaled
        // velocity raised to about the power 1.578.
        return ViewConfiguration.getScrollFriction() * deceleration
                * Math.exp(DECELERATION_EXPONENT / (DECELERATION_EXPONENT - 1.0) * log);
    }

    /** Convenience method for logging information. Used to avoid if debugEnabled checks.
     * @param message The message to log. */
    private void log(String message) {
        if (debugEnabled) {
            Log.d(TAG, message);
        }
    }
}
