/*
 * Builds the banner's two 500 ms animation sets, one for appearing and one for leaving. Each call
 * returns a new AnimationSet, so no set is ever shared between two runs.
 */
package ir.pelravik;

import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * The banner's animations: its content slides in and fades in, or slides out and fades out.
 */
final class AnimationFactory {

    /**
     * The view starts transparent and one full height of its own below its laid-out place, and
     * ends opaque in place. The true flag makes both children share the set's decelerate
     * interpolator, so the fade and the slide slow down together.
     */
    static AnimationSet showAnimation() {
        AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new DecelerateInterpolator());
        set.addAnimation(new AlphaAnimation(0f, 1f));
        set.addAnimation(new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f));
        set.setDuration(500);
        return set;
    }

    /**
     * The show animation is mirrored here: the view fades out while it moves up by its own height.
     * It leaves through the top instead of sliding back down.
     */
    static AnimationSet hideAnimation() {
        AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new DecelerateInterpolator());
        set.addAnimation(new AlphaAnimation(1f, 0f));
        set.addAnimation(new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, -1f));
        set.setDuration(500);
        return set;
    }
}
