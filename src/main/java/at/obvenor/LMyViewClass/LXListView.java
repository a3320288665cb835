/*
 * Tracks finger movement itself: pulling down at the top grows the header, and pulling up at the
 * end grows the footer's bottom margin, each by half the finger's travel. Letting go either starts
 * a refresh or load-more, or springs back. One Scroller animates the spring-back for whichever of
 * header or footer scrollingFooter names, and computeScroll advances it frame by frame. The
 * refreshing and loadingMore flags block a second start while one runs. onScroll records the item
 * count that the end-of-list checks use before it forwards to the caller's listener.
 */
package at.obvenor.LMyViewClass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

import at.obvenor.R;
import at.obvenor.Ufrend.UXListView;
import at.obvenor.Ufrend.UXListViewFooter;
import at.obvenor.Ufrend.UXListViewHeader;

/**
 * List with pull-to-refresh at the top and load-more at the bottom, for the timeline, publication,
 * binding, group and bill lists. It uses the header and footer views of UXListView (state 0 normal,
 * 1 release to act, 2 working). The screens can also start a refresh themselves (startRefresh) and
 * end it (stopRefresh / finishRefresh / stopLoadMore / stopLoading).
 */
public class LXListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Footer bottom margin, in pixels, beyond which releasing the pull starts load-more.
     */
    private static final int PULL_LOAD_MORE_DELTA = 200;
    private static final int SCROLL_DURATION = 400;

    private final Scroller scroller;
    private final UXListViewHeader header;
    private final UXListViewFooter footer;
    private final View headerContent;
    private int headerContentHeight;
    /**
     * -1 means no touch is being tracked; onTouchEvent then takes the next event's raw Y as the
     * start.
     */
    private float lastY = -1;
    /**
     * Count from the last onScroll, which includes the header and footer views, so a last visible
     * position equal to count minus one means the footer is on screen.
     */
    private int totalItemCount;
    /**
     * Both spring-backs share one Scroller; this flag says which view computeScroll feeds the
     * current value to.
     */
    private boolean scrollingFooter;
    private boolean footerAdded = false;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable = false;
    private boolean refreshing = false;
    private boolean loadingMore = false;
    private OnScrollListener scrollListener;
    private OnXListViewListener listener;

    public LXListView(Context context) {
        this(context, null);
    }

    public LXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context, new DecelerateInterpolator());
        // The list reports to itself; the overridden setOnScrollListener only stores the caller's
        // listener, which the two scroll callbacks forward to.
        super.setOnScrollListener(this);
        header = new UXListViewHeader(context);
        headerContent = header.findViewById(R.id.xlistview_header_content);
        addHeaderView(header);
        footer = new UXListViewFooter(context);
        footer.hide();
        // The content height is only known after the first layout; it is read once and the
        // listener is removed, and until then it stays 0.
        header.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                headerContentHeight = headerContent.getHeight();
                header.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer is added once, on the first setAdapter and before the adapter is handed to
        // the list, so later calls add no second footer.
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footer);
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        if (!enable) {
            footer.hide();
            footer.setOnClickListener(null);
        } else {
            loadingMore = false;
            footer.show();
            footer.setState(0);
            footer.setOnClickListener(v -> startLoadMore());
        }
    }

    public void setXListViewListener(OnXListViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    /** Shows the header as refreshing and asks the listener to refresh after delayMillis. */
    public void startRefresh(int delayMillis) {
        if (!pullRefreshEnable || refreshing) {
            return;
        }
        refreshing = true;
        header.setState(2);
        // Falls back to the header's measured height if the first layout has not yet set the
        // content height.
        int height = headerContentHeight > 0 ? headerContentHeight : header.getMeasuredHeight();
        header.setVisibleHeight(height);
        setSelection(0);
        // The listener is looked up when the delay ends, so one set in the meantime is still
        // called.
        postDelayed(() -> {
            if (listener != null) {
                listener.onRefresh();
            }
        }, delayMillis);
    }

    public void startRefreshDelayed(int delayMillis) {
        startRefresh(delayMillis);
    }

    /** Ends a refresh; the header closes after delayMillis. */
    public void stopRefresh(int delayMillis) {
        if (!refreshing) {
            return;
        }
        // Cleared at once, not after the delay, so a new refresh or a load-more may start while
        // the header is still closing.
        refreshing = false;
        postDelayed(() -> {
            header.setState(0);
            resetHeaderHeight();
        }, delayMillis);
    }

    public void finishRefresh(int delayMillis) {
        stopRefresh(delayMillis);
    }

    public void stopLoadMore() {
        if (loadingMore) {
            loadingMore = false;
            footer.setState(0);
        }
    }

    /** Ends whatever is running, refresh or load-more. */
    public void stopLoading() {
        stopRefresh(0);
        stopLoadMore();
    }

    private void startLoadMore() {
        // Load-more never starts during a refresh or while one is already running; a blocked call
        // is simply dropped.
        if (loadingMore || refreshing) {
            return;
        }
        loadingMore = true;
        footer.setState(2);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Half the finger's travel feeds the header: a 40 px drag down at the top grows it
                // by 20. Once the header is open, dragging up shrinks it again through the same
                // branch.
                if (pullRefreshEnable && getFirstVisiblePosition() == 0
                        && (header.getVisibleHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / 2);
                    if (scrollListener instanceof UXListView.IXScrollListener) {
                        ((UXListView.IXScrollListener) scrollListener).onXScrolling(this);
                    }
                } else if (pullLoadEnable && getLastVisiblePosition() == totalItemCount - 1
                        && (footer.getBottomMargin() > 0 || deltaY < 0)) {
                    // At the footer, an upward drag gives a negative deltaY, so its negated half
                    // enlarges the bottom margin.
                    updateFooterHeight(-deltaY / 2);
                }
                break;
            default:
                // Up, cancel and any other action end the gesture and decide what the release
                // does.
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    // Released with the header taller than its content, a refresh starts right
                    // away, without the delay that startRefresh uses.
                    if (pullRefreshEnable && !refreshing && header.getVisibleHeight() > headerContentHeight) {
                        refreshing = true;
                        header.setState(2);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    }
                    resetHeaderHeight();
                }
                if (getLastVisiblePosition() == totalItemCount - 1) {
                    if (pullLoadEnable && footer.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
                        startLoadMore();
                    }
                    resetFooterHeight();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void updateHeaderHeight(float delta) {
        // The cast truncates toward zero, so a one-pixel move (half is 0.5) changes nothing.
        header.setVisibleHeight((int) delta + header.getVisibleHeight());
        if (!refreshing) {
            header.setState(header.getVisibleHeight() > headerContentHeight ? 1 : 0);
        }
        setSelection(0);
    }

    private void resetHeaderHeight() {
        int height = header.getVisibleHeight();
        if (height == 0) {
            return;
        }
        // While refreshing, a header at or below its content height stays put; only the excess
        // springs back.
        if (refreshing && height <= headerContentHeight) {
            return;
        }
        int finalHeight = refreshing ? headerContentHeight : 0;
        scrollingFooter = false;
        // Runs from the current height to the target: with height 300, content 150 and a refresh
        // running, the scroller goes from 300 by -150 over 400 ms.
        scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    private void updateFooterHeight(float delta) {
        int height = footer.getBottomMargin() + (int) delta;
        if (!loadingMore) {
            footer.setState(height > PULL_LOAD_MORE_DELTA ? 1 : 0);
        }
        footer.setBottomMargin(height);
    }

    private void resetFooterHeight() {
        int bottomMargin = footer.getBottomMargin();
        if (bottomMargin > 0) {
            scrollingFooter = true;
            scroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        // Each frame while the scroller runs, its current value becomes the header height or the
        // footer margin, and postInvalidate asks for the next frame.
        if (scroller.computeScrollOffset()) {
            if (scrollingFooter) {
                footer.setBottomMargin(scroller.getCurrY());
            } else {
                header.setVisibleHeight(scroller.getCurrY());
            }
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.totalItemCount = totalItemCount;
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    public interface OnXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
