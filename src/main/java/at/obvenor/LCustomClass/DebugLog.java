/*
 * Thin wrappers over Android logging, plus a check of whether the running app was built as
 * debuggable.
 */
package at.obvenor.LCustomClass;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import at.obvenor.MyApplication;

/**
 * Log helpers.
 */
public class DebugLog {

    public static void logError(String tag, String message) {
        Log.e(tag,message);
    }

    /**
     * Reads FLAG_DEBUGGABLE from the current activity's application info. Any exception, such as
     * there being no current activity, gives false.
     */
    public static boolean isDebuggable() {
        try {
            ApplicationInfo appInfo = MyApplication.getActivity().getApplicationInfo();
            return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }
}
