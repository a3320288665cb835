package at.obvenor.Limagegroup.cloud;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * Small property animations for the album and group screens: a fading count label, and the filter
 * panels that slide or stretch in and out. The callers name the fades in several ways (fadeIn,
 * show, showView, start / fadeOut, hide, hideView, stop); each pair does the same.
 */
public class AnimatorHelper {

    private static final long FADE_DURATION = 300L;

    public void fadeIn(View view) {
        view.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 1f);
        animator.setDuration(FADE_DURATION);
        animator.start();
    }

    public void fadeOut(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0f);
        animator.setDuration(FADE_DURATION);
        animator.start();
    }

    public void show(View view) {
        fadeIn(view);
    }

    public void hide(View view) {
        fadeOut(view);
    }

    public void showView(View view) {
        fadeIn(view);
    }

    public void hideView(View view) {
        fadeOut(view);
    }

    public void start(View view) {
        fadeIn(view);
    }

    public void stop(View view) {
        fadeOut(view);
    }

    /** Moves property (e.g. "translationY") from from to to, slowing down at the end. */
    public void translateIn(View view, String property, float from, float to, long duration, Animator.AnimatorListener listener) {
        run(ObjectAnimator.ofFloat(view, property, from, to), duration, listener, true);
    }

    /** Moves property back, speeding up towards the end. */
    public void translateOut(View view, String property, float from, float to, long duration, Animator.AnimatorListener listener) {
        run(ObjectAnimator.ofFloat(view, property, from, to), duration, listener, false);
    }

    /** Stretches property (e.g. "scaleX") from from to to, slowing down at the end. */
    public void scaleIn(View view, String property, float from, float to, long duration, Animator.AnimatorListener listener) {
        run(ObjectAnimator.ofFloat(view, property, from, to), duration, listener, true);
    }

    public void scaleOut(View view, String property, float from, float to, long duration, Animator.AnimatorListener listener) {
        run(ObjectAnimator.ofFloat(view, property, from, to), duration, listener, false);
    }

    private void run(ObjectAnimator animator, long duration, Animator.AnimatorListener listener, boolean in) {
        animator.setDuration(duration);
        animator.setInterpolator(in ? new DecelerateInterpolator() : new AccelerateInterpolator());
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }
}
