/*
 * A row that holds a content view filling its width and a menu view parked just past its right
 * edge, and slides the content left to reveal the menu. The owning list passes touch events to
 * handleTouch, which drags both views through moveContent and, on release, calls open or close.
 * Those start one of two Scrollers, and computeScroll steps that animation frame by frame through
 * moveContent. openState decides which Scroller computeScroll reads, so open and close set it
 * before their scroll starts. setContentView must run before any touch or animation, since it adds
 * both children and creates the Scrollers.
 */
package at.obvenor.Ufrend;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * 滑出菜单效果
 *
 */
public class USlideItem extends LinearLayout {

    /**
     * 关闭状态常量
     */
    private static final int CLOSE = 0;

    /**
     * 打开状态常量
     */
    private static final int OPEN = 1;

    /**
     * 滑动变化辅助类
     */
    private Scroller openScroller, closeScroller;

    /**
     * 内容区域
     */
    private View contentView = null;

    /**
     * 菜单区域
     */
    private View menuView = null;

    /**
     * 开关标记
     */
    private int openState = CLOSE;

    /**
     * 是滚动的起点
     */
    private int scrollStart;

    /**
     * item位置触摸时记录的x坐标
     */
    private int downX;

    /**
     * Item是否置顶
     */
    private boolean itemTop = false;


    public USlideItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public USlideItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USlideItem(Context context, boolean _itemTop) {
        super(context);
        itemTop = _itemTop;
    }

    /**
     * 设置隐藏菜单项
     */
    public void setContentView(View content, View menu) {
        contentView = content;
        menuView = menu;

        // The Scrollers are created here rather than in the constructors, so open, close and
        // computeScroll depend on setContentView having run first.
        closeScroller = new Scroller(getContext());
        openScroller = new Scroller(getContext());
        initLayout();
    }

    /**
     * 布局内容和菜单栏
     */
    private void initLayout() {
        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        LayoutParams menuParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        contentView.setLayoutParams(contentParams);
        menuView.setLayoutParams(menuParams);
        addView(contentView);
        addView(menuView);
    }

    /**
     * 菜单是否开启
     */
    public boolean isOpen() {
        // Besides answering, this writes UHomeActivity.homeFlag, so every call changes that
        // static flag.
        UHomeActivity.homeFlag = openState == OPEN ? true : false;
        return openState == OPEN ? true : false;
    }

    /**
     * 滑动处理事件，由外部的列表调用
     */
    public boolean handleTouch(MotionEvent e) {

        // Every path returns false, so the caller always keeps handling the event; only the side
        // effects matter: recording downX, dragging, opening or closing.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 设置down位置
                downX = (int) e.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // 设置move距离
                int distance = (int) (downX - e.getX());
                if (openState == OPEN) {
                    distance += menuView.getWidth();
                }
                moveContent(distance);
                break;
            case MotionEvent.ACTION_UP:

                // 需要的最小滑动距离
                if (downX - e.getX() > (menuView.getWidth() * 3 / 10)) {
                    open();
                } else {
                    close();
                    return false;
                }
                break;
        }
        return false;

    }

    @Override
    public void computeScroll() {
        // openScroller's currX is used directly as the offset, from the current offset toward a
        // full menu width. closeScroller runs from 0 up to scrollStart, so scrollStart - currX
        // walks the offset back down to 0. postInvalidate keeps computeScroll being called until
        // the active Scroller reports that it has finished.
        if (openState == OPEN) {
            if (openScroller.computeScrollOffset()) {
                moveContent(openScroller.getCurrX());
                postInvalidate();
            }
        } else {
            if (closeScroller.computeScrollOffset()) {
                moveContent(scrollStart - closeScroller.getCurrX());
                postInvalidate();
            }
        }
    }

    /**
     * Shifts content left by offset pixels and keeps offset between 0 and the menu width. For
     * example, with a 200 px menu, offset = 250 becomes 200: content is laid out from -200 to
     * width-200 and the menu from width-200 to width.
     */
    private void moveContent(int offset) {
        if (offset > menuView.getWidth()) {
            offset = menuView.getWidth();
        }

        if (offset < 0) {
            offset = 0;
        }
        contentView.layout(-offset, contentView.getTop(),
                contentView.getWidth() - offset, getMeasuredHeight());

        menuView.layout(contentView.getWidth() - offset, menuView.getTop(),
                contentView.getWidth() + menuView.getWidth() - offset,
                menuView.getBottom());

    }

    /**
     * 关
     */
    public void close() {
        openState = CLOSE;
        // contentView.getLeft() is minus the current offset, so scrollStart is the current offset.
        // Content at left -120 gives scrollStart 120, a 350 ms animation from offset 120 down to
        // 0.
        scrollStart = -contentView.getLeft();
        closeScroller.startScroll(0, 0, scrollStart, 0, 350);
        postInvalidate();
        UHomeActivity.homeFlag = false;
        if(UHomeActivity.messageHandler != null){
            UHomeActivity.messageHandler.sendMessage(Message.obtain(UHomeActivity.messageHandler, 10, true));
        }
    }

    /**
     * 开
     */
    public void open() {
        openState = OPEN;
        // The scroll starts at the current offset and moves a full menu width over 350 ms.
        // moveContent clamps the overshoot: from offset 80 with a 200 px menu, the target of 280
        // settles at 200.
        openScroller.startScroll(-contentView.getLeft(), 0, menuView.getWidth(),
                0, 350);
        postInvalidate();
        if(UHomeActivity.messageHandler != null){
            UHomeActivity.messageHandler.sendMessage(Message.obtain(UHomeActivity.messageHandler, 10, false));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (menuView != null) {
            // The menu is measured at its natural width (UNSPECIFIED) and exactly the row's
            // height, so menuView.getWidth() becomes the slide range used by every offset
            // calculation above.
            menuView.measure(MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(
                    getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // This is the closed resting layout: content fills the row and the menu starts at the
        // right edge, outside the row. A drag offset comes back only through later moveContent
        // calls.
        if (contentView != null) {
            contentView.layout(0, 0, getMeasuredWidth(),
                    contentView.getMeasuredHeight());
        }
        if (menuView != null) {
            menuView.layout(getMeasuredWidth(), 0, getMeasuredWidth()
                            + menuView.getMeasuredWidth(),
                    contentView.getMeasuredHeight());
        }
    }

    public boolean getItemTop() {
        return itemTop;
    }

    public void setItemTop(boolean itemTop) {
        this.itemTop = itemTop;
    }

}
