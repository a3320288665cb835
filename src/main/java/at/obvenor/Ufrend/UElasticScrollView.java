/*
 * A ScrollView that lets its single child be dragged past the top or bottom edge and springs it
 * back when the finger lifts. On a move at an edge, the child's bounds are first saved in
 * originalRect, then the child is laid out again, shifted by half the finger's movement; a
 * non-empty originalRect marks a pull in progress. On release, a 200 ms TranslateAnimation carries
 * the child back, after which its saved bounds are restored, originalRect is emptied and touch is
 * enabled again.
 */
package at.obvenor.Ufrend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class UElasticScrollView extends ScrollView {
    /**
     * The child's bounds before the pull; empty whenever no pull is under way.
     */
    private Rect originalRect = new Rect();
    private View contentView;
    /**
     * Y of the previous event; 0 means there has been no move since the last release.
     */
    private float lastY;
    /**
     * False while the spring-back animation runs, so moves cannot shift the child during the
     * animation.
     */
    private boolean touchEnabled = true;

    public UElasticScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UElasticScrollView(Context context) {
        super(context);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            // Only the first child is moved; without a child, onTouchEvent falls back to plain
            // scrolling.
            contentView = getChildAt(0);
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (contentView == null) {
            return super.onTouchEvent(ev);
        }

        handleTouch(ev);
        return super.onTouchEvent(ev);
    }

    // 处理触摸事件
    public void handleTouch(MotionEvent ev) {
        if (!touchEnabled) { // 如果禁用了触摸，则直接返回
            return;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // A lastY of 0, as left by a release, falls back to the current Y, so that move
                // gives a deltaY of 0.
                float y = lastY == 0 ? ev.getY() : lastY;
                float nowY = ev.getY();
                // Positive when the finger moves up; e.g. going from y 300 to 260 gives 40, which
                // shifts the child up by 20.
                int deltaY = (int) (y - nowY);
                lastY = nowY; // Update lastY here

                // 检查是否到达顶部或底部 (a pull already under way keeps dragging the child back)
                if (isPulled() || isAtEdge(deltaY)) {
                    if (originalRect.isEmpty()) {
                        originalRect.set(contentView.getLeft(), contentView.getTop(), contentView.getRight(), contentView.getBottom());
                    }
                    // 移动contentView
                    contentView.layout(contentView.getLeft(), contentView.getTop() - deltaY / 2, contentView.getRight(), contentView.getBottom() - deltaY / 2);
                } else {
                    super.onTouchEvent(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
                lastY = 0; // Reset lastY
                if (isPulled()) {
                    animateBack();
                }
                super.onTouchEvent(ev);
                break;
            default:
                break;
        }
    }

    // 实现回弹动画
    public void animateBack() {
        // Animates from the child's current position by the gap back to the saved top; e.g. a top
        // at 60 with a saved top of 0 moves it by -60 pixels.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, originalRect.top - contentView.getTop());
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                touchEnabled = false; // 禁用触摸事件
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                contentView.clearAnimation();
                // The animation only draws the child shifted, so the real bounds are restored here
                // and the pull state is cleared.
                contentView.layout(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);
                originalRect.setEmpty();
                touchEnabled = true; // 启用触摸事件
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        contentView.startAnimation(animation);
    }

    // 判断contentView是否被拉起
    public boolean isPulled() {
        return !originalRect.isEmpty();
    }

    // 判断ScrollView是否到达顶部或底部
    // Only a pull past the edge counts: at the top the finger moving down (deltaY < 0), at the
    // bottom the finger moving up (deltaY > 0).
    public boolean isAtEdge(int deltaY) {
        int scrollViewMeasuredHeight = getHeight();
        int contentViewMeasuredHeight = contentView.getMeasuredHeight();
        int scrollY = getScrollY();

        // The bottom test needs scrollY to equal exactly the content height minus the view height,
        // the largest possible scroll.
        return (scrollY == 0 && deltaY < 0) || (scrollY == (contentViewMeasuredHeight - scrollViewMeasuredHeight) && deltaY > 0);
    }

}
