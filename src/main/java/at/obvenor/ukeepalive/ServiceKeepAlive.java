/*
 * Restarts the chat service when it is missing from the running-service list and a user name is
 * stored. isServiceRunning scans ActivityManager's running services for an exact class-name match.
 * restartChatServiceIfKilled combines that check with AccountStore to decide whether to log and
 * send stop and start intents.
 */
package at.obvenor.ukeepalive;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import at.obvenor.LCustomClass.DebugLog;
import at.obvenor.Ufrend.UChatService;
import at.obvenor.account.AccountStore;

import java.lang.ref.WeakReference;
import java.util.List;

//聊天服务被杀后重新启动
public class ServiceKeepAlive {
    /**
     * 判断某个服务是否正在运行的方法
     */
    private static boolean isServiceRunning(Context mContext, String serviceName) {
        boolean isWork = false;
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return isWork;
        }

        // Integer.MAX_VALUE asks for the whole list. A missing ActivityManager or an empty list
        // both count as not running.
        List<ActivityManager.RunningServiceInfo> serviceInfoList = manager.getRunningServices(Integer.MAX_VALUE);
        if (serviceInfoList.size() <= 0) {
            return isWork;
        }

        for (int i = 0; i < serviceInfoList.size(); i++) {
            // Compares full class names, so serviceName must be fully qualified.
            if (serviceInfoList.get(i).service.getClassName().equals(serviceName)) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }

    /**
     * 检测服务是否被杀，重新启动服务
     */
    public static void restartChatServiceIfKilled(Activity context) {
        WeakReference<Activity> mWeakReference = new WeakReference<>(context);
        Activity mContext = mWeakReference.get();
        boolean isServiceRun = ServiceKeepAlive.isServiceRunning(mContext, "at.obvenor.Ufrend.UChatService");
        String username = new AccountStore(mContext).getUserName();
        // An empty stored user name skips the restart even when the service is down.
        if (!isServiceRun && !username.equals("")) {
            String className = mContext.getClass().toString();
            DebugLog.logError(className, "检测到服务被杀，重新启动服务");

            // The service is stopped and then started. An exception from either call is swallowed
            // and nothing is retried.
            try {
                // 先停止服务，然后重新启动
                mContext.stopService(new Intent(mContext, UChatService.class));
                mContext.startService(new Intent(mContext, UChatService.class));
            } catch (Exception ignored) {
            }
        }
    }
}
