/*
 * Starts process-wide services and holds shared state and helpers for the rest of the app.
 * onCreate sets the static application context first, because every static helper here (version
 * lookup, user lookup, restart, exit, WeChat app ID) reads it. Lifecycle callbacks keep
 * ActivityStack in step with created and destroyed activities and remember the last started
 * activity, which restart, exit and the conflict dialog rely on. A broadcast receiver for the
 * offline-conflict action clears cached and stored user data, stops the chat service and can send
 * the user to the login screen.
 */
package at.obvenor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.CrashHandler;
import at.obvenor.LCustomClass.database.JointInviteDbHelper;
import at.obvenor.LCustomClass.database.TimeLineDbHelper;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Ufrend.UChatService;
import at.obvenor.config.Constants;
import at.obvenor.location.LocationService;
import at.obvenor.account.AccountStore;
import at.obvenor.util.ImageUtils;

import com.baidu.mapapi.SDKInitializer;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

public class MyApplication extends Application {
    /**
     * Filled once in onCreate from the display metrics and read statically elsewhere; they stay
     * zero until onCreate has run and nothing shown here updates them again.
     */
    public static float density;
    public static float screenWidth, screenHeight;
    public static int stateBarHeight;

    @SuppressLint("StaticFieldLeak")
    private static Context context;
    @SuppressLint("StaticFieldLeak")
    private static Activity sActivity;

    @SuppressLint("StaticFieldLeak")
    private static HomeWatcherReceiver mHomeKeyReceiver;

    /**
     * Kept in a field so unregisterConflictOfflineReceiver can unregister the same instance that
     * was registered.
     */
    private BroadcastReceiver conflictReceiver;
    private static final String TAG = "MyApplication";

    public static Activity getActivity() { return sActivity; }

    public static Context getContext() { return context; }

    /**
     * An empty stored user name means nobody is logged in, so the guest account is returned
     * instead; a non-empty name is returned as is.
     */
    public static String getAccessUser() {
        AccountStore accountStore = new AccountStore(context);

        String user = accountStore.getUserName();
        user = user.equals("") ? accountStore.getGuestAccount() : user;

        return user;
    }

    public static void closeUChatService() {
        Intent service = new Intent(context, UChatService.class);
        context.stopService(service);
    }

    /**
     * 重启应用
     */
    public static void restart() {
        // The chat service is stopped before the process dies so it is not left running.
        closeUChatService();
        // The launch intent is started before the activities are finished and the process is
        // killed, so the app comes up again at its entry screen.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (null != intent) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
        // Finishes every activity the lifecycle callbacks registered in ActivityStack.
        ActivityStack.getInstance().finishAll();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 退出应用
     */
    public static void exit() {
        // Same order as restart, but the home screen is brought to the front instead of the app's
        // own launch activity.
        closeUChatService();

        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is required here because the intent is started from the application context,
        // not from an activity.
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(home);

        ActivityStack.getInstance().finishAll();

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public static String getPlatform() {
        return "Android";
    }

    /**
     * 获取当前安装包的版本号,从AndroidManifest.xml获取
     * @return 当前安装包的版本号
     */
    public static String getVersionName(){
        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                versionName = versionName + packageInfo.versionName;
            }
        } catch (Exception e) {}

        return versionName;
    }

    public static String getVersionCode() {
        String versionCode =  "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

            if (packageInfo != null) {
                // From API 28 the long version code is read; older versions only have the int
                // versionCode field. Any failure leaves the empty string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode = String.valueOf(packageInfo.getLongVersionCode());
                } else {
                    versionCode = String.valueOf(packageInfo.versionCode);
                }
            }
        } catch (Exception ignored) {}

        return versionCode;
    }

    public static final int CAMERA_LOCATION_SPAN = 5000;
    public static final int MAIN_LOCATION_SPAN = 10000;
    /**
     * Holds the same value as COORDINATE_GCJ.
     */
    public static final String SELECT_COORDINATE = "gcj02";
    public static final String COORDINATE_GCJ = "gcj02";
    public static final String COORDINATE_BD = "bd09ll";

    public static String getWxApiAppId() {
        // Debuggable builds get the debug app ID and all other builds the release ID; a null
        // context also gives the release ID.
        if (context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return "YOUR_WECHAT_DEBUG_APP_ID";
        }

        return "YOUR_WECHAT_RELEASE_APP_ID";
    }

    public LocationService locationService;
    //静态IWXAPI
    public static IWXAPI api;
    public static Tencent mTencent;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before anything else because getWxApiAppId, called further down, reads the
        // static context.
        context = getApplicationContext();

        // Registered at the start of onCreate so that every activity created afterwards is added
        // to ActivityStack and removed again when destroyed.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityStack.getInstance().addActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                sActivity = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) { }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityStack.getInstance().removeActivity(activity);
            }
        });

        // Location setup catches its own exceptions, so a failing map SDK init does not stop the
        // rest of onCreate.
        initLocation();

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);

        // The same ID is used to create the WeChat API object and to register the app with it.
        String APP_ID = getWxApiAppId();

        api = WXAPIFactory.createWXAPI(this, APP_ID);
        api.registerApp(APP_ID);

        // Created only when the static field is still empty.
        if (mTencent == null) {
            mTencent = Tencent.createInstance(Constants.TENCENT_APP_ID, this);
        }

        registerConflictOfflineReceiver();

        // Raw pixel sizes and density, stored for static use by other screens.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.density;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        //get the height of the status bar
        stateBarHeight = ImageUtils.getStatusBarHeight(this);
    }

    private void registerConflictOfflineReceiver() {
        conflictReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Prefers the last started activity as the dialog's owner and falls back to the
                // receiver's context when no activity has started.
                Context dialogContext = getActivity() != null ? getActivity() : context;
                MessageDialog mMessageDialog = new MessageDialog(dialogContext, R.style.dialog_message_theme,
                        getString(R.string.conflict_offline_message),
                        (dialog, confirm) -> onConfirm(dialog, confirm),
                        R.layout.dialog_message_common);

                // The dialog cannot be dismissed by back or outside touch, so the user must pick
                // one of the two buttons.
                mMessageDialog.setCancelable(false);
                mMessageDialog.setCanceledOnTouchOutside(false);
                mMessageDialog.setConfirmText(getString(R.string.conflict_offline_relogin));
                mMessageDialog.setCancelText(getString(R.string.conflict_offline_cancel));

                // If show() throws, the logout runs without the dialog, as if confirmed.
                try {
                    mMessageDialog.show();
                } catch (Exception ignored) {
                    onConfirm(mMessageDialog, true);
                }
            }

            // Runs for both buttons: caches, timeline messages and invites are always cleared and
            // the chat service stopped; only confirm opens the login screen.
            private void onConfirm(Dialog dialog, boolean confirm) {
                Context context1 = MyApplication.getContext();

                AppPrefs.clearAllCaches(context1);
                TimeLineDbHelper timeLineDb = new TimeLineDbHelper(
                        context1, "atimespace_timeline", null, 2);
                timeLineDb.clearMsgs();
                JointInviteDbHelper invite = new JointInviteDbHelper(
                        context1, "atimespace_jpublish", null);
                invite.clearInvites();

                Intent service = new Intent(context1, UChatService.class);
                stopService(service);

                // Notifies other receivers in the app that the session has ended.
                Intent action = new Intent();
                action.setAction("com.changepassword");
                sendBroadcast(action);

                if (confirm) {
                    // NEW_TASK is set because startActivity is called on the Application here.
                    startActivity(new Intent(getActivity(), MyloginActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

                dialog.dismiss();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("at.obvenor.offline.conflict");

        // From API 33 a dynamic receiver must declare whether it is exported; not exported limits
        // it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(conflictReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(conflictReceiver, filter);
        }
    }

    private void unregisterConflictOfflineReceiver() {
        // Safe to call twice; the field is cleared after the first unregister.
        if (conflictReceiver != null) {
            unregisterReceiver(conflictReceiver);
            conflictReceiver = null;
        }
    }

    /**
     * 初始化位置的管理
     */
    public void initLocation() {
        try {
            locationService = new LocationService(getApplicationContext());
            SDKInitializer.initialize(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        unregisterConflictOfflineReceiver();
    }
}
