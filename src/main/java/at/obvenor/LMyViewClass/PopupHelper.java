/*
 * Opens a focusable popup containing subView that outside touches can dismiss, positions it above
 * parent and horizontally centered on it, and returns it so the caller can close it. The row
 * count, 1, 2 or 3, comes from the flag and strings and only feeds the size estimate.
 */
package at.obvenor.LMyViewClass;

import at.obvenor.R;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import at.obvenor.display.DensityUtil;
import at.obvenor.util.ImageUtils;

//根据选项数量计算弹出框的显示位置
public class PopupHelper{
    public static PopupWindow show(Context context,View parent,View subView,String kind_in,String action,String subject,boolean isNull){
        int height=0;
        PopupWindow popupWindow = new PopupWindow(subView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(context.getDrawable(R.color.side_bar_normal_bg));
        if (isNull){
            height = 1;
        }else {
            // subject and action must be non-null here; an equal subject and kind_in, or a
            // differing action and kind_in, give 2 rows, otherwise 3.
            if (subject.equals(kind_in) || !action.equals(kind_in)){
                height=2;
            }else {
                height=3;
            }
        }
        float density = ImageUtils.getDensity(context);
        // Size estimate per row: if toPx returns 42 at density 3, two rows give 42×2×2 + 20×2×3 =
        // 288 px.
        int popupHeight= (int) (DensityUtil.toPx(context, 14) * height * 2.0F + 20 * height*density);
        int paddingTop = (int) (42 * density);
        int paddingBottom = (int) (10 * density);
        int heightOffset=parent.getHeight()+paddingTop-paddingBottom;
        int widthOffset=parent.getWidth()/2-popupHeight/2;
        parent.getLocationInWindow(new int[2]);
        // showAsDropDown places the top at parent's bottom plus the y offset, so −(height + 32 dp)
        // lifts it to 32 dp above parent's top; the x offset centers a popup that is popupHeight
        // wide.
        popupWindow.showAsDropDown(parent,widthOffset,-heightOffset);
        return popupWindow;
    }
}
