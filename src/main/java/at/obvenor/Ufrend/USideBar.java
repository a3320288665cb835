/*
 * Draws a vertical index bar of letters and reports which one the finger is over. A touch is
 * mapped to an index in letters. When that index changes, the listener gets the letter, the
 * optional overlay TextView shows it, and the bar redraws with that letter in bold. Lifting or
 * cancelling the touch calls resetState, which clears the selection and hides the overlay.
 */
package at.obvenor.Ufrend;

import at.obvenor.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class USideBar extends View
{

    private OnTouchingLetterChangedListener listener;

    /**
     * Twenty-nine entries: two symbols, A to Z, and "#". Drawing and touch mapping both divide the
     * view height by this count.
     */
    public static String[] letters = new String[]
    {

            "↑","☆","A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N"

            , "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"
    };


    /**
     * -1 means no letter is selected, so none is drawn bold.
     */
    private int selectedIndex=-1;

    private Paint paint=new Paint();

    private TextView textView;

    public interface OnTouchingLetterChangedListener
    {
        public void onTouchingLetterChanged(String s);
    }

    public void setOnTouchingLetterChangedListener( OnTouchingLetterChangedListener listener)
    {
        this.listener = listener;
    }

    public USideBar(Context context)
    {
        super(context);
    }
    public USideBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    public USideBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setTextView(TextView view)
    {
        textView=view;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        //获取所占用的高度
        int height = getHeight();
        //获取所占的宽度
        int width = getWidth();

        //减去半个字母的高度
        float totalHeight=height*1f;
        // Half a row is removed from the total height before dividing. For example, a 580 px view
        // with 29 letters gives 580 - 10 = 570 px, so each row is about 19.66 px and letter i's
        // baseline sits at 19.66 * (i + 1).
        float effectiveHeight=totalHeight-totalHeight/letters.length/2;

        float singleHeight = effectiveHeight / letters.length;

        //画letters
        for (int i = 0; i < letters.length; i++)
        {
            paint.setColor(getResources().getColor(R.color.side_bar_letter_color));

            paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

            // 抗锯齿
            paint.setAntiAlias(true);
            // The text size comes from textView when one is set; otherwise the paint's default
            // size is used.
            if (textView != null)
            {
                paint.setTextSize(textView.getTextSize()/2.9f);
            }

            //选中的字母加粗
            if(i==selectedIndex)
            {
                paint.setFakeBoldText(true);
            }

            //计算字母的绘制点
            float xPos = width / 2 - paint.measureText(letters[i]) / 2;
            float yPos = singleHeight * i + singleHeight;

            //画字母
            canvas.drawText(letters[i], xPos, yPos, paint);
            // reset clears the bold flag and text size after each letter, which is why color,
            // typeface, antialiasing and size are set again on every pass.
            paint.reset();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        //y轴坐标
        float y = event.getY();

        //计算手指所在位置对应的字母下标
        final int letterIndex = (int) (y / getHeight() * letters.length);

        //获取手势动作
        final int action = event.getAction();

        // letterIndex uses the full height, not the drawn row height: on a 580 px view, y = 290
        // gives (int)(0.5 * 29) = 14, which is "M". A y at or past the bottom gives 29 or more and
        // fails the range check. A small negative y truncates toward zero and selects the first
        // entry.
        int oldChoose=selectedIndex;

        //获取外部接口
        final OnTouchingLetterChangedListener listener = this.listener;

        switch (action)
        {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                // 重置各种属性
                resetState();
                break;
            }
            // Every other action, including down and move, tints the background. The listener and
            // the overlay update only when the index changes and lies within 0 to 28.
            default:
            {
                   //点击的地方设置sidebar背景
                    setBackgroundResource(R.color.side_bar_touched_bg);
                    //下标变化且在范围内时才更新
                    if (oldChoose!=letterIndex&&letterIndex>=0&&letterIndex<letters.length)
                    {
                        if ( listener!=null)
                        {
                            listener.onTouchingLetterChanged(letters[letterIndex]);
                        }
                        if ( textView != null)
                        {
                            String str=letters[letterIndex];

                             textView.setText(str);

                             textView.setVisibility(View.VISIBLE);

                             //让↑和☆上移距离一个textSize的1/10
                            if(str.equals("↑")||str.equals("☆"))
                            {
                                // The two symbols get bottom padding of one tenth of the overlay's
                                // text size to lift them; other letters drop the padding and are
                                // centered.
                                float textSize = textView.getTextSize()/10;
                                textView.setPadding(0, 0, 0,(int)textSize);
                            }
                            else
                            {
                                textView.setPadding(0, 0, 0,0);
                                textView.setGravity(Gravity.CENTER);
                            }
                        }
                        selectedIndex=letterIndex;

                        invalidate();
                    }
            }
        }
        // Returning true consumes every event, so the bar keeps receiving the move and up events
        // of the gesture.
        return true;
    }

     /**
      * 重置各种属性
      */
     public void resetState()
     {
         // invalidate only schedules a redraw, so setting selectedIndex to -1 afterwards still
         // takes effect in the next draw.
         invalidate();

         setBackgroundResource(R.color.side_bar_normal_bg);

         selectedIndex= -1;

         if ( textView != null)
         {
             textView.setVisibility(View.INVISIBLE);

         }
     }
}
