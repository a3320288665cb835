/*
 * A horizontal row that slides sideways to reveal a menu: the first child fills the row's width
 * and the second is laid out just beyond the right edge. Dragging scrolls the row by the finger's
 * movement. Releasing starts a Scroller animation that computeScroll applies frame by frame.
 */
package at.obvenor.LMyViewClass;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class SlideItemView extends LinearLayout {
    private View contentView;
    private View menuView;
    private Scroller scroller;
    int downX;
    int lastX;
    private int screenWidth = 0;

    public SlideItemView(Context context) {
        super(context);
        downX = lastX = 0;
        setOrientation(HORIZONTAL);
        DisplayMetrics dm = new DisplayMetrics();
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        scroller = new Scroller(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The first child is the content and the second the menu; either is null when missing.
        contentView = getChildAt(0);
        menuView = getChildAt(1);
        if (contentView != null)
            contentView.layout(0, 0, getMeasuredWidth(), contentView.getMeasuredHeight());
        if (menuView != null)
            menuView.layout(getMeasuredWidth(), 0, getMeasuredWidth()+menuView.getMeasuredWidth(), contentView.getMeasuredHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            downX = (int) event.getRawX();
            lastX = downX;
        }else if (event.getAction() == MotionEvent.ACTION_MOVE){
            // Uses raw screen x. Moving the finger 20 px left gives scrollBy(20), which shifts the
            // content left and exposes 20 px more of the menu.
            int dX = (int) event.getRawX();
            scrollBy(lastX - dX, 0);
            lastX = dX;
        }else if (event.getAction() == MotionEvent.ACTION_UP){
            // The animation runs from scroll x 0 to 300 px over the Scroller's default duration,
            // whatever position the drag left behind.
            scroller.startScroll(0,0,300,0);
            invalidate();
        }
        // Claims the gesture even on a non-clickable row, so the move and up events still arrive.
        super.onTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        // While the animation runs, each draw moves to the current position and invalidates again
        // to get the next frame.
        if (scroller.computeScrollOffset()){
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }
}
