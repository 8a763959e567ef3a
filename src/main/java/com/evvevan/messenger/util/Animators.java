/*
 * Builds animators for views: a uniform scale, a fly-away for the send button, and a change of
 * layout height. Each method only configures and returns the animator and never starts it, so the
 * caller must call start() and can add more listeners first. The scale and fly-away animate the
 * view's own scale, rotation and translation properties. The height animator instead rewrites the
 * view's layout params on every frame.
 */
package com.evvevan.messenger.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;

import com.evvevan.messenger.R;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;

/**
 * Class for animating app.
 */
public class Animators {

    private Animators() {
    }

    /**
     * Scales target view at once (down or up).
     */
    public static AnimatorSet scale(@NonNull View view, float startScale, float endScale, long duration, @Nullable
    TimeInterpolator interpolator, @Nullable Animator.AnimatorListener listener) {
        // Both axes share the same start and end values, so the view keeps its aspect ratio; for
        // example 1.0 to 0.0 shrinks it evenly to a point.
        Animator animatorX = ObjectAnimator.ofFloat(view, View.SCALE_X, startScale, endScale);
        Animator animatorY = ObjectAnimator.ofFloat(view, View.SCALE_Y, startScale, endScale);

        AnimatorSet animatorSet = new AnimatorSet();
        // The interpolator and listener are applied only when given, so a null keeps the
        // AnimatorSet's default interpolator.
        if (interpolator != null) {
            animatorSet.setInterpolator(interpolator);
        }
        if (listener != null) {
            animatorSet.addListener(listener);
        }
        animatorSet.setDuration(duration);
        animatorSet.playTogether(animatorX, animatorY);
        return animatorSet;
    }

    /**
     * Animates target view as if it is flying send.
     */
    public static AnimatorSet flySend(@NonNull View send, @Nullable Animator.AnimatorListener listener) {
        Animator animatorScaleX = ObjectAnimator.ofFloat(send, View.SCALE_X, 1.0f, 0.6f);
        Animator animatorScaleY = ObjectAnimator.ofFloat(send, View.SCALE_Y, 1.0f, 0.6f);
        Animator animatorRotationAngle = ObjectAnimator.ofFloat(send, View.ROTATION, 0f, -45f);
        // The offsets come from the view's current size, so the view must already be laid out; a
        // 100x40 view moves 200 px right and 40 px up while it shrinks to 60% and turns 45 degrees
        // counter-clockwise.
        Animator animatorTranslationX = ObjectAnimator.ofFloat(send, View.TRANSLATION_X, 0f, send.getWidth() * 2);
        Animator animatorTranslationY = ObjectAnimator.ofFloat(send, View.TRANSLATION_Y, 0f, -send.getHeight());

        AnimatorSet flySend = new AnimatorSet();
        flySend.setInterpolator(new AccelerateInterpolator());
        // The duration comes from an integer resource rather than a parameter, so every fly-away
        // runs at the same speed.
        flySend.setDuration(Res.getInt(R.integer.send_fly_duration));
        if (listener != null) {
            flySend.addListener(listener);
        }
        flySend.playTogether(animatorScaleX, animatorScaleY, animatorRotationAngle, animatorTranslationX,
                animatorTranslationY);
        return flySend;
    }

    /**
     * Animates target's view height from start value to end value for duration time with start delay.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Animator height(@NonNull final View view, int fromHeight, int toHeight, long duration, long
            startDelay, @Nullable Animator.AnimatorListener listener) {
        ValueAnimator animator = TimeAnimator.ofInt(fromHeight, toHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the animated int into the view's existing layout params and
                // sets them back, which requests a new layout; the view must already have layout
                // params.
                Integer value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = value;
                view.setLayoutParams(params);
            }
        });
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);

        // The fast-out-slow-in interpolator is loaded only when the runtime check passes, and
        // older versions use accelerate-decelerate; for example, a change from 0 to 200 px then
        // eases at both ends.
        if (Utils.hasLollipop()) {
            animator.setInterpolator(AnimationUtils.loadInterpolator(view.getContext(), android.R.interpolator
                    .fast_out_slow_in));
        } else {
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
        }

        if (listener != null) {
            animator.addListener(listener);
        }

        return animator;
    }
}
