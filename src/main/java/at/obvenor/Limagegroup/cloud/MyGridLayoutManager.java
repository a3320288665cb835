/*
 * Grid layout manager whose vertical scrolling can be switched off at runtime and whose layout
 * pass catches exceptions.
 */
package at.obvenor.Limagegroup.cloud;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Android 禁止RecyclerView滚动
 */
public class MyGridLayoutManager extends GridLayoutManager
{
    private boolean scrollEnabled = true;

    public MyGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    @Override
    public boolean canScrollVertically()
    {
        // Scrolling is allowed only while the flag is set and the base manager scrolls vertically;
        // setScrollEnabled takes effect at the next scroll check.
        return scrollEnabled && super.canScrollVertically();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        // layout errors are logged and ignored
        try
        {
            // If the base layout throws, the children stay as far as it got and no caller sees the
            // exception.
            super.onLayoutChildren(recycler, state);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setScrollEnabled(boolean flag)
    {
        this.scrollEnabled = flag;
    }
}
