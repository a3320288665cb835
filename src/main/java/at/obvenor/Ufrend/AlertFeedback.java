/*
 * Reads the user's alert settings from the private "at.setting" preferences: vibrate looks up
 * "isShake" and playRingtone looks up "isMakeSound", each defaulting to true when unset, and
 * playRingtone first resolves the default notification sound URI and its Ringtone.
 */
package at.obvenor.Ufrend;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

public class AlertFeedback {
    private Vibrator vibrator;
    private Context context;
    private SharedPreferences prefs;
    /**
     * 获取系统震动服务和提醒设置
     *
     * @param context 上下文
     */
    public AlertFeedback(Context context) {
        this.context = context;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The same file and keys that UiTool.showNotification reads when it picks a notification
        // channel.
        prefs = context.getSharedPreferences("at.setting", Context.MODE_PRIVATE);
    }

    /**
     * 只读取震动设置，不会实际震动
     *
     * @param milliseconds 震动毫秒数
     */
    public void vibrate(long milliseconds) {
        prefs.getBoolean("isShake", true);
    }

    /**
     * 获取默认通知铃声并读取声音设置，不会实际播放
     */
    public void playRingtone() {
        //获取系统默认通知铃声的Uri
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //获取Ringtone对象
        RingtoneManager.getRingtone(context, uri);
        prefs.getBoolean("isMakeSound", true);
    }
}
