package zxing.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scanner after five minutes without a decoded code, so an open scanner does not keep
 * the camera running. start() arms it, onActivity() re-arms it after each decode, cancel() and
 * shutdown() disarm it (on pause and on destroy).
 */
final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishTask;

    InactivityTimer(Activity activity) {
        this.activity = activity;
        finishTask = activity::finish;
    }

    synchronized void start() {
        onActivity();
    }

    synchronized void onActivity() {
        handler.removeCallbacks(finishTask);
        handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
    }

    synchronized void cancel() {
        handler.removeCallbacks(finishTask);
    }

    void shutdown() {
        cancel();
    }
}
