// Stand-in for Baidu mobstat's com.baidu.mobstat.StatService (analytics). The served mtj-sdk jar fails
// bytecode verification on a JVM, so this stand-in records and sends nothing. See README "Stand-ins".
package com.baidu.mobstat;

import android.app.Activity;
import android.content.Context;

/** Analytics calls: all do nothing. */
public class StatService {
    public static void start(Context context) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onEvent(Context context, String eventId, String label, int count) {
    }
}
