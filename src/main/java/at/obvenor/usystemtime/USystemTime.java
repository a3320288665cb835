/*
 * Keeps an offset between the device clock and the server clock, so getCurrentTime returns device
 * time plus that offset once sync is confirmed. start sends a request for the server time. On
 * success, a task repeating every 2 s advances a copy of the server time by measured tick
 * intervals and checks it against the device clock, and only after that check does state become
 * AVAILABLE. A jump between tick intervals restarts the request, and a failure leaves the state
 * UNAVAILABLE. While UNAVAILABLE, the receiver that start registers requests again on login,
 * online or download-fail broadcasts. state, timeOffset and appContext are static and shared; the
 * tick fields belong to each instance.
 */
package at.obvenor.usystemtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import at.obvenor.LCustomClass.DebugLog;
import at.obvenor.Ufrend.ApiUrls;
import at.obvenor.Ufrend.DateFormatter;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.timer.MTimer;
import at.obvenor.timer.MTimerTask;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

/**
 * 获取系统当前时间，其中存在服务器请求等耗时都存在误差，通过修正消除
 * 1.服务器响应时间
 * 2.timeBase request start
 * 3.timeBase request finish
 * elapsed = 3-2
 * 4.timeBase serverTime + elapsed
 * <p>
 * 获取服务器时间和客户端时间
 * 1.timeBase request finish
 * 2.offset = 4 - 1
 */
final public class USystemTime {

    private enum TimeState {
        LOADING, AVAILABLE, ERROR, UNAVAILABLE
    }

    /**
     * Zero means "no offset". A real difference of zero is stored as 1, so for example server 1000
     * and device 1000 give an offset of 1.
     */
    private static long timeOffset = 0;
    private static TimeState state = TimeState.UNAVAILABLE;
    /**
     * Held statically so the static getCurrentTime can send broadcasts. The constructor sets it.
     */
    private static Context appContext;

    /**
     * A single thread that runs retries queued by the download-fail broadcast, off the receiver's
     * thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private BroadcastReceiver receiver;

    /**
     * serverTime follows the server clock tick by tick. lastTick is the device time of the
     * previous tick, lastElapsed is the first measured interval and serves as the reference, and
     * startOffset is the delay from the response to the first tick.
     */
    private long serverTime, lastTick, lastElapsed, startOffset;
    private MTimer syncTimer, retryTimer;

    public USystemTime(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Returns 0 unless sync is confirmed. When UNAVAILABLE, it also broadcasts download-fail,
     * which the registered receiver turns into a retry. While LOADING, it returns 0 and sends
     * nothing.
     */
    public static long getCurrentTime() {
        if (state == TimeState.AVAILABLE) {
            return System.currentTimeMillis() + timeOffset;
        } else if (state == TimeState.UNAVAILABLE) {
            Intent intent = new Intent();
            intent.setAction("com.base.activity.date.download.fail");
            if (appContext != null) {
                appContext.sendBroadcast(intent);
            }
        }
        return 0;
    }

    private static String currentTimeString() {
        if (state == TimeState.AVAILABLE) {
            return DateFormatter.format(System.currentTimeMillis() + timeOffset);
        }
        return "ERROR";
    }

    public void start() {
        DebugLog.logError(getClass().toString(), "系统时间校正线程开启");
        // The request goes out before the receiver is registered.
        requestServerTime();
        registerReceiver();
    }

    /**
     * The receiver stays registered, so later broadcasts can still start a new sync.
     */
    public void stop() {
        state = TimeState.UNAVAILABLE;
        cancelTimer(syncTimer);
        resetState();
    }

    /**
     * Unlike stop, this also unregisters the receiver and shuts the retry executor down, so
     * nothing can start a sync afterwards.
     */
    public void destroy() {
        stop();
        unregisterReceiver();

        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }

        DebugLog.logError(getClass().toString(), "系统时间校正线程销毁");
    }

    private void requestServerTime() {
        // LOADING is set first so that the receiver's UNAVAILABLE checks do not start a second
        // request while this one is in flight.
        state = TimeState.LOADING;
        cancelTimer(retryTimer);

        AuthHttpClient client = new AuthHttpClient();
        // Allows two retries with a 4000 ms timeout.
        client.setMaxRetriesAndTimeout(2, 4000);
        RequestParams params = new RequestParams();
        client.get(ApiUrls.currentTimeUrl, params, new AsyncHttpResponseHandler() {
            //请求成功时候 执行的方法
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                DebugLog.logError(getClass().toString(), "读取服务器时间成功，当前状态：" + state);
                // Sent on any successful HTTP response, before the body is parsed.
                sendNormalBroadcast();
                String responseString = new String(responseBody);
                try {
                    // The body must be a plain decimal number of milliseconds; anything else stops
                    // sync and leaves the state UNAVAILABLE.
                    serverTime = Long.parseLong(responseString);
                } catch (NumberFormatException e) {
                    USystemTime.this.stop();
                    return;
                }

                final long now = System.currentTimeMillis();
                // Example: a server time of 1,000,005,000 received at device time 1,000,000,000
                // gives an offset of 5000.
                timeOffset = (serverTime - now) == 0 ? 1 : (serverTime - now);

                DebugLog.logError(getClass().toString(), "Timer外当前时间：" + currentTimeString() + "[" + now + "]服务器时间的差值：" + timeOffset);

                syncTimer = new MTimer();
                // The first run is immediate, and later runs come every 2000 ms.
                syncTimer.scheduleRepeating(new MTimerTask() {

                    @Override
                    public void run() {
                        long currentTimeMillis = System.currentTimeMillis();
                        long elapsed = 0;

                        // On the first tick, elapsed stays 0 and startOffset records how long
                        // after the response the tick ran.
                        if (lastTick == 0) {
                            startOffset = currentTimeMillis - now;
                        } else {
                            elapsed = currentTimeMillis - lastTick;

                            // The second tick's interval becomes the reference. A later interval
                            // more than 100 ms away from it counts as a device clock change; for
                            // example, 2000 against 2350 differs by 350 and restarts sync.
                            if (lastElapsed == 0) {
                                lastElapsed = elapsed;
                            } else {
                                if (Math.abs(lastElapsed - elapsed) > 100) {
                                    DebugLog.logError(getClass().toString(), "修改了系统时间,将重新获取服务器时间,当前状态：" + state);
                                    // A confirmed sync requests again and cancels this task.
                                    // Otherwise stop leaves the state UNAVAILABLE for a broadcast
                                    // to retry.
                                    if (state == TimeState.AVAILABLE) {
                                        restartSync();
                                        cancel();
                                    } else {
                                        USystemTime.this.stop();
                                    }
                                    return;
                                }
                            }

                            DebugLog.logError(getClass().toString(), "花费时间：" + elapsed);
                        }

                        // Adding each device interval keeps serverTime moving in step with the
                        // server clock.
                        serverTime += elapsed;
                        lastTick = currentTimeMillis;

                        // Reached only if resetState has cleared the shared offset after this task
                        // computed it.
                        if (timeOffset == 0) {
                            timeOffset = serverTime + startOffset - currentTimeMillis;
                        } else {
                            // Trace: server S at device N and a first tick at N+d give startOffset
                            // d and diff = S+d-(N+d) = S-N, which equals the stored offset. Later
                            // ticks add their intervals to both serverTime and the device time, so
                            // diff stays S-N.
                            long diff = serverTime + startOffset - currentTimeMillis;
                            if ((diff == 0 ? 1 : diff) != timeOffset) {
                                DebugLog.logError(getClass().toString(), "修改了系统时间,将重新获取服务器时间当前状态：" + state);
                                if (state == TimeState.AVAILABLE) {
                                    restartSync();
                                    cancel();
                                } else {
                                    USystemTime.this.stop();
                                }
                            } else {
                                // The only place that makes the time available.
                                state = TimeState.AVAILABLE;
                            }
                        }

                        DebugLog.logError(getClass().toString(), "当前时间：" + currentTimeString() + "[" + currentTimeMillis + "]服务器时间的差值：" + timeOffset);
                    }
                }.setTimeout(2000), 0, 2000);
            }

            //请求失败时候  执行的方法
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                DebugLog.logError(getClass().toString(), "获取服务器时间失败");
                // Only a failed certificate check sends the exit broadcast and, after 2000 ms, a
                // download-fail broadcast. Any other failure just stops.
                if (error.toString().contains("javax.net.ssl.SSLHandshakeException: com.android.org.bouncycastle.jce.exception.ExtCertPathValidatorException: Could not validate")) {
                    sendExitBroadcast();
                    if (retryTimer == null) {
                        retryTimer = new MTimer();
                    }
                    retryTimer.schedule(new MTimerTask() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setAction("com.base.activity.date.download.fail");
                            appContext.sendBroadcast(intent);
                        }
                    }, 2000);
                }
                // Every failure ends with UNAVAILABLE, so login, online or download-fail
                // broadcasts can request again.
                USystemTime.this.stop();
            }
        });
    }

    private void sendExitBroadcast() {
        Intent intentNormal = new Intent();
        intentNormal.setAction("com.base.activity.exit");
        appContext.sendBroadcast(intentNormal);
    }

    private void sendNormalBroadcast() {
        Intent intentNormal = new Intent();
        intentNormal.setAction("com.base.activity.date.normal");
        appContext.sendBroadcast(intentNormal);
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null)
                    return;

                switch (action) {
                    case "com.xmpp.smack.is_login_success":
                        boolean isLoginSuccess = intent.getBooleanExtra("isLoginSuccess", false);
                        // Requests only when UNAVAILABLE, so a sync that is loading or already
                        // confirmed is not restarted.
                        if (isLoginSuccess && state == TimeState.UNAVAILABLE) {
                            requestServerTime();
                        }
                        break;
                    case "at.obvenor.online":
                        if (state == TimeState.UNAVAILABLE) {
                            requestServerTime();
                        }
                        break;
                    case "com.base.activity.date.download.fail":
                        if (state == TimeState.UNAVAILABLE) {
                            // Runs the retry on the executor thread. retryRequest checks the state
                            // again because it may have changed before the task runs.
                            executor.execute(this::retryRequest);
                        }
                    default:
                        break;
                }
            }

            private void retryRequest() {
                if (state == TimeState.UNAVAILABLE) {
                    requestServerTime();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.xmpp.smack.is_login_success");
        filter.addAction("at.obvenor.online");
        filter.addAction("com.base.activity.date.download.fail");
        appContext.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        if (receiver != null) {
            appContext.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Clears every timing field and the shared offset before the new request, so the new task
     * starts from a first tick.
     */
    private void restartSync() {
        Log.e(getClass().toString(), "开始时间差校正");
        state = TimeState.UNAVAILABLE;
        cancelTimer(syncTimer);
        resetState();

        requestServerTime();
    }

    private void cancelTimer(MTimer timer) {
        if (timer != null) {
            timer.cancel();
            timer.getTaskCount();
        }
    }

    /**
     * timeOffset is static, so clearing it here affects getCurrentTime for every caller.
     */
    private void resetState() {
        serverTime = 0;
        lastTick = 0;
        lastElapsed = 0;
        startOffset = 0;
        timeOffset = 0;
    }
}
