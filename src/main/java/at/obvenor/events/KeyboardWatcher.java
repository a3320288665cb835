/*
 * Detects the soft keyboard on every global layout of the activity's decor view by comparing the
 * visible window frame with the screen height. It tells the listener only when the shown state
 * changes. The layout listener is registered in the constructor, so the activity must already have
 * a window by then.
 */
package at.obvenor.events;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewTreeObserver;

import at.obvenor.Ufrend.UiTool;

import java.lang.ref.WeakReference;

public class KeyboardWatcher {
    private Activity activity;
    private boolean keyboardShown;
    private KeyboardListener listener;

    public KeyboardWatcher(Activity activity) {
        this.activity = new WeakReference<>(activity).get();
        registerLayoutListener();
    }

    public void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    private void registerLayoutListener() {
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int screenHeight = UiTool.screenHeight(activity.getApplicationContext());
                int diff = screenHeight - (r.bottom - r.top);
                // Example: a screen height of 1920 and a visible frame 1100 tall give diff 820,
                // which is above 640, so the keyboard counts as shown.
                boolean isShown = diff > screenHeight / 3;
                // Changes seen before a listener is set still update keyboardShown, so a listener
                // added later hears only later transitions.
                if (keyboardShown && !isShown) {
                    keyboardShown = false;
                    if (null != listener) {
                        listener.onKeyboardHidden();
                    }
                } else if (!keyboardShown && isShown) {
                    keyboardShown = true;
                    if (null != listener) {
                        listener.onKeyboardShown();
                    }
                }
                keyboardShown = isShown;
            }
        };

        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }
}
