/*
 * ListView with a pull-down header that starts a refresh and a pull-up footer that starts loading
 * more, both driven from onTouchEvent. Finger movement is halved and added to the header's visible
 * height or the footer's bottom margin. On release, a shared Scroller animates the one that was
 * pulled back, and computeScroll applies each step to the part that scrollBackMode names. The view
 * registers itself as its own scroll listener to track totalItemCount and forwards events to the
 * caller's listener. Refresh and load requests go to XListViewListener, and callers end them with
 * stopRefresh and stopLoadMore.
 */
package at.obvenor.Ufrend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import at.obvenor.R;

public class UXListView extends ListView implements AbsListView.OnScrollListener {
    public UXListViewHeader header;
    /**
     * -1 means there is no reference point yet; the next touch event records one.
     */
    private float lastY = -1;
    private Scroller scroller;
    private OnScrollListener scrollListener;
    private XListViewListener listener;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable;
    /**
     * Taken from onScroll, so it counts the header and footer rows as well; a last visible
     * position equal to this minus one means the footer is on screen.
     */
    private int totalItemCount;
    /**
     * Measured once after the first layout and 0 until then; it is both the pull distance needed
     * to refresh and the height the header holds while refreshing.
     */
    private int headerContentHeight;
    // 0 scrolls the header back, 1 the footer
    private int scrollBackMode;
    private RelativeLayout headerContent;
    private TextView refreshTimeView;
    private UXListViewFooter footer;
    private boolean headerRefreshing = false;
    private boolean pullLoading;
    /**
     * Keeps setAdapter from adding the footer a second time, since init already adds it.
     */
    private boolean footerAdded = false;

    public UXListView(Context context) {
        super(context);
        init(context);
    }

    public UXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UXListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context, new DecelerateInterpolator());
        // Calls the superclass method because this class's own override only stores the caller's
        // listener.
        super.setOnScrollListener(this);
        header = new UXListViewHeader(context);
        headerContent = header.findViewById(R.id.xlistview_header_content);
        refreshTimeView = header.findViewById(R.id.xlistview_header_time);
        addHeaderView(header);
        footer = new UXListViewFooter(context);
        addFooterView(footer);
        footerAdded = true;
        // The header has no height until it is laid out, so the measurement waits for the first
        // layout pass and the listener then removes itself.
        header.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        headerContentHeight = headerContent.getHeight();
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footer);
        }
        super.setAdapter(adapter);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        if (!pullRefreshEnable) {
            headerContent.setVisibility(View.INVISIBLE);
        } else {
            headerContent.setVisibility(View.VISIBLE);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        if (!pullLoadEnable) {
            footer.hide();
            footer.setOnClickListener(null);
        } else {
            // Turning loading on again clears the loading flag, so stopLoadMore has nothing to end
            // afterwards.
            pullLoading = false;
            footer.show();
            footer.setState(0);
            footer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        }
    }

    /**
     * refreshCount is the number of rows added by the refresh; resetHeaderWithSelection shifts the
     * position by it so the rows the user was looking at stay in place.
     */
    public void stopRefresh(int refreshCount) {
        if (headerRefreshing) {
            headerRefreshing = false;
            resetHeaderWithSelection(refreshCount);
        }
    }

    public void stopLoadMore() {
        if (pullLoading) {
            pullLoading = false;
            footer.setState(0);
        }
    }

    public void setRefreshTime(String time) {
        refreshTimeView.setText(time);
    }

    private void invokeScrollListener() {
        if (scrollListener instanceof IXScrollListener) {
            ((IXScrollListener) scrollListener).onXScrolling(this);
        }
    }

    /**
     * While pulling, the header state becomes 1 past headerContentHeight (release will refresh)
     * and 0 below it; during a refresh the state is left alone.
     */
    private void updateHeaderHeight(float delta) {
        header.setVisibleHeight(((int) delta) + header.getVisibleHeight());
        if (pullRefreshEnable && !headerRefreshing) {
            if (header.getVisibleHeight() > headerContentHeight) {
                header.setState(1);
            } else {
                header.setState(0);
            }
        }
    }

    /**
     * Because stopRefresh clears headerRefreshing first, this always animates the header to 0. It
     * then keeps the last visible row at its old top offset: with last visible position 5 and
     * refreshCount 10, position 15 is placed there. Any exception, such as a missing child view,
     * is only logged.
     */
    private void resetHeaderWithSelection(int refreshCount) {
        int height = header.getVisibleHeight();
        if (height == 0) return;
        if (headerRefreshing && height <= headerContentHeight) {
            return;
        }
        int finalHeight = 0;
        if (headerRefreshing && height > headerContentHeight) {
            finalHeight = headerContentHeight;
        }
        scrollBackMode = 0;
        scroller.startScroll(0, height, 0, finalHeight - height, 400);
        try {
            int pos = getLastVisiblePosition();
            View itemView = getChildAt(pos - getFirstVisiblePosition());
            header.getHeight();
            int top = itemView.getTop();
            setSelectionFromTop(pos + refreshCount, top);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateFooterHeight(float delta) {
        int height = footer.getBottomMargin() + (int) delta;
        if (pullLoadEnable && !pullLoading) {
            // 200 px of extra bottom margin is the threshold for release-to-load; a negative
            // result is ignored by the footer's setBottomMargin.
            if (height > 200) {
                footer.setState(1);
            } else {
                footer.setState(0);
            }
        }
        footer.setBottomMargin(height);
    }

    private void resetFooterHeight() {
        int bottomMargin = footer.getBottomMargin();
        if (bottomMargin > 0) {
            scrollBackMode = 1;
            scroller.startScroll(0, bottomMargin, 0, -bottomMargin, 400);
            invalidate();
        }
    }

    private void startLoadMore() {
        pullLoading = true;
        footer.setState(2);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Sets a starting point even when this view did not receive the ACTION_DOWN.
        if (lastY == -1) {
            lastY = event.getRawY();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float deltaY = event.getRawY() - lastY;
                lastY = event.getRawY();
                if (getFirstVisiblePosition() == 0
                        && (header.getVisibleHeight() > 0 || deltaY > 0)) {
                    // Halving adds resistance: a 100 px drag grows the header by 50 px.
                    updateHeaderHeight(deltaY / 2);
                    invokeScrollListener();
                } else if (getLastVisiblePosition() == totalItemCount - 1
                        && (footer.getBottomMargin() > 0 || deltaY < 0)
                        && getFirstVisiblePosition() != 0) {
                    // The footer grows only when the first row is not visible, so in a short list
                    // that fits on screen only the header reacts.
                    updateFooterHeight(-deltaY / 2);
                }
                break;
            // UP, CANCEL and every other action count as a release, which decides whether to
            // refresh or load more and then starts the animation back.
            default:
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    if (pullRefreshEnable
                            && header.getVisibleHeight() > headerContentHeight) {
                        // A refresh starts only when the header was pulled past its content
                        // height; the header then settles at that height instead of 0.
                        headerRefreshing = true;
                        header.setState(2);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    }
                    getLastVisiblePosition();
                    resetHeaderHeight();
                } else if (getLastVisiblePosition() == totalItemCount - 1) {
                    if (pullLoadEnable && footer.getBottomMargin() > 200
                            && !pullLoading) {
                        startLoadMore();
                    }
                    resetFooterHeight();
                } else {
                    // In the middle of the list both are reset at once, without animation.
                    header.setVisibleHeight(0);
                    footer.setBottomMargin(0);
                }
                break;
        }
        // The event always reaches ListView as well, so normal scrolling keeps working during a
        // pull.
        return super.onTouchEvent(event);
    }

    /**
     * At height 0 nothing is animated. While refreshing at or below the content height the header
     * stays where it is; otherwise it goes to the content height if refreshing, or to 0. For
     * example, refreshing at 300 with content 120 scrolls by -180 over 400 ms.
     */
    private void resetHeaderHeight() {
        int height = header.getVisibleHeight();
        if (height == 0) {
            header.setVisibleHeight(0);
            return;
        }
        if (headerRefreshing && height <= headerContentHeight) {
            return;
        }
        int finalHeight = 0;
        if (headerRefreshing && height > headerContentHeight) {
            finalHeight = headerContentHeight;
        }
        scrollBackMode = 0;
        scroller.startScroll(0, height, 0, finalHeight - height, 400);
    }

    @Override
    public void computeScroll() {
        // Returns false once the animation has finished; until then postInvalidate requests
        // another frame, which calls this method again.
        if (scroller.computeScrollOffset()) {
            if (scrollBackMode == 0) {
                header.setVisibleHeight(scroller.getCurrY());
            } else {
                footer.setBottomMargin(scroller.getCurrY());
            }
            postInvalidate();
            invokeScrollListener();
        }
        super.computeScroll();
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        this.totalItemCount = totalItemCount;
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
        }
    }

    public void setXListViewListener(XListViewListener l) {
        listener = l;
    }

    public interface IXScrollListener extends OnScrollListener {
        void onXScrolling(View view);
    }

    public interface XListViewListener {
        void onLoadMore();

        void onRefresh();
    }
}
