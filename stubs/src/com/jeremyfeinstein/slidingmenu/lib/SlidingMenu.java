// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib, not served): a small working sliding
// menu. attachToActivity moves the activity's content into this view above a menu on the left; the
// content slides right to show the menu (by a drag or by toggle()), leaving the behind offset of it in
// view. Members the app calls.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    /** drag status: onDragStart() when the user starts dragging, onDragEnd() when the drag ends */
    public interface OnDragStatusListener {
        void onDragStart();

        void onDragEnd();
    }

    private final FrameLayout menuFrame;
    private final FrameLayout contentFrame;
    private View menu;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_FULLSCREEN;
    private int behindOffset;
    private float fadeDegree;
    private boolean slidingEnabled = true;
    private float openFraction;
    private ValueAnimator animator;
    private OnOpenListener openListener;
    private OnClosedListener closedListener;
    private OnDragStatusListener dragListener;

    private final int touchSlop;
    private float downX, downY, lastX;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        menuFrame = new FrameLayout(context);
        contentFrame = new FrameLayout(context);
        addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        applyFraction();
    }

    /**
     * Stored only: the menu always lies on the left, and any mode other than LEFT turns drags off,
     * whereas SlidingMenu also supports RIGHT and LEFT_RIGHT.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getContext().getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
        applyFraction();
    }

    /** SLIDING_CONTENT: the activity's content view moves into this menu's content layer. */
    public void attachToActivity(Activity activity, int slideStyle, boolean actionbarOverlay) {
        // slideStyle and actionbarOverlay are ignored, so SlidingMenu's window-sliding style is
        // not offered; the content is moved in every case.
        ViewGroup contentParent = activity.findViewById(android.R.id.content);
        while (contentParent.getChildCount() > 0) {
            View child = contentParent.getChildAt(0);
            contentParent.removeViewAt(0);
            contentFrame.addView(child);
        }
        contentParent.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        menuFrame.removeAllViews();
        menu = LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, false);
        menuFrame.addView(menu);
        requestLayout();
    }

    public View getMenu() {
        return menu;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public void setOnDragStatusListener(OnDragStatusListener listener) {
        dragListener = listener;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isMenuShowing() {
        return openFraction > 0f;
    }

    /** shows the menu when the content is showing, else the content */
    public void toggle() {
        animateTo(isMenuShowing() ? 0f : 1f);
    }

    private int menuWidth() {
        return Math.max(0, getWidth() - behindOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the menu takes the width less the behind offset
        menuFrame.getLayoutParams().width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyFraction();
    }

    private void applyFraction() {
        contentFrame.setTranslationX(openFraction * menuWidth());
        menuFrame.setAlpha(1f - fadeDegree * (1f - openFraction));
        menuFrame.setVisibility(openFraction > 0f ? VISIBLE : INVISIBLE);
    }

    private void setFraction(float fraction) {
        boolean wasOpen = openFraction >= 1f;
        boolean wasClosed = openFraction <= 0f;
        openFraction = Math.max(0f, Math.min(1f, fraction));
        applyFraction();
        if (openFraction >= 1f && !wasOpen && openListener != null) {
            openListener.onOpen();
        }
        if (openFraction <= 0f && !wasClosed && closedListener != null) {
            closedListener.onClosed();
        }
    }

    private void animateTo(float target) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(openFraction, target);
        animator.setDuration((long) (250 * Math.abs(target - openFraction)));
        animator.addUpdateListener(a -> setFraction((Float) a.getAnimatedValue()));
        animator.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!slidingEnabled || mode != LEFT) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // a tap on the content beside an open menu closes it
                return isMenuShowing() && downX >= openFraction * menuWidth();
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // Only TOUCHMODE_FULLSCREEN lets a drag open the menu; the other values, which in
                // SlidingMenu allow a margin drag or none, block opening here.
                boolean opening = !isMenuShowing() && dx > 0 && touchModeAbove == TOUCHMODE_FULLSCREEN;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && (opening || isMenuShowing())) {
                    startDrag(ev.getX());
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void startDrag(float x) {
        dragging = true;
        lastX = x;
        if (animator != null) {
            animator.cancel();
        }
        if (dragListener != null) {
            dragListener.onDragStart();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!slidingEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return isMenuShowing();
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag(ev.getX());
                }
                if (dragging && menuWidth() > 0) {
                    setFraction(openFraction + (ev.getX() - lastX) / menuWidth());
                    lastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (dragListener != null) {
                        dragListener.onDragEnd();
                    }
                    // Settles on whichever side of halfway the drag ended; drag speed plays no
                    // part, unlike SlidingMenu, where a fling also decides.
                    animateTo(openFraction > 0.5f ? 1f : 0f);
                } else if (isMenuShowing()) {
                    animateTo(0f);
                }
                return true;
            default:
                return true;
        }
    }
}
