/*
 * Runs short show and hide animations on views, and switches an ImageView between a ring image and
 * a gray half-circle facing left, bottom or right. The constructor loads the six two-element
 * drawable arrays once from MyApplication's context, so that context must be set before the helper
 * is created. slideIn/slideOut and fadeIn/fadeOut each check the view's visibility first, so
 * repeated calls do nothing. The "out" variants hide the view themselves only when no listener is
 * passed. Every animation uses the same duration.
 */
package at.obvenor.LCustomClass;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import at.obvenor.MyApplication;
import at.obvenor.R;

public class AnimationHelper {
    /**
     * Duration in milliseconds for every animation and cross-fade started here.
     */
    int animDuration = 300;
    /**
     * Each array runs from index 0 to index 1 in a TransitionDrawable. The ring* arrays fade from
     * the main ring to a half-circle, and the *Ring arrays fade back. Every transition built from
     * one array reuses that array's drawable instances.
     */
    Drawable[] ringLeftDrawables;
    Drawable[] ringBottomDrawables;
    Drawable[] ringRightDrawables;
    Drawable[] leftRingDrawables;
    Drawable[] bottomRingDrawables;
    Drawable[] rightRingDrawables;
    /**
     * Hold the most recently started set; each call replaces the field with a new set.
     */
    AnimatorSet slideInSet;
    AnimatorSet slideOutSet;

    public AnimationHelper() {
        Context context = MyApplication.getContext();
        ringLeftDrawables = new Drawable[]{
                context.getDrawable(R.drawable.l_main_ring),
                context.getDrawable(R.drawable.gray_half_circle_left)
        };
        ringBottomDrawables = new Drawable[]{
                context.getDrawable(R.drawable.l_main_ring),
                context.getDrawable(R.drawable.gray_half_circle_bottom)
        };
        ringRightDrawables = new Drawable[]{
                context.getDrawable(R.drawable.l_main_ring),
                context.getDrawable(R.drawable.gray_half_circle_right)
        };
        leftRingDrawables = new Drawable[]{
                context.getDrawable(R.drawable.gray_half_circle_left),
                context.getDrawable(R.drawable.l_main_ring)
        };
        bottomRingDrawables = new Drawable[]{
                context.getDrawable(R.drawable.gray_half_circle_bottom),
                context.getDrawable(R.drawable.l_main_ring)
        };
        rightRingDrawables = new Drawable[]{
                context.getDrawable(R.drawable.gray_half_circle_right),
                context.getDrawable(R.drawable.l_main_ring)
        };
    }

    /**
     * dest is the translationY offset the view starts from. With dest 120 the view rises from 120
     * px below its place to 0 while scaling from zero to full size. A view that is already visible
     * is skipped, so a repeated call does not restart the animation.
     */
    public void slideIn(final View view, int dest, AnimatorListenerAdapter listener) {
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        ObjectAnimator translation = ObjectAnimator.ofFloat(view, "translationY", dest, 0);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.0f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.0f, 1.0f);
        slideInSet = new AnimatorSet();
        slideInSet.playTogether(translation, scaleX, scaleY);
        slideInSet.setDuration(animDuration);
        slideInSet.setInterpolator(new DecelerateInterpolator());
        if (listener != null) {
            slideInSet.addListener(listener);
        }
        // The view is made visible before start so that the first frame, at scale 0, is drawn.
        view.setVisibility(View.VISIBLE);
        slideInSet.start();
    }

    /**
     * Moves the view from its place to -dest while shrinking it to zero, the opposite direction to
     * slideIn for the same dest: with dest 120 it ends 120 px above. A view that is already GONE
     * is skipped.
     */
    public void slideOut(final View view, int dest, AnimatorListenerAdapter listener) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        ObjectAnimator translation = ObjectAnimator.ofFloat(view, "translationY", 0, -dest);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.0f);
        slideOutSet = new AnimatorSet();
        slideOutSet.playTogether(translation, scaleX, scaleY);
        slideOutSet.setDuration(animDuration);
        slideOutSet.setInterpolator(new DecelerateInterpolator());
        // A caller-supplied listener replaces the default one, so the caller must hide the view
        // itself. Scale and translation keep their end values until slideIn sets them again.
        if (listener != null) {
            slideOutSet.addListener(listener);
        } else {
            slideOutSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.GONE);
                }
            });
        }
        slideOutSet.start();
    }

    /**
     * Fades a hidden view from transparent to opaque. A visible view is skipped, and the view is
     * made VISIBLE before the fade starts.
     */
    public void fadeIn(final View view, AnimatorListenerAdapter listener) {
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
        alpha.setDuration(animDuration);
        if (listener != null) {
            alpha.addListener(listener);
        }
        view.setVisibility(View.VISIBLE);
        alpha.start();
    }

    public void fadeOut(final View view, AnimatorListenerAdapter listener) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
        alpha.setDuration(animDuration);
        if (listener != null) {
            alpha.addListener(listener);
        } else {
            // The default end action hides the view and restores alpha to 1, so a later plain
            // setVisibility(VISIBLE) shows it opaque. With a caller's listener, neither happens.
            alpha.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.GONE);
                    view.setAlpha(1);
                }
            });
        }
        alpha.start();
    }

    /**
     * fromPosition 1 picks the left half-circle, 2 the bottom one, and any other value the right
     * one. The image cross-fades from the main ring to that half-circle over animDuration.
     */
    public void crossFadeIn(ImageView view, int fromPosition) {
        TransitionDrawable transition;
        if (fromPosition == 1) {
            transition = new TransitionDrawable(ringLeftDrawables);
        } else if (fromPosition == 2) {
            transition = new TransitionDrawable(ringBottomDrawables);
        } else {
            transition = new TransitionDrawable(ringRightDrawables);
        }
        view.setImageDrawable(transition);
        // With cross-fade on, the first layer fades out while the second fades in; without it, the
        // second would only be drawn over the first.
        transition.setCrossFadeEnabled(true);
        transition.startTransition(animDuration);
    }

    /**
     * Reverse of crossFadeIn with the same position mapping: the image fades from the chosen
     * half-circle back to the main ring.
     */
    public void crossFadeOut(ImageView view, int toPosition) {
        TransitionDrawable transition;
        if (toPosition == 1) {
            transition = new TransitionDrawable(leftRingDrawables);
        } else if (toPosition == 2) {
            transition = new TransitionDrawable(bottomRingDrawables);
        } else {
            transition = new TransitionDrawable(rightRingDrawables);
        }
        view.setImageDrawable(transition);
        transition.setCrossFadeEnabled(true);
        transition.startTransition(animDuration);
    }
}
