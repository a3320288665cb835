/*
 * Launch screen that asks the server for the latest APK details on a background thread, then
 * either blocks on a forced-update dialog or moves on to the guide pages or an automatic login. A
 * non-empty reply reaches WelcomeHandler as message 2, which compares the forced-update version
 * with the installed one and calls showUpdateDialog or showNextScreen on the main thread. An empty
 * reply or a failed request goes straight to showNextScreen. Confirming the update opens a
 * progress dialog while downloadApk streams the file on another thread and reports back through
 * the same handler with codes 3, 4 or 0. A receiver registered in showNextScreen finishes the
 * activity when a login broadcast arrives; onDestroy unregisters it, stops the executor and
 * detaches the handler.
 */
package at.obvenor.Ufrend;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import at.obvenor.LMyService;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.MyApplication;
import at.obvenor.MyloginActivity;
import at.obvenor.R;
import at.obvenor.account.AccountStore;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.usetting.FileShareUtil;
import at.obvenor.util.ImageUtils;
import at.obvenor.util.StreamWriter;
import at.obvenor.util2.EmptyChecks;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

public class UWelcomeActivity extends AppCompatActivity {
    /**
     * Created by registerLoginReceiver and reset to null by unregisterLoginReceiver, so both
     * goToLogin and onDestroy can unregister it without unregistering twice.
     */
    BroadcastReceiver loginReceiver;
    ViewPager guidePager;
    /**
     * Page indicator dots: the selected page's dot shows pic_2 and the others show pic_1.
     */
    ImageView firstDot;
    ImageView secondDot;
    ImageView thirdDot;
    /**
     * Assigned only in showDownloadDialog; updateDownloadProgress and handler code 4 read it, so
     * both rely on the dialog having been shown first.
     */
    AlertDialog downloadDialog;
    private SharedPreferences appPrefs;
    /**
     * The "updateCache" preferences, read here for the isShowNavigation flag; handleGroupLink
     * writes goToGroup to the same file through its own reference.
     */
    private SharedPreferences updatePrefs;
    /**
     * Read once in onCreate and empty when nothing is saved; an empty name selects the guest
     * account for the update check and guest login in showNextScreen.
     */
    private String userName;
    /**
     * A single worker, so the guest-login and goToLogin tasks run one at a time in submission
     * order; shutdownNow in onDestroy interrupts a task still sleeping.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created in onCreate on the main thread, so it is bound to the main looper and lets the HTTP
     * callback and the download thread hand UI work back to that thread.
     */
    private WelcomeHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatService.start(this);
        // A launcher start into a task that already has other activities just finishes, bringing
        // the existing task forward instead of opening a second welcome screen.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            if (intent != null) {
                final String intentAction = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                    finish();
                    return;
                }
                // A VIEW intent carries a group link whose id is stored right away; showNextScreen
                // stores it again once the update check is done.
                if (Intent.ACTION_VIEW.equals(intentAction)) {
                    Uri groupUri = intent.getData();
                    handleGroupLink(groupUri);
                }
            }
        }
        appPrefs = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        userName = appPrefs.getString("userName", "");
        handler = new WelcomeHandler(this);
        // The update check runs off the main thread; everything after it returns through the
        // handler or runOnUiThread.
        new Thread(() -> checkUpdate()).start();
    }

    private void checkUpdate() {
        AuthHttpClient httpClient = new AuthHttpClient();
        String fullUrl = ApiUrls.latestApkDetailUrl;
        com.loopj.android.http.RequestParams requestParams = new com.loopj.android.http.RequestParams();
        // Without a saved user name, the guest account from AccountStore identifies the request,
        // and the same value is sent as both userName and accessUser.
        String account = EmptyChecks.isEmpty(userName) ? new AccountStore(getApplicationContext()).getGuestAccount() : userName;
        requestParams.put("userName", account);
        requestParams.put("accessUser", account);
        httpClient.sendRequest(fullUrl, requestParams, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                // The body is parsed as a JSON list and only its first entry is used; an empty
                // list counts as no update information.
                List<Map> dataList = JsonParser.parseList(new String(responseBody), new Gson());
                if (dataList.size() > 0) {
                    Map apkInfo = dataList.get(0);
                    // Message code 2 carries the map to handleMessage, which chooses between the
                    // update dialog and the next screen.
                    handler.sendMessage(Message.obtain(handler, 2, apkInfo));
                } else {
                    runOnUiThread(() -> showNextScreen());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // A failed check starts LMyService and then continues as if no update were
                // required.
                Intent action = new Intent(UWelcomeActivity.this, LMyService.class);
                startService(action);
                runOnUiThread(() -> showNextScreen());
            }
        });
    }

    /**
     * Runs on the main thread once the update check lets the app continue: it stores any group
     * link, registers the login receiver, then shows the three-page guide or starts a login path
     * chosen from the network type and the saved credentials.
     */
    private void showNextScreen() {
        final Intent intent = getIntent();
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            Uri groupUri = intent.getData();
            handleGroupLink(groupUri);
        }
        // Registered before any login path starts, because guestLogin and the chat service signal
        // the result by broadcast; a broadcast sent before registration would never move this
        // screen on.
        registerLoginReceiver();

        updatePrefs = getSharedPreferences("updateCache", MODE_PRIVATE);
        // The flag defaults to true, so the guide appears whenever the preference has never been
        // written.
        if (updatePrefs.getBoolean("isShowNavigation", true)) {
            setContentView(R.layout.u_activity_welcome2);
            firstDot = findViewById(R.id.iv_one);
            secondDot = findViewById(R.id.iv_two);
            thirdDot = findViewById(R.id.iv_three);
            // The first page starts selected, which matches case 0 of onPageSelected.
            firstDot.setImageResource(R.drawable.pic_2);
            guidePager = findViewById(R.id.vp_guide);
            List<View> pages = new ArrayList<View>();
            ImageView guidePage1 = new ImageView(this);
            guidePage1.setImageResource(R.drawable.pic_guide1);
            pages.add(guidePage1);
            ImageView guidePage2 = new ImageView(this);
            guidePage2.setImageResource(R.drawable.pic_guide2);
            pages.add(guidePage2);
            View guidePage3 = LayoutInflater.from(this).inflate(R.layout.u_guide_page3, null);
            TextView tv_start = guidePage3.findViewById(R.id.tv_start);
            // The start button on the last guide page opens the login screen directly, without
            // waiting for a login broadcast.
            tv_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UWelcomeActivity.this, MyloginActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            pages.add(guidePage3);
            GuidePagerAdapter adapter = new GuidePagerAdapter(pages);
            guidePager.setAdapter(adapter);
            guidePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // highlight the dot of the selected guide page
                    switch (position) {
                        case 0:
                            firstDot.setImageResource(R.drawable.pic_2);
                            secondDot.setImageResource(R.drawable.pic_1);
                            thirdDot.setImageResource(R.drawable.pic_1);
                            break;
                        case 1:
                            firstDot.setImageResource(R.drawable.pic_1);
                            secondDot.setImageResource(R.drawable.pic_2);
                            thirdDot.setImageResource(R.drawable.pic_1);
                            break;
                        case 2:
                            firstDot.setImageResource(R.drawable.pic_1);
                            secondDot.setImageResource(R.drawable.pic_1);
                            thirdDot.setImageResource(R.drawable.pic_2);
                            break;
                    }

                }
            });
        } else {
            // A network type of 0 sends the user to goToLogin after a one-second pause; any other
            // value tries an automatic login.
            if (NetworkUtils.getNetworkType(UWelcomeActivity.this) != 0) {
                if (!userName.equals("")) {
                    // A null newPassword means no fresh password is stored, so
                    // loginWithSavedPassword fetches one first; any other value, including the
                    // empty string that method writes, restarts the chat service directly.
                    String newPassword = appPrefs.getString("newPassword", null);
                    if (newPassword == null) {
                        loginWithSavedPassword();
                    } else {
                        // Stopping before starting makes UChatService begin again even if an
                        // instance is already running.
                        stopService(new Intent(getApplicationContext(), UChatService.class));
                        startService(new Intent(getApplicationContext(), UChatService.class));
                    }
                } else {
                    // The Thread object is only used as a Runnable here; guestLogin runs on the
                    // executor's worker.
                    executor.execute(new Thread(() -> guestLogin()));
                }
            } else {
                executor.execute(() -> goToLogin());
            }
        }
    }

    /**
     * Waits one second, then sends the guest_login broadcast; the receiver from
     * registerLoginReceiver answers it by opening MyloginActivity and finishing this screen.
     */
    private void guestLogin() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent("com.xmpp.smack.guest_login"));
    }

    /**
     * Runs on the executor thread; unregistering first means a late login broadcast cannot open
     * MyloginActivity a second time.
     */
    private void goToLogin() {
        unregisterLoginReceiver();
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startActivity(new Intent(UWelcomeActivity.this, MyloginActivity.class));
        overridePendingTransition(0, R.anim.top_out);
        finish();
    }

    private void unregisterLoginReceiver() {
        if (loginReceiver != null) {
            unregisterReceiver(loginReceiver);
            loginReceiver = null;
        }
    }

    /**
     * Both handled actions do the same thing: open MyloginActivity, play the top_out exit
     * animation and finish this activity; any other action is ignored.
     */
    private void registerLoginReceiver() {
        loginReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                } else if (action.equals("com.xmpp.smack.is_login_success")) {
                    startActivity(new Intent(UWelcomeActivity.this, MyloginActivity.class));
                    overridePendingTransition(0, R.anim.top_out);
                    finish();
                } else if (action.equals("com.xmpp.smack.guest_login")) {
                    startActivity(new Intent(UWelcomeActivity.this, MyloginActivity.class));
                    overridePendingTransition(0, R.anim.top_out);
                    finish();
                }
            }
        };
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.xmpp.smack.is_login_success");
        myIntentFilter.addAction("com.xmpp.smack.guest_login");
        registerReceiver(loginReceiver, myIntentFilter);
    }

    /**
     * Stores the text after "lookgroup/" under goToGroup in the updateCache preferences, so a link
     * ending in "lookgroup/abc" stores "abc". apply() writes in the background, and any exception
     * inside the try is dropped, leaving an earlier value in place.
     */
    private void handleGroupLink(Uri intentUri) {
        final String joinLinkStr = intentUri.toString();
        Log.e("uri", intentUri.toString());
        try {
            // the group id follows "lookgroup/" (10 characters)
            final int startIndex = joinLinkStr.indexOf("lookgroup/");
            String groupJid = joinLinkStr.substring(startIndex + 10);
            SharedPreferences updatePreferences = getSharedPreferences("updateCache", MODE_PRIVATE);
            SharedPreferences.Editor editor = updatePreferences.edit();
            editor.putString("goToGroup", groupJid);
            editor.apply();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver, interrupts queued work and clears the handler's activity
        // reference, so download messages that arrive later return early instead of touching a
        // destroyed screen.
        unregisterLoginReceiver();
        if (executor != null) {
            executor.shutdownNow();
        }
        if (handler != null) {
            handler.clearActivity();
        }
        super.onDestroy();
    }

    /**
     * Fetches the user's password in encrypted form, decrypts it with AesUtil and saves it as
     * "password". It also sets newPassword to empty, so later starts skip this fetch. The chat
     * service is restarted on success and on failure alike.
     */
    private void loginWithSavedPassword() {
        AuthHttpClient aHttpClient = new AuthHttpClient();
        com.loopj.android.http.RequestParams aParams = new com.loopj.android.http.RequestParams();
        aParams.put("userName", userName);
        String passwordUrl = ApiUrls.cryptographicPasswdUrl;
        aHttpClient.sendRequest(passwordUrl, aParams, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                String cipherText = new String(responseBody);
                String password = AesUtil.decrypt(cipherText);
                appPrefs.edit().putString("password", password).putString("newPassword", "").apply();
                stopService(new Intent(getApplicationContext(), UChatService.class));
                startService(new Intent(getApplicationContext(), UChatService.class));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                stopService(new Intent(getApplicationContext(), UChatService.class));
                startService(new Intent(getApplicationContext(), UChatService.class));
            }
        });
    }

    /**
     * Shows a prompt that cannot be dismissed by back or by touching outside: confirming starts
     * the download, and declining finishes the activity, so the app does not continue past this
     * screen on the old version.
     */
    private void showUpdateDialog() {
        String message = getResources().getString(R.string.version_update);
        MessageDialog messageDialog = new MessageDialog(UWelcomeActivity.this, R.style.task_dialog, message,
                new MessageDialog.OnDialogClickListener() {

                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            showDownloadDialog();
                        } else {
                            finish();
                        }
                    }
                }, R.layout.u_version_update);
        messageDialog.setCancelable(false);
        messageDialog.setCanceledOnTouchOutside(false);
        messageDialog.setConfirmText("去更新");
        messageDialog.setCancelText("退出");
        messageDialog.show();
    }

    private void showDownloadDialog() {
        downloadDialog = new AlertDialog.Builder(UWelcomeActivity.this).create();
        downloadDialog.setCancelable(true);
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.show();
        // The layout is set after show(), because AlertDialog fills its window with its own layout
        // when it is first shown; setting it afterwards replaces that layout.
        downloadDialog.getWindow().setContentView(R.layout.u_download_progress);
        Display d = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = downloadDialog.getWindow().getAttributes();
        // Widens the dialog window to the full display width.
        params.width = d.getWidth();
        downloadDialog.getWindow().setAttributes(params);
        new Thread(() -> downloadApk()).start();
    }

    /**
     * Streams the file from apkDownloadUrl into download/mydownload.apk under the external cache
     * directory, deleting any earlier copy first. It reports progress with code 3, completion with
     * code 4 and any exception with code 0, and it always disconnects in the finally block.
     */
    private void downloadApk() {
        HttpURLConnection conn = null;
        InputStream ipt = null;
        OutputStream apkOpt = null;
        try {
            URL url = new URL(ApiUrls.apkDownloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            // 3 * 60 * 1000 = 180000 ms, which limits only the connect phase; no read timeout is
            // set.
            conn.setConnectTimeout(3 * 60 * 1000);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            ipt = conn.getInputStream();
            String apkDirPath = getExternalCacheDir() + "/download";
            File apkDir = new File(apkDirPath);
            if (!apkDir.exists()) {
                apkDir.mkdirs();
            }
            String apkPath = apkDirPath + "/mydownload.apk";
            File tempApkFile = new File(apkPath);
            if (tempApkFile.exists()) {
                tempApkFile.delete();
            }
            apkOpt = new FileOutputStream(tempApkFile);
            // Despite its name, this is the total content length; it is -1 when the server sends
            // none, and then no progress messages go out but the file is still written.
            int remainingWrite = conn.getContentLength();
            byte[] bytes = new byte[1024 * 2];
            int bytesFetched = 0;
            while (true) {
                bytesFetched = ipt.read(bytes);
                if (bytesFetched == -1) {
                    break;
                }
                apkOpt.write(bytes, 0, bytesFetched);
                if (handler != null && remainingWrite > 0) {
                    // Progress is the bytes already in the file divided by the total, times 100;
                    // with 5000 of 20000 bytes written, the bar shows 25.
                    int progress = (int) (((tempApkFile.length() * 1.0f) / remainingWrite) * 100);
                    handler.sendMessage(Message.obtain(handler, 3, progress));
                }
            }
            apkOpt.close();
            ipt.close();
            // Code 4 is sent only after the whole stream is read; any exception skips it and sends
            // code 0 instead.
            if (handler != null) {
                handler.sendEmptyMessage(4);
                return;
            }
        } catch (Exception e) {
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
        } finally {
            StreamWriter.closeQuietly(apkOpt);
            StreamWriter.closeQuietly(ipt);
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Called on the main thread by handler code 3; it looks up the bar and label in the dialog
     * window on every update, so 25 shows as "25%".
     */
    private void updateDownloadProgress(int progress) {
        Window window = downloadDialog.getWindow();
        ProgressBar progressBar = window.findViewById(R.id.pb_download);
        TextView progressText = window.findViewById(R.id.tv_progress);
        progressText.setText(String.valueOf(progress + "%"));
        progressBar.setProgress(progress);
    }

    /**
     * Opens the installer for the same path that downloadApk writes to.
     */
    private void installApk() {
        File apkFile = new File(getExternalCacheDir(), "download/mydownload.apk");
        Intent intent = FileShareUtil.buildInstallIntent(this, apkFile);
        this.startActivity(intent);
    }

    // message codes: 0 network error, 2 update info, 3 download progress, 4 download finished
    static class WelcomeHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a finished activity alive; after
         * clearActivity, handleMessage ignores every message.
         */
        private WeakReference<UWelcomeActivity> activityRef;

        WelcomeHandler(UWelcomeActivity activity) {
            this.activityRef = new WeakReference<UWelcomeActivity>(activity);
        }

        private void clearActivity() {
            activityRef.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UWelcomeActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Map apkInfo = (Map) msg.obj;
                    // Both versions are parsed as integers, and a missing latestForceUpdateVersion
                    // counts as "0". The dialog shows only when the server value is strictly
                    // greater: 12 against an installed 11 shows it, while 11 against 11 continues
                    // to the next screen.
                    String curVer = ImageUtils.getAppVersion(MyApplication.getContext(), true);
                    int curVersion = Integer.parseInt(curVer);
                    String forceVer = MapUtil.getString(apkInfo, "latestForceUpdateVersion", "0");
                    int forceVersion = Integer.parseInt(forceVer);
                    if (forceVersion > curVersion) {
                        activity.showUpdateDialog();
                    } else {
                        activity.showNextScreen();
                    }
                    break;
                case 3:
                    activity.updateDownloadProgress((int) msg.obj);
                    break;
                case 4:
                    // The progress dialog is closed before the installer is launched.
                    activity.downloadDialog.cancel();
                    activity.installApk();
                    break;
            }
        }
    }

    /**
     * Holds the three pre-built guide views. instantiateItem adds the view for a position and
     * destroyItem removes that same view again, and each page's key object is the view itself,
     * which is why isViewFromObject compares by identity.
     */
    private class GuidePagerAdapter extends PagerAdapter {
        List<View> views;

        public GuidePagerAdapter(List<View> list) {
            this.views = list;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
