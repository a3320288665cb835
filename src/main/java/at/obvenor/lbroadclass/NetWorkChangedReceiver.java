/*
 * Listens for Wi-Fi and connectivity broadcasts and, when a Wi-Fi or mobile connection becomes
 * active, asks the server whether a forced update is required. A positive answer shows a
 * non-cancelable dialog. Confirming it downloads the APK on a background thread that reports
 * progress and completion through DownloadHandler. That handler updates the progress dialog and
 * launches the installer once the file's signer matches the installed app. The activity used for
 * dialogs, downloads and navigation is held in a static weak reference set when the handler is
 * built, so clearing it makes those steps return early.
 */
package at.obvenor.lbroadclass;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.DebugLog;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Limagegroup.HttpHelper;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.account.AccountStore;
import at.obvenor.usetting.FileShareUtil;
import at.obvenor.util.ImageUtils;
import at.obvenor.util.StreamWriter;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public class NetWorkChangedReceiver extends BroadcastReceiver {

    /**
     * Shared by every instance and overwritten whenever a new receiver builds its handler; a
     * cleared or collected referent makes downloadApk, returnToHome and installApk return without
     * doing anything.
     */
    private static WeakReference<Activity> activityRef;
    /**
     * Created in downloadApk before the download thread starts, so it exists when handler messages
     * arrive.
     */
    AlertDialog progressDialog;
    /**
     * Bound to the Looper of the thread that constructs the receiver, where its messages are then
     * handled.
     */
    DownloadHandler handler;
    /**
     * Set while an update check is in flight and reset in onPostExecute, so connectivity
     * broadcasts arriving during a check start no second request.
     */
    boolean updating = false;

    public NetWorkChangedReceiver() {
        handler = new DownloadHandler(MyApplication.getActivity());
    }

    /**
     * Drops the activity referent without replacing the reference, so later activityRef.get()
     * calls return null.
     */
    public void clearActivity() {
        if (activityRef != null) {
            activityRef.clear();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Wi-Fi on/off states and network state changes are only logged; the update check is
        // started solely from the CONNECTIVITY_ACTION branch.
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            DebugLog.logError("netWorkBroadcast", "wifiState" + wifiState);
            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLED:
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    break;
            }
        }
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null) {
                boolean isConnected = networkInfo.getState() == NetworkInfo.State.CONNECTED;
                DebugLog.logError("netWorkBroadcast", "isConnected" + isConnected);
            }
        }

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Log.i("netWorkBroadcast", "CONNECTIVITY_ACTION");
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                // Only a connected Wi-Fi or mobile network triggers a check; other network types
                // are ignored, and a missing or disconnected network is just logged.
                if (activeNetworkInfo.isConnected()) {
                    if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        DebugLog.logError("netWorkBroadcast", "当前WiFi连接可用 " );
                        checkForUpdate();
                    } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        DebugLog.logError("netWorkBroadcast", "当前移动网络连接可用 " );
                        checkForUpdate();
                    }
                } else {
                    DebugLog.logError("netWorkBroadcast", "当前没有网络连接，请确保你已经打开网络 " );
                }
            } else {
                DebugLog.logError("netWorkBroadcast", "当前没有网络连接，请确保你已经打开网络 " );
            }
        }
    }

    private void checkForUpdate() {
        if(updating){
            return;
        }
        updating=true;
        final String url = ApiUrls.getMainUrl("appForceUpdated");
        String version = ImageUtils.getAppVersion(MyApplication.getContext(), true);
        // The request runs in doInBackground and the response is handled in onPostExecute on the
        // main thread, where updating is reset.
        new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void[] objects) {
                AccountStore store = new AccountStore(MyApplication.getContext());
                // Parameters go out as a form-style string carrying the app version, the platform
                // label and the stored user name.
                String param = "version="+String.valueOf(version)+"&platform=Andriod&userName="+store.getUserName();
                return HttpHelper.fetchText(url, param);
            }

            @Override
            protected void onPostExecute(String json) {
                super.onPostExecute(json);
                // The string networkError is treated as a failed request and skipped; any other
                // response is parsed as a JSON object whose forceUpdate value must be exactly Y to
                // show the dialog.
                if(!json.equals("networkError")){
                    Map map = new Gson().fromJson(json, Map.class);
                    String forceUpdate=map.get("forceUpdate").toString();
                    if(forceUpdate.equals("Y")){
                        showUpdateDialog();
                    }
                }
                updating=false;
            }
        }.execute();
    }

    /**
     * Back presses and outside touches cannot dismiss the dialog, so the user must choose between
     * updating (positive) and leaving through returnToHome (negative).
     */
    private void showUpdateDialog(){
        MessageDialog confirmExitDialog = new MessageDialog(MyApplication.getActivity(),
                R.style.ConfirmExitDialog,
                "时空印有新的版本",
                new MessageDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dlg, boolean positive) {
                        if (positive) {
                            downloadApk();

                        } else {
                            dlg.dismiss();
                            returnToHome();

                        }
                    }
                }, R.layout.u_version_update);
        confirmExitDialog.setCancelable(false);
        confirmExitDialog.setCanceledOnTouchOutside(false);
        confirmExitDialog.setConfirmText("去更新");
        confirmExitDialog.setCancelText("退出");
        confirmExitDialog.show();

    }

    /**
     * Shows a progress dialog as wide as the screen, then on a new thread streams the APK into
     * download/mydownload.apk under the external cache directory, deleting any earlier copy first.
     */
    private void downloadApk() {
        final Activity activity = activityRef.get();
        if (activity == null) return;
        progressDialog = new AlertDialog.Builder(activity).create();
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        Window window = progressDialog.getWindow();
        window.setContentView(R.layout.progressbar_layout);
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = ImageUtils.getScreenWidth(activity);
        window.setAttributes(params);


        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection http3G = null;
                InputStream inputStream = null;
                FileOutputStream fos = null;
                try {
                    URL url = new URL(at.obvenor.Ufrend.ApiUrls.apkDownloadUrl);
                    http3G = (HttpURLConnection) url.openConnection();
                    // Connecting may wait up to three minutes.
                    http3G.setConnectTimeout(180 * 1000);
                    http3G.setDoInput(true);
                    http3G.setRequestMethod("GET");
                    http3G.setUseCaches(false);
                    inputStream = http3G.getInputStream();
                    File apkFile = new File(activity.getExternalCacheDir(), "download/mydownload.apk");
                    apkFile.getParentFile().mkdirs();
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                    fos = new FileOutputStream(apkFile);
                    int len = 0;
                    // getContentLength is -1 when the server sends no length, and in that case no
                    // progress messages are sent.
                    int max = http3G.getContentLength();
                    byte[] buff = new byte[2 * 1024];
                    while ((len = inputStream.read(buff, 0, buff.length)) != -1) {
                        fos.write(buff, 0, len);
                        // Progress is bytes written over the total as a percentage: 2,500,000 of
                        // 10,000,000 bytes gives 25.
                        int progress = (int) ((float) apkFile.length() / max * 100);

                        if (max > 0) {
                            handler.sendMessage(Message.obtain(handler, 6, progress));
                        }
                    }
                    StringBuffer lengthSB = new StringBuffer();
                    int loop;
                    while ((loop = inputStream.read()) != -1) {
                        lengthSB.append((char) loop);
                    }
                    lengthSB.toString();
                    fos.close();
                    inputStream.close();
                    // Message 5 signals completion and 3 failure; DownloadHandler closes the
                    // dialog for both and installs only on 5.
                    handler.sendEmptyMessage(5);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(3);
                } finally {
                    StreamWriter.closeQuietly(fos);
                    StreamWriter.closeQuietly(inputStream);
                    if (http3G != null) {
                        http3G.disconnect();
                    }
                }
            }
        }).start();
    }
        /**
         * Starts an intent with FLAG_ACTIVITY_CLEAR_TOP from the held activity; if starting it
         * throws, the activity is finished instead.
         */
        private void returnToHome() {
            final Activity activity = activityRef.get();
            if(activity==null){
                return;
            }
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try{
                activity.startActivity(intent);
            }catch (Exception e){
                activity.finish();
            }
        }

        class DownloadHandler extends Handler {
            DownloadHandler(Activity activity) {
                activityRef = new WeakReference<Activity>(activity);
            }

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Codes are 3 for a failed download, 5 for a finished one, and 6 for a progress
                // update carrying an Integer percentage in obj.
                switch (msg.what) {
                    case 3:
                        progressDialog.cancel();
                        break;
                    case 5:
                        progressDialog.cancel();
                        installApk();
                        break;
                    case 6:
                        updateProgress(((Integer) msg.obj).intValue());
                        break;
                }
            }
        }

        /**
         * Looks the bar and label up in the window content set from progressbar_layout on every
         * update.
         */
        private void updateProgress(int progress) {
            Window window = progressDialog.getWindow();
            ProgressBar pb_download = window.findViewById(R.id.pb_download);
            TextView tv_progress = window.findViewById(R.id.tv_progress);
            tv_progress.setText(String.valueOf(progress+"%"));
            pb_download.setProgress(progress);
        }

        /**
         * The downloaded file is deleted and nothing is launched unless its signers match the
         * installed package; after launching the installer the app navigates away through
         * returnToHome.
         */
        private void installApk() {
            final Activity activity = activityRef.get();
            if(activity==null){
                return;
            }
            File file = new File(activity.getExternalCacheDir(), "download/mydownload.apk");
            if (!hasSameSigner(activity, file)) {
                file.delete();
                return;
            }
            Intent install = FileShareUtil.buildInstallIntent(activity, file);
            activity.startActivity(install);
            returnToHome();
        }

        /**
         * True only when the archive parses and declares this app's package name, and both it and
         * the installed package have non-empty signature lists that are equal as sets, so order
         * and duplicates don't matter. Any exception gives false.
         */
        private static boolean hasSameSigner(Context context, File apk) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
                if (archive == null || !context.getPackageName().equals(archive.packageName)) {
                    return false;
                }
                PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                if (archive.signatures == null || archive.signatures.length == 0
                        || installed.signatures == null || installed.signatures.length == 0) {
                    return false;
                }
                return new HashSet<>(Arrays.asList(archive.signatures))
                        .equals(new HashSet<>(Arrays.asList(installed.signatures)));
            } catch (Exception e) {
                return false;
            }
        }
    }
