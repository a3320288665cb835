/*
 * Base pay activity that reacts to three app broadcasts during its lifetime. onCreate adds it to
 * ActivityHelper and registers a receiver, which onDestroy unregisters. A finish broadcast closes
 * the activity. An exit broadcast shows a non-cancelable prompt to fix the system date, and a
 * date-normal broadcast cancels that prompt if it is showing. onResume and onPause report to
 * Baidu's StatService.
 */
package at.obvenor.lpay;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;

import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.R;
import at.obvenor.Ufrend.ActivityHelper;
import at.obvenor.Ufrend.UChatService;

import com.baidu.mobstat.StatService;

import me.imid.swipebacklayout.lib.app.SwipeBackFragmentActivity;

public class LBasePayActivity extends SwipeBackFragmentActivity {

    private ActionReceiver exitReceiver;

    /**
     * Holds the last date prompt. It is checked so that repeated exit broadcasts do not stack a
     * second prompt, and so that date-normal can close the prompt.
     */
    private MessageDialog confirmDialog;

    /**
     * 重写之前，请先看下父类方法是否有同样功能的方法
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.addActivity(this);
        registerExitReceiver();
    }

    /**
     * 注册接收退出广播
     */
    private void registerExitReceiver() {
        exitReceiver = new ActionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.base.activity.finish");
        intentFilter.addAction("com.base.activity.exit");
        intentFilter.addAction("com.base.activity.date.normal");
        registerReceiver(exitReceiver, intentFilter);
    }

    /**
     * 接收关闭的actionReceiver
     */
    class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Returns early because a switch on a null String throws NullPointerException.
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.base.activity.finish":
                    finish();
                    break;
                case "com.base.activity.exit":
                    // A new dialog is built only when there is none yet or the previous one is no
                    // longer showing.
                    if (confirmDialog == null || !confirmDialog.isShowing()) {
                        showDateSettingsDialog();
                    }
                    break;
                case "com.base.activity.date.normal"://日期恢复正常
                    if (confirmDialog != null && confirmDialog.isShowing()) {
                        confirmDialog.cancel();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, pairing with the registration in onCreate;
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(exitReceiver);
        exitReceiver = null;
        super.onDestroy();
    }

    /**
     * 隐藏dilog
     *
     * @param dialog 要关闭的dialog
     */
    public void dismissDialog(Dialog dialog) {
        // Null is ignored, and any exception thrown by dismiss is swallowed.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 显示时间设置提示
     */
    private void showDateSettingsDialog() {
        // Confirm opens the system date settings and cancels the prompt. Cancel stops
        // UChatService, broadcasts "com.changepassword" and finishes this activity.
        confirmDialog = new MessageDialog(this, R.style.dialog_alpha_animation, getString(R.string.date_settings),
                new MessageDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                            startActivity(intent);
                            dialog.cancel();
                        } else {
                            stopService(new Intent(LBasePayActivity.this, UChatService.class));
                            Intent intent = new Intent();
                            intent.setAction("com.changepassword");
                            sendBroadcast(intent);
                            finish();
                        }
                    }
                }, R.layout.dialog_message_big).setCancelText(getString(R.string.user_defined)).setConfirmText(getString(R.string.update_system_date));
        confirmDialog.show();
        // Not cancelable, so the back key cannot close it; only its buttons or a date-normal
        // broadcast can.
        confirmDialog.setCancelable(false);
    }
}
