/*
 * Slides a floating action button icon between its shown position (translation 0) and a hidden
 * offset taken from the fab_hide_translation_y dimension, either animated or at once. The icon's
 * view tag holds the running ViewPropertyAnimator, so any later call can cancel it first. The tag
 * is cleared when an animation ends, or when an immediate variant cancels the animation.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.garnelin.cirrusinsight.R;

public class FabAnimator {
    private static final TimeInterpolator OVERSHOOT_INTERPOLATOR = new OvershootInterpolator(4f);

    public static void hideFab(final ImageView fabIcon) {
        // Cancelling the animator stored in the tag stops a show that is still running, so it does
        // not keep moving the icon back.
        if (fabIcon.getTag() != null && fabIcon.getTag() instanceof ViewPropertyAnimator) {
            ((ViewPropertyAnimator) fabIcon.getTag()).cancel();
        }

        float translationY = fabIcon.getResources().getDimension(R.dimen.fab_hide_translation_y);
        ViewPropertyAnimator animator = fabIcon.animate()
                .translationY(translationY)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The icon becomes GONE only when the slide finishes, so it stays visible
                        // while it moves out.
                        fabIcon.setTag(null);
                        fabIcon.setVisibility(View.GONE);
                    }
                });
        fabIcon.setTag(animator);
    }

    public static void showFab(final ImageView fabIcon) {
        if (fabIcon.getTag() != null && fabIcon.getTag() instanceof ViewPropertyAnimator) {
            ((ViewPropertyAnimator) fabIcon.getTag()).cancel();
        }

        float translationY = 0f;
        ViewPropertyAnimator animator = fabIcon.animate()
                .translationY(translationY)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        fabIcon.setTag(null);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        fabIcon.setVisibility(View.VISIBLE);
                    }
                });

        fabIcon.setTag(animator);
    }

    /**
     * Sets the same end state hideFab reaches, with no animation. Any animation in the tag is
     * cancelled first so it cannot later overwrite that state.
     */
    public static void hideFabImmediately(ImageView fabIcon) {
        float translationY = fabIcon.getResources().getDimension(R.dimen.fab_hide_translation_y);
        if (fabIcon.getTag() != null && fabIcon.getTag() instanceof ViewPropertyAnimator) {
            ((ViewPropertyAnimator) fabIcon.getTag()).cancel();
            fabIcon.setTag(null);
        }

        fabIcon.setTranslationY(translationY);
        fabIcon.setVisibility(View.GONE);
    }

    public static void showFabImmediately(ImageView fabIcon) {
        float translationY = 0f;
        if (fabIcon.getTag() != null && fabIcon.getTag() instanceof ViewPropertyAnimator) {
            ((ViewPropertyAnimator) fabIcon.getTag()).cancel();
            fabIcon.setTag(null);
        }

        fabIcon.setTranslationY(translationY);
        fabIcon.setVisibility(View.VISIBLE);
    }
}
