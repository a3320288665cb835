package at.obvenor.display;

import android.content.Context;

/**
 * Density-independent pixels to screen pixels, rounded to the nearest pixel. The callers use
 * several names for the one conversion.
 */
public class DensityUtil {
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int toPx(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int toPixels(Context context, float dp) {
        return dp2px(context, dp);
    }
}
