/*
 * Stores boolean flags by key through ChatSettingDatabase's ignored-chat records instead of shared
 * preferences.
 */
package at.obvenor.prefs;

import android.content.Context;

import at.obvenor.Ufrend.ChatSettingDatabase;

/**
 * 应用偏好设置管理
 */
public class AppPrefs {

    /**
     * 读取 boolean 标志
     */
    public static boolean getBoolean(Context context, String key) {
        // Each call opens a new database helper on the application context.
        ChatSettingDatabase db = new ChatSettingDatabase(context.getApplicationContext());
        return db.isChatIgnored(key);
    }

    /**
     * 写入 boolean 标志
     */
    public static void putBoolean(Context context, String key, boolean value) {
        ChatSettingDatabase db = new ChatSettingDatabase(context.getApplicationContext());
        db.setChatIgnored(key, value);
    }
}
