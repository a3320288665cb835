/*
 * A ListView that multiplies the static minItemSize by the screen density each time an instance is
 * constructed.
 */
package at.obvenor.LMyViewClass;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class LFlexibleListView extends ListView {

    /**
     * Static, so the value is shared by all instances and scaled again by every constructor call;
     * density 2 turns 100 into 200 after one view and 400 after two.
     */
    private static int minItemSize = 100;
    private Context context;

    public LFlexibleListView(Context context) {
        super(context);
        this.context = context;
        // make item size respond to resolution
        scaleSize();
    }

    public LFlexibleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        scaleSize();
    }

    public LFlexibleListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        scaleSize();
    }

    private void scaleSize() {
        float scale = context.getResources().getDisplayMetrics().density;
        minItemSize = (int) (scale * minItemSize);
    }

}
