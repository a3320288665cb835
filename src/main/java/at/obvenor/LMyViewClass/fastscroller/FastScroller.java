/*
 * Two paths move the handle. When the list scrolls, showProgress gets the list's offset over its
 * scroll range, unless the handle is held. When the held handle is dragged, the finger's Y becomes
 * a progress, the list scrolls by the difference to the matching offset, and the handle is placed
 * directly. showProgress also places the bubble and tells the progress listeners. Grab, release
 * and the start and end of list scrolling go to the view provider, so setViewProvider and
 * setRecyclerView must be called before any of this takes effect.
 */
package at.obvenor.LMyViewClass.fastscroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical fast scroller beside a RecyclerView (cloud and local albums). Its handle follows the
 * list; dragging the handle scrolls the list. The views come from a BaseFastScroller. The screens
 * give the full content height (setScrollHeight), since their grids with date headers have rows of
 * different heights.
 */
public class FastScroller extends LinearLayout {

    private RecyclerView recyclerView;
    private BaseFastScroller viewProvider;
    private View handle;
    private View bubble;
    /**
     * 0 means unset, and the list's own computed scroll range is used instead.
     */
    private int scrollHeight = 0;
    private boolean handleGrabbed = false;
    /**
     * Remembers whether a start was reported, so dragging followed by settling yields one start,
     * and the idle state yields one finish.
     */
    private boolean scrolling = false;
    private HandleTouchListener handleTouchListener;
    private final List<OnScrollProgressListener> progressListeners = new ArrayList<>();

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView rv, int newState) {
            if (viewProvider == null) {
                return;
            }
            if (newState != RecyclerView.SCROLL_STATE_IDLE && !scrolling) {
                scrolling = true;
                viewProvider.notifyScrollStarted();
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE && scrolling) {
                scrolling = false;
                viewProvider.notifyScrollFinished();
            }
        }

        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (!handleGrabbed) {
                showProgress(listProgress());
            }
        }
    };

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // Moves the scroll listener from any earlier list to the new one, so only one list drives
        // the handle.
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    public void setViewProvider(BaseFastScroller provider) {
        removeAllViews();
        viewProvider = provider;
        // Set before the views are created, since the provider's getContext reads it.
        provider.setFastScroller(this);
        bubble = provider.createBubbleView(this);
        handle = provider.createHandleView(this);
        // In this horizontal row the bubble comes first, to the left of the handle.
        addView(bubble);
        addView(handle);
    }

    public void setHandleTouchListener(HandleTouchListener listener) {
        handleTouchListener = listener;
    }

    /** Full height of the list's content in pixels. */
    public void setScrollHeight(int scrollHeight) {
        this.scrollHeight = scrollHeight;
        if (!handleGrabbed) {
            showProgress(listProgress());
        }
    }

    public boolean isVertical() {
        return true;
    }

    public void addOnScrollProgressListener(OnScrollProgressListener listener) {
        progressListeners.add(listener);
    }

    private int scrollRange() {
        // Content of 5000 px in a list 1200 px tall gives a range of 3800; content shorter than
        // the list gives 0.
        int content = scrollHeight > 0 ? scrollHeight : recyclerView.computeVerticalScrollRange();
        return Math.max(0, content - recyclerView.getHeight());
    }

    private float listProgress() {
        if (recyclerView == null) {
            return 0f;
        }
        int range = scrollRange();
        if (range == 0) {
            return 0f;
        }
        // An offset of 1900 in that range gives 0.5; the result is clamped to 0..1.
        return Math.max(0f, Math.min(1f, recyclerView.computeVerticalScrollOffset() / (float) range));
    }

    private void showProgress(float progress) {
        if (handle == null) {
            return;
        }
        // A scroller 1000 px tall with a 100 px handle and progress 0.5 puts the handle's top at
        // 450.
        float handleY = progress * (getHeight() - handle.getHeight());
        handle.setY(handleY);
        if (bubble != null) {
            bubble.setY(handleY + viewProvider.getBubbleOffset());
        }
        for (OnScrollProgressListener listener : progressListeners) {
            listener.onScrollProgress(progress);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handle == null || recyclerView == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the handle's left edge and its vertical span are tested, not its right
                // edge.
                if (event.getX() < handle.getX() || event.getY() < handle.getY()
                        || event.getY() > handle.getY() + handle.getHeight()) {
                    // Not on the handle: the list below gets the touch.
                    return false;
                }
                // From here until up or cancel, list scroll callbacks no longer move the handle.
                handleGrabbed = true;
                if (handleTouchListener != null) {
                    handleTouchListener.onHandleTouched(true);
                }
                viewProvider.notifyHandleGrabbed();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!handleGrabbed) {
                    return false;
                }
                float travel = getHeight() - handle.getHeight();
                // Centres the handle under the finger: touch Y 500 with the sizes above gives (500
                // - 50) / 900 = 0.5.
                float progress = travel <= 0 ? 0f
                        : Math.max(0f, Math.min(1f, (event.getY() - handle.getHeight() / 2f) / travel));
                int target = (int) (progress * scrollRange());
                // Scrolls by the difference to the target: a range of 3800 at 0.5 targets 1900, so
                // from offset 1000 it scrolls 900.
                recyclerView.scrollBy(0, target - recyclerView.computeVerticalScrollOffset());
                showProgress(progress);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!handleGrabbed) {
                    return false;
                }
                handleGrabbed = false;
                if (handleTouchListener != null) {
                    handleTouchListener.onHandleTouched(false);
                }
                viewProvider.notifyHandleReleased();
                return true;
            default:
                // Other actions, such as extra pointers, are consumed only during a grab.
                return handleGrabbed;
        }
    }

    public interface HandleTouchListener {
        /** touching: the handle is being held. */
        void onHandleTouched(boolean touching);
    }

    public interface OnScrollProgressListener {
        /** progress: 0 at the top of the list, 1 at the bottom. */
        void onScrollProgress(float progress);
    }
}
