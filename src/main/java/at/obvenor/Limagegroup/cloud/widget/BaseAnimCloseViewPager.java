package at.obvenor.Limagegroup.cloud.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager whose shown page can be dragged away to close the viewer (see ScaleViewPager, which does
 * the dragging). It keeps the page being shown, the pager's scroll state, the drag velocity and
 * the listener told when a drag closes the page or lets it go.
 */
public class BaseAnimCloseViewPager extends ViewPager {

    /** The pager's scroll state: 0 idle, 1 dragging, 2 settling. */
    protected int scrollState = 0;
    protected View currentShowView;
    protected OnAnimCloseListener closeListener;
    protected int screenHeight;
    private VelocityTracker velocityTracker;

    public BaseAnimCloseViewPager(Context context) {
        this(context, null);
    }

    public BaseAnimCloseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
            }
        });
    }

    public void setCurrentShowView(View view) {
        currentShowView = view;
    }

    public void setiAnimClose(OnAnimCloseListener listener) {
        closeListener = listener;
    }

    protected void addIntoVelocity(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && velocityTracker != null) {
            velocityTracker.clear();
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    /** Downward speed of the drag in pixels per second. */
    protected float getVelocity() {
        if (velocityTracker == null) {
            return 0;
        }
        velocityTracker.computeCurrentVelocity(1000);
        return velocityTracker.getYVelocity();
    }

    /** Dims the black background behind the page: 1 opaque, 0 transparent. */
    protected void setupBackground(float alpha) {
        float a = Math.max(0f, Math.min(1f, alpha));
        setBackgroundColor(Color.argb((int) (a * 255), 0, 0, 0));
    }

    @Override
    protected void onDetachedFromWindow() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        super.onDetachedFromWindow();
    }

    public interface OnAnimCloseListener {
        /** The page was dragged far or fast enough: close the viewer with view's animation. */
        void onPictureClose(View view);

        /** The page was let go where it was pressed. */
        void onPictureRelease();
    }
}
