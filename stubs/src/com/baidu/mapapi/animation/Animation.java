// Stand-in for the Baidu map SDK's com.baidu.mapapi.animation.Animation (not served; see README "Stand-ins").
package com.baidu.mapapi.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.view.animation.Interpolator;

import java.util.function.Consumer;

/** A marker animation, played on the main thread by android's ValueAnimator. */
public abstract class Animation {
    private AnimationListener listener;
    private long duration = 500;
    private Interpolator interpolator;

    public interface AnimationListener {
        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationCancel();

        void onAnimationRepeat();
    }

    public void setAnimationListener(AnimationListener listener) {
        this.listener = listener;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /** Where the marker is drawn when {@code fraction} (0 to 1, after the interpolator) has passed. */
    abstract Point pointAt(float fraction);

    /**
     * Stand-in hook for Marker.startAnimation: plays the animation, handing each screen point to
     * {@code onPoint} (null when it is over), and tells the listener. Returns the running animator.
     */
    public ValueAnimator play(final Consumer<Point> onPoint) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addUpdateListener(a -> onPoint.accept(pointAt((Float) a.getAnimatedValue())));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                onPoint.accept(null);
                if (listener != null) {
                    listener.onAnimationCancel();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                onPoint.accept(null);
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });
        animator.start();
        return animator;
    }
}
