/*
 * Lets the user pick an integer filter value by dragging a pointer around a dial, and returns it
 * to the caller. initViews turns the "connectFilter" extra into a pointer angle, and
 * dispatchTouchEvent applies the reverse angle-to-value rule while the finger moves. A press
 * stores the touch point and the dial center, each move measures the angle swept from that point,
 * and release adds it to rotation. onClickSure sends the value back under the same key.
 */
package at.obvenor.lconnectcode;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.obvenor.LCustomClass.DebugLog;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.util.ImageUtils;

public class LConnectFilterActivity extends UBaseActivity {
    private RelativeLayout adjustLayout;
    private ImageView adjustImage;
    private TextView filterText;
    private int rotation = -45;//指针旋转角度,初始为-45（刻度0），逆时针方向减小，顺时针方向增加
    private String filterValue = "";//当前筛选值
    private float density = 0;//屏幕密度

    //判断圆圈上的点击
    private float touchDownX = 0;
    private float touchDownY = 0;
    /**
     * Dial center in window pixels, recomputed on each press as the layout's top-left corner plus
     * 150 dp on both axes; density converts dp to pixels.
     */
    private float centerX = 0;
    private float centerY = 0;
    int rotationDelta = 0;//旋转角度变化

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_date);
        initParams();
        initViews();
    }

    /**
     * 初始化参数
     */
    private void initParams() {
        // Null when the extra is absent; initViews then treats it like an empty value and uses
        // "0".
        filterValue = getIntent().getStringExtra("connectFilter");
        density = ImageUtils.getDensity(this);
    }

    /**
     * 初始化控件并根据当前筛选值设置指针位置
     */
    private void initViews() {
        adjustLayout = findViewById(R.id.adjust_rl);
        adjustImage = findViewById(R.id.adjust_iv);
        filterText = findViewById(R.id.current_filter_tv);
        if (TextUtils.isEmpty(filterValue)) {
            filterValue = "0";
        }
        // Throws NumberFormatException if the extra is not an integer. For example, 20 gives
        // rotation 15, and 100 gives (100-120)*3-45 = -105. Exactly 60 takes the first branch,
        // giving 135.
        int filterInt = Integer.valueOf(filterValue);
        if (filterInt <= 60) {
            rotation = filterInt * 3 - 45;
        } else if (filterInt > 60) {
            rotation = (filterInt - 120) * 3 - 45;
        }
        adjustImage.setRotation(rotation);
        if (filterInt == 0) {
            filterText.setText(getString(R.string.connect_current_date) + getString(R.string.connect_no_matter));
        } else {
            filterText.setText(getString(R.string.connect_current_date) + filterValue);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = ev.getX();
                touchDownY = ev.getY();
                rotationDelta = 0;
                float layoutX = adjustLayout.getX();
                float layoutY = adjustLayout.getY();
                centerX = layoutX + 150 * density;
                centerY = layoutY + 150 * density;
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = ev.getX();
                float moveY = ev.getY();

                //按下点与当前点相对圆心的角度差
                float k1 = (touchDownY - centerY) / (touchDownX - centerX);
                // atan only returns -90 to 90 degrees, so the quadrant is lost here and restored
                // below. A zero x offset gives an infinite slope, which atan maps to plus or minus
                // 90 instead of throwing.
                float k2 = (moveY - centerY) / (moveX - centerX);
                double tan1 = Math.atan(k1) * 180 / Math.PI;
                double tan2 = Math.atan(k2) * 180 / Math.PI;
                // This is the move angle minus the press angle; screen y grows downward, so a
                // positive result is clockwise, as in setRotation. Example: with the center at
                // (0,0), a press at (100,0) is 0 degrees and a move to (100,100) is 45, so the
                // delta is 45.
                rotationDelta = -(int) (tan1 - tan2);//跟坐标系有关
                // Crossing the vertical line through the center shifts atan by half a turn.
                // Example: a press at (-100,0) and a move to (100,0) are both 0 degrees, so the
                // delta becomes 180.
                if (touchDownX < centerX && moveX > centerX) {
                    rotationDelta += 180;
                } else if (touchDownX > centerX && moveX < centerX) {
                    rotationDelta -= 180;
                }
                // rotation is fixed during the drag, so each move replaces the previous delta
                // instead of adding to it.
                adjustImage.setRotation(rotation + rotationDelta);
                DebugLog.logError("degree", String.valueOf(rotation + rotationDelta + 45));
                // Adding 45 makes scale 0 the zero angle. Java's % keeps the sign, giving -359 to
                // 359, which is then folded into -180 to 180.
                int filterValueInt = (rotation + rotationDelta + 45) % 360;//指针大于180或者小于-180会恢复到另一边位置
                if (filterValueInt > 180) {
                    filterValueInt -= 360;
                } else if (filterValueInt < -180) {
                    filterValueInt += 360;
                }
                // Positive angles give angle/3 and negative ones give angle/3+120, with the cast
                // truncating toward zero: 77 gives 25, and -31 gives 109. Angles of exactly 0 or
                // ±180 leave filterValue and the text unchanged.
                if (filterValueInt > 0 && filterValueInt < 180) {
                    filterValue = String.valueOf((int) (filterValueInt / 3f));
                    filterText.setText(getString(R.string.connect_current_date) + filterValue);
                } else if (filterValueInt < 0 && filterValueInt > -180) {
                    filterValue = String.valueOf((int) (filterValueInt / 3f + 120));
                    filterText.setText(getString(R.string.connect_current_date) + filterValue);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Commits the gesture; over several drags rotation can pass a full turn, which the
                // modulo absorbs.
                rotation += rotationDelta;
                break;
        }
        // Always passed on, so child views still get touches; the dial follows touches anywhere in
        // the window.
        return super.dispatchTouchEvent(ev);
    }

    /*-----------------------------------------以下为点击事件--------------------------------------*/

    /**
     * 退出事件
     */
    public void onClickExit(View view) {
        onBackPressed();
    }

    /**
     * 确认事件
     */
    public void onClickSure(View view) {
        // "0" means no filter and goes back as an empty string, the form that initViews turns into
        // "0".
        if (filterValue.equals("0")) {
            filterValue = "";
        }
        Intent intent = new Intent();
        intent.putExtra("connectFilter", filterValue);
        setResult(RESULT_OK, intent);
        finish();
    }
}
