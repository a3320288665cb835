/*
 * Shows a full-width, bottom-anchored dialog where a date and time are picked on six cyclic wheels
 * (year, month, day, hour, minute, second). The constructor fills the shared value arrays through
 * initValues and wires the buttons. setTime then binds the wheels, sets each start position and
 * stores the caller's Calendar and action flag. The confirm handler reads those wheels and that
 * Calendar, so setTime has to run before confirm is tapped. On confirm, the picked values go into
 * the caller's Calendar, the result is formatted into formattedTime, message 0 or 1 goes to the
 * handler, and the dialog closes.
 */
package at.obvenor.LCustomClass.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.TextView;

import at.obvenor.Lwheel.WheelAdapter;
import at.obvenor.Lwheel.WheelView;
import at.obvenor.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimePickerDialog extends Dialog {

    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private WheelView secondWheel;
    private String formattedTime;
    private Calendar calendar;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * These arrays are static, so all instances share them. Each constructor rebuilds them through
     * initValues, and setTime reads them to build the wheel adapters.
     */
    public static String[] years = null;
    public static String[] months = null;
    public static String[] days = null;
    public static String[] hours = null;
    public static String[] minutes = null;
    public static String[] seconds = null;

    boolean actionFlag = true; //为 true 时确定后发送消息 0，否则发送消息 1

    public DateTimePickerDialog(Context ctx, final Handler handler) {
        super(ctx, R.style.picker_dialog);
        this.setContentView(R.layout.dialog_date_time_picker); //布局
        Window window = this.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM); //定义出现位置
        initValues();
        //确定按钮监听
        ((TextView) findViewById(R.id.confirm_tv)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picked values are written into the Calendar passed to setTime, so the
                // caller's object holds the result. Wheel labels are zero-padded; parseInt("08")
                // gives 8.
                calendar.set(Calendar.YEAR, Integer.parseInt(yearWheel.getCurrentItemValue()));
                // The wheel shows 01..12, but Calendar months start at 0, so the label "03"
                // becomes 2.
                calendar.set(Calendar.MONTH, Integer.parseInt(monthWheel.getCurrentItemValue()) - 1);
                // The day wheel always offers 31 days, so the chosen day is limited to the last
                // day of the chosen month.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                // Day 1 is set first because Calendar is lenient. With day 31 still set and
                // February chosen, the date would roll into March, and getActualMaximum would
                // report 31. On day 1 it stays in February. For February 2021 with day 31 picked,
                // the maximum is 28, so day 28 is stored.
                calendar.set(Calendar.DAY_OF_MONTH, Math.min(Integer.parseInt(dayWheel.getCurrentItemValue()), calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourWheel.getCurrentItemValue()));
                calendar.set(Calendar.MINUTE, Integer.parseInt(minuteWheel.getCurrentItemValue()));
                calendar.set(Calendar.SECOND, Integer.parseInt(secondWheel.getCurrentItemValue()));
                java.util.Date date = new java.util.Date(calendar.getTimeInMillis());
                // The result is formatted with the "yyyy-MM-dd HH:mm:ss" pattern, so 2021-02-28 at
                // 08:05:09 becomes "2021-02-28 08:05:09".
                formattedTime = dateFormat.format(date);
                if (actionFlag) {
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(1);
                }
                dismiss();
            }
        });
        //取消按钮监听
        ((TextView) findViewById(R.id.cancel_tv)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


    }

    /**
     * 公开设置时间的方法
     */
    public void setTime(String inTime, Calendar outCalendar, boolean actionFlag) {

        Calendar calendar = Calendar.getInstance();
        // The empty string and these two fixed strings are treated as "no time given", so the
        // wheels start at the current time. Any other input must follow the yyyy-MM-dd HH:mm:ss
        // layout that fillCalendar parses.
        if (!inTime.equals("") && !inTime.equals("2000-01-01 00:00:00") && !inTime.equals("3000-01-01 00:00:00")) {
            fillCalendar(calendar, inTime);
        }
        //设置现在时间
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        int currentSecond = calendar.get(Calendar.SECOND);

        //绑定滚轮

        yearWheel = (WheelView) this.findViewById(R.id.yearwheel);
        monthWheel = (WheelView) this.findViewById(R.id.monthwheel);
        dayWheel = (WheelView) this.findViewById(R.id.daywheel);
        hourWheel = (WheelView) this.findViewById(R.id.hourwheel);
        minuteWheel = (WheelView) this.findViewById(R.id.minutewheel);
        secondWheel = (WheelView) this.findViewById(R.id.secondwheel);
        // If the year is not among 2016..2065, no label matches and the wheel starts at index 0,
        // which is 2016.
        int n_year_cur = 0;
        for (int i = 0; i < years.length; i++) {
            if (years[i].equals(String.valueOf(currentYear))) {
                n_year_cur = i;
                break;
            }
        }
        yearWheel.setAdapter(new WheelAdapter(years));
        yearWheel.setCurrentItem(n_year_cur);
        yearWheel.setCyclic(true);
        yearWheel.setInterpolator(new AnticipateOvershootInterpolator());


        monthWheel.setAdapter(new WheelAdapter(months));
        // The Calendar month is 0-based, the same as the index into months, so March (2) selects
        // "03".
        monthWheel.setCurrentItem(currentMonth);
        monthWheel.setCyclic(true);
        monthWheel.setInterpolator(new AnticipateOvershootInterpolator());


        dayWheel.setAdapter(new WheelAdapter(days));
        // Days of the month start at 1, while array indexes start at 0, so day 15 is index 14.
        dayWheel.setCurrentItem(currentDay - 1);
        dayWheel.setCyclic(true);
        dayWheel.setInterpolator(new AnticipateOvershootInterpolator());


        hourWheel.setAdapter(new WheelAdapter(hours));
        hourWheel.setCurrentItem(currentHour);
        hourWheel.setCyclic(true);
        hourWheel.setInterpolator(new AnticipateOvershootInterpolator());


        minuteWheel.setAdapter(new WheelAdapter(minutes));
        minuteWheel.setCurrentItem(currentMinute);
        minuteWheel.setCyclic(true);
        minuteWheel.setInterpolator(new AnticipateOvershootInterpolator());


        secondWheel.setAdapter(new WheelAdapter(seconds));
        secondWheel.setCurrentItem(currentSecond);
        secondWheel.setCyclic(true);
        secondWheel.setInterpolator(new AnticipateOvershootInterpolator());
        // The calendar above is a local variable that shadows this field. The field is set only
        // here, to the caller's Calendar, which confirm later fills.
        this.calendar = outCalendar;
        this.actionFlag = actionFlag;
    }

    /**
     * 初始化时间选择框
     */
    public void initValues() {
        // 50 entries cover 2016 to 2065.
        years = new String[50];
        for (int i = 0; i < 50; i++) {
            years[i] = String.valueOf(2016 + i);
        }
        months = new String[12];
        for (int i = 0; i < 12; i++) {
            months[i] = String.valueOf(1 + i);
            // Single digits are padded to two, so "7" becomes "07". This matches the layout used
            // elsewhere, and parseInt still reads the label as 7.
            if (months[i].length() < 2)
                months[i] = "0" + months[i];
        }
        days = new String[31];
        for (int i = 0; i < 31; i++) {
            days[i] = String.valueOf(1 + i);
            if (days[i].length() < 2)
                days[i] = "0" + days[i];
        }
        hours = new String[24];
        for (int i = 0; i < 24; i++) {
            hours[i] = String.valueOf(i);
            if (hours[i].length() < 2)
                hours[i] = "0" + hours[i];
        }
        minutes = new String[60];
        for (int i = 0; i < 60; i++) {
            minutes[i] = String.valueOf(i);
            if (minutes[i].length() < 2)
                minutes[i] = "0" + minutes[i];
        }
        seconds = new String[60];
        for (int i = 0; i < 60; i++) {
            seconds[i] = String.valueOf(i);
            if (seconds[i].length() < 2)
                seconds[i] = "0" + seconds[i];
        }
    }

    /**
     * 使用指定时间来填充日历
     */
    private void fillCalendar(Calendar destCalendar, String time) {
        // Fields are taken by fixed character positions. For "2020-03-15 08:05:09", this gives
        // year 2020, month 3 (stored as 2), day 15, 08:05, and second 09.
        String year = time.substring(0, 4);
        String month = time.substring(5, 7);
        String day = time.substring(8, 10);
        String hour = time.substring(11, 13);
        String minute = time.substring(14, 16);
        // substring(17) takes everything to the end. Any extra trailing characters would reach
        // parseInt and make it throw.
        String second = time.substring(17);
        destCalendar.set(Calendar.YEAR, Integer.parseInt(year));
        destCalendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
        destCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
        destCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
        destCalendar.set(Calendar.MINUTE, Integer.parseInt(minute));
        destCalendar.set(Calendar.SECOND, Integer.parseInt(second));
    }


}
