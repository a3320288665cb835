/*
 * Stacks two children vertically: a panel on top and, below it, a layout holding the RecyclerView
 * groupImgList. It starts scrolled down by the panel's height so only the list shows. When the
 * list is at its top and the user pulls down, the content scrolls at half the finger speed to
 * reveal the panel, fading it in and growing a red circle, and vibrates once after 400 px.
 * Releasing past that distance expands the panel and releasing short of it snaps back; while
 * expanded, pushing up by more than 400 px collapses it. Scroller animates the snaps through
 * computeScroll.
 */
package at.obvenor.Limagegroup.cloud.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.R;

public class ScrollViewGroup extends ViewGroup {

    /**
     * Ensures the device vibrates at most once per gesture.
     */
    private boolean vibrated;
    /**
     * Finger travel in pixels needed to vibrate, expand or collapse; it is also the scroll
     * distance that gives full progress.
     */
    private final int dragThreshold = 400;
    /**
     * Ranges from 0 to 1 and sets both the panel alpha and the circle radius.
     */
    private float scaleProgress;
    private boolean expanded;
    /**
     * -1 means no gesture is being tracked.
     */
    private float downY = -1;
    /**
     * Height of the first child: scrollY equals it when collapsed and is 0 when fully expanded.
     */
    private int scrollRange = 0;
    private Vibrator vibrator;

    private Scroller scroller;


    private boolean recyclerAtTop = true;

    /**
     * Records after every list scroll whether the list can still scroll upward.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
            super.onScrolled(recyclerView, dx, dy);
            recyclerAtTop = !recyclerView.canScrollVertically(-1);
        }
    };

    private Paint paint;


    public ScrollViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        expanded = false;
        vibrated = false;
        scaleProgress = 0;
        scroller = new Scroller(context);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A ViewGroup skips onDraw by default; this makes the circle drawing run.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(0xFFFF0000);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();
        // At least two children are required, and only the first two are placed in onLayout.
        if (count < 2) {
            throw new RuntimeException("your should set a belowLayout and a recyclerView in this viewGroup");
        }
        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            measureChild(childView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed only when this view's bounds change; the second child sits below the
        // first and is as tall as this view.
        if (changed) {
            int count = getChildCount();
            int height;
            for (int i = 0; i < count; i++) {
                View view = getChildAt(i);
                if (i == 0) {
                    scrollRange = view.getMeasuredHeight();
                    view.layout(l, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                    view.setAlpha(0);//初始状态下 前景view完全透明
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });//空的点击监听,让第一个子view消费点击事件
                } else if (i == 1) {
                    // The second child must contain groupImgList; removing before adding keeps
                    // exactly one registration across repeated layouts.
                    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.groupImgList);
                    recyclerView.removeOnScrollListener(scrollListener);
                    recyclerView.addOnScrollListener(scrollListener);
                    height = getChildAt(0).getMeasuredHeight();
                    view.layout(l, height, getMeasuredWidth(), getMeasuredHeight() + height);
                }
            }
            scrollTo(0, scrollRange);//初始状态下滚过第一个子view,只显示recyclerView所在的布局
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The circle is centred in the strip revealed between scrollY and scrollRange: with
        // scrollRange 600 and scrollY 400 its centre is at y 500, with a radius of up to 20 px.
        canvas.drawCircle(getWidth() / 2, getScrollY() + (scrollRange - getScrollY()) / 2, 20 * scaleProgress, paint);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // When collapsed, the press point is taken on the first move after the list
                // reaches its top, not on the press itself.
                if (expanded) {
                    downY = event.getY();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY == -1 && recyclerAtTop) {
                    downY = event.getY();//进入这个事件之后按下的y坐标就只受到recyclerView顶端的控制了
                }
                if (expanded) {
                    // Pulling up while expanded scrolls by half the finger distance and never past
                    // 0.
                    scrollTo(0, (int) Math.max(0, (downY - event.getY()) / 2));
                    invalidate();
                } else if (recyclerAtTop && (event.getY() - downY) > 0) {
                    // Half the pull distance is applied: pulling 300 px scrolls to scrollRange −
                    // 150.
                    scrollTo(0, scrollRange + (int) (downY - event.getY()) / 2);
                    invalidate();//下拉时进行实时的重绘
                    if ((event.getY() - downY) > dragThreshold && !vibrated) {
                        vibrated = true;
                        vibrator.vibrate(50);
                    }
                } else {
                    // Outside a valid pull the content snaps back to the collapsed position.
                    if (getScrollY() != scrollRange) {
                        scrollTo(0, scrollRange);
                        invalidate();//不能滑动的时候设置一个scrollRange,保证每次都不会被卡在一个不上不下的窘迫位置
                    }
                }
                // With scrollRange 600 and scrollY 400, progress is min(200, 400)/400 = 0.5, so
                // the panel is half opaque.
                scaleProgress = (float) Math.min(Math.abs(getScrollY() - scrollRange), dragThreshold) / dragThreshold;//进行alpha、scale需要的比例因子
                Log.e("scale", String.valueOf(scaleProgress));
                getChildAt(0).setAlpha(scaleProgress);
                break;
            case MotionEvent.ACTION_UP:
                vibrated = false;
                if (downY == -1) {
                    break;
                } else if (!expanded) {
                    // Expands when the finger has travelled more than 400 px, which has scrolled
                    // the content only half that far.
                    if(event.getY() - downY > dragThreshold){
                        Log.e("height",String.valueOf(getScrollY()));
                        scroller.startScroll(0, getScrollY(), 0, -getScrollY());
                        invalidate();
                        expanded = true;
                    } else {
                        scroller.startScroll(0, getScrollY(), 0, -getScrollY() + scrollRange);
                        invalidate();
                    }
                } else {
                    // While expanded, pushing up by more than 400 px collapses the panel; a
                    // shorter push returns to fully expanded.
                    if (downY - event.getY() > dragThreshold) {
                        scroller.startScroll(0, getScrollY(), 0, -getScrollY() + scrollRange);
                        invalidate();
                        expanded = false;
                    } else {
                        scroller.startScroll(0, getScrollY(), 0, -getScrollY());
                        invalidate();
                    }
                }
                downY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                vibrated = false;
                downY = -1;
                // A cancelled gesture settles on whichever state is current, expanded or
                // collapsed.
                scroller.startScroll(0, getScrollY(), 0, (expanded ? 0 : scrollRange) - getScrollY());
                invalidate();
                break;
            default:
                break;
        }
        // While any part of the panel is showing, the event is reported as consumed and never
        // reaches the children; otherwise normal dispatch runs.
        return getScrollY() < scrollRange || super.dispatchTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Each frame moves to the Scroller's next position; the panel alpha jumps to 1 if expanded
        // and 0 if collapsed rather than following progress.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            scaleProgress = (float) Math.min(Math.abs(getScrollY() - scrollRange), dragThreshold) / dragThreshold;
            getChildAt(0).setAlpha(expanded ? 1 : 0);
            invalidate();
        }
    }
}
