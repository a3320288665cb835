/*
 * Lets the user choose a start and end time, shows the current range and returns both as
 * "yyyy-MM-dd HH:mm:ss" strings. Callers launch it through start() and can render a returned pair
 * with formatTimeRange, which uses the same display rules. The start value 2000-01-01 00:00:00 and
 * the end value 3000-01-01 00:00:00 mark an open end; an empty field is turned into these values
 * before display or return. DateTimePicker callbacks go through TimeChangeListener, which stores
 * the chosen time and redraws the range. clickFinish then fills in the start when only an end is
 * set, checks the order and returns the pair.
 */
package at.obvenor.Limagegroup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.obvenor.LCustomClass.DateTimePicker;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LSelectTimeActivity extends UBaseActivity {
    /**
     * An empty string means no bound is chosen; showTimeRange and clickFinish replace it with the
     * fixed open-end value.
     */
    String startTime = "";
    String endTime = "";
    TextView startTimeView;
    TextView endTimeView;
    SimpleDateFormat dateFormat;
    DateTimePicker timePicker;
    private LinearLayout startTimeLayout, endTimeLayout, clearTimeLayout;

    /**
     * Launches this screen for a result; clickFinish returns the chosen pair as the "startTime"
     * and "endTime" extras.
     */
    public static void start(Activity activity, String startTime, String endTime, int requestCode) {
        Intent intent = new Intent(activity, LSelectTimeActivity.class);
        intent.putExtra("startTime", startTime);
        intent.putExtra("endTime", endTime);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Matches exact strings, giving four cases. Both open gives the permanent text; an open start
     * with end T gives the "before" text, a newline and T. A start S with an open end gives S, a
     * newline and the "later" text; otherwise it gives both times on two lines.
     */
    public static String formatTimeRange(Context context, String startTime, String endTime) {
        if (startTime.equals("2000-01-01 00:00:00") && endTime.equals("3000-01-01 00:00:00")) {
            return context.getString(R.string.creategroup_permanent);
        } else if (startTime.equals("2000-01-01 00:00:00") && !endTime.equals("3000-01-01 00:00:00")) {
            return context.getString(R.string.creategroup_before) + "\n" + endTime;
        } else if (!startTime.equals("2000-01-01 00:00:00") && endTime.equals("3000-01-01 00:00:00")) {
            return startTime + "\n" + context.getString(R.string.creategroup_later);
        } else {
            return startTime + "\n" + endTime;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lselect_time_activity);

        // findViews must bind the views before showTimeRange writes to them. setupListeners
        // runs last because it reads the times already normalised.
        findViews();
        readIntentExtras();
        setupListeners();
    }

    private void readIntentExtras() {
        // 获取传递的时间范围
        Intent intent = getIntent();
        startTime = intent.getStringExtra("startTime");
        endTime = intent.getStringExtra("endTime");
        showTimeRange();
    }

    /**
     * Rewrites empty fields to the open-end values in place, then chooses one of the same four
     * cases used by formatTimeRange for the two labels.
     */
    private void showTimeRange() {
        if (startTime.equals("")) {
            startTime = "2000-01-01 00:00:00";
        }
        if (endTime.equals("")) {
            endTime = "3000-01-01 00:00:00";
        }
        if (startTime.equals("2000-01-01 00:00:00") && endTime.equals("3000-01-01 00:00:00")) {
            startTimeView.setText("永久");
            endTimeView.setText("永久");
        } else if (startTime.equals("2000-01-01 00:00:00") && !endTime.equals("3000-01-01 00:00:00")) {
            startTimeView.setText(R.string.creategroup_before);
            endTimeView.setText(endTime);
        } else if (!startTime.equals("2000-01-01 00:00:00") && endTime.equals("3000-01-01 00:00:00")) {
            startTimeView.setText(startTime);
            endTimeView.setText(R.string.creategroup_later);

        } else {
            startTimeView.setText(startTime);
            endTimeView.setText(endTime);
        }
    }

    private void findViews() {
        startTimeLayout = (LinearLayout) findViewById(R.id.creategroup_startTime_select_line);
        endTimeLayout = (LinearLayout) findViewById(R.id.creategroup_endTime_select_line);
        clearTimeLayout = (LinearLayout) findViewById(R.id.recoveryTime_line);
        startTimeView = (TextView) findViewById(R.id.startTime_tx);
        endTimeView = (TextView) findViewById(R.id.endTime_tx);

        // Uses the same pattern as the fixed open-end strings, so clickFinish can parse those and
        // the times it formats itself.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    private void setupListeners() {
        timePicker = new DateTimePicker(LSelectTimeActivity.this, true);
        // The picker gets a range only when both bounds are real times rather than open ends.
        if (!startTime.equals("") && !startTime.equals("2000-01-01 00:00:00")
                && !endTime.equals("3000-01-01 00:00:00")) {
            timePicker.setRange(startTime, endTime);
        }
        timePicker.setListener(new LSelectTimeActivity.TimeChangeListener());

        startTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the current start value; the chosen time comes back through
                // TimeChangeListener.
                timePicker.showStartPicker(startTime);
            }
        });

        endTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timePicker.showEndPicker(endTime);
            }
        });

        clearTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog messageDialog = new MessageDialog(LSelectTimeActivity.this, R.style.QRPDialog,
                        getResources().getString(R.string.qingkong),
                        new MessageDialog.OnDialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                if (confirm) {// 确定
                                    // Clearing sets both fields to empty rather than to the
                                    // open-end values; the next showTimeRange or clickFinish turns
                                    // them back into those values.
                                    startTime = "";
                                    endTime = "";
                                    startTimeView.setText("永久");
                                    endTimeView.setText("永久");
                                    dialog.dismiss();
                                } else {
                                    dialog.dismiss();
                                }
                            }
                        }, R.layout.lmy_dialog_layout);

                // 自定义按钮文本
                messageDialog.setConfirmText("确定");
                messageDialog.setCancelText("取消");
                messageDialog.show();
            }
        });
    }

    public void clickFinish(View view) {
        if (startTime.equals("")) {
            startTime = "2000-01-01 00:00:00";
        }
        if (endTime.equals("")) {
            endTime = "3000-01-01 00:00:00";
        }
        // When only an end is chosen, the start becomes the current time. For an open start and
        // end T, the start is replaced by now and T is then checked against it.
        if (!endTime.equals("3000-01-01 00:00:00") && startTime.equals("2000-01-01 00:00:00")) {
            final Calendar c = Calendar.getInstance();
            startTime = dateFormat.format(c.getTime());
        }

        try {
            Date dateStart = dateFormat.parse(startTime);
            Date dateEnd = dateFormat.parse(endTime);
            // An end earlier than the start shows an error and keeps the screen open; equal times
            // are accepted.
            if (dateEnd.getTime() < dateStart.getTime()) {
                ToastUtil.showToast(this, R.string.error_lessthan_starttime, Toast.LENGTH_SHORT);
            } else {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("startTime", startTime);
                resultIntent.putExtra("endTime", endTime);
                setResult(RESULT_OK, resultIntent);
                finish(); // 关闭当前 Activity
            }
        } catch (ParseException e) {
            // A parse failure only prints the stack trace; no result is set and the screen stays
            // open.
            e.printStackTrace();
        }
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    class TimeChangeListener implements DateTimePicker.OnDateSetListener {

        @Override
        public void onDateSelected(String time, int pickerType) {
            // Picker type 0 sets the start and any other type sets the end; the labels are then
            // redrawn.
            if (pickerType == 0) {
                startTime = time;
            } else {
                endTime = time;
            }
            showTimeRange();
        }
    }
}
