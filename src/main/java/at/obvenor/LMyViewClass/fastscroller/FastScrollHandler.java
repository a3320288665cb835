/*
 * Reacts only to grab and release and ignores list scrolling; both animations scale the config's
 * target about its pivot over the config's duration.
 */
package at.obvenor.LMyViewClass.fastscroller;

import android.view.View;

/**
 * Shows the configured view (the bubble) while the handle is held: it grows in when the handle is
 * grabbed and shrinks away when it is let go.
 */
public class FastScrollHandler implements ScrollStateListener {

    private final FastScrollConfig config;

    public FastScrollHandler(FastScrollConfig config) {
        this.config = config;
    }

    @Override
    public void onScrollStarted() {
    }

    @Override
    public void onScrollFinished() {
    }

    @Override
    public void onHandleGrabbed() {
        View target = config.target;
        if (target == null) {
            return;
        }
        applyPivot(target);
        // Starting from zero scale makes the view grow from its pivot on every grab, even if it
        // was still shrinking.
        target.setScaleX(0f);
        target.setScaleY(0f);
        target.setVisibility(View.VISIBLE);
        target.animate().scaleX(1f).scaleY(1f).setDuration(config.duration).withEndAction(null).start();
    }

    @Override
    public void onHandleReleased() {
        final View target = config.target;
        if (target == null) {
            return;
        }
        applyPivot(target);
        // Hidden only after it has shrunk, and as INVISIBLE, so it keeps its place in the layout.
        target.animate().scaleX(0f).scaleY(0f).setDuration(config.duration)
                .withEndAction(() -> target.setVisibility(View.INVISIBLE)).start();
    }

    private void applyPivot(View target) {
        // A negative pivot, the builder's default of -1, leaves the view's own pivot in place.
        if (config.pivotX >= 0) {
            target.setPivotX(config.pivotX);
        }
        if (config.pivotY >= 0) {
            target.setPivotY(config.pivotY);
        }
    }
}
