/*
 * Chat service that reads the user name and stored password from the "at.obvenor" preferences and
 * decrypts the password with AesUtil. It then uses a two-thread pool to open a USmackConnection
 * and start USystemTime at the same time. onDestroy sets the destroyed flag, disconnects, destroys
 * the time source and shuts the pool down. Binding is not supported.
 */
package at.obvenor.Ufrend;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import at.obvenor.LCustomClass.DebugLog;
import at.obvenor.usystemtime.USystemTime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 类描述：聊天服务
 */
public class UChatService extends Service {

    /**
     * Static fields, overwritten each time onCreate reads the preferences.
     */
    private static String userName = "";
    private static String passWord = "";
    volatile USmackConnection connection;
    /**
     * Volatile so the connect thread sees it when onDestroy sets it on another thread.
     */
    private volatile boolean destroyed;
    USystemTime systemTime;
    ExecutorService executor = Executors.newFixedThreadPool(2);
    SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("service", "chat service created");
        preferences = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        userName = preferences.getString("userName", "");
        passWord = preferences.getString("passWord", "");
        passWord = AesUtil.decrypt(passWord);
        executor.execute(connectRunnable);
        executor.execute(this::startSystemTime);
    }

    Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            // A connection that already exists is reused rather than replaced.
            if (connection == null) {
                connection = new USmackConnection(UChatService.this, userName, passWord);
                connection.connect();
                // If onDestroy ran while connect() was still running, the connection is closed
                // once connect returns, so it does not stay open after the service is gone.
                if (destroyed) {
                    connection.disconnect();
                }
            }
        }
    };

    private void startSystemTime() {
        systemTime = new USystemTime(this);
        systemTime.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        DebugLog.logError("UChatService","服务销毁...");
        destroyed = true;
        try {
            if (connection != null) {
                connection.disconnect();
            }
            if (systemTime != null) {
                systemTime.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // shutdownNow interrupts the connect or time task if either is still running.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.e("UChatService","服务启动...");
        super.onStart(intent, startId);
    }
}
