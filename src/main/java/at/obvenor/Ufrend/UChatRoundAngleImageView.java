/*
 * Rounded chat image view with two extra behaviours. It can cover itself with the bg_chat colour
 * as a highlight. It also turns each bitmap it is given into a pair of normal and pressed
 * drawables. setIsShowScreen stores the flag and triggers a redraw. After the parent draws, onDraw
 * fills the whole canvas with that colour whenever the flag is set.
 */
package at.obvenor.Ufrend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import at.obvenor.R;
import at.obvenor.LMyViewClass.RoundAngleImageView;

public class UChatRoundAngleImageView extends RoundAngleImageView {
      private boolean isShowScreen = false;
      public UChatRoundAngleImageView(Context context) {
            super(context);
      }
      public UChatRoundAngleImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
      }
      public UChatRoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
      }

      @Override
      protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (isShowScreen) {
                  canvas.drawColor(getResources().getColor(R.color.bg_chat));
            }
      }

      public void setIsShowScreen(boolean isShowScreen) {
            this.isShowScreen = isShowScreen;
            // Either change of the flag forces a redraw.
            invalidate();
      }

      /**
       * Calls setIsShowScreen only when the value actually changes, which avoids redundant
       * redraws.
       */
      public void setShowMenu(boolean flag) {
            if (this.isShowScreen != flag) {
                  setIsShowScreen(flag);
            }
      }

      @Override
      public void setImageBitmap(Bitmap bm) {
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bm);
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            // Non-opaque images keep their alpha in ARGB_8888. Opaque images use the smaller
            // RGB_565 format.
            Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                    : Bitmap.Config.RGB_565;
            Bitmap bitmap = Bitmap.createBitmap(width, height, config);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            // The copy gets the source pixels and then a bg_chat wash over them.
            // UiTool.createPressedDrawable receives the untouched drawable first and the tinted
            // copy second.
            canvas.drawBitmap(bm, 0, 0, null);
            canvas.drawColor(getResources().getColor(R.color.bg_chat));

            super.setImageDrawable(UiTool.createPressedDrawable(drawable, new BitmapDrawable(getResources(),
                    bitmap)));
      }
}
