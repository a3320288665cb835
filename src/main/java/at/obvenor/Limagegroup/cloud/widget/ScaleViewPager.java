/*
 * ViewPager subclass that lets the user pull the current page downward, which shrinks and fades
 * it, and then either closes it or springs it back. onInterceptTouchEvent spots a mostly vertical
 * downward move and takes the gesture over; onTouchEvent tracks raw screen coordinates, and
 * applyDragOffset moves and scales currentShowView and fades the background. On release, speed or
 * distance decides between closeListener.onPictureClose and animateBack. dragState (0 idle, 1
 * dragging, 2 returning, 3 closed) is reported to dragListener on each change and relies on the
 * inherited scrollState, screenHeight, velocity helpers and currentShowView.
 */
package at.obvenor.Limagegroup.cloud.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.nineoldandroids.view.ViewHelper;

public class ScaleViewPager extends BaseAnimCloseViewPager {

    /**
     * Raw screen coordinates of the press; they are the origin of every drag offset and the target
     * of the spring-back.
     */
    float downRawX;
    float downRawY;
    protected OnDragStateChangeListener dragListener;
    private int dragState = 0;



    private boolean childScaleEnabled = true;
    private boolean horizontalMoved = false;
    private boolean dragEnabled = true;
    /**
     * View-local press point, used only to decide whether to intercept.
     */
    private float downX = 0;
    private float downY = 0;
    private boolean intercepted = false;

    public ScaleViewPager(Context context) {
        super(context);
    }

    public ScaleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any exception thrown during dispatch is printed and the event is reported as handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only single-finger events are examined here; multi-touch goes straight to the pager.
        if(ev.getPointerCount()==1) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
                downY = ev.getY();
            }
            else {
                // Interception starts once horizontal drift stays under 150 px and downward travel
                // exceeds 50 px: a press at (300,400) moving to (350,470) qualifies. The flag
                // stays set until ACTION_UP clears it.
                if (Math.abs(ev.getX() - downX) < 150 && (ev.getY() - downY > 50) && childScaleEnabled)
                    intercepted = true;
            }

            if (intercepted)
                return true;
            // While scrollState is 0, events are also fed to onTouchEvent so the press point and
            // velocity are recorded before any interception.
            if (childScaleEnabled && scrollState == 0)
                onTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches are ignored while the page springs back or after it has closed.
        if (dragState == 2 || dragState == 3){
            return false;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = ev.getRawX();
                downRawY = ev.getRawY();
                addIntoVelocity(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                addIntoVelocity(ev);
                int dragOffSet = (int) (ev.getRawY() - downRawY);
                int xDragOffset = (int) (ev.getRawX() - downRawX);
                // More than 150 px of sideways travel marks the gesture as a page swipe and blocks
                // a drag from starting for the rest of it.
                if(Math.abs(xDragOffset) > 150)
                    horizontalMoved = true;
                // A drag starts only after more than 50 px of downward travel; once dragging,
                // every move is applied.
                if (dragOffSet <= 50 && dragState != 1)
                    break;

                // Dragging is applied only when scrollState is not 1.
                if (scrollState != 1) {
                    if ((dragOffSet > 50 && !horizontalMoved) || dragState == 1) {
                        applyDragOffset(ev.getRawX(), ev.getRawY());
                        return true;
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                intercepted = false;
                horizontalMoved = false;
                // 继续按 ACTION_CANCEL 处理
            case MotionEvent.ACTION_CANCEL:
                if (dragState != 1)
                    break;

                // With screenHeight 2000, a release more than 500 px below the press point closes
                // the page even at low speed.
                float currentX = ev.getRawX();
                float currentY = ev.getRawY();
                // 速度够快或下拉超过四分之一高度时关闭
                if (getVelocity() >= 1500 || (Math.abs(currentY - downRawY) > screenHeight / 4.0F)) {
                    dragState = 3;
                    if (dragListener != null) {
                        dragListener.stateChange(dragState);
                    }
                    if (closeListener != null) {
                        closeListener.onPictureClose(currentShowView);
                    }

                    break;
                }
                // Otherwise the page animates back to the press point.
                animateBack(currentX, currentY);
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Animates from the release point back to the press point in a straight line over 300 ms. The
     * y value is animated and x follows in proportion: with a press at (100,200) and a release at
     * (160,500), at y = 350 x becomes 150/300·60 + 100 = 130. If y did not change, x drives
     * instead; if neither changed, the state returns to idle and onPictureRelease is called.
     */
    private void animateBack(final float x, final float y) {
        dragState = 2;
        if (dragListener != null) {
            dragListener.stateChange(dragState);
        }

        if (y != downRawY) {
            ValueAnimator ya = ValueAnimator.ofFloat(y, downRawY);
            ya.setDuration(300);
            ya.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    float dragOffset = ((value - downRawY) / (y - downRawY)) * (x - downRawX) + downRawX;
                    applyDragOffset(dragOffset, value);
                    // The last frame, at full animated fraction, resets the state to idle.
                    if (animation.getAnimatedFraction() >= 1f) {
                        downRawY = 0;
                        downRawX = 0;
                        dragState = 0;
                        if (dragListener != null) {
                            dragListener.stateChange(dragState);
                        }
                    }
                }
            });
            ya.start();
        } else if (x != downRawX) {
            // Same straight-line path, with x as the animated value because the vertical offset is
            // zero.
            ValueAnimator ya = ValueAnimator.ofFloat(x, downRawX);
            ya.setDuration(300);
            ya.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    float dragOffset = ((value - downRawX) / (x - downRawX)) * (y - downRawY) + downRawY;
                    applyDragOffset(value, dragOffset);
                    if (animation.getAnimatedFraction() >= 1f) {
                        downRawY = 0;
                        downRawX = 0;
                        dragState = 0;
                        if (dragListener != null) {
                            dragListener.stateChange(dragState);
                        }
                    }
                }
            });
            ya.start();
        } else {
            dragState = 0;
            if (dragListener != null) {
                dragListener.stateChange(dragState);
            }
            if (closeListener != null) {
                closeListener.onPictureRelease();
            }
        }
    }

    /**
     * The first call moves dragState to 1, but during the spring-back it stays at 2 so no drag can
     * restart mid-animation.
     */
    private void applyDragOffset(float rawX, float rawY) {
        if (currentShowView == null || !dragEnabled) {
            return;
        }
        if (dragState != 2) {
            dragState = 1;
            if (dragListener != null) {
                dragListener.stateChange(dragState);
            }
        }
        float xOffset = rawX - downRawX;
        float yOffset = rawY - downRawY;

        float alpha = 1f;
        float scale = 1f;
        // Only a downward offset shrinks and fades: with screenHeight 2000 and yOffset 500, scale
        // becomes 0.75 and alpha 0.5. An upward offset only moves the page.
        if (yOffset > 0) {
            scale = 1f - Math.abs(yOffset) / screenHeight;
            alpha = 1f - Math.abs(yOffset) / (screenHeight / 2.0F);
        }

        ViewHelper.setTranslationX(currentShowView, xOffset);
        ViewHelper.setTranslationY(currentShowView, yOffset);

        setupScale(scale);
        setupBackground(alpha);
    }

    /**
     * The scale is clamped to between 0.25 and 1.
     */
    private void setupScale(float scale) {
        scale = Math.max(scale, 0.25f);
        scale = Math.min(scale, 1f);

        ViewHelper.setScaleX(currentShowView, scale);
        ViewHelper.setScaleY(currentShowView, scale);
    }

    public void setChildScaleEnable(boolean enabled) {
        childScaleEnabled = enabled;
    }

    /**
     * When disabled, applyDragOffset returns before touching the state, so no drag can begin.
     */
    public void setDragEnabled(boolean enable) {
        if (dragEnabled == enable) {
            return;
        }
        dragEnabled = enable;
    }

    public interface OnDragStateChangeListener {
        void stateChange(int dragState);
    }

    public void setOnDragStateChangeListener(OnDragStateChangeListener dragListener) {
        this.dragListener = dragListener;
    }

}
