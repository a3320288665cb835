/*
 * A ListView that tells horizontal swipes apart from vertical scrolls and taps, and routes swipes
 * to the USlideItem under the finger. onTouchEvent records the down point and row, fixes
 * touchState on the first move past 5 px, and forwards moves and the release to that row's
 * handleTouch while touchState is 1. A Handler with a static timer highlights the pressed row
 * after 100 ms unless a move or a cancel stops it. Other releases go to handleClick, which sends
 * the row position to the conversation screen at most once per second.
 */
package at.obvenor.Ufrend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import at.obvenor.R;
import at.obvenor.timer.MTimer;
import at.obvenor.timer.MTimerTask;

/**
 * 组件说明:
 * 主界面滑动组件,主要用于判断手势滑动的方向
 *
 */
public class USlideListView extends ListView implements View.OnTouchListener {

    /**
     * 滑动标志位：0：未触摸滑动，1：横向滑动，2：上下滑动
     */
    private int touchState;

    /**
     * 选择的item
     */
    private USlideItem touchedItem = null;

    /**
     * down事件的坐标
     */
    private float downX, downY;

    /**
     * 选择的item
     */
    private int position;

    /**
     * 上一个选择的item
     */
    int prevPosition;

    /**
     * 上次点击元素的时间
     */
    private long lastClickTime = 0;

    /**
     * 按下动作的定时器
     */
    private static MTimer timer;

    /**
     * 可否滑动,抬起手指时重置为true
     */
    public static boolean canSlide = true;

    /**
     * 移动超过阈值时会把down的位置重置为-1，以此判断抬起时是否为点击
     */
    private int downPosition;

    /**
     * what 0 highlights the tracked row, 1 restarts a 100 ms timer whose task posts what 0, and 2
     * stops that timer. Because timer is static, every instance of this list shares one pending
     * highlight.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    highlightItem();
                    break;
                case 1:
                    releaseTimer();
                    timer = new MTimer();
                    timer.schedule(new MTimerTask() {
                        @Override
                        public void run() {
                            try {
                                // This runs on the timer's thread, so it only posts a message;
                                // highlightItem then changes the view on this Handler's thread.
                                handler.sendEmptyMessage(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 100);
                    break;
                case 2:
                    releaseTimer();
                    break;
            }
        }
    };

    private void highlightItem(){
        if (touchedItem != null) {
            touchedItem.setBackgroundColor(getResources().getColor(R.color.l_swipery_clicked));
        }
    }

    private void releaseTimer(){
        if (timer != null) {
            timer.getTaskCount();
            timer.cancel();
        }
        timer = null;
    }

    /**
     * 恢复item的背景色
     */
    private void resetItemColor(){
        if(touchedItem != null){
            if(touchedItem.getItemTop()){
                touchedItem.setBackgroundColor(getResources().getColor(R.color.l_swipery_top));
            }else{
                touchedItem.setBackgroundColor(getResources().getColor(R.color.white));
            }
        }
    }

    public USlideListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public USlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USlideListView(Context context) {
        super(context);
    }


    @Override
    public int pointToPosition(int x, int y) {
        return super.pointToPosition(x, y);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            canSlide = true;
        }
        // With no tracked row, only a down event is handled here; every other event goes straight
        // to the ListView.
        if (ev.getAction() != MotionEvent.ACTION_DOWN && touchedItem == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                prevPosition = position;
                downX = ev.getX();
                downY = ev.getY();
                touchState = 0;

                position = pointToPosition((int) ev.getX(), (int) ev.getY());
                downPosition = position; // 初始化down位置
                // A down on the same row that is already open keeps the gesture as a horizontal
                // drag and consumes it, so the list neither scrolls nor clicks.
                if (position == prevPosition && touchedItem != null && touchedItem.isOpen()) {
                    touchState = 1;
                    touchedItem.handleTouch(ev);
                    return true;
                }
                // getChildAt takes an index among the visible children, hence the subtraction. For
                // example, position 12 with first visible position 10 is child 2.
                View currentView = getChildAt(position - getFirstVisiblePosition());

                // A down on any other row while one is open only closes and forgets that row; no
                // highlight timer starts for this touch.
                if (touchedItem != null && touchedItem.isOpen()) {
                    touchedItem.close();
                    touchedItem = null;
                    return super.onTouchEvent(ev);
                }

                if (currentView instanceof USlideItem) {
                    touchedItem = (USlideItem) currentView;
                }

                if (touchedItem != null) {
                    touchedItem.handleTouch(ev);
                }
                handler.sendEmptyMessage(1);
                break;

            case MotionEvent.ACTION_MOVE:
                float dy = Math.abs((ev.getY() - downY));
                float dx = Math.abs((ev.getX() - downX));
                // 向左滑动时恢复背景色
                if (ev.getX() - downX < -30) {
                    resetItemColor();
                }
                // Moving more than 50 px sideways or 20 px vertically turns the touch into a
                // non-click. Setting downPosition to -1 makes handleClick skip sending the click.
                if (dx > 50 || dy > 20) {
                    resetItemColor();
                    downPosition = -1; // 重置down位置-1
                    handler.sendEmptyMessage(2);
                }

                if (touchState == 1) {
                    if (touchedItem != null) {
                        touchedItem.handleTouch(ev);
                    }
                    return true;
                }
                // The direction is fixed once, on the first move past 5 px. Vertical is tested
                // first, so a move of 6 px in both directions counts as a vertical scroll (2).
                if (touchState == 0) {
                    if (Math.abs(dy) > 5) {
                        touchState = 2;
                    } else if((dx) > 5) {
                        touchState = 1;
                    }
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                handler.sendEmptyMessage(2);
                if (touchedItem != null) {
                    touchedItem.setBackgroundColor(getResources().getColor(
                            R.color.white));
                }
                break;
            case MotionEvent.ACTION_UP:
                resetItemColor();
                // After a horizontal swipe, the item decides whether to open or close, and a row
                // left closed is forgotten. The release reaches the ListView rewritten as
                // ACTION_CANCEL, so the ListView ends its gesture without treating it as a tap.
                if (touchState == 1) {
                    if (touchedItem != null) {
                        touchedItem.handleTouch(ev);
                        if(!touchedItem.isOpen()){
                            position = -1;
                            touchedItem = null;
                        }
                    }
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(ev);
                    return true;
                } else {
                    handleClick((int) ev.getX(), (int) ev.getY());
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * 处理item的点击处理
     */
    private void handleClick(int x, int y) {
        /* 防止双击弹出两次 */
        if (Math.abs(System.currentTimeMillis() - lastClickTime) > 1000) {
            // The click is sent only if the release lands on the same row as the down and no large
            // move has reset downPosition.
            if (downPosition == -1 || downPosition != pointToPosition(x, y)) {
                clearTouchedItem();
            } else {
                resetItemColor();
                if (UConversationActivity.handler != null) {
                    Message data = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "");
                    bundle.putInt("position", position);
                    data.setData(bundle);
                    UConversationActivity.handler.sendMessage(data);
                    clearTouchedItem();
                }
            }
            // lastClickTime updates on every release that comes after the one-second gap, whether
            // or not a click was sent. Releases inside the gap only clear the tracked row.
            lastClickTime = System.currentTimeMillis();
        } else {
            clearTouchedItem();
        }
    }

    public void closeItem() {
        if (touchedItem != null) {
            touchedItem.close();
        }
    }

    public void clearTouchedItem() {
        if (touchedItem != null) {
            position = -1;
            touchedItem = null;
        }
    }
}
