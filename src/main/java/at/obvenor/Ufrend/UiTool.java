/*
 * Static helpers for activities and background code: keyboard show and hide, clipboard copy with a
 * toast, screen size, a per-sender chat notification, clearing notifications, a dialog and a
 * pressed-state drawable. showNotification and cancelNotifications share the static id map and
 * counter, so each sender keeps one notification id until cancelNotifications resets both.
 * showNotification reads the same "at.setting" sound and vibration flags as AlertFeedback, picks a
 * matching channel through ensureChannel and takes the large icon from the avatar cache that
 * FriendAvatarLoader writes.
 */
package at.obvenor.Ufrend;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import at.obvenor.R;
import at.obvenor.prefs.AppPrefs;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class UiTool {

    /**
     * Maps a sender name to its boxed notification id; entries live until cancelNotifications
     * clears them.
     */
    private static Map<String, Object> notifyIds = new HashMap<>();
    /**
     * Next id to hand out, counting up from 0.
     */
    private static int notifyId = 0;
    /**
     * Sender of the last notification that was posted without an exception.
     */
    public static String lastUserName;

    /**
     * 通过焦点，点亮键盘
     * @param editText 获得焦点的输入框
     */
    public static void showKeyboard(Activity activity, EditText editText) {
        WeakReference<Activity> weakReference = new WeakReference<>(activity);
        try {
            // The view is made focusable first, because requestFocus does nothing on a view that
            // cannot take focus.
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            InputMethodManager manager = (InputMethodManager) weakReference.get().getSystemService
                    (Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.showSoftInput(editText, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 隐藏键盘
     */
    public static void hideKeyboard(Activity activity) {
        WeakReference<Activity> weakReference = new WeakReference<>(activity);
        InputMethodManager manager = (InputMethodManager) weakReference.get().getSystemService
                (Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(
                    activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    public static void copyToClipboard(Context context, String text) {
        context = context.getApplicationContext();
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            ClipData data = ClipData.newPlainText(null, text);
            clipboardManager.setPrimaryClip(data);
        }
        // The toast shows even when no clipboard service was found.
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
    }

    /**
     * 获取屏幕宽度
     */
    public static int screenWidth(Context context) {
        context = context.getApplicationContext();
        WindowManager manager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (manager != null) {
            // getMetrics reports the app's usable display area, which can leave out system bars,
            // while screenHeight uses getRealMetrics for the full panel; either returns 0 when no
            // WindowManager is found.
            manager.getDefaultDisplay().getMetrics(metrics);
        }
        return metrics.widthPixels;
    }

    /**
     * 获取屏幕高度
     */
    public static int screenHeight(Context context) {
        context = context.getApplicationContext();
        WindowManager manager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (manager != null) {
            manager.getDefaultDisplay().getRealMetrics(metrics);
        }
        return metrics.heightPixels;
    }

    static void showNotification(Context context, String title, String content, String from, int type) {
        context = context.getApplicationContext();
        // A true value stored under the sender's name in AppPrefs mutes that sender, so nothing is
        // posted.
        if (AppPrefs.getBoolean(context, from)) {
            return;
        }
        ConversationDb conversationDao = new ConversationDb(context);
        //有未读的消息，总条数
        int totalCount = conversationDao.getUnreadCount(from);
        //每个好友应该一直对应同一个通知id
        int notifyId;
        // Ids are handed out in first-seen order: sender "a" gets 0, "b" gets 1, and a later
        // message from "a" reuses 0, replacing its earlier notification.
        if (notifyIds.get(from) != null) {
            notifyId = (int) notifyIds.get(from);
        } else {
            notifyId = UiTool.notifyId;
            UiTool.notifyId++;
            notifyIds.put(from, notifyId);
        }
        SharedPreferences sharedPreferences = context
                .getSharedPreferences("at.setting", Context.MODE_PRIVATE);
        boolean isMakeSound = sharedPreferences.getBoolean("isMakeSound", true);
        boolean isShake = sharedPreferences.getBoolean("isShake", true);
        String channelId = ensureChannel(context, isMakeSound, isShake);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // 好友头像，没有缓存时使用默认头像
        Bitmap friendHeadBitmap = BitmapFactory.decodeFile("/storage/emulated/0/Android/data/"
                + "at.obvenor/cache/friendHead/" + "head_" + from);
        Bitmap defaultHeadBitmap = null;
        if (friendHeadBitmap == null) {
            defaultHeadBitmap = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.pic_avatar_square);
        }
        builder.setSmallIcon(R.drawable.default_head);
        // Uses the cached small avatar when it decodes, else the bundled default.
        builder.setLargeIcon(defaultHeadBitmap != null ? defaultHeadBitmap : friendHeadBitmap);
        builder.setContentTitle(title);
        if (totalCount > 1) {
            // With three unread messages "hi" becomes "[3条]hi"; a single unread message is shown
            // as is.
            content = "[" + totalCount + "条]" + content;
        }
        builder.setContentText(content);
        builder.setAutoCancel(true);
        // Ongoing keeps the notification from being swiped away; auto-cancel still removes it when
        // tapped.
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        if (!isMakeSound) {
            builder.setSound((Uri) null);
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        // setDefaults replaces rather than adds, so this call carries DEFAULT_SOUND again when
        // sound is on; these builder defaults matter below Android O, where channels otherwise
        // decide sound and vibration.
        if (isShake)
            builder.setDefaults(isMakeSound
                    ? NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE
                    : NotificationCompat.DEFAULT_VIBRATE);
        try {
            //点击通知时发送广播
            Intent intent = new Intent();
            intent.setAction("com.xmpp.smack.notification");
            intent.putExtra("userName", from);
            intent.putExtra("type", type);
            // Using notifyId as request code gives each sender its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras with the latest type.
            PendingIntent postPendingIntent = PendingIntent.getBroadcast(context,
                    notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(postPendingIntent);
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            manager.notify(notifyId, builder.build());
            UiTool.lastUserName = from;
        } catch (Exception ex) {
            Log.e("UITool", ex.toString());
        }
    }

    /**
     * Channel ids: "10" or "11" when sound is on, "00" or "01" when sound is off, with the last
     * digit set by vibration. Recreating an existing channel does not change its sound or
     * vibration, so each setting pair gets its own id.
     */
    private static String ensureChannel(Context context, boolean isMakeSound, boolean isShake) {
        // Below Android O channels do not exist, and "default" is passed to the builder, which
        // ignores it there.
        String channelId = "default";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = (isMakeSound ? "1" : "0") + (isShake ? "1" : "0");
            // The channel name shown in system settings is the id itself.
            NotificationChannel channel = new NotificationChannel(channelId, channelId,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("通知消息");
            if (!isMakeSound) {
                // Without this call a new channel plays the default notification sound.
                channel.setSound(null, null);
            }
            channel.enableVibration(isShake);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
        return channelId;
    }

    static void cancelNotifications(Context context) {
        // Resetting the counter together with the map lets ids restart at 0 without two senders
        // sharing one.
        notifyId = 0;
        if (notifyIds != null) {
            notifyIds.clear();
        }

        NotificationManager manager = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // cancelAll removes every notification of the app, not only the ones tracked in
            // notifyIds.
            manager.cancelAll();
        }
    }

    public static void showDialog(Context context, String title, String message,
                           String buttonText, final UpdateDialog.ClickListener listener) {
        new UpdateDialog(context, R.style.UpdateDialog, title, message,
                buttonText, listener).show();
    }

    public static Drawable createPressedDrawable(Drawable defaultDraw, Drawable selectDraw) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // The pressed state is added first because a StateListDrawable uses the first matching
        // entry and the empty state set matches every state.
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, selectDraw);
        stateListDrawable.addState(new int[] {}, defaultDraw);
        // Zero fade times switch images at once on press and release.
        stateListDrawable.setEnterFadeDuration(0);
        stateListDrawable.setExitFadeDuration(0);
        return stateListDrawable;
    }
}
