/*
 * Attaches animations loaded from resources to a layout. setAnimation only attaches them without
 * starting, so they play the next time the layout is drawn.
 */
package at.obvenor.LCustomClass;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import at.obvenor.R;

/**
 * @Description: 布局 动画
 */

public class LayoutAnimator {
    /**
     * Each call loads a fresh Animation instance, so layouts never share one.
     */
    public static void animateLinearLayout(Context context, LinearLayout layout) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.a_ini_fadein);
        layout.setAnimation(animation);
    }

    public static void animateRelativeLayout(Context context, RelativeLayout layout) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.a_slide_refresh_button);
        layout.setAnimation(animation);
    }
}
