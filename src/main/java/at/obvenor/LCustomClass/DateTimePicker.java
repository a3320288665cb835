/*
 * Builds zero-padded option lists for date and time wheels, opens a DateTimePickerDialog on the
 * shared start or end Calendar, and receives each pick as a Handler message. The handler formats
 * the chosen calendar as "yyyy-MM-dd HH:mm:ss" and hands it to the listener with flag 0 or 1. In
 * restricted mode, if the other bound is already set and the end is not after the start, it shows
 * a toast, resets the edited calendar to now and does not notify. setRange seeds both calendars
 * and strings before a picker opens.
 */
package at.obvenor.LCustomClass;

import at.obvenor.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import at.obvenor.LCustomClass.dialog.DateTimePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimePicker {

	/**
	 * Static arrays, refilled by every instance's constructor, so all pickers share whatever lists
	 * were built last.
	 */
	public static String[] years;
	public static String[] months;
	public static String[] days;
	public static String[] hours;
	public static String[] minutes;
	public static String[] seconds;

	String startTime;
	String endTime;
	private Calendar startCalendar = null;
	private Calendar endCalendar = null;
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public interface OnDateSetListener {
		public void onDateSelected(String date, int flag);
	}

	private OnDateSetListener listener;

	private Handler handler;

	public void setListener(OnDateSetListener listener) {
		this.listener = listener;
	}

	private boolean restricted = false;

	private Context context;

	public DateTimePicker(Context context, boolean restricted) {
		this.context = context;
		this.restricted = restricted;
		initOptions();
		initHandler();
		startCalendar = Calendar.getInstance();
		endCalendar = Calendar.getInstance();
	}

	public void initOptions() {
		// Fifty years starting at 2016, so index 0 holds "2016" and index 49 holds "2065".
		years = new String[50];
		for (int i = 0; i < years.length; i++) {
			years[i] = String.valueOf(2016 + i);
		}
		months = new String[12];
		for (int i = 0; i < months.length; i++) {
			months[i] = String.valueOf(i + 1);
			// Pads single digits to two characters: i = 0 gives "1", which becomes "01", while i =
			// 9 gives "10" unchanged.
			if (months[i].length() < 2) {
				months[i] = "0" + months[i];
			}
		}
		days = new String[31];
		for (int i = 0; i < days.length; i++) {
			days[i] = String.valueOf(i + 1);
			if (days[i].length() < 2) {
				days[i] = "0" + days[i];
			}
		}
		hours = new String[24];
		for (int i = 0; i < hours.length; i++) {
			hours[i] = String.valueOf(i);
			if (hours[i].length() < 2) {
				hours[i] = "0" + hours[i];
			}
		}
		minutes = new String[60];
		for (int i = 0; i < minutes.length; i++) {
			minutes[i] = String.valueOf(i);
			if (minutes[i].length() < 2) {
				minutes[i] = "0" + minutes[i];
			}
		}
		seconds = new String[60];
		for (int i = 0; i < seconds.length; i++) {
			seconds[i] = String.valueOf(i);
			if (seconds[i].length() < 2) {
				seconds[i] = "0" + seconds[i];
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {

		handler = new Handler() {
			// what == 0: start time picked, what == 1: end time picked
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if (restricted) {
						if (!TextUtils.isEmpty(endTime)) {
							// Compares the calendars' current contents; for example, start 10:00
							// and end 10:00 give a difference of 0, which counts as invalid.
							if (DateTimePicker.this.isInvalidRange(
									startCalendar, endCalendar)) {
								Toast.makeText(context, R.string.time_range_invalid,
										Toast.LENGTH_SHORT).show();
								// Resets the start to now and breaks before formatting, so
								// startTime keeps its old value and the listener hears nothing.
								startCalendar = Calendar.getInstance();
								break;
							}
						}
					}
					startTime = format.format(startCalendar.getTime());
					// listener is used without a null check, so setListener must be called before
					// any pick arrives.
					listener.onDateSelected(startTime, 0);
					break;
				case 1:
					if (restricted) {
						if (!TextUtils.isEmpty(startTime)) {
							if (DateTimePicker.this.isInvalidRange(
									startCalendar, endCalendar)) {
								Toast.makeText(context, R.string.time_range_invalid,
										Toast.LENGTH_SHORT).show();
								endCalendar = Calendar.getInstance();
								break;
							}
						}
					}
					endTime = format.format(endCalendar.getTime());
					listener.onDateSelected(endTime, 1);
					break;
				default:
					break;
				}
			}
		};
	}

	public void showStartPicker(String title) {
		DateTimePickerDialog pick = new DateTimePickerDialog(context, handler);
		pick.show();
		// The dialog is shown first and then filled through setTime; the flag is true here and
		// false in showEndPicker.
		pick.setTime(title, startCalendar, true);
	}

	public void setRange(String start, String end){
		// Both arguments must be non-null; an empty string is replaced by a fixed far-off bound,
		// so restricted checks always see a set value afterwards.
		if(start.equals("")){
			startTime = "2000-00-00 00:00:00";
		}else{
			startTime = start;
		}
		if(end.equals("")){
			endTime = "3000-00-00 00:00:00";
		}else{
			endTime = end;
		}
		try {
			// If parsing fails the error is only printed, and the calendars keep their earlier
			// values; a failed start also skips parsing the end.
			startCalendar.setTime(format.parse(startTime));
			endCalendar.setTime(format.parse(endTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public void showEndPicker(String title) {

		if (startCalendar == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("提示");
			builder.setMessage("请您先设置开始时间");
			builder.setPositiveButton("确定", null);
			builder.show();
		} else {
			DateTimePickerDialog pick = new DateTimePickerDialog(context,
					handler);
			pick.show();
			pick.setTime(title, endCalendar, false);
		}

	}

	// true when the end is not after the start
	private boolean isInvalidRange(Calendar start, Calendar end) {
		long startLong = start.getTimeInMillis();
		long endLong = end.getTimeInMillis();
		return endLong - startLong <= 0;
	}

}
