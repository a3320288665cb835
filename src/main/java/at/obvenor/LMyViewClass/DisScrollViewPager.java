/*
 * A ViewPager whose swiping can be switched off: with scrollEnabled false it neither intercepts
 * child touches nor pages, yet still consumes touches that reach it.
 */
package at.obvenor.LMyViewClass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * DisScrollViewPager.java
 * 可以设置不能滑动的ViewPager
 */
public class DisScrollViewPager extends ViewPager {

    private boolean scrollEnabled = true;

    /**
     * Despite the name, passing true enables paging and false disables it.
     */
    public void setScrollDisable(boolean enable) {
        this.scrollEnabled = enable;
    }

    public DisScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            return super.onTouchEvent(ev);
        }
        // Returning true consumes the event, so it does not fall through to views behind the
        // pager.
        return true;
    }
}
