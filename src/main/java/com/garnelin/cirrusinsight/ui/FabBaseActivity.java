/*
 * Runs the enter and exit animation for subclasses, which supply the floating button's image view
 * and its two icons. onResume posts animateOpen to that view, so the opening runs on a later pass
 * of the UI thread. animateOpen sets isExpanded and plays a two-step rotation while fading in the
 * button container and the whole screen. Finish, back and a touch release all go to animateClose,
 * which plays the reverse and calls the real finish only when its animation ends. isExpanded
 * blocks a repeated open or close, and a non-null fabAnimation marks that an opening has started.
 */
package com.garnelin.cirrusinsight.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.garnelin.cirrusinsight.R;

/**
 * A full-screen activity with a floating action button that animates open
 * when the activity resumes and animates closed before the activity finishes.
 */
public abstract class FabBaseActivity extends BaseActivity {
    private static final String LOG_TAG = FabBaseActivity.class.getSimpleName();

    // Track the animation state:
    private boolean isExpanded;
    private AnimatorSet fabAnimation;

    private void animateClose() {
        // finish() and back both land here. Before the posted open has ever run there is nothing to
        // animate, so the activity finishes at once; while a close is already running the call returns.
        if (!isExpanded) {
            if (fabAnimation == null) {
                // Calling super.finish directly skips the overridden finish, which would only loop
                // back into animateClose.
                FabBaseActivity.super.finish();
            }
            return;
        }

        isExpanded = false;

        // Cancels an opening that is still running so its rotation does not run at the same time
        // as the closing one.
        if (fabAnimation.isStarted()) {
            fabAnimation.cancel();
        }

        final AnimatorSet closeAnimation = createCloseAnimator();
        closeAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Animate the FAB container:
                final View container = findViewById(R.id.fab_container);
                if (container != null) {
                    // Moves the container down by a quarter of its height while it fades out,
                    // using integer division; a 200 px container moves 50 px. This matches the 150
                    // ms total of the two 75 ms rotations.
                    container.animate().alpha(0.0f).translationY(container.getHeight() / 4).setDuration(150);
                }

                // Animate the entire screen:
                final View coordinatorLayout = findViewById(R.id.coordinator_layout);
                if (coordinatorLayout != null) {
                    coordinatorLayout.animate().alpha(0.0f).setDuration(150);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                FabBaseActivity.super.finish();
                // Suppresses the system's exit transition, because the screen has already faded
                // out.
                overridePendingTransition(0, 0);
            }
        });
        closeAnimation.start();
    }

    private AnimatorSet createCloseAnimator() {
        // Closing rotates the image to -45 degrees in 75 ms, then swaps in the collapsed icon and
        // fades the image. It then runs from 45 to 0 degrees in another 75 ms.
        final ObjectAnimator rotateCollapsedFab = ObjectAnimator.ofFloat(getFabImage(), "rotation", -45f);
        rotateCollapsedFab.setDuration(75);
        rotateCollapsedFab.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                final ImageView fabImage = getFabImage();
                fabImage.setImageResource(getCollapsedIconRes());
                fabImage.animate().alpha(0.0f).setDuration(75);
            }
        });

        final ObjectAnimator rotate = ObjectAnimator.ofFloat(getFabImage(), "rotation", 45f, 0f);
        rotate.setDuration(75);
        rotate.setInterpolator(new LinearInterpolator());

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(rotateCollapsedFab, rotate);
        return animatorSet;
    }

    private void animateOpen() {
        if (isExpanded) {
            return;
        }

        isExpanded = true;

        fabAnimation = createOpenAnimator();
        fabAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                // Animate the FAB container:
                final View container = findViewById(R.id.fab_container);
                if (container != null) {
                    container.setAlpha(0.0f);
                    // Starts the container transparent and a quarter of its height lower, then
                    // slides it up while it fades in over 150 ms.
                    container.setTranslationY(container.getHeight() / 4);
                    container.animate().alpha(1.0f).translationY(0.0f).setDuration(150);
                }

                // Animate the entire screen:
                final View coordinatorLayout = findViewById(R.id.coordinator_layout);
                if (coordinatorLayout != null) {
                    coordinatorLayout.setAlpha(0.0f);
                    coordinatorLayout.animate().alpha(1.0f).setDuration(150);
                }
            }
        });
        fabAnimation.start();
    }

    private AnimatorSet createOpenAnimator() {
        // Opening rotates the image to 45 degrees over 75 ms while it shows the collapsed icon,
        // then swaps in the expanded icon. It then turns linearly from -45 to 0 degrees.
        final ObjectAnimator rotate = ObjectAnimator.ofFloat(getFabImage(), "rotation", 45f);
        rotate.setDuration(75);
        rotate.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                getFabImage().setImageResource(getCollapsedIconRes());
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                getFabImage().setImageResource(getExpandedIconRes());
            }
        });

        final ObjectAnimator rotateCollapsedFab = ObjectAnimator.ofFloat(getFabImage(), "rotation", -45f, 0f);
        rotateCollapsedFab.setDuration(75);
        rotateCollapsedFab.setInterpolator(new LinearInterpolator());

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(rotate, rotateCollapsedFab);
        return animatorSet;
    }

    @Override
    public void finish() {
        animateClose();
    }

    @Override
    public void onBackPressed() {
        animateClose();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Animate the FAB open:
        getFabImage().post(new Runnable() {
            @Override
            public void run() {
                // Because isExpanded stays true after pausing, a later resume does not replay the
                // opening.
                animateOpen();
            }
        });
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Only touches that no view has used reach this method, so a release on empty space closes
        // the screen.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            animateClose();
            return true;
        }

        return super.onTouchEvent(event);
    }

    public abstract int getCollapsedIconRes();

    public abstract int getExpandedIconRes();

    /**
     * Should return the same view on every call. The animators target the view returned when they
     * are built, while their listeners call this method again.
     */
    public abstract ImageView getFabImage();
}
