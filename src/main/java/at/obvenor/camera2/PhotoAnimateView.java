/*
 * Draws a shutter-style button: a stroked ring plus a filled core, which is a circle in mode 0 and
 * a rounded square otherwise. In mode 0 a press runs a shrink-then-grow animation of the core on a
 * java.util.Timer thread. Timer tasks only change fields and post invalidateWhat, so redrawing
 * happens on the handler's thread. timer, shrinkTask, growTask and pressed are coordinated under
 * the view's monitor. A message delayed by 300 ms marks a long press, and setInnerSolidColor fades
 * the core on its own colorTimer.
 */
package at.obvenor.camera2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.Timer;
import java.util.TimerTask;

public class PhotoAnimateView extends View {

    Paint outerPaint = new Paint();
    Paint innerPaint = new Paint();

    private int width = 0;
    private int height = 0;
    private int outerRadius = 0;
    /**
     * These are the lower bounds the animations reach: the core circle at 0.8 of its radius, the
     * rounded square at 0.4 of its side, and its corners at 0.15 of cornerRadius.
     */
    private float minRadiusScale = 0.8f;
    private float radiusScale = 1;
    private int innerColor = Color.WHITE;

    private int innerRadius = 0;
    private int outerColor = Color.WHITE;


    private int roundSize = 0;
    private float minRectScale = 0.4f;
    private float rectScale = 1;

    private int cornerRadius = 0;
    private float minCornerScale = 0.15f;
    private float cornerScale = 1;

    private int frameDelay = 16;
    /**
     * Shared animation position, where 1 means full size and shrinking counts down toward 0. Both
     * the press animation and setInnerSolidZoom read and write it.
     */
    private float progress = 1f;
    private float colorProgress = 0;


    private final int invalidateWhat = 1;
    private final int longPressWhat = 2;

    private int mode = 0;// 0圆形  1圆角矩形

    private boolean longPressFired = false;
    private LongClickListener longClickListener;

    /**
     * No looper is passed, so messages run on the thread that constructed the view, and timer
     * tasks use it to move invalidate off their own thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == invalidateWhat) {
                invalidate();
            } else if (msg.what == longPressWhat) {// 按下后300ms内未抬起或移动则视为长按
                if (longClickListener != null) {
                    longClickListener.onLongClick();
                }
                longPressFired = true;
            }
        }
    };

    private boolean pressed = false;
    private float downX = 0, downY = 0;

    private AccelerateInterpolator accelerator;
    private DecelerateInterpolator decelerator;

    public PhotoAnimateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        outerPaint.setColor(outerColor);
        outerPaint.setAntiAlias(true);
        outerPaint.setStyle(Paint.Style.STROKE);

        innerPaint.setColor(innerColor);
        innerPaint.setAntiAlias(true);
        innerPaint.setStyle(Paint.Style.FILL);
        accelerator = new AccelerateInterpolator();
        decelerator = new DecelerateInterpolator();

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
        // outerRadius sizes the filled core and innerRadius the stroked ring. Example: width 200
        // gives core 80, ring 90, stroke 8, square side 160 and cornerRadius 80. At full scale the
        // corner is half the side, so the square draws as a circle; at the minimum scales it is 64
        // pixels with 12-pixel corners.
        outerRadius = (int) ((float) width * 0.4);
        innerRadius = (int) ((float) width * 0.45);

        roundSize = outerRadius * 2;
        cornerRadius = (int) ((float) width * 0.4);
        outerPaint.setStrokeWidth(width / 25);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 画 stroke外环
        canvas.drawCircle(width / 2, height / 2, innerRadius, outerPaint);
        // 画 fill 内核
        if (mode == 0) {
            canvas.drawCircle(width / 2, height / 2, outerRadius * radiusScale, innerPaint);
        } else {
            canvas.drawRoundRect((width - roundSize * rectScale) / 2,
                    (height - roundSize * rectScale) / 2,
                    (width - roundSize * rectScale) / 2 + roundSize * rectScale,
                    (height - roundSize * rectScale) / 2 + roundSize * rectScale,
                    cornerRadius * cornerScale,
                    cornerRadius * cornerScale,
                    innerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == 0) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressed = true;
                downX = event.getX();
                downY = event.getY();
                // Replaces whatever timer is running, including one from setInnerSolidZoom, and
                // starts shrinking after one frame. progress is not reset, so a press while the
                // core is still growing shrinks it from its current size.
                synchronized (this) {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    timer = new Timer();
                    growTask = null;
                    shrinkTask = new ShrinkTask();
                    timer.schedule(shrinkTask, frameDelay, frameDelay);
                }
                longPressFired = false;
                // Cancelled by a release or by a move of more than 20 pixels on either axis. A
                // move only cancels the long press and leaves the shrink running.
                handler.sendEmptyMessageDelayed(longPressWhat, 300);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                handler.removeMessages(longPressWhat);// 移除长按消息
                synchronized (this) {
                    pressed = false;
                    // progress below 0 with shrinkTask cleared means the shrink has finished, so
                    // growing starts here; otherwise ShrinkTask starts it once it sees pressed false.
                    if (progress < 0 && shrinkTask == null) {
                        growTask = new GrowTask();
                        timer.schedule(growTask, 0, frameDelay);
                    }
                }
                if (longPressFired) {// 如果触发了长按 ,就不再触发点击
                    return true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (Math.abs(event.getX() - downX) > 20 ||
                        Math.abs(event.getY() - downY) > 20
                ) {
                    handler.removeMessages(longPressWhat);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    private ShrinkTask shrinkTask;
    private GrowTask growTask;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops both timer threads so that no task keeps posting redraws after detach.
        if (colorTimer != null) {
            colorTimer.cancel();
            colorTimer.purge();
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * setInnerSolidZoom:
     * inverted = true 圆角矩形变大
     * inverted = false 圆角矩形缩小
     */
    private Timer timer;
    private Timer colorTimer;

    /**
     * Ignored while the touch or zoom timer is set, so overlapping calls are dropped.
     */
    public void setInnerSolidZoom(boolean inverted) {
        if (timer != null) {
            return;
        }
        // Lowers progress by 0.05 per frame, about 20 steps or 320 ms. When inverted, the
        // decelerator runs on 1 - progress, so the square grows from its minimum; otherwise the
        // accelerator runs on progress and shrinks it. At the end the timer is cleared and
        // progress is reset to 1, which lets a later call run.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                progress = progress - (0.05f);
                float value;
                if (inverted) {
                    value = decelerator.getInterpolation(1 - progress);
                } else {
                    value = accelerator.getInterpolation(progress);
                }
                rectScale = minRectScale + (1 - minRectScale) * value;
                Log.e("rectScale", String.valueOf(rectScale));
                cornerScale = minCornerScale + (1 - minCornerScale) * value;
                handler.sendEmptyMessage(invalidateWhat);
                if (progress <= 0) {
                    cancel();
                    timer.cancel();
                    timer.purge();
                    timer = null;
                    progress = 1f;
                }
            }
        }, 0, frameDelay);
    }

    public void setInnerSolidColor(int color) {
        // Alpha is dropped: only the red, green and blue bytes are kept, and Color.rgb rebuilds an
        // opaque color from them.
        int targetResRed = (color & 0xff0000) >> 16;
        int targetResGreen = (color & 0xff00) >> 8;
        int targetResBlue = (color & 0xff);
        int srcRed = (innerColor & 0xff0000) >> 16;
        int srcGreen = (innerColor & 0x00ff00) >> 8;
        int srcBlue = (innerColor & 0x0000ff);
        // The fade takes about 20 frames through the decelerator. Example: going from white to
        // 0xFF0000, colorProgress 0.5 gives value 0.75, so green and blue become 255 - 255 * 0.75
        // = 63 after truncation.
        colorProgress = 0f;
        colorTimer = new Timer();
        colorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                colorProgress = colorProgress + (0.05f);
                float value = decelerator.getInterpolation(colorProgress);
                innerPaint.setColor(Color.rgb((int) (srcRed + (targetResRed - srcRed) * value),
                        (int) (srcGreen + (targetResGreen - srcGreen) * value),
                        (int) (srcBlue + (targetResBlue - srcBlue) * value)));
                handler.sendEmptyMessage(invalidateWhat);
                if (colorProgress >= 1) {
                    cancel();
                    colorTimer.cancel();
                    colorTimer.purge();
                    colorTimer = null;
                    // innerColor changes only when a fade finishes, so a call made during a fade
                    // starts from the color before that fade rather than the one currently shown.
                    innerColor = color;
                }
            }
        }, 0, frameDelay);
    }

    /**
     * Only mode 0 reacts to touch; any other value draws the rounded square.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOnLongClickListener(LongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Called on the handler's thread once a press has been held for 300 ms without a release or a
     * large move.
     */
    public interface LongClickListener {
        void onLongClick();
    }

    class ShrinkTask extends TimerTask {// 已经在子线程执行
        @Override
        public void run() {
            // The accelerator maps progress to progress squared, so radiusScale = 0.8 + 0.2 *
            // progress². That is 1 at the start, 0.85 at progress 0.5, and near 0.8 as progress
            // falls toward 0 in steps of 0.1.
            if (progress > 0) {
                float value = accelerator.getInterpolation(progress);
                radiusScale = minRadiusScale + (1 - minRadiusScale) * value;
                progress = progress - 0.1f;
            } else {
                cancel();
                synchronized (PhotoAnimateView.this) {
                    // Only the ShrinkTask still recorded in the field clears it and can hand over
                    // to growing. A task left over from a replaced press therefore starts no grow.
                    if (shrinkTask == this) {
                        shrinkTask = null;
                        if (!pressed) {
                            growTask = new GrowTask();
                            timer.schedule(growTask, 0, frameDelay);
                        }
                    }
                }
            }
            handler.sendEmptyMessage(invalidateWhat);// 主线程执行的一部分
        }
    }

    class GrowTask extends TimerTask {
        @Override
        public void run() {
            if (progress < 1) {
                // The decelerator maps t to 1 - (1 - t)², so from progress 0 in steps of 0.08 the
                // core regains most of its size early. The task stops at the first progress of at
                // least 1.
                float value = decelerator.getInterpolation(progress);
                radiusScale = minRadiusScale + (1 - minRadiusScale) * value;
                progress = progress + 0.08f;
            } else {
                cancel();
                // Releases the touch timer once growing ends, unless a new press has replaced it.
                synchronized (PhotoAnimateView.this) {
                    if (growTask == this) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }
                }
            }
            handler.sendEmptyMessage(invalidateWhat);// 主线程执行的一部分
        }
    }

}
