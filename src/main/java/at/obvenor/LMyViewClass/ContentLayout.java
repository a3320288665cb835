/*
 * A LinearLayout that, while isRight is true, intercepts every touch gesture from its children and
 * records the x coordinate of each ACTION_DOWN in position; otherwise its children receive touches
 * normally.
 */
package at.obvenor.LMyViewClass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ContentLayout extends LinearLayout {

    public float getPosition() {
        return position;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    private float position;

    public boolean isRight() {
        return isRight;
    }

    public void setRight(boolean right) {
        isRight = right;
    }

    private boolean isRight=false;

    public ContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentLayout(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true hands the rest of the gesture to this layout's own onTouchEvent; the down
        // x is saved first so callers can read where the press began.
        if (isRight()){
            if (ev.getAction() == MotionEvent.ACTION_DOWN){
                setPosition(ev.getX());
            }
            return true;
        }
        return false;
    }

}
