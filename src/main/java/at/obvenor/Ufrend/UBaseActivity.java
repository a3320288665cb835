/*
 * Base activity that adds shared behaviour for its subclasses. onCreate initialises ActivityHelper
 * and registers a receiver for the finish, exit and date-normal actions. onDestroy unregisters
 * that receiver and shuts down the activity's thread pool. onResume restarts the chat service if
 * it was killed, and onResume and onPause report to StatService. An "exit" broadcast shows a date
 * warning dialog that cannot be cancelled; its callback either opens the system date settings or
 * stops the chat service, broadcasts "com.changepassword" and finishes. getResources caps density
 * and font scale, and a lazily created pool runs HTTP and other background tasks.
 */
package at.obvenor.Ufrend;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.baidu.mobstat.StatService;
import com.loopj.android.http.RequestParams;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import at.obvenor.R;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.http.ResponseForwarder;
import at.obvenor.ukeepalive.ServiceKeepAlive;

@SuppressLint("Registered")
public class UBaseActivity extends SwipeBackActivity {
      /**
       * Stays null until execute or executeHttpTask is first called. onDestroy calls shutdownNow
       * on it, which interrupts running tasks and drops any still queued.
       */
      private ExecutorService executor;
      private ActionReceiver actionReceiver;
      /**
       * Keeps the last date dialog so the receiver can avoid opening a second one and can close
       * this one on "date.normal".
       */
      private MessageDialog dateDialog;
      /**
       * 线程池默认只放一个线程
       */
      private int threadCount = 1;

      @Override
      protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ActivityHelper.init(this);
            registerActionReceiver();
      }

      @Override
      protected void onResume() {
            // Runs before super.onResume, so the chat service check happens each time any subclass
            // comes to the foreground.
            ServiceKeepAlive.restartChatServiceIfKilled(UBaseActivity.this);
            super.onResume();
            StatService.onResume(this);
      }

      @Override
      protected void onPause() {
            super.onPause();
            StatService.onPause(this);
      }

      /**建立广播,过滤IntentFilter,并实现相应的Action*/
      private void registerActionReceiver() {
            actionReceiver = new ActionReceiver();
            IntentFilter actionFilter = new IntentFilter();
            actionFilter.addAction("com.base.activity.finish");
            actionFilter.addAction("com.base.activity.exit");
            actionFilter.addAction("com.base.activity.date.normal");
            registerReceiver(actionReceiver, actionFilter);
      }

      @Override
      protected void onDestroy() {
            // The receiver registered in onCreate is removed here before super.onDestroy. Clearing
            // the field means a later call will not unregister it a second time.
            if (actionReceiver != null) {
                  unregisterReceiver(actionReceiver);
                  actionReceiver = null;
            }

            // 关闭线程池
            if (executor != null) {
                  executor.shutdownNow();
            }

            super.onDestroy();
      }

      private void showDateDialog() {
            // The cancel button is labelled with the date-setting text and the confirm button with
            // the exit text. The choice comes back through handleDialogChoice.
            dateDialog = new MessageDialog(this, R.style.MessageDialogStyle, getString(R.string.date_abnormal),
                    this::handleDialogChoice, R.layout.dialog_message).setCancelText(getString(R.string.date_setting)).setConfirmText(getString(R.string.exit_soft));
            dateDialog.show();
            // The dialog cannot be cancelled, so the back key does not close it. Only the callback
            // or a "date.normal" broadcast can.
            dateDialog.setCancelable(false);
      }

      private void handleDialogChoice(Dialog dialog, boolean which) {
            // When the callback passes true, the system date-and-time settings open and the dialog
            // closes. When it passes false, UChatService is stopped, "com.changepassword" is
            // broadcast and this activity finishes.
            if (which) {
                  final Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                  startActivity(intent);
                  dialog.cancel();
            } else {
                  stopService(new Intent(this, UChatService.class));
                  Intent changePasswordBroadcast = new Intent();
                  changePasswordBroadcast.setAction("com.changepassword");
                  sendBroadcast(changePasswordBroadcast);
                  finish();
            }
      }

      @Override
      public Resources getResources() {
            Resources res = super.getResources();
            Configuration config = res.getConfiguration();
            boolean update = false;

            // The live Configuration is changed in place, and the change is pushed only when a
            // value differed. For example, densityDpi 640 becomes 480 and fontScale 1.3 becomes
            // 1.0, so layouts ignore the user's font size setting. Values already at or under the
            // caps are left alone.
            if (config.densityDpi > 480) {
                  config.densityDpi = 480;
                  update = true;
            }
            if (config.fontScale != 1.0f) {
                  config.fontScale = 1.0f;
                  update = true;
            }

            if (update) {
                  // force it to be updated:
                  res.updateConfiguration(config, res.getDisplayMetrics());
            }
            return res;
      }

      /**
       * 创建线程池
       */
      private void createExecutor() {
            executor = Executors.newFixedThreadPool(threadCount);
      }

      /**执行线程池中的任务。只是将任务放入队列中等待，并没有马上执行
       * @param url			请求地址
       * @param params		请求参数
       * @param loopHandler	handler处理
       * @param successId		成功回调值
       * @param failId		失败回调值
       */
      public void executeHttpTask(final String url, final RequestParams params, final Handler loopHandler,
                                  final int successId, final int failId) {
            // The pool is created on first use, so an activity that never submits work never
            // starts a thread.
            if(executor == null)
                  createExecutor();
            // The request is only queued here. ResponseForwarder is built and its send runs later
            // on the pool thread, receiving the handler and both result ids.
            executor.execute(() -> runHttpTask(url, params, loopHandler, successId, failId));
      }

      private static void runHttpTask(String url, RequestParams params, Handler loopHandler, int successId, int failId) {
            new ResponseForwarder(url, params, loopHandler, successId, failId).send();
      }

      /**提交任务到线程池
       * @param command:任务线程
       */
      public void execute(Runnable command) {
            if(executor == null)
                  createExecutor();
            executor.execute(command);
      }

      class ActionReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                  String action = intent.getAction();
                  // A broadcast without an action is ignored.
                  if (action == null) return;
                  switch (action) {
                        case "com.base.activity.finish": {
                              finish();
                              break;
                        }
                        case "com.base.activity.exit": {
                              // A dialog is shown only when none is already showing, so repeated
                              // "exit" broadcasts do not stack dialogs.
                              if (dateDialog == null || !dateDialog.isShowing()) {
                                    showDateDialog();
                              }
                              break;
                        }
                        case "com.base.activity.force.update":{
                              break;
                        }
                        case "com.base.activity.date.normal":{
                              if (dateDialog != null && dateDialog.isShowing()) {
                                    dateDialog.cancel();
                              }
                              break;
                        }
                        default:
                  }
            }
      }

      public void dismissDialog(Dialog dialog) {
            // A null dialog is skipped, and any exception thrown by dismiss is swallowed.
            if(dialog != null) {
                  try {
                        dialog.dismiss();
                  } catch (Exception ignored) {
                  }
            }
      }
}
