package at.obvenor.LMyViewClass;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the picture viewers (LImageShowActivity, LCreateGroupImageShowActivity), declared
 * in their layouts; they use it as a plain ViewPager.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
