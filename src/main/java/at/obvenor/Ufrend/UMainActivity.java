/*
 * Activity that registers itself with ActivityHelper on creation and listens for three broadcast
 * actions that open or close two blocking dialogs. The "com.base.activity.exit" and
 * "com.base.activity.date.normal" actions show and dismiss the date dialog, and "moreDeviceLogin"
 * shows the logout dialog. Apart from the date dialog's settings button, each dialog choice stops
 * UChatService, broadcasts "com.changepassword" and finishes. Confirming logout also blanks the
 * stored login and picture-cache preferences and opens MyloginActivity. The receiver created in
 * onCreate is unregistered in onDestroy, and getResources caps screen density and pins font scale
 * for everything loaded through it.
 */
package at.obvenor.Ufrend;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.MyloginActivity;
import at.obvenor.R;
import at.obvenor.ukeepalive.ServiceKeepAlive;

import com.baidu.mobstat.StatService;

//-----系统基类
@SuppressLint("Registered")
public class  UMainActivity extends AppCompatActivity {
    /**
     * Handles all three actions, not only exit; created in onCreate, then unregistered and nulled
     * in onDestroy.
     */
    EventReceiver exitReceiver;
    /**
     * Kept so a repeated exit broadcast does not stack a second dialog and so the "date.normal"
     * broadcast can cancel the one on screen.
     */
    MessageDialog dateDialog;
    /**
     * Kept so repeated "moreDeviceLogin" broadcasts open at most one visible logout dialog.
     */
    MessageDialog logoutDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //添加Activity到堆栈
        ActivityHelper.addActivity(this);

        exitReceiver = new EventReceiver();
        IntentFilter exitFilter = new IntentFilter();
        exitFilter.addAction("com.base.activity.exit");
        exitFilter.addAction("com.base.activity.date.normal");
        exitFilter.addAction("moreDeviceLogin");
        // The registration lasts until onDestroy; unregistering there without this call would
        // throw IllegalArgumentException, so the two calls must stay paired.
        registerReceiver(exitReceiver, exitFilter);

    }

    //-----事件广播接收者
    class EventReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(action != null)
            {
                switch (action)
                {
                    case "com.base.activity.exit":
                        // A second exit broadcast while the dialog is visible is ignored; a
                        // dismissed dialog is replaced by a newly built one.
                        if(dateDialog == null || !dateDialog.isShowing()) {
                            showDateDialog();
                        }
                        break;

                    case "com.base.activity.date.normal":
                        // If no date dialog is on screen, this broadcast does nothing.
                        if(dateDialog != null && dateDialog.isShowing()) {
                            dateDialog.cancel();
                        }
                        break;
                    case "moreDeviceLogin":
                        if(logoutDialog == null || !logoutDialog.isShowing()) {
                            showLogoutDialog();
                        }
                        break;
                }
            }
        }
    }

    //-----每一次Activity启动都要重启发送历史聊天记录服务
    @Override
    protected void onResume() {
        //重启发送历史聊天记录服务
        ServiceKeepAlive.restartChatServiceIfKilled(this);

        super.onResume();

        //百度统计
        StatService.onResume(this);
    }

    //-----百度统计用
    @Override
    protected void onPause() {
        super.onPause();

        StatService.onPause(this);
    }

    //-----关闭应用的时候
    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so no broadcast reaches a destroyed activity.
        unregisterReceiver(exitReceiver);
        exitReceiver = null;

        super.onDestroy();
    }



    /**
     * Builds a new dialog each time and overwrites dateDialog. Confirm opens the system date
     * settings and closes only the dialog, leaving this activity running. Cancel stops the chat
     * service, sends the broadcast and finishes.
     */
    private void showDateDialog() {
        dateDialog = new MessageDialog(UMainActivity.this, R.style.DialogDefault,
                getString(R.string.date_after_message), new MessageDialog.OnDialogClickListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if(confirm) {
                    Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                    startActivity(intent);

                    dialog.cancel();
                }
                else {
                    //关闭服务发消息
                    stopService(new Intent(UMainActivity.this, UChatService.class));

                    //发送修改密码广播
                    Intent intent = new Intent();
                    intent.setAction("com.changepassword");
                    sendBroadcast(intent);

                    finish();
                }
            }
        }, R.layout.dialog_message)
                .setCancelText(getString(R.string.close))
                .setConfirmText(getString(R.string.setting));

        dateDialog.show();
        // Set after show, but it still blocks the back key and outside touches, so the user must
        // press one of the two buttons.
        dateDialog.setCancelable(false);
    }

    /**
     * On confirm, blanks the stored credentials and the picture caches, sets the snapshot flag in
     * AppPrefs, stops the chat service, broadcasts, starts the login screen and finishes.
     */
    private void showLogoutDialog() {
        logoutDialog = new MessageDialog(UMainActivity.this, R.style.DialogDefault,
                getString(R.string.give_up_the_device), new MessageDialog.OnDialogClickListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if(confirm) {
                    //登陆配置清空
                    SharedPreferences loginPreferences = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
                    SharedPreferences.Editor loginPreferencesEditor = loginPreferences.edit();                               //获得编辑器

                    // Keys are overwritten with empty strings rather than removed, so readers get
                    // "" instead of their own defaults.
                    loginPreferencesEditor.putString("userName", "");
                    loginPreferencesEditor.putString("passWord", "");
                    loginPreferencesEditor.putString("userNameOther", "");
                    loginPreferencesEditor.putString("email", "");

                    loginPreferencesEditor.apply();

                    //缓存文件:登陆除外全部清空
                    //缓存:最近快拍全部清空
                    SharedPreferences picCachePreferences = getSharedPreferences("picCache", MODE_PRIVATE);
                    SharedPreferences.Editor picCachePreferencesEditor = picCachePreferences.edit();                               //获得编辑器

                    picCachePreferencesEditor.putString("allPicList", "");
                    picCachePreferencesEditor.putString("timelinePublishList", "");
                    picCachePreferencesEditor.putString("timelinePublishCardList", "");
                    // The mode is reset to "timelineTra" rather than blanked, unlike the other
                    // cache keys.
                    picCachePreferencesEditor.putString("timelineMode", "timelineTra");
                    picCachePreferencesEditor.apply();

                    AppPrefs.setUpdateAllSnapShot(getApplicationContext(),true);

                    //关闭服务发消息
                    stopService(new Intent(UMainActivity.this, UChatService.class));

                    //发送修改密码广播
                    Intent intent = new Intent();
                    intent.setAction("com.changepassword");
                    sendBroadcast(intent);

                    // The login screen is started before this activity finishes, so the task still
                    // has a screen to show.
                    startActivity(new Intent(getApplicationContext(), MyloginActivity.class));
                    logoutDialog.cancel();

                    UMainActivity.this.finish();
                }
                else {
                    //关闭服务发消息
                    stopService(new Intent(UMainActivity.this, UChatService.class));

                    //发送修改密码广播
                    Intent intent = new Intent();
                    // Declining leaves the stored login data untouched but still stops the
                    // service, sends the same broadcast and closes this screen.
                    intent.setAction("com.changepassword");
                    sendBroadcast(intent);

                    finish();
                }
            }
        }, R.layout.dialog_message)
                .setCancelText(getString(R.string.close))
                .setConfirmText(getString(R.string.ok));

        logoutDialog.show();
        logoutDialog.setCancelable(false);
    }

    @Override
    public Resources getResources() {
        // Runs on every resource lookup. For example, densityDpi 640 becomes 480 and fontScale 1.3
        // becomes 1.0, while 420 dpi at scale 1.0 passes through unchanged.
        Resources resources = super.getResources();
        // The returned Configuration object is edited in place and then pushed back through
        // updateConfiguration.
        Configuration configuration = resources.getConfiguration();
        boolean isUpdate = false;

        //屏幕密度最大480
        if (configuration.densityDpi > 480)
        {
            isUpdate = true;
            configuration.densityDpi = 480;
        }
        //字体缩放固定为1
        if(configuration.fontScale != 1.0f)
        {
            isUpdate = true;
            configuration.fontScale = 1.0f;
        }

        // updateConfiguration is called only when a value actually changed, so lookups on
        // conforming devices skip it.
        if (isUpdate)
        {
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }

        return resources;
    }
}
