/*
 * Sets a VIP badge on an ImageView from a level string, in a small and a large size. Both methods
 * follow one rule: a null view is ignored, "1", "2" or "3" shows the matching drawable, and null
 * or any other value hides the view.
 */
package at.obvenor.Ufrend;

import android.view.View;
import android.widget.ImageView;

import at.obvenor.R;

/**
 * 工具类 - VIP 标识
 */
public class VipBadgeUtils {

    /**
     * 设置VIP小图标
     * @param iv  ImageView
     * @param vip String (1、2、3：VIP 等级; 其它：非VIP)
     */
    public static void setSmallVipIcon(ImageView iv, String vip) {
        if (iv == null) return;
        if (vip == null) {
            iv.setVisibility(View.GONE);
            return;
        }
        // The view is shown first and hidden again in the default branch, so only a known level
        // leaves it visible; "4" ends up GONE.
        iv.setVisibility(View.VISIBLE);
        switch (vip) {
            case "1":
                iv.setImageResource(R.drawable.icon_avatar_vip1_s);
                break;
            case "2":
                iv.setImageResource(R.drawable.icon_avatar_vip2_s);
                break;
            case "3":
                iv.setImageResource(R.drawable.icon_avatar_vip3_s);
                break;
            default:
                iv.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 设置VIP大图标
     * @param iv  ImageView
     * @param vip String (1、2、3：VIP 等级; 其它：非VIP)
     */
    public static void setLargeVipIcon(ImageView iv, String vip) {
        if (iv == null) return;
        if (vip == null) {
            iv.setVisibility(View.GONE);
            return;
        }
        // Same mapping as setSmallVipIcon, but with the large drawables.
        iv.setVisibility(View.VISIBLE);
        switch (vip) {
            case "1":
                iv.setImageResource(R.drawable.icon_avatar_vip1_l);
                break;
            case "2":
                iv.setImageResource(R.drawable.icon_avatar_vip2_l);
                break;
            case "3":
                iv.setImageResource(R.drawable.icon_avatar_vip3_l);
                break;
            default:
                iv.setVisibility(View.GONE);
                break;
        }
    }
}
