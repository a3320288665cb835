package at.obvenor.LMyViewClass.fastscroller;

/**
 * What happens to the fast scroller: the list starts or stops scrolling, the handle is grabbed or
 * let go.
 */
public interface ScrollStateListener {
    void onScrollStarted();

    void onScrollFinished();

    void onHandleGrabbed();

    void onHandleReleased();
}
