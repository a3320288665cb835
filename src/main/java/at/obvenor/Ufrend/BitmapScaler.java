package at.obvenor.Ufrend;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;

import at.obvenor.display.DensityUtil;

/**
 * Scale bitmap by size
 */
class BitmapScaler {

    /**
     * Scale the size of bitmap to the size of chat avatar
     * @return scaled bitmap
     * @param bitmap
     * @param context
     */
    static Bitmap scaleToAvatarSize(Context context, Bitmap bitmap) {
        //聊天小头像的尺寸
        int screenAvatarSizePx  = DensityUtil.dpToPx(context, 70.0F);
        if (bitmap != null) {
            //如果将聊天图片缩放至和小头像一样的宽度，那它会有多高
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            if (bitmapWidth > bitmapHeight) {
                bitmapWidth = bitmapWidth * screenAvatarSizePx / bitmapHeight;
                bitmapHeight = screenAvatarSizePx ;
            } else if (bitmapWidth == bitmapHeight) {
                //将1080的原图片缩放手机屏幕的分辨率上,聊天的大小
                bitmapWidth = screenAvatarSizePx  * 1440 / 1080;
                bitmapHeight = bitmapHeight * bitmapWidth / bitmap.getWidth();
            } else {
                bitmapHeight = bitmapHeight * screenAvatarSizePx  / bitmapWidth;
                bitmapWidth = screenAvatarSizePx ;
            }
            return Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight,false);
        }
        return bitmap;
    }

    /**
     * Scale the bitmap down to 70dp when it is wider than that
     * @return scaled bitmap
     * @param bitmap bitmap
     */
    static Bitmap scaleDownToDpSize(Context context, Bitmap bitmap) {
        context = context.getApplicationContext();
        if(bitmap != null){
            int original_w = bitmap.getWidth();
            int new_w  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, context.getResources().getDisplayMetrics());
            int new_h  = Math.max(1, bitmap.getHeight() * new_w / Math.max(1, original_w));
            //如果分辨率过大，则缩小到所能显示的尺寸
            if(original_w > new_w){
                return Bitmap.createScaledBitmap(bitmap,new_w,new_h,false);
            }
        }
        return bitmap;
    }
}
