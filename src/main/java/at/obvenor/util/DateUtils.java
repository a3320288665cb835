/*
 * Formats dates as localized headings with today and yesterday labels, and recovers dates from
 * info maps, file names or text.
 */
package at.obvenor.util;

import at.obvenor.MyApplication;
import at.obvenor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class DateUtils {

    public static String formatDate(Date date, int format_type) {
        // format_type 2 gives the year only and 1 gives the year and month; every other value
        // falls through to the full-date heading below.
        if (format_type == 2) {
            SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy年");
            return sdfYear.format(date);
        }
        if (format_type == 1) {
            SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy年MM月");
            return sdfYear.format(date);
        }

        SimpleDateFormat sfd = new SimpleDateFormat("yyyy年MM月dd日");

        Calendar today = Calendar.getInstance();
        Calendar photoTime = Calendar.getInstance();
        photoTime.setTime(date);

        // The labels compare DAY_OF_YEAR within the same calendar year only, so the last day of
        // the previous year is never labelled yesterday, and future dates get the plain format.
        if (today.get(Calendar.YEAR) == photoTime.get(Calendar.YEAR)) {
            if (today.get(Calendar.DAY_OF_YEAR) - photoTime.get(Calendar.DAY_OF_YEAR) == 0) {
                return MyApplication.getContext().getString(R.string.today) + "(" +
                        sfd.format(date) + ")";
            } else if (today.get(Calendar.DAY_OF_YEAR) - photoTime.get(Calendar.DAY_OF_YEAR) == 1) {
                return MyApplication.getContext().getString(R.string.yesterday) + "(" +
                        sfd.format(date) + ")";
            } else {
                return sfd.format(date);
            }
        } else {
            return sfd.format(date);
        }
    }

    public static Date getMapTime(Map info, String mapKey) {
        Map subMap = (Map) info.get(mapKey);
        Date dateTime = new Date();
        if (subMap == null) {
            SimpleDateFormat sdfBackUp = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                String file = info.get("fileName").toString();
                // Falls back to the file name: the text between the first "_" and three characters
                // before the first "." must be a 14-digit yyyyMMddHHmmss stamp. Only
                // ParseException is caught, so a missing fileName or missing separators throw to
                // the caller.
                String dateStr = file.substring(file.indexOf("_") + 1, file.indexOf(".") - 3);
                return sdfBackUp.parse(dateStr);
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
            return null;
        }
        // The time value is read as a boxed Double of epoch milliseconds.
        return  subMap.get("time") != null ? new Date((long)(double)subMap.get("time")) : null;
    }

    public static Date parseDateTime(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return sdf.parse(time);
        } catch (Exception ex) {
            // Unparsable text yields the current time, not null.
            return new Date();
        }
    }
}
