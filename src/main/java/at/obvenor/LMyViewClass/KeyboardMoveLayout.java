/*
 * A LinearLayout that infers soft-keyboard visibility from its own resizes. After the first real
 * size change, a shrunk height reports visible to the listener and any other change reports
 * hidden.
 */
package at.obvenor.LMyViewClass;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class KeyboardMoveLayout extends LinearLayout {
    private OnSizeChangedListener listener;
    private boolean keyboardVisible = false;

    public KeyboardMoveLayout(Context context) {
        super(context);
    }

    public KeyboardMoveLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardMoveLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldw and oldh are 0 on the first sizing, so that change is not reported, and nothing is
        // tracked without a listener. A change that keeps the height, e.g. a width-only change,
        // reports false.
        if (listener!=null&&oldw!=0&&oldh!=0) {

            if (h<oldh) {
                keyboardVisible = true;
            }
            else {
                keyboardVisible = false;
            }
            listener.onKeyboardVisibilityChanged(keyboardVisible);
        }
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        this.listener = listener;
    }

    public interface OnSizeChangedListener {
        void onKeyboardVisibilityChanged(boolean isKeyboardVisible);
    }
}
