package at.obvenor.LMyViewClass.fastscroller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Supplies the views of a FastScroller (the handle and the bubble beside it) and what they do when
 * the list scrolls or the handle is held. FastScroller hands itself over in setViewProvider.
 */
public abstract class BaseFastScroller {

    private FastScroller fastScroller;
    private ScrollStateListener handleListener;
    private ScrollStateListener bubbleListener;

    void setFastScroller(FastScroller fastScroller) {
        this.fastScroller = fastScroller;
    }

    protected FastScroller getFastScroller() {
        return fastScroller;
    }

    protected Context getContext() {
        return fastScroller.getContext();
    }

    public abstract View createHandleView(ViewGroup parent);

    public abstract View createBubbleView(ViewGroup parent);

    public abstract TextView getBubbleView();

    /** Where the bubble sits relative to the handle along the scroll axis, in pixels. */
    public abstract int getBubbleOffset();

    /** Reacts for the handle (e.g. shows it when the list scrolls). */
    protected abstract ScrollStateListener createVisibilityListener();

    /** Reacts for the bubble (e.g. shows it while the handle is held). */
    protected abstract ScrollStateListener createScrollHandler();

    void notifyScrollStarted() {
        for (ScrollStateListener l : listeners()) {
            l.onScrollStarted();
        }
    }

    void notifyScrollFinished() {
        for (ScrollStateListener l : listeners()) {
            l.onScrollFinished();
        }
    }

    void notifyHandleGrabbed() {
        for (ScrollStateListener l : listeners()) {
            l.onHandleGrabbed();
        }
    }

    void notifyHandleReleased() {
        for (ScrollStateListener l : listeners()) {
            l.onHandleReleased();
        }
    }

    private ScrollStateListener[] listeners() {
        if (handleListener == null) {
            handleListener = createVisibilityListener();
        }
        if (bubbleListener == null) {
            bubbleListener = createScrollHandler();
        }
        java.util.List<ScrollStateListener> list = new java.util.ArrayList<>();
        if (handleListener != null) {
            list.add(handleListener);
        }
        if (bubbleListener != null) {
            list.add(bubbleListener);
        }
        return list.toArray(new ScrollStateListener[0]);
    }
}
