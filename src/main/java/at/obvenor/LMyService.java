/*
 * Background service whose only work is listening for network changes. Creating it registers a
 * NetWorkChangedReceiver for connectivity, Wi-Fi state and network state actions, and destroying
 * it unregisters the receiver. It cannot be bound, and start requests are only logged.
 */
package at.obvenor;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import at.obvenor.LCustomClass.DebugLog;
import at.obvenor.lbroadclass.NetWorkChangedReceiver;

public class LMyService extends Service {
    private NetWorkChangedReceiver networkReceiver;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.logError("LMyService", "服务创建");
        networkReceiver = new NetWorkChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Stays registered for the service's lifetime; onDestroy must undo it, or the registration
        // leaks.
        registerReceiver(networkReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.logError("LMyService", "服务启动");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver.clearActivity();
            // Set to null so the null check skips a second unregister, which would throw.
            networkReceiver = null;
        }
        super.onDestroy();
        DebugLog.logError("LMyService", "服务销毁");
    }
}
