package at.obvenor.json;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Typed reads from the maps that JsonParser makes, with the caller's default for a missing or
 * unreadable value. Gson gives numbers as Double, so whole numbers read as text without ".0"; a
 * date comes as a map whose "time" holds epoch milliseconds, as milliseconds, or as
 * "yyyy-MM-dd HH:mm:ss" text.
 */
public class MapUtil {

    public static String getString(Map map, String key, String defaultValue) {
        Object value = map == null ? null : map.get(key);
        if (value == null) {
            return defaultValue;
        }
        // Example: Gson's 42.0 becomes "42" while 2.5 stays "2.5"; integers and other types use
        // toString unchanged.
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // NaN fails the equality test and infinities are excluded, so both fall through to
            // toString instead of being cast to long.
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                return String.valueOf((long) d);
            }
        }
        return value.toString();
    }

    public static String getStringOrDefault(Map map, String key, String defaultValue) {
        return getString(map, key, defaultValue);
    }

    public static String getStringValue(Map map, String key, String defaultValue) {
        return getString(map, key, defaultValue);
    }

    public static String getMapString(Map map, String key, String defaultValue) {
        return getString(map, key, defaultValue);
    }

    public static int getInt(Map map, String key, int defaultValue) {
        Double d = toDouble(map, key);
        // intValue truncates toward zero, so 3.9 gives 3 and -3.9 gives -3, and values past the
        // int range clamp to its limits.
        return d == null ? defaultValue : d.intValue();
    }

    public static long getLong(Map map, String key, long defaultValue) {
        Double d = toDouble(map, key);
        return d == null ? defaultValue : d.longValue();
    }

    public static double getDouble(Map map, String key, double defaultValue) {
        Double d = toDouble(map, key);
        return d == null ? defaultValue : d;
    }

    public static Date getDate(Map map, String key, Date defaultValue) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Date) {
            return (Date) value;
        }
        // A nested map such as {"time": 1000.0} is unwrapped to its "time" entry, which then
        // becomes a Date one second past the epoch.
        if (value instanceof Map) {
            value = ((Map) value).get("time");
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String) {
            try {
                // A new formatter on each call shares no state between threads; parse needs a
                // match only at the start, so extra trailing text is ignored.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse((String) value);
            } catch (ParseException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static int getValue(Map map, String key, int defaultValue) {
        return getInt(map, key, defaultValue);
    }

    public static String getValue(Map map, String key, String defaultValue) {
        return getString(map, key, defaultValue);
    }

    public static Date getValue(Map map, String key, Date defaultValue) {
        return getDate(map, key, defaultValue);
    }

    private static Double toDouble(Map map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value != null) {
            try {
                // Text such as " 12 " parses to 12.0 after trimming; anything unparseable gives
                // null, so the caller's default applies.
                return Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
