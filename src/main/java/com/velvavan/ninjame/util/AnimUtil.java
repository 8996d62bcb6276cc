/*
 * Wraps property animations in one-call helpers and builds a view animation. Each ObjectAnimator
 * helper builds, configures and starts its animator at once and does not return it. Translation,
 * scale, rotation and alpha each start from a fixed value (0, 1, 0 and 0) rather than the target's
 * current state, so alpha always fades in from transparent to opaque. createTranslateAnim only
 * builds a TranslateAnimation, and the caller must start it.
 */
package com.velvavan.ninjame.util;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimUtil {

    /**
     * Offsets are relative to the view's laid-out position, so endX=50 moves it 50 pixels right of
     * its layout spot, and any earlier translation snaps back to 0 first.
     */
    public static void animateTranslation(View view, long duration, float endX, float endY, TimeInterpolator interpolator) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat("translationX", 0f, endX),
                PropertyValuesHolder.ofFloat("translationY", 0f, endY)
        );
        objectAnimator.setDuration(duration);
        objectAnimator.setInterpolator(interpolator);
        objectAnimator.start();
    }

    public static void animateScale(View view, long duration, float scaleX, float scaleY, TimeInterpolator interpolator) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat("scaleX", 1f, scaleX),
                PropertyValuesHolder.ofFloat("scaleY", 1f, scaleY)
        );
        objectAnimator.setDuration(duration);
        objectAnimator.setInterpolator(interpolator);
        objectAnimator.start();
    }

    /**
     * Accepts any object with a rotation property. With isInfinity set, each repeat restarts at 0,
     * so toDegree=360 gives a steady spin.
     */
    public static void animateRotation(Object targetObj, long duration, float toDegree, boolean isInfinity, TimeInterpolator interpolator) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(
                targetObj,
                "rotation",
                0f,
                toDegree
        );
        objectAnimator.setDuration(duration);
        if (isInfinity) {
            objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        }
        objectAnimator.setInterpolator(interpolator);
        objectAnimator.start();
    }


    public static void animateAlpha(Object targetObj, long duration, TimeInterpolator interpolator) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(
                targetObj,
                "alpha",
                0f,
                1f
        );
        objectAnimator.setDuration(duration);
        objectAnimator.setInterpolator(interpolator);
        objectAnimator.start();
    }

    /**
     * Moves from the view's own origin (RELATIVE_TO_SELF 0) to absolute pixel offsets x and y.
     */
    public static TranslateAnimation createTranslateAnim(float x, float y) {
        return new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.ABSOLUTE, x,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.ABSOLUTE, y);
    }




}
