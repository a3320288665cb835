/*
 * A ListView with the three standard constructors that passes touch handling straight to ListView;
 * its touch-start and slide-distance fields start at zero.
 */
package at.obvenor.LMyViewClass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class LSlideListView extends ListView {



    public LSlideListView(Context context) {
        super(context);
    }

    public LSlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LSlideListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    int touchStartX=0,touchStartY=0;
    int slideDistance=0;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Passes each touch event to ListView unchanged.
        return super.onTouchEvent(ev);
    }
}
