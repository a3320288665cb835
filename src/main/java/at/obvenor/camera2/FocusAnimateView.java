/*
 * Draws a white stroked circle used as a focus marker and animates its radius. startFocus shows
 * the view and shrinks the circle to 0.7 of its size over 200 ms. endFocus grows it back to full
 * size and, when that animation ends, posts a message that hides the view and resets scale. Only
 * one animator is kept: each call cancels the previous one before creating the next, and
 * startFocus also drops any pending hide so a quick refocus stays visible.
 */
package at.obvenor.camera2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.google.android.exoplayer2.util.Log;

public class FocusAnimateView extends View {

    private int width;
    private int height;
    private int radius = 0;//圆的半径
    private float scale = 1;

    private Paint paint;

    private final int initialState = 1;

    /**
     * No looper is passed, so the hide message is handled later on the thread that constructed the
     * view rather than inside the animator callback.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == initialState) {
                setVisibility(GONE);
                scale = 1;
                invalidate();
            }
        }
    };

    ValueAnimator animator;

    public FocusAnimateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
        // Example: width 200 gives radius 90 and stroke width 8 by integer division, so the ring's
        // outer edge reaches 94 from the centre and stays inside the 100-pixel half width.
        radius = (int) ((float) width * 0.45f);
        paint.setStrokeWidth(width / 25);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.drawCircle(width / 2, height / 2, radius * scale, paint);
    }

    public void startFocus() {
        if (animator != null) {
            animator.cancel();
        }
        // Must come after cancel: cancelling a running grow animation still reaches its
        // onAnimationEnd, which sends the hide message, and removing it here keeps the view from
        // vanishing during the new shrink.
        handler.removeMessages(initialState);
        Log.d("start", String.valueOf(scale));
        animator = ValueAnimator.ofFloat(1f, 0.7f);
        animator.setDuration(200);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(this::applyShrinkFrame);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                setVisibility(VISIBLE);
            }
        });
        animator.start();
    }

    private void applyShrinkFrame(ValueAnimator animation) {
        float frame = (Float) animation.getAnimatedValue();
        scale = frame;
        invalidate();
    }

    public void endFocus() {
        if (animator != null) {
            animator.cancel();
        }
        Log.d("end", String.valueOf(scale));
        // Starts from 0.7 rather than from the current scale, so a shrink cut short at 0.85 first
        // jumps to 0.7 and then grows.
        animator = ValueAnimator.ofFloat(0.7f, 1f);
        animator.setDuration(200);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(this::applyGrowFrame);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                handler.sendEmptyMessage(initialState);
            }
        });
        animator.start();

    }

    private void applyGrowFrame(ValueAnimator animation) {
        float frame = (Float) animation.getAnimatedValue();
        scale = frame;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending hide so it does not run after the view has left the window.
        if (handler != null) {
            handler.removeMessages(initialState);
        }
    }
}
