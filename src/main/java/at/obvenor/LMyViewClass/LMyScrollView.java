/*
 * A ScrollView that forwards each scroll offset change to an optional ScrollListener; LMyListView
 * reuses the same interface.
 */
package at.obvenor.LMyViewClass;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class LMyScrollView extends ScrollView{
    /**
     实时监听ScrollView 的滚动状态
     */
    public interface ScrollListener{
        /**
         * l and t are the new horizontal and vertical scroll offsets, and oldl and oldt the
         * previous ones.
         */
        void onScrollChanged2(int l, int t, int oldl, int oldt);
    }
    private ScrollListener scrollListener;
    public LMyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void setScrollViewListener(ScrollListener parentScrollViewListener) {
        this.scrollListener = parentScrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // super runs first, so the view's own scroll handling is finished before the listener is
        // told.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged2(l, t, oldl, oldt);
        }
    }
}
