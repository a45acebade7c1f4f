package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;

import java.util.List;

public class AnimatorUtils {
    /**
     * Mutates items by inserting a padding animation at index 0. Padding length is the largest
     * start delay plus duration, e.g. delay 100 with duration 300, beside 350, gives 400. An empty
     * list gives zero.
     */
    public static void playWithPaddedDuration(AnimatorSet animatorSet, List<Animator> items) {
        long maxAnimationDuration = 0;
        for (int i = 0; i < items.size(); i++) {
            Animator animator = items.get(i);
            maxAnimationDuration = Math.max(maxAnimationDuration, animator.getStartDelay() + animator.getDuration());
        }
        // Empty animation that spans the whole set, so the set lasts as long as its longest item
        Animator emptyAnimation = ValueAnimator.ofInt(new int[]{0, 0});
        emptyAnimation.setDuration(maxAnimationDuration);
        items.add(0, emptyAnimation);
        animatorSet.playTogether(items);
    }
}
