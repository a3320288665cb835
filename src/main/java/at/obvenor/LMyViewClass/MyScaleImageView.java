/*
 * A SubsamplingScaleImageView that adds a long press without disturbing pan and pinch. A touch
 * down schedules a delayed message on longPressHandler, and that message calls the stored
 * long-click listener. Moving past the slop, lifting early or adding a second finger cancels it.
 * Every event is still passed to the parent class, so zoom and pan keep working.
 */
package at.obvenor.LMyViewClass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

//自定义ScaleImageView，增加onLongClickListener属性，使其支持可以缩放操作的onLongClickListener
public class MyScaleImageView extends SubsamplingScaleImageView {
    private OnLongClickListener longClickListener;

    public MyScaleImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    private final int longPressMessageId = 1;
    @SuppressLint("HandlerLeak")
    private Handler longPressHandler = new Handler() {//用handler使longClick和缩放不冲突
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == longPressMessageId){
                if (longClickListener != null) {
                    longClickListener.onLongClick(MyScaleImageView.this);
                }
            }
        }
    };
    private long pressStartTime = 0;
    /**
     * Both limits are raw values, 500 ms and 40 px, not scaled by density.
     */
    private int longPressTimeout = 500;
    private float downX = 0, downY = 0;
    private int touchSlop = 40;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            longPressHandler.sendEmptyMessageDelayed(longPressMessageId, longPressTimeout);
            downX = event.getX();
            downY = event.getY();
            pressStartTime = System.currentTimeMillis();
        }
        // Checked on every event against the down point, so the down itself passes; a move of 41
        // px in either axis cancels the pending long press.
        if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop){
            longPressHandler.removeMessages(longPressMessageId);
            return super.onTouchEvent(event);
        }
        // A lift after 500 ms needs nothing here, because the message has already been delivered.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            if (System.currentTimeMillis() - pressStartTime < longPressTimeout)
                longPressHandler.removeMessages(longPressMessageId);

        if (event.getPointerCount() > 1) longPressHandler.removeMessages(longPressMessageId);//多指操作时不触发长按
        return super.onTouchEvent(event);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        longClickListener = listener;
    }
}
