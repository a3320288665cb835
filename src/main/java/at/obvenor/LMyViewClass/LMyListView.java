/*
 * A ListView that reports two events to outside code. After each layout pass it calls the optional
 * LayoutCallback with itself. On each scroll offset change it forwards the offsets to an
 * LMyScrollView.ScrollListener, so one listener type serves both this list and LMyScrollView.
 * Measure passes are logged at error level under the MyListView tag.
 */
package at.obvenor.LMyViewClass;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;

public class LMyListView extends ListView {
    private  LayoutCallback callback;
    private LMyScrollView.ScrollListener scrollListener;

    public LMyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.e("MyListView","onMeasure");

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
    int bottomOffset=0;
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The callback runs after super.onLayout, so child positions are final when it reads them.
        super.onLayout(changed, l, t,r, b);
          if (callback!=null)
              callback.onLayoutFinished(this);
    }
    /**
     * 当ListView的布局有改变时，回调接口，
     */
    public interface LayoutCallback{
        public void onLayoutFinished(LMyListView listView);
    }
    public void setCallback(LayoutCallback callback) {
        this.callback = callback;
    }
    /**
     * 滚动时的回调函数
     */
    public void setScrollViewListener(LMyScrollView.ScrollListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The listener is optional; without one, scroll changes are only handled by ListView
        // itself.
        if (scrollListener != null) {
            scrollListener.onScrollChanged2(l, t, oldl, oldt);
        }
    }
}
