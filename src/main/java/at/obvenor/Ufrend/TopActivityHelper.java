package at.obvenor.Ufrend;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * 获取顶部 Activity 的帮助类
 */
class TopActivityHelper {

    /**
     * Class name of the top activity
     * @param context   Context
     * @param type      name type (0 short name, 1 long name)
     * @return          name, or null on error
     */
    static String getTopActivityName(Context context, int type) {
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String className = "";
            try {
                if (manager != null) {
                    ActivityManager.RunningTaskInfo runningTaskInfo = manager.getRunningTasks(1).get(0);
                    ComponentName componentName = runningTaskInfo.topActivity;
                    className = componentName.getClassName();
                }
            switch (type) {
                case 0: //短名称(需要去除包名到类名之间的字符)
                    className = className.substring(className.lastIndexOf(".") + 1);
                    break;
                case 1: //长名称
                    break;
                    default:
            }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        return className;
    }
}
