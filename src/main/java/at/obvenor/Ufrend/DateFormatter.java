package at.obvenor.Ufrend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times as the app writes and reads them: "yyyy-MM-dd HH:mm:ss" on the device's clock.
 */
public class DateFormatter {
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String format(Date date) {
        return new SimpleDateFormat(PATTERN, Locale.getDefault()).format(date);
    }

    public static String format(long millis) {
        return format(new Date(millis));
    }

    public static String formatDate(Date date) {
        return format(date);
    }

    public static String now() {
        return format(new Date());
    }

    public static String currentTime() {
        return now();
    }

    public static String getCurrentTime() {
        return now();
    }

    public static String nowString() {
        return now();
    }

    /** Milliseconds of a time in the app's format, or 0 when it does not parse. */
    public static long toMillis(String time) {
        try {
            return new SimpleDateFormat(PATTERN, Locale.getDefault()).parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    public static long parseTimestamp(String time) {
        return toMillis(time);
    }
}
