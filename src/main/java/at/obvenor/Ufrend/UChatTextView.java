/*
 * Chat bubble text view whose background depends on its tag, "mee" or "friend", and on a selected
 * flag. With the flag set it uses the red or white selected image. Otherwise it uses the matching
 * selector drawable. The background is chosen again in each onDraw, just before the text is drawn,
 * so changing the flag with setIsShowScreen takes effect on the next frame.
 */
package at.obvenor.Ufrend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import at.obvenor.R;

public class UChatTextView extends AppCompatTextView {
      private boolean isShowScreen = false;

      public UChatTextView(Context context) {
            super(context);
      }
      public UChatTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
      }
      public UChatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
      }

      public void setIsShowScreen(boolean isShowScreen) {
            this.isShowScreen = isShowScreen;
            // invalidate makes onDraw run again, and that is where the new background is picked.
            invalidate();
      }

      @Override
      public boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getAction()) {
                  case MotionEvent.ACTION_DOWN:
                        break;
                  case MotionEvent.ACTION_CANCEL:
                        break;
                  case MotionEvent.ACTION_UP:
                        break;
            }
            return super.onTouchEvent(ev);
      }

      @Override
      public boolean performClick() {
            return super.performClick();
      }

      @Override
      protected void onDraw(Canvas canvas) {
            if (isShowScreen) {
                  // The tag must be set, because toString is called on it. A tag other than "mee"
                  // or "friend" leaves the current background unchanged.
                  if (getTag().toString().equals("mee")) {
                        setBackground(getResources().getDrawable(R.drawable.pic_chat_red_selected));
                  }
                  else if (getTag().toString().equals("friend")) {
                        setBackground(getResources().getDrawable(R.drawable.pic_chat_white_selected));
                  }
            }
            else {
                  if (getTag().toString().equals("mee"))
                  setBackground(getResources().getDrawable(R.drawable.u_chat_mee_selector));
                  else if (getTag().toString().equals("friend"))
                        setBackground(getResources().getDrawable(R.drawable.u_chat_friend_selector));
            }
            super.onDraw(canvas);
      }

      @Override
      public void setBackground(Drawable background) {
            super.setBackground(background);
      }
}
