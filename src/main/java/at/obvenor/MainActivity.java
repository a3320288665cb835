/*
 * Runs the home capture screen. It loads the stored login, syncs the server's snapshot list and
 * the local media files into local databases, fetches profile, update and hot-keyword data, and
 * lets the user take photos or switch to audio recording by long-pressing the capture button.
 * Network and database work runs on a single-thread executor. Results come back to the UI thread
 * as numbered messages on the static mainHandler, which reaches the activity only through the
 * static weak reference set in initExecutor. Turning location on shows a map and shrinks the
 * capture button. The map is destroyed three seconds after onStop and rebuilt in onStart.
 */
package at.obvenor;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import at.obvenor.LCustomClass.AnimationHelper;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.DebugLog;
import at.obvenor.LCustomClass.HttpPoster;
import at.obvenor.LCustomClass.OrderedStringMap;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.AddMenuDialog;
import at.obvenor.LCustomClass.dialog.ProgressDialog;
import at.obvenor.LCustomClass.dialog.VoiceRecordDialog;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.LMyViewClass.RoundAngleImageView;
import at.obvenor.Limagegroup.LGroupShowActivity;
import at.obvenor.Limagegroup.LLocalImageShowActivity;
import at.obvenor.Limagegroup.LSearchActivity;
import at.obvenor.Limagegroup.LImageShowActivity;
import at.obvenor.Limagegroup.local.ThumbnailLoader;
import at.obvenor.Ufrend.AesUtil;
import at.obvenor.Ufrend.ApiUrls;
import at.obvenor.Ufrend.FileCodeDbHelper;
import at.obvenor.Ufrend.FriendAvatarLoader;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.Ufrend.NetworkUtils;
import at.obvenor.Ufrend.UHomeActivity;
import at.obvenor.Ufrend.UMainActivity;
import at.obvenor.Ufrend.UiTool;
import at.obvenor.Ufrend.UpdateDialog;
import at.obvenor.Ufrend.VipBadgeUtils;
import at.obvenor.account.AccountStore;
import at.obvenor.util2.EmptyChecks;
import at.obvenor.cleanup.PictureDbHelper;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.location.LocationService;
import at.obvenor.model.FileInfoRecord;
import at.obvenor.model.QueryParams;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.usetting.FileShareUtil;
import at.obvenor.usetting.UAccountSettingActivity;
import at.obvenor.util.ImageLoader3;
import at.obvenor.util.ImageUtils;
import at.obvenor.util.LocationUtils;
import at.obvenor.util.StreamWriter;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import zxing.android.CaptureActivity;

/**
 * Talks to its host screen only through the static UHomeActivity.handler. Codes sent include 3
 * from the settings click, 4 after an avatar load, 6 or 7 when location permission is missing, 8
 * on back, 10 on map touches, 13, 14 and 15 when camera or audio permissions are missing, 17 on a
 * mode change and 20 carrying an image-viewer intent. Most sends check the handler for null first.
 */
public class MainActivity extends UMainActivity {
    private final int codeOne = 1, codeTwo = 2, codeThree = 3;


    Button videoButton;
    public ImageView headImage;

    /**
     * An empty userName or the value "anyone" (defaultUser) both mean no one is logged in. Some
     * click handlers test only for the empty string.
     */
    String userName = "", otherUserName = "", password = "", otherText = "", defaultUser = "anyone";
    String currentTimeStamp = "", emptyText = "";
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    MessageDialog confirmDialog;
    AlertDialog progressDialog;
    ExecutorService executor;
    ProgressDialog loadingDialog = null;
    LoadingDialog waitDialog;
    private ImageView vipIcon;
    private TextView nameView, nickNameView;
    /**
     * The server clock minus the local clock in milliseconds, set by requestShootAuth and handed
     * to the camera screen.
     */
    long timeOffset = 0;
    private EditText otherEditText;
    private ImageView clearTitleIv, clearRemarkIv;
    /**
     * Keywords shown one at a time in the search hint. applyHotKeywords appends to this list, and
     * hotKeywordIndex is advanced by the timer and wrapped back to zero in showNextHotKeyword.
     */
    private List<String> hotKeywords = new ArrayList<>();
    private int hotKeywordIndex = 0;
    private Timer hotSearchTimer;
    private TextView hotSearchText;
    private LinearLayout showLastPhotoLine;
    /**
     * Starts at -1, so the first non-empty result always counts as "more photos than before" in
     * showLastPhotos. onClickLocImageShow uses it to decide how many thumbnail rects to send.
     */
    private int lastPhotoCount = -1;
    /**
     * Set when the camera returns (request code 1) or a voice recording succeeds. showLastPhotos
     * consumes it to play the entrance animation at most once.
     */
    private boolean showLastPhotoAnim = false;
    private ConstraintLayout lastPhotoLayout;
    private RoundAngleImageView lastPhotoView1, lastPhotoView2, lastPhotoView3;
    private ImageView circleIv1, circleIv2, circleIv3;

    /**
     * Makes the thumbnail resizing in showLastPhotos run once, on the first result, after the
     * layout has real positions.
     */
    boolean lastPhotosLaidOut = false;

    private PictureDbHelper snapshotRepo;
    private ThumbnailLoader localImageLoader;

    private int pendingCount = 0;
    private int pendingIndex = 0;

    private boolean isResumed = false;
    /**
     * Capture-button size limits in pixels, set in bindViews. The button is drawn at the Max size
     * while the map is hidden and at the Min size while it is shown, and the animators interpolate
     * between the two.
     */
    private int mapWidthMax;
    private int mapHeightMax;
    private int mapWidthMin;
    private int mapHeightMin;
    private boolean headUpdating = false;
    /**
     * Window Y position of the long-pressed capture button, recorded when switching to audio mode
     * and passed to VoiceRecordDialog.
     */
    int savedTouchY = 0;
    /**
     * True means the capture button takes photos and false means it records audio. onResume always
     * resets it to true.
     */
    boolean isPhotoMode = true;
    /**
     * The map's visibility saved just before message 27 destroys the MapView, so onStart can
     * recreate it in the same state.
     */
    private int mapTempVisibility = View.GONE;
    long lastClickTime = 0;
    /**
     * Keeps onClickVideo to one request at a time. It is cleared on every exit path of that flow:
     * the login prompt, missing permissions, the shoot-auth callbacks, the start of audio
     * recording, and onResume.
     */
    private boolean requestBusy = false;

    private SharedPreferences inputPrefs;//inputHeight的sp
    private int statusBarHeight;//状态栏高度
    /**
     * Defaults to three eighths of the screen height until a keyboard is measured; the value is
     * saved in onPause.
     */
    private int inputHeight;//输入法的高度
    private boolean keyboardShown;

    private Dialog loginTipDialog;

    private View openLocZoneView;
    private TextView openLocationTv;
    private ImageView locationIv;

    private ConstraintLayout mapRootLayout;
    private MapView mapView;
    private ConstraintLayout.LayoutParams mapLayoutParams;
    private BaiduMap baiduMap;
    private View mapMaskView;
    private ImageView mapCloseIv;
    private UiSettings uiSettings;

    private LinearLayout connectLine;
    private LinearLayout photoLine, locationLine;
    private TextView locationText;
    private boolean isLocationOn;
    private String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Duration in milliseconds shared by every animation of the location and map transition.
     */
    int animDuration = 300;
    private LocationService locationService;
    /**
     * A value of 0 means no fix. Both are reset to 0 when location is turned off and are sent to
     * the camera and voice dialogs as they stand.
     */
    private double latitude = 0, longitude = 0;
    private String locationStr = "";
    private List<Poi> poiList = new ArrayList<>();
    /**
     * locationDialogShown makes the "turn on system location" prompt appear at most once per
     * activity instance.
     */
    private boolean locationDialogShown = false, locationFlag = false;
    LinearLayout historyLayout;
    /**
     * Marker frames played in order by the animated map marker. bindViews adds 1 to 8 and back
     * down to 2, so the loop runs smoothly. onDestroy recycles them and sets the list to null,
     * which the location listener checks.
     */
    private ArrayList<BitmapDescriptor> markerIcons = new ArrayList<BitmapDescriptor>();
    /**
     * Handles the "at.camera.login" broadcast registered in onCreate by opening the login screen
     * with request code 1000. The empty "name" extra starts it with no prefilled user.
     */
    BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Intent gotoLogin = new Intent(MainActivity.this, MyloginActivity.class);
                gotoLogin.putExtra("name", "");
                startActivityForResult(gotoLogin, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Static so the static mainHandler can reach the current instance without holding it strongly.
     * Each onCreate replaces it, onDestroy clears it, and once it is cleared the handler drops
     * every message.
     */
    private static WeakReference<MainActivity> activityRef;

    /**
     * Must run before loadPreferences, because the snapshot fetch and the local-file import it may
     * start both submit tasks to this executor. One thread means background tasks run strictly in
     * submission order.
     */
    private void initExecutor() {
        executor = Executors.newSingleThreadExecutor();
        activityRef = new WeakReference<>(this);
    }

    /**
     * Tears down in order: the executor stops accepting work, handler messages stop reaching this
     * instance, location updates and the hot-keyword timer stop, running view animations are
     * cleared, the marker frames are recycled, the MapView is destroyed, and LMyService, which a
     * failed update check may have started, is stopped.
     */
    @Override
    protected void onDestroy() {
        if (executor != null) {
            executor.shutdown();
        }
        if (activityRef != null) {
            activityRef.clear();
        }
        if (locationService != null) {
            locationService.unregisterListener(locationListener);
            locationService.stop();
        }
        if (hotSearchTimer != null) {
            hotSearchTimer.cancel();
            hotSearchTimer.purge();
        }
        // These views are bound in bindViews during onCreate, so they are non-null here.
        openLocationTv.clearAnimation();
        locationIv.clearAnimation();
        locationLine.clearAnimation();
        lastPhotoLayout.clearAnimation();
        for (BitmapDescriptor item : markerIcons) {
            item.recycle();
        }
        // The location listener checks this null, so a late location callback after destruction
        // skips adding the marker.
        markerIcons = null;
        if (mapView != null) {
            mapView.clearAnimation();
            mapView.onDestroy();
            mapView = null;
        }
        stopService(new Intent(this, LMyService.class));
        super.onDestroy();
    }

    /**
     * onCreate order matters. The executor comes first; preferences are loaded before bindViews so
     * the login tip can see userName; the profile, avatar and update requests come next; then the
     * login receiver, the name text, keyboard tracking, and any pending group link saved in
     * "updateCache".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_layout);
        initExecutor();
        loadPreferences();
        bindViews();

        // Despite its name, this requests the user's profile from the server; the reply reaches
        // parseUserInfo as message 0.
        showLogoutDialog();
        loadHeadPicture();
        syncUserData();

        registerLoginReceiver();
        nameView.setText(userName);
        setupKeyboardListener();
        openPendingGroup();
        runCommand("ps");
    }

    /**
     * Executes the command string with Runtime.exec on the calling thread and copies each line of
     * its standard output to System.out until the stream ends. An IOException is only printed.
     */
    private void runCommand(String comd) {
        Runtime run = Runtime.getRuntime();
        try {
            java.lang.Process p = run.exec(comd);  //运用shell命令执行该命令
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(p.getInputStream())
            );
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set only in the success callback, so a failed request is retried by the next
     * fetchHotKeywords call from onResume.
     */
    private boolean hotKeywordsLoaded = false;

    private void fetchHotKeywords() {
        if (hotKeywordsLoaded) return;
        executor.execute(() -> requestHotKeywords());
    }

    /**
     * Fires an asynchronous GET. The body is decoded with the platform default charset and posted
     * as message 16, so parsing and UI updates run on the main thread.
     */
    private void requestHotKeywords() {
        String url = at.obvenor.LCustomClass.ApiUrls.getStaticUrl("es/pictures/hotKeywords");
        AuthHttpClient client = new AuthHttpClient();
        RequestParams params = new RequestParams();
        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                String result = new String(responseBody);
                mainHandler.sendMessage(Message.obtain(mainHandler, 16, result));
                hotKeywordsLoaded = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * Expects a JSON object with "hotKeywordsAll" (a list of strings) and "addKeywords" (a list of
     * objects with "keyword" and "radius"). Entries with radius 0 are added first, then all of
     * hotKeywordsAll, and remove("") drops only the first empty string. For example, addKeywords
     * [{a,0},{b,5}] with all ["c",""] yields ["a","c"]. Gson reads JSON numbers as Double, hence
     * the cast. Entries are appended to keywords already held.
     */
    private void applyHotKeywords(String data) {
        Map dataMap = JsonParser.toMap(data, new Gson());
        if (dataMap.size() != 0) {
            List hotKeywordsAll = (List) dataMap.get("hotKeywordsAll");
            List addKeywordsList = (List) dataMap.get("addKeywords");
            for (int i = 0; i < addKeywordsList.size(); i++) {
                double radius = (Double) ((Map) addKeywordsList.get(i)).get("radius");
                if (radius == 0) {
                    hotKeywords.add(((Map) addKeywordsList.get(i)).get("keyword").toString());
                }
            }
            hotKeywords.addAll(hotKeywordsAll);
            hotKeywords.remove("");
        }
        if (hotKeywords.size() == 0) {
            return;
        }
        // Runs on the Timer's own thread, so it only advances the index and posts message 17; the
        // text change happens on the main thread.
        TimerTask hotSearchTimerTask = new TimerTask() {
            @Override
            public void run() {
                hotKeywordIndex++;
                mainHandler.sendEmptyMessage(17);
            }
        };
        // Shows the current keyword immediately, then every 5 seconds after a 5-second delay. Any
        // earlier timer is cancelled first so only one timer drives the rotation.
        showNextHotKeyword();
        if (hotSearchTimer != null) {
            hotSearchTimer.cancel();
            hotSearchTimer.purge();
        }
        hotSearchTimer = new Timer();
        hotSearchTimer.schedule(hotSearchTimerTask, 5000, 5000);
    }

    /**
     * Wraps the index to 0 when the timer has pushed it past the end; with 3 keywords, index 3
     * becomes 0. The text fades out over 200 ms, is replaced when that fade ends, then fades back
     * in over 200 ms.
     */
    private void showNextHotKeyword() {
        if (hotKeywordIndex > hotKeywords.size() - 1) {
            hotKeywordIndex = 0;
        }
        if (hotKeywords.size() == 0) {
            return;
        }
        String keyword = hotKeywords.get(hotKeywordIndex);
        ObjectAnimator oaOut = ObjectAnimator.ofFloat(hotSearchText, "alpha", 1f, 0f);
        oaOut.setDuration(200);
        oaOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                hotSearchText.setText(keyword);
                ObjectAnimator oaIn = ObjectAnimator.ofFloat(hotSearchText, "alpha", 0f, 1f);
                oaIn.setDuration(200);
                oaIn.start();
            }
        });
        oaOut.start();
    }

    /**
     * A group link saved under "goToGroup" in the "updateCache" preferences is URL-decoded. Its
     * group name, creator and id are packed with the current user into "scanInfo" and the group
     * screen is opened. The key is then blanked, so the link opens only once.
     */
    private void openPendingGroup() {
        SharedPreferences sharePrefenceUpdate = getSharedPreferences("updateCache", Context.MODE_PRIVATE);
        String codeUrl = sharePrefenceUpdate.getString("goToGroup", "");
        if (!TextUtils.isEmpty(codeUrl)) {
            codeUrl = MessageCodec.urlDecode(codeUrl);
            Intent intent = new Intent(MainActivity.this, LGroupShowActivity.class);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("groupName", ShareUrlParser.parseGroupName(codeUrl));
                jsonObject.put("createUser", ShareUrlParser.parseId(codeUrl));
                jsonObject.put("scanUser", userName);
                jsonObject.put("id", ShareUrlParser.parseGroupId(codeUrl));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            intent.putExtra("lookGroupUserType", "lookGroupUserScan");
            intent.putExtra("scanInfo", jsonObject.toString());
            intent.putExtra("codeContent", codeUrl);
            MainActivity.this.startActivity(intent);
            SharedPreferences.Editor updateEdit = sharePrefenceUpdate.edit();
            updateEdit.putString("goToGroup", "");
            updateEdit.apply();
        }
    }

    /**
     * Called on every resume. It restores the persisted "isLocation" choice, restarting location
     * updates when it is on and running the hide-map sequence when it is off (which returns early
     * if the map is already gone).
     */
    private void checkLocation() {
        Log.e("locaion", "start");
        SharedPreferences preference = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        isLocationOn = preference.getBoolean("isLocation", false);
        if (isLocationOn ) {
            startLocation(false);
        } else {
            stopLocationAnimation();
        }
    }

    /**
     * Posts the user name, or the stored guest account when none is logged in, to the latest-APK
     * endpoint. The first map of the response list goes to message 14, which offers an update only
     * when its "version" is higher than the installed one. A failed request starts LMyService.
     */
    @SuppressLint("StaticFieldLeak")
    private void syncUserData() {
        if (!executor.isShutdown()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // 与接口交互，安卓接收到之后进行版本比较，决定是否升级
                    AuthHttpClient client = new AuthHttpClient();
                    String url = ApiUrls.latestApkDetailUrl;
                    RequestParams params = new RequestParams();
                    String userName = EmptyChecks.isEmpty(MainActivity.this.userName) ? new AccountStore(getApplicationContext()).getGuestAccount() : MainActivity.this.userName;
                    params.put("userName", userName);
                    params.put("accessUser", userName);
                    client.post(url, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            super.onSuccess(statusCode, headers, responseBody);
                            String responseString = new String(responseBody);
                            List<Map> responseList = JsonParser.toMapList(responseString, new Gson());
                            if (responseList.size() > 0) {
                                Map updateInfoMap = responseList.get(0);
                                mainHandler.sendMessage(Message
                                        .obtain(mainHandler, 14, updateInfoMap));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            super.onFailure(statusCode, headers, responseBody, error);
                            Intent intent = new Intent(
                                    MainActivity.this, LMyService.class);
                            startService(intent);
                        }
                    });
                }
            });
        }
        at.obvenor.LCustomClass.ApiUrls.getMainUrl("appForceUpdated");
    }

    /**
     * Looks up the bar and label inside progressDialog's window on each call; progress is a
     * percentage from 0 to 100 sent by the download loop as message 6.
     */
    private void updateDownloadProgress(int progress) {
        Window v = progressDialog.getWindow();
        ProgressBar pb = (ProgressBar) v.findViewById(R.id.pb_download);
        TextView tv = (TextView) v.findViewById(R.id.tv_progress);
        tv.setText(String.valueOf(progress + "%"));
        pb.setProgress(progress);
    }

    /** 安装apk */
    private void installApk() {
        // The path must match the file written by showDownloadDialog. A package that fails the
        // identity check is deleted, and message 3 shows the generic network-error toast.
        String apkPath = new File(getExternalCacheDir(), "download/mydownload.apk").getPath();
        File file = new File(apkPath);
        if (!isSignedAsThisApp(apkPath)) {
            file.delete();
            mainHandler.sendEmptyMessage(3);
            return;
        }
        startActivity(FileShareUtil.buildInstallIntent(MainActivity.this, file));
    }

    /** 校验安装包的包名与签名是否与当前应用一致 */
    private boolean isSignedAsThisApp(String apkPath) {
        // Reads the downloaded archive's package name and signatures and compares them with the
        // installed app's. Arrays.equals requires the same number of signatures in the same order.
        // A missing archive info, no signatures, a different package name or NameNotFoundException
        // all return false.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || !getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The dialog is shown before its window content is set, and its width is set to the full
     * display width. The download then runs on the executor: a 3-minute connect timeout, any old
     * file deleted, and data copied in 2 KB chunks. Progress is the written file length over the
     * Content-Length; for example, 512,000 of 1,000,000 bytes gives 51. With no known length, no
     * progress messages are sent. Success posts 5 (close and install) and any exception posts 3.
     */
    private void showDownloadDialog() {
        progressDialog = new AlertDialog.Builder(MainActivity.this).create();
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        progressDialog.getWindow().setContentView(R.layout.lupdate_progress_dialog);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = progressDialog.getWindow().getAttributes();
        params.width = display.getWidth();
        progressDialog.getWindow().setAttributes(params);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream is = null;
                OutputStream os = null;
                try {
                    URL url = new URL(ApiUrls.apkDownloadUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(3 * 60 * 1000);
                    conn.setDoInput(true);
                    conn.setRequestMethod("GET");
                    conn.setUseCaches(false);
                    // 以流的形式下载文件
                    is = conn.getInputStream();

                    // 保存到本地
                    File file = new File(getExternalCacheDir(), "download");
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    File apkFile = new File(file, "mydownload.apk");
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                    os = new FileOutputStream(apkFile);
                    int totalLen = conn.getContentLength();
                    int readLen = 0;
                    byte[] buffer = new byte[2048];
                    while ((readLen = is.read(buffer)) != -1) {
                        os.write(buffer, 0, readLen);
                        if (mainHandler != null && totalLen > 0) {
                            mainHandler.sendMessage(
                                    Message.obtain(mainHandler, 6, (int) ((apkFile.length() * 1.0f / totalLen) * 100)));
                        }
                    }
                    // Closed before message 5 so the APK is complete on disk before installApk
                    // reads it; the finally block's quiet closes then do nothing harmful.
                    os.close();
                    is.close();
                    if (mainHandler != null) {
                        mainHandler.sendEmptyMessage(5);
                    }
                } catch (Exception e) {
                    if (mainHandler != null) {
                        mainHandler.sendEmptyMessage(3);
                    }
                } finally {
                    StreamWriter.closeQuietly(os);
                    StreamWriter.closeQuietly(is);
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }

    /**
     * Binds views and listeners, limits map gestures, shows the login tip for anonymous users,
     * fills the marker frames and computes the button size limits. It runs after loadPreferences,
     * which set userName.
     */
    private void bindViews() {
        float density = ImageUtils.getDensity(this);
        connectLine = findViewById(R.id.connect_line);
        photoLine = findViewById(R.id.photo_line);
        headImage = findViewById(R.id.imgViewName);
        vipIcon = findViewById(R.id.iv_vip);
        nickNameView = findViewById(R.id.textViewNick);
        nameView = findViewById(R.id.editTextName);
        otherEditText = findViewById(R.id.editTextOther);
        clearTitleIv = findViewById(R.id.clear_title_iv);
        clearRemarkIv = findViewById(R.id.clear_remark_iv);

        otherEditText.addTextChangedListener(new SearchTextWatcher());
        otherEditText.setOnTouchListener(new HistoryTouchListener());

        videoButton = findViewById(R.id.buttonVideo);
        openLocZoneView = findViewById(R.id.open_loc_response_zone_view);
        openLocationTv = findViewById(R.id.open_location_tv);
        locationIv = findViewById(R.id.location_iv);
        mapRootLayout = findViewById(R.id.map_view_root_cl);
        mapCloseIv = findViewById(R.id.map_close_iv);
        mapView = findViewById(R.id.map_view);
        mapLayoutParams = (ConstraintLayout.LayoutParams) mapView.getLayoutParams();
        mapMaskView = findViewById(R.id.map_mask_view);
        baiduMap = mapView.getMap();
        uiSettings = baiduMap.getUiSettings();
        baiduMap.setOnMapLoadedCallback(new MapLoadedCallback());
        // Every gesture is switched off first, and only scrolling and zooming are switched back
        // on, so other map gestures stay disabled.
        uiSettings.setAllGesturesEnabled(false);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        locationLine = findViewById(R.id.location_line);
        locationText = findViewById(R.id.location_tv);
        RelativeLayout rootView = findViewById(R.id.user_root_rl);
        // Top padding equal to the status bar height keeps content below the status bar.
        rootView.setPadding(0, ImageUtils.getStatusBarHeight(this), 0, 0);
        historyLayout = findViewById(R.id.title_history_line);

        // Both capture buttons get the long-press listener because the videoButton field is
        // switched between them when the map is shown or hidden.
        videoButton.setOnLongClickListener(new LongClickListener());
        View videoButtonNoShadow = findViewById(R.id.buttonVideo_no_shadow);
        videoButtonNoShadow.setOnLongClickListener(new LongClickListener());

        if (TextUtils.isEmpty(userName) || userName.equals(this.defaultUser)) {
            View loginTipView = LayoutInflater.from(MainActivity.this).inflate(R.layout.user_login_tip_layout, null);
            loginTipDialog = new Dialog(MainActivity.this, R.style.OpenLocationTranslucentHeadDialogStyle);
            loginTipDialog.setContentView(loginTipView);
            Window window = loginTipDialog.getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            // Places the tip 48 dp right of horizontal centre and 126 dp down from the top; with
            // density 3 that is x = 144 px and y = 378 px.
            wl.x = (int) (48 * density);
            wl.y = (int) (126 * density);
            wl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            window.setAttributes(wl);
            loginTipDialog.show();
        }

        hotSearchText = (TextView) findViewById(R.id.hot_search_tv);
        showLastPhotoLine = findViewById(R.id.show_last_photo_line);
        lastPhotoLayout = findViewById(R.id.last_photo_cl);
        lastPhotoView1 = findViewById(R.id.last_photo_riv);
        lastPhotoView2 = findViewById(R.id.last_photo_riv2);
        lastPhotoView3 = findViewById(R.id.last_photo_riv3);
        circleIv1 = findViewById(R.id.circle_iv1);
        circleIv2 = findViewById(R.id.circle_iv2);
        circleIv3 = findViewById(R.id.circle_iv3);

        // Fourteen frames in the order 1…8…2, so when the marker loops back to frame 1 the
        // animation continues without a jump.
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.loc_marker_01));
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.loc_marker_02));
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.loc_marker_03));
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.loc_marker_04));
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.loc_marker_05));
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.loc_marker_06));
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.loc_marker_07));
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.loc_marker_08));
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.loc_marker_07));
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.loc_marker_06));
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.loc_marker_05));
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.loc_marker_04));
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.loc_marker_03));
        markerIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.loc_marker_02));

        // For example, with density 3 on a 1080 px wide screen: max is 900 × 144 px and min is 330
        // × 96 px.
        mapWidthMax = (int) (ImageUtils.getScreenWidth(this) - 60 * density);
        mapHeightMax = (int) (48 * density);
        mapWidthMin = (int) (110 * density);
        mapHeightMin = (int) (32 * density);
    }

    /**
     * Reads the login and decrypts the stored password with AesUtil. When "isUpdateAllSnapShot" is
     * true (the default), the server snapshot list is downloaded first, and updateLocalFiles only
     * runs later when message 8 reports 1000. Otherwise the local-file import starts at once.
     */
    private void loadPreferences() {
        prefs = getSharedPreferences("at.obvenor",
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        userName = prefs.getString("userName", "");
        password = prefs.getString("passWord", "");

        otherUserName = prefs.getString("userNameOther", "");

        snapshotRepo = new PictureDbHelper(this);
        localImageLoader = new ThumbnailLoader();

        password = AesUtil.decrypt(password);
        SharedPreferences sharePrefenceUpdate = getSharedPreferences(
                "updateCache", Context.MODE_PRIVATE);
        boolean isUpdateAllSnapShot = sharePrefenceUpdate.getBoolean(
                "isUpdateAllSnapShot", true);

        if (isUpdateAllSnapShot) {
            fetchSnapshots();
        } else {
            reserved();
            updateLocalFiles();
        }
    }
    /**
     * Runs only while "updateLocalFileFlag" is true. Each codepic row whose local file exists
     * becomes a FileInfoRecord. Latitude, longitude and location text come from the row's
     * file_security JSON, and only when all three keys are present; otherwise they stay empty
     * strings.
     */
    private void updateLocalFiles() {
        SharedPreferences sharePrefenceUpdate = getSharedPreferences(
                "updateCache", Context.MODE_PRIVATE);
        boolean isUpdateLocalFiles = sharePrefenceUpdate.getBoolean(
                "updateLocalFileFlag", true);
        if (!isUpdateLocalFiles) {
            return;
        }
        List<Map> codePicList = new FileCodeDbHelper(this,
                "atimespace_codepic", null).listAll();
        final List<FileInfoRecord> recordList = new ArrayList<FileInfoRecord>();
        for (int i = 0; i < codePicList.size(); i++) {
            String fileName = MapUtil.getString(codePicList.get(i),
                    "file_name", "");
            File file = ShareUrlParser.getLocalFile(fileName);
            if (!file.exists()) {
                continue;
            }
            String fileType = ShareUrlParser.parseSuffix(fileName);
            String subTitle = MapUtil.getString(codePicList.get(i),
                    "subtitle", "");
            String codeContent = MapUtil.getString(codePicList.get(i),
                    "code_content", "");
            String fileTime = ShareUrlParser.parseOther(codeContent);

            String file_type = MapUtil.getString(codePicList.get(i),
                    "file_type", "");
            String filePublic = MapUtil.getString(codePicList.get(i),
                    "file_public", "");
            String fileSecurity = MapUtil.getString(codePicList.get(i),
                    "file_security", "");
            String latitude = "", longitude = "", locationStr = "";
            Map securityMap = JsonParser.toMap(fileSecurity,
                    new Gson());
            if (securityMap.get("latitude") != null
                    && securityMap.get("longitude") != null
                    && securityMap.get("location") != null) {
                latitude = securityMap.get("latitude")
                        .toString();
                longitude = securityMap.get("longitude")
                        .toString();
                locationStr = securityMap.get("location")
                        .toString();
            }

            FileInfoRecord fileInfoRecord = new FileInfoRecord(fileName, userName,
                    fileType, longitude, latitude, locationStr);
            fileInfoRecord.setSubtitle(subTitle);
            fileInfoRecord.setOther(fileTime);

            fileInfoRecord.setSuffix(fileType);
            fileInfoRecord.setFileType(file_type);
            fileInfoRecord.setFilePublic(filePublic);
            recordList.add(fileInfoRecord);
        }

        // Nothing to import, so the flag is left true and the scan runs again next time.
        if (recordList.size() == 0) {
            return;
        }

        // A fresh non-cancellable progress dialog at full screen width; message 15 updates it as
        // rows are written.
        loadingDialog = new ProgressDialog(MainActivity.this);
        loadingDialog.setTip(getString(R.string.insertLocalFileDbHint));
        loadingDialog.show();
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams para1 = loadingDialog.getWindow()
                .getAttributes();
        para1.width = ImageUtils.getScreenWidth(MainActivity.this);
        loadingDialog.getWindow().setAttributes(para1);

        executor.execute(() -> startUploadTask(recordList, sharePrefenceUpdate));
    }

    /**
     * Writes the records through PictureDbHelper on the executor thread; each progress callback is
     * turned into a message 15 by onUploadProgress.
     */
    private void startUploadTask(List recordList, SharedPreferences sharedPreferences) {
        PictureDbHelper dbHelper = new PictureDbHelper(this);
        dbHelper.setProgressListener(progress -> {
            onUploadProgress(recordList, sharedPreferences, progress);
        });
        dbHelper.replacePictures(recordList);
    }

    /**
     * Scales the count written so far to 0–1000; for example, 250 of 1000 records gives 250, and 3
     * of 3 gives 1000. Only the final step reaches exactly 1000, and that step clears
     * "updateLocalFileFlag" so the import does not repeat. It is static and touches only the
     * static handler.
     */
    private static void onUploadProgress(List recordList, SharedPreferences sharePrefenceUpdate, int progress) {
        int value = 0;
        int total = recordList.size();
        value = (int) (1f * progress / total * 1000);
        mainHandler.sendMessage(Message.obtain(mainHandler, 15, value));
        if (value == 1000) {
            SharedPreferences.Editor updateEdit = sharePrefenceUpdate
                    .edit();
            updateEdit.putBoolean(
                    "updateLocalFileFlag", false);
            updateEdit.apply();
        }
    }

    /**
     * Skipped when no one is logged in, leaving "isUpdateAllSnapShot" set. HttpPoster posts
     * synchronously on the executor thread. Its "networkError" result posts 10, which dismisses
     * the dialog; any other result is the JSON list and goes to message 9 for saving.
     */
    @SuppressLint("StaticFieldLeak")
    private void fetchSnapshots() {
        if (userName.equals("")) {
            return;
        }
        loadingDialog = new ProgressDialog(MainActivity.this);
        loadingDialog.show();
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams para = loadingDialog.getWindow()
                .getAttributes();
        para.width = ImageUtils.getScreenWidth(MainActivity.this);
        loadingDialog.getWindow().setAttributes(para);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String url = at.obvenor.LCustomClass.ApiUrls.getMainUrl("getMySnapshots");
                OrderedStringMap params = new OrderedStringMap();
                params.putEntry("userName", userName);
                String result = new HttpPoster().post(url, params);
                if (result.equals("networkError")) {
                    mainHandler.sendEmptyMessage(10);
                } else {
                    mainHandler.sendMessage(Message.obtain(mainHandler, 9, result));
                }
            }
        });
    }

    /**
     * Parses the JSON into a List and writes it through FileCodeDbHelper.replaceAll. An empty list
     * reports 1000 at once. Otherwise each progress callback is scaled to 0–1000 against the list
     * size (for example, 40 of 200 rows gives 200) and sent as message 8, which moves on to the
     * local-file import at 1000.
     */
    private void saveSnapshotsToDb(String result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                List list = gson.fromJson(result, List.class);
                Long l = System.currentTimeMillis();
                DebugLog.logError("Json decode", "花了" + (System.currentTimeMillis() - l));
                if (list.size() == 0) {
                    mainHandler.sendMessage(Message.obtain(mainHandler, 8, 1000));
                } else {
                    FileCodeDbHelper fileCodeDbHelper = new FileCodeDbHelper(MainActivity.this,
                            "atimespace_codepic", null);
                    fileCodeDbHelper.setProgressListener(new FileCodeDbHelper.ProgressListener() {
                        @Override
                        public void onProgress(int progress) {
                            int value = 0;
                            value = (int) (1f * progress / list.size() * 1000);
                            mainHandler.sendMessage(Message.obtain(mainHandler, 8, value));
                        }
                    });
                    fileCodeDbHelper.replaceAll(list);
                }
                DebugLog.logError("write SQ", "花了" + (System.currentTimeMillis() - l));
            }
        });

    }

    /**
     * Paired with loginReceiver; the action string must match what the sender broadcasts.
     */
    private void registerLoginReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("at.camera.login");
        registerReceiver(loginReceiver, filter);
    }

    /**
     * Anonymous users keep the placeholder avatar. headUpdating, driven by the loader's listener,
     * stops a second load from starting while one is still running. Host code 4 is sent after
     * starting the load.
     */
    private void loadHeadPicture() {
        if (!userName.equals("") && !userName.equals(this.defaultUser)) {
        } else {
            return;
        }
        if (headUpdating) return;
        FriendAvatarLoader loader = new FriendAvatarLoader(this, headImage, userName, false);
        loader.setListener(v -> { headUpdating = v; });
        loader.load();

        if (UHomeActivity.handler != null) {
            UHomeActivity.handler.sendEmptyMessage(4);
        }
    }

    /**
     * Shows the bitmap and caches it as headCacheDir/head_<userName>; a failed save is printed and
     * the image stays on screen.
     */
    private void saveHeadBitmap(Bitmap resource) {
        String headFilePath = UAccountSettingActivity.headCacheDir + "/" + "head_"
                + userName;
        headImage.setImageBitmap(resource);
        try {
            UAccountSettingActivity.saveBitmap(resource,
                    UAccountSettingActivity.headCacheDir, headFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Anonymous users get the login prompt; logged-in users send code 3 to the host when it
     * exists.
     */
    public void onClickSettingLogin(View v) {
        if (userName.equals("") || userName.equals(this.defaultUser)) {
            showLoginPrompt();
            return;
        }
        if (UHomeActivity.handler != null) {
            UHomeActivity.handler.sendEmptyMessage(3);
        }
    }

    /**
     * Re-reads the name and nickname from preferences on every resume, so a login made in another
     * screen appears here. Anonymous users get the "not logged in" text and the default avatar.
     */
    public void refreshUserInfo() {
        userName = prefs.getString("userName", "");
        otherUserName = prefs.getString("userNameOther", "");
        if (userName.equals("") || userName.equals("anyone")) {
            // 设定为匿名
            nameView.setText(getResources().getText(R.string.noLoggedIn));
            nickNameView.setVisibility(View.GONE);
            headImage.setImageResource(R.mipmap.headimage_bg);
        } else {
            if (otherUserName.equals("") || userName.equals("anyone")) {
                nickNameView.setVisibility(View.GONE);
            } else {
                nickNameView.setVisibility(View.VISIBLE);
                nickNameView.setText(otherUserName);
            }
            nameView.setText(userName);
        }
    }

    /**
     * commit() writes the cleared credentials synchronously before the UI switches to the
     * anonymous state.
     */
    public void exitLogin(View view) {
        // 直接退出，清除数据
        prefsEditor.putString("userName", "");
        prefsEditor.putString("passWord", "");
        prefsEditor.putString("userNameOther", "");
        prefsEditor.commit();
        userName = "";
        nameView.setText(getResources().getText(R.string.noLoggedIn));
        nickNameView.setVisibility(View.GONE);
        headImage.setImageResource(R.mipmap.headimage_bg);
        Toast.makeText(MainActivity.this, "已退出登录，现在是匿名状态！", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only changes the display; the stored credentials and userName are left unchanged.
     */
    public void loginNoname(View view) {
        ((TextView) findViewById(R.id.editTextName))
                .setText(getResources().getText(R.string.noLoggedIn));
        nickNameView.setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.imgViewName)).setImageDrawable(null);
    }

    /**
     * When the host screen exists, it handles back (code 8) and this activity does not finish
     * itself.
     */
    @Override
    public void onBackPressed() {
        if (UHomeActivity.handler != null) {
            UHomeActivity.handler.sendEmptyMessage(8);
        } else {
            super.onBackPressed();
        }
    }

    public void onClickRegister(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    /**
     * A photo needs camera, microphone and storage access; audio needs microphone and storage.
     * When access is missing, code 13 or 14 is sent to the host and the busy flag is cleared. When
     * access is granted, the flag stays set until the auth callback or the start of recording.
     */
    public void onClickVideo(View v) {
        if (requestBusy) return;
        requestBusy = true;
        if (userName.equals("") || userName.equals("anyone")) {
            showLoginPrompt();
            requestBusy = false;
            return;
        }
        if (isPhotoMode) {
            if (hasMediaPermissions()) {
                startPhotoAuth();
            } else {
                UHomeActivity.handler.sendEmptyMessage(13);
                requestBusy = false;
            }
        } else {
            if (hasAudioPermissions()) {
                startAudioRecording();
            } else {
                UHomeActivity.handler.sendEmptyMessage(14);
                requestBusy = false;
            }
        }
    }

    /**
     * A status of 0 is PackageManager.PERMISSION_GRANTED; all three must be granted.
     */
    private boolean hasMediaPermissions() {
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int mediaPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return cameraPermission == 0 && mediaPermission == 0 && storagePermission == 0;
    }

    private boolean hasAudioPermissions() {
        int mediaPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return mediaPermission == 0 && storagePermission == 0;
    }

    AddMenuDialog moreMenuDialog;
    /**
     * Only an empty userName is treated as anonymous here; "anyone" still opens the menu.
     */
    public void onClickMoreMenu(View v) {
        if (this.userName.equals("")) {
            showLoginPrompt();
            return;
        }
        moreMenuDialog = new AddMenuDialog(this);
        moreMenuDialog.show();
    }

    /**
     * A positive click dismisses the dialog and finishes this activity; a negative click only
     * dismisses it. The confirm button is given the cancel label and the cancel button the
     * go-to-login label.
     */
    private void showLoginPrompt() {
        confirmDialog = new MessageDialog( MainActivity.this,
                R.style.SimpleDialogTheme, getString(R.string.prompt_login),
                new MessageDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm)
                        {
                            dialog.dismiss();
                            finish();
                        }
                        else
                        {
                            dialog.dismiss();
                        }
                    }
                }, R.layout.my_message_dialog);
        confirmDialog.setConfirmText(getString(R.string.cancel));
        confirmDialog.setCancelText(getString(R.string.login_prompt_go_login));
        confirmDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The title text is read here on the UI thread before the network request moves to the
     * executor, because requestShootAuth sends it.
     */
    private void startPhotoAuth() {
        waitDialog = new LoadingDialog(MainActivity.this, "", "",
                new ConfirmClickListener());
        waitDialog.show();
        waitDialog.showLoading(getResources().getString(
                R.string.connectServer));
        otherText = ((TextView) findViewById(R.id.editTextOther))
                .getText().toString();
        executor.execute(() -> requestShootAuth());
    }

    /**
     * Dismisses the loading dialog when its confirm button is tapped, for example after a
     * connection error is shown in it.
     */
    class ConfirmClickListener implements LoadingDialog.OnConfirmListener {

        @Override
        public void onClick(Dialog dialog, boolean confirm) {
            dialog.dismiss();
        }
    }

    /**
     * Sends the user and the URL-encoded title. A resultCode of "0" stores the server's clock
     * offset (for example, server 1,000,500 ms and local 1,000,000 ms give 500) and the timestamp
     * string, then message 4 opens the camera. Any other code shows the server message. An empty
     * response sends neither. After a response, message 24 closes the dialog; on failure, message
     * 7 shows the error inside it.
     */
    private void requestShootAuth() {
        String urlShootAuth = at.obvenor.LCustomClass.ApiUrls.getMainUrl("shootAuthentication");
        final RequestParams params = new RequestParams();
        params.put("userName", userName);
        params.put("strOther", MessageCodec.urlEncode(otherText));

        final AuthHttpClient client = new AuthHttpClient();
        client.post(urlShootAuth, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                String responseString = new String(responseBody);
                List<Map> responseList = JsonParser.toMapList(responseString, new Gson());
                if (responseList.size() != 0) {
                    Map messageMap = responseList.get(0);
                    String result = MapUtil.getString(messageMap, "resultCode", "1");
                    if (result.equals("0")) {
                        long timeTemp = MapUtil.getLong(messageMap, "currentTime", 0l);
                        timeOffset = timeTemp - System.currentTimeMillis();
                        currentTimeStamp = MapUtil.getString(messageMap, "currentTimeStampInfo", "");
                        mainHandler.sendMessage(Message.obtain(mainHandler, 4, timeOffset));
                    } else {
                        String message = MapUtil.getString(messageMap, "message", "unknown error");
                        mainHandler.sendMessage(Message.obtain(mainHandler, 23, message));
                    }
                }
                mainHandler.sendEmptyMessage(24);
                requestBusy = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                mainHandler.sendEmptyMessage(7);
                requestBusy = false;
            }
        });
    }

    /**
     * Saves the title to history, then starts the camera with the user, the server timestamp and
     * offset, the title, the location and the names of nearby POIs. Request code 1 makes
     * onActivityResult arm the thumbnail entrance animation.
     */
    private void openCamera(long timeSub) {
        AppPrefs.addTitleHistory(this, otherText);
        Intent intent = new Intent(MainActivity.this, CameraCaptureActivity.class);
        intent.putExtra("userName", userName);
        intent.putExtra("resTimeTempStamp", currentTimeStamp);
        intent.putExtra("strOther", otherText);
        intent.putExtra("strOtherContent", "");
        intent.putExtra("timeSub", String.valueOf(timeSub));
        intent.putExtra("locationStr", locationStr);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        ArrayList<String> poiNameList = new ArrayList<>();
        if (poiList != null) {
            for (Poi poi : poiList) {
                poiNameList.add(poi.getName());
            }
        }
        intent.putStringArrayListExtra("poiNameList", poiNameList);

        startActivityForResult(intent, 1);
        StatService.onEvent(this, "OpenCamera001", "打开相机", 1);
    }

    /**
     * Code 1 means the camera returned, so the next thumbnail load may animate. Code 3 means the
     * search screen returned with new keyword JSON, which is merged into the rotation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            showLastPhotoAnim = true;
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK && data != null) {
            String hotSearchJson = data.getStringExtra("hotSearchJson");
            applyHotKeywords(hotSearchJson);
        }
    }

    /**
     * Request code 0 opens the scanner; without camera access, host code 15 is sent.
     */
    public void onClickScan(View view) {
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(this, CaptureActivity.class),
                    0);
        } else {
            UHomeActivity.handler.sendEmptyMessage(15);
        }
    }

    /**
     * Toggles the title-history dropdown while showing the keyboard.
     */
    public void onClickEditTitle(View v) {
        UiTool.showKeyboard(this, ((EditText) findViewById(R.id.editTextOther)));
        if (historyLayout.getVisibility() == View.VISIBLE) {
            historyLayout.setVisibility(View.GONE);
        } else {
            showSearchHistory();
        }
    }

    /**
     * Location updates stop here when they are on; checkLocation restarts them on resume. The
     * measured keyboard height is saved, an active voice recording is ended, and the thumbnail
     * panel is collapsed with its three corner icons reset to their gray versions.
     */
    @Override
    protected void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
        if (isLocationOn && locationService != null) {
            locationService.unregisterListener(locationListener);
            locationService.stop();
        }
        saveInputHeight();
        if (recordDialog != null && recordDialog.isRecording()) {
            recordDialog.finishRecording(false);
        }
        if (historyLayout != null) {
            historyLayout.setVisibility(View.GONE);
        }

        if (lastPhotoLayout.getVisibility() == View.VISIBLE) {
            lastPhotoLayout.setVisibility(View.GONE);
            circleIv1.setImageResource(R.drawable.gray_half_circle_left);
            circleIv2.setImageResource(R.drawable.gray_half_circle_bottom);
            circleIv3.setImageResource(R.drawable.gray_half_circle_right);
        }
    }

    /**
     * Cancels a pending map teardown (message 27) when the screen returns within 3 seconds of
     * onStop. If the map was already destroyed, it is rebuilt with the saved layout params,
     * visibility and gesture limits. When it is visible and an address is known, the animated
     * marker is placed again and the map is centred at zoom 16.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mainHandler.removeMessages(27);
        if (mapView == null) {
            mapView = new MapView(this);
            mapView.setElevation(-1.0f);
            mapRootLayout.addView(mapView);
            mapView.setLayoutParams(mapLayoutParams);
            mapView.setVisibility(mapTempVisibility);
            baiduMap = mapView.getMap();
            uiSettings = baiduMap.getUiSettings();
            baiduMap.setOnMapLoadedCallback(new MapLoadedCallback());
            uiSettings.setAllGesturesEnabled(false);
            uiSettings.setScrollGesturesEnabled(true);
            uiSettings.setZoomGesturesEnabled(true);

            // An empty locationStr means no fix yet, so there is nothing to redraw.
            if (!TextUtils.isEmpty(locationStr) && mapView.getVisibility() == View.VISIBLE) {
                LatLng locationPoint = LSearchActivity.toBaiduCoord(latitude, longitude);
                baiduMap.clear();
                OverlayOptions overlayOption = new MarkerOptions()
                        .position(locationPoint).icons(markerIcons).anchor(0.5f, 0.5f).period(10);
                Marker marker = (Marker) baiduMap.addOverlay(overlayOption);
                MapStatus mMapStatus = new MapStatus.Builder().target(locationPoint).zoom(16).build();
                MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
                baiduMap.animateMapStatus(mMapStatusUpdate);
            }
        }
    }

    /**
     * The mask covers the map while the screen is stopped when the map is visible, and message 27
     * destroys the MapView 3 seconds later unless onStart cancels it first.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mapMaskView != null) {
            mapMaskView.setVisibility(mapView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
        mainHandler.sendEmptyMessageDelayed(27, 3000);
    }

    /**
     * Refreshes the avatar only when another screen set "isUpdateHeadPicMain". It then reloads the
     * login text, clears the busy flag, restores the location state, VIP badge, thumbnails and hot
     * keywords, and always returns to photo mode, telling the host with code 17.
     */
    @Override
    protected void onResume() {
        isResumed = false;
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        SharedPreferences sharePrefenceUpdate = getSharedPreferences("updateCache", Context.MODE_PRIVATE);
        boolean isUpdateHeadPic = sharePrefenceUpdate.getBoolean("isUpdateHeadPicMain", false);
        if (isUpdateHeadPic) {
            loadHeadPicture();
            AppPrefs.setUpdateFlag(this, "isUpdateHeadPicMain", false);
        }
        refreshUserInfo();
        requestBusy = false;
        checkLocation();
        int userVipLevel = AppPrefs.getUserIntProperty(this, "userVIPLevel");
        VipBadgeUtils.setSmallVipIcon(vipIcon, String.valueOf(userVipLevel));

        // 加载最新图片
        loadLocalPhotos();
        fetchHotKeywords();
        mapMaskView.setVisibility(View.GONE);
        if (!isPhotoMode) {
            isPhotoMode = true;
            updateCaptureButton();
            if (UHomeActivity.handler != null) {
                UHomeActivity.handler.sendMessage(
                        Message.obtain(UHomeActivity.handler, 17, isPhotoMode));
            }
        }
        loadHeadPicture();
    }

    private void loadLocalPhotos() {
        executor.execute(() -> queryLastPhotos());
    }

    /**
     * A limit of 10,000,000 rows returns every matching picture. The full list size is used to
     * detect new captures, and only the first three are drawn.
     */
    private void queryLastPhotos() {
        QueryParams conditions = new QueryParams();
        conditions.setUserName(userName);
        conditions.setLimit(String.valueOf(1000 * 10000));
        List<Map> data = snapshotRepo.searchPictures(conditions);
        mainHandler.sendMessage(Message.obtain(mainHandler, 18, data));
    }

    /* 显示最近拍摄的图片 */
    private void showLastPhotos(List<Map> dataMapList) {
        // One-time sizing: the free height below the photo line is the screen height minus the
        // line's top and height minus 48 dp. If it is under 132 dp, the three thumbnails shrink to
        // that height minus 80 dp. For example, at density 3 with a 2000 px screen, top 1400 and
        // height 180: 2000−1400−180−144 = 276 < 396, so the size is 276−240 = 36 px.
        if (!lastPhotosLaidOut) {
            int[] location = new int[2];
            photoLine.getLocationOnScreen(location);
            int photoLineHeight = photoLine.getHeight();

            int screenHeight = ImageUtils.getScreenHeight(this);
            float density = MyApplication.density;
            int spaceHeight = (int) (screenHeight - location[1] - photoLineHeight - 48 * density);
            if (spaceHeight < 132 * density) {
                TextView tv = findViewById(R.id.last_photo_tv);
                tv.setTextSize(12);
                int size = (int) (spaceHeight - 80 * density);

                ConstraintLayout.LayoutParams iv1LayoutParams = (ConstraintLayout.LayoutParams) lastPhotoView1.getLayoutParams();
                iv1LayoutParams.width = size;
                iv1LayoutParams.height = size;
                lastPhotoView1.setLayoutParams(iv1LayoutParams);

                ConstraintLayout.LayoutParams iv2LayoutParams = (ConstraintLayout.LayoutParams) lastPhotoView2.getLayoutParams();
                iv2LayoutParams.width = size;
                iv2LayoutParams.height = size;
                lastPhotoView2.setLayoutParams(iv2LayoutParams);

                ConstraintLayout.LayoutParams iv3LayoutParams = (ConstraintLayout.LayoutParams) lastPhotoView3.getLayoutParams();
                iv3LayoutParams.width = size;
                iv3LayoutParams.height = size;
                lastPhotoView3.setLayoutParams(iv3LayoutParams);
            }
            lastPhotosLaidOut = true;
        }

        if (dataMapList.size() != 0) {
            if (showLastPhotoLine.getVisibility() == View.GONE) {
                photoAnimator.fadeIn(showLastPhotoLine, null);
            }
            // The panel fades in over 1 s only when a capture just finished and the list grew. 2 s
            // after the fade ends, message 19 with false slides it back.
            if (showLastPhotoAnim && dataMapList.size() > lastPhotoCount) {
                lastPhotoLayout.setTranslationY(0);
                lastPhotoLayout.setScaleX(1);
                lastPhotoLayout.setScaleY(1);
                lastPhotoLayout.setVisibility(View.VISIBLE);
                ObjectAnimator animator = ObjectAnimator.ofFloat(lastPhotoLayout, "alpha", 0f, 1f);
                animator.setDuration(1000);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mainHandler.sendMessageDelayed(Message.obtain(mainHandler, 19, false), 2000);
                    }
                });
                animator.start();
            }
            // Consumed whether or not the animation played, so a later reload without a new
            // capture stays still.
            showLastPhotoAnim = false;
            // One, two, or three or more items fill that many thumbnail slots; unused slots are
            // hidden.
            if (dataMapList.size() == 1) {
                String path0 = ShareUrlParser.getLocalFile(dataMapList.get(0).get("fileName").toString()).getPath();
                loadPhotoInto(path0, lastPhotoView1);
                lastPhotoView2.setVisibility(View.GONE);
                lastPhotoView3.setVisibility(View.GONE);
            } else if (dataMapList.size() == 2) {
                String path0 = ShareUrlParser.getLocalFile(dataMapList.get(0).get("fileName").toString()).getPath();
                loadPhotoInto(path0, lastPhotoView1);

                String path1 = ShareUrlParser.getLocalFile(dataMapList.get(1).get("fileName").toString()).getPath();
                lastPhotoView2.setVisibility(View.VISIBLE);
                loadPhotoInto(path1, lastPhotoView2);
                lastPhotoView3.setVisibility(View.GONE);
            } else {
                String path0 = ShareUrlParser.getLocalFile(dataMapList.get(0).get("fileName").toString()).getPath();
                loadPhotoInto(path0, lastPhotoView1);

                String path1 = ShareUrlParser.getLocalFile(dataMapList.get(1).get("fileName").toString()).getPath();
                lastPhotoView2.setVisibility(View.VISIBLE);
                loadPhotoInto(path1, lastPhotoView2);
                lastPhotoView3.setVisibility(View.GONE);

                String path2 = ShareUrlParser.getLocalFile(dataMapList.get(2).get("fileName").toString()).getPath();
                lastPhotoView3.setVisibility(View.VISIBLE);
                loadPhotoInto(path2, lastPhotoView3);
            }
        } else {
            // An empty list fades out both the entry line and the panel.
            photoAnimator.fadeOut(showLastPhotoLine, null);
            photoAnimator.fadeOut(lastPhotoLayout, null);
        }
        lastPhotoCount = dataMapList.size();
    }

    /**
     * Images load through ThumbnailLoader. Video and audio thumbnails are decoded on the executor
     * and applied by message 28. Any other file type leaves the view as it was.
     */
    private void loadPhotoInto(String path, ImageView imageView) {
        if (MediaFiles.isImageFile(path)) {
            localImageLoader.loadImage(imageView, path, 0, 0);
        } else if (MediaFiles.isVideoFile(path) || MediaFiles.isAudioFile(path)) {
            executor.execute(() -> decodeAndShow(path, imageView));
        }
    }

    /**
     * Runs on the executor; the view and bitmap travel together in a map so the UI thread can pair
     * them. A null bitmap is skipped by the handler.
     */
    private void decodeAndShow(String path, ImageView imageview) {
        Bitmap bitmap = ImageLoader3.loadThumbnail(path, userName, 200);
        Map<String, Object> msgObj = new HashMap();
        msgObj.put("imageView", imageview);
        msgObj.put("bitmap", bitmap);
        mainHandler.sendMessage(Message.obtain(mainHandler, 28, msgObj));
    }

    /**
     * Does nothing if the panel is already shown or there is no entry line. A zero translation is
     * replaced by the distance from the panel's centre to the entry line's centre (for example,
     * line centre 1500 and panel centre 1200 give 300) before sliding in. A non-zero translation
     * left by an earlier slide-out is reused. The three corner icons cross-fade in order 1 to 3.
     */
    private void showLastPhotoPanel() {
        if (lastPhotoLayout.getVisibility() == View.VISIBLE
                || showLastPhotoLine.getVisibility() == View.GONE) {
            return;
        }
        int translationY = (int) lastPhotoLayout.getTranslationY();
        if (translationY == 0) {
            int[] ivLocation = new int[2];
            showLastPhotoLine.getLocationInWindow(ivLocation);
            int ivHeight = showLastPhotoLine.getHeight();
            int[] layoutLocation = new int[2];
            lastPhotoLayout.getLocationInWindow(layoutLocation);
            int layoutHeight = lastPhotoLayout.getHeight();

            int centerY1 = ivLocation[1] + ivHeight / 2;
            int centerY2 = layoutLocation[1] + layoutHeight / 2;
            translationY = centerY1 - centerY2;
        }
        photoAnimator.slideIn(lastPhotoLayout, translationY, null);
        photoAnimator.crossFadeIn(circleIv1, 1);
        photoAnimator.crossFadeIn(circleIv2, 2);
        photoAnimator.crossFadeIn(circleIv3, 3);
    }

    /**
     * The offset here is the panel centre minus the line centre, the negative of the one in
     * showLastPhotoPanel (for example, 1200 − 1500 = −300), and it is handed to slideOut.
     */
    private void hideLastPhotoPanel() {
        if (lastPhotoLayout.getVisibility() == View.GONE) {
            return;
        }
        int[] ivLocation = new int[2];
        showLastPhotoLine.getLocationInWindow(ivLocation);
        int ivHeight = showLastPhotoLine.getHeight();
        int[] layoutLocation = new int[2];
        lastPhotoLayout.getLocationInWindow(layoutLocation);
        int layoutHeight = lastPhotoLayout.getHeight();
        int centerY1 = layoutLocation[1] + layoutHeight / 2;
        int centerY2 = ivLocation[1] + ivHeight / 2;
        int translationY = centerY1 - centerY2;
        photoAnimator.slideOut(lastPhotoLayout, translationY, null);
        photoAnimator.crossFadeOut(circleIv1, 1);
        photoAnimator.crossFadeOut(circleIv2, 2);
        photoAnimator.crossFadeOut(circleIv3, 3);
    }

    /**
     * Anonymous users skip the request. The stored name and decrypted password are posted from the
     * executor. Success hands the raw body to parseUserInfo through message 0; failure shows the
     * network toast through message 3.
     */
    public void showLogoutDialog() {
        if (userName.equals("") || userName.equals(this.defaultUser)) {
            return;
        }

        if (password == null) {
            password = "";
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // 与接口交互，获取用户信息
                String urlString = at.obvenor.LCustomClass.ApiUrls.getMainUrl("getUserInfo");
                RequestParams params = new RequestParams();
                params.put("userName", userName);
                params.put("password", password);

                AuthHttpClient client = new AuthHttpClient();
                client.post(urlString, params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        String responseString = new String(responseBody);
                        mainHandler.sendMessage(Message.obtain(mainHandler, 0, responseString));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        String result = responseBody == null ? "" : new String(responseBody);
                        mainHandler.sendEmptyMessage(3);
                    }
                });
            }
        });
    }

    /**
     * The status bar height is read through reflection on the internal dimen resource; if that
     * fails it stays 0. The listener then runs on every global layout of the window.
     */
    private void setupKeyboardListener() {
        inputPrefs = getSharedPreferences("at.inputSetting", Context.MODE_PRIVATE);
        inputHeight = inputPrefs.getInt("inputHeight", UiTool.screenHeight(getApplicationContext()) * 3 / 8);
        try {
            final Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            final Object dimens = clazz.newInstance();
            final int heightId = Integer.parseInt(clazz.getField("status_bar_height").get(dimens).toString());
            statusBarHeight = getResources().getDimensionPixelSize(heightId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        keyboardShown = false;
        ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //获取当前界面可视部分
                MainActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                //获取屏幕的高度
                int screenHeight = UiTool.screenHeight(MainActivity.this);
                //计算键盘高度
                int heightDifference = (screenHeight - (r.bottom - r.top));

                // 当前键盘显示状态
                boolean displayed = heightDifference > screenHeight / 3;

                // The keyboard counts as open when more than a third of the screen is hidden. For
                // example, on a 2340 px screen with a 1300 px visible frame, 1040 > 780. With a 72
                // px status bar the keyboard height is 968. If the photo line's bottom, plus a 13
                // dp gap, falls below the keyboard top, the layouts are shifted up by the overlap.
                if (displayed) {
                    inputHeight = heightDifference - statusBarHeight;
                    int[] location = new int[2];
                    photoLine.getLocationInWindow(location);
                    int photoLineHeight= photoLine.getHeight();
                    int overLength = location[1] + photoLineHeight - (screenHeight -inputHeight) - ((int) (MyApplication.density * 13));
                    if (overLength > 0){
                        shiftLayoutsForKeyboard(-overLength);
                    }

                }
                // 只有输入法隐藏与弹出时执行
                if (keyboardShown && !displayed || !keyboardShown && displayed) {
                    keyboardShown = displayed;
                    if (displayed) {
                        inputHeight = heightDifference - statusBarHeight;
                    } else {
                        shiftLayoutsForKeyboard(0);
                    }
                }
            }
        };
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Zero restores the defaults: history at 160 dp from the top, connectLine at 0, and the
     * history hidden. Any other value is added to both current top margins, so shifts accumulate.
     * Only connectLine's params are handed back with setLayoutParams.
     */
    private void shiftLayoutsForKeyboard(int exceedHeight) {
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) historyLayout.getLayoutParams();
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) connectLine.getLayoutParams();
        if(exceedHeight == 0){
            lp1.topMargin = (int) (MyApplication.density * 160);
            lp2.topMargin = 0;
            historyLayout.setVisibility(View.GONE);

        }else {
            lp1.topMargin = lp1.topMargin + exceedHeight;
            lp2.topMargin = lp2.topMargin + exceedHeight;
        }
        connectLine.setLayoutParams(lp2);

    }

    /**
     * Saved with apply() and read back as the starting value the next time setupKeyboardListener
     * runs.
     */
    private void saveInputHeight() {
        SharedPreferences.Editor editor = inputPrefs.edit();
        editor.putInt("inputHeight", inputHeight);
        editor.apply();
    }

    /**
     * 解析用户信息
     */
    private void parseUserInfo(String resultString) {
        // "nickname", "phone" and "email" must all be present. A missing one throws into the outer
        // catch before commit, leaving the nickname view untouched. The three account-binding
        // flags become true only for "Y". A missing binding key is silently skipped along with the
        // keys after it.
        try {
            Gson gson = new Gson();
            Map messageMap = gson.fromJson(resultString, Map.class);

            otherUserName = messageMap.get("nickname").toString();
            prefsEditor.putString("userNameOther", otherUserName);

            prefsEditor.putString("phone", messageMap.get("phone")
                    .toString());
            prefsEditor.putString("email", messageMap.get("email")
                    .toString());
            try {
                prefsEditor.putBoolean(
                        "isBindWXBool",
                        messageMap.get("isBindWX").toString()
                                .equals("Y") ? true : false); //微信
                prefsEditor.putBoolean(
                        "isBindQQBool",
                        messageMap.get("isBindQQ").toString()
                                .equals("Y") ? true : false);//QQ
                prefsEditor.putBoolean(
                        "isBindWBBool",
                        messageMap.get("isBindWB").toString()
                                .equals("Y") ? true : false);//微博
            }catch (Exception e){
            }
            prefsEditor.commit();

            if (otherUserName.equals("")) {
                nickNameView.setVisibility(View.GONE);
            } else {
                nickNameView.setVisibility(View.VISIBLE);
                nickNameView.setText(otherUserName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接
     * @param view
     */
    public void onClickConnect(View view) {
        // An empty name opens the login prompt; otherwise the scanner opens in "typeConnectSelect"
        // mode.
        if (userName.equals("")) {
            showLoginPrompt();
        } else {
            Intent intent = new Intent(MainActivity.this,
                    CaptureActivity.class);
            intent.putExtra("scanType", "typeConnectSelect");
            startActivity(intent);
        }
    }

    /**
     * 位置信息
     * @param view
     */
    public void onClickLocation(View view) {
        // Only turns location on; closing the map (onClickCloseMap) turns it off.
        if (userName.equals("")) {
            showLoginPrompt();
        } else {
            if (!isLocationOn) {
                startLocation(true);
            }
        }
    }

    /*----------------------------------------获取位置相关的方法们--------------------------------------------------------------------*/
    private void startLocation (boolean isOpenLocationButton){
        // When the map is already visible, only the location updates restart. With both location
        // permissions granted, the button animates from its max to its min size while the "open
        // location" hint fades. At the end the map fades in, then its close icon appears. The
        // shadowless button takes over the layout, updates start, and the choice is saved. Without
        // permission the host is asked: code 7 from the button, code 6 from resume.
        if (mapView == null) {
            return;
        }
        if (mapView.getVisibility() == View.VISIBLE) {
            startLocationService();
            return;
        }
        int coarseLocatePermission = ContextCompat.checkSelfPermission(
                MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fineLocatePermission = ContextCompat.checkSelfPermission(
                MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (fineLocatePermission == PackageManager.PERMISSION_GRANTED && coarseLocatePermission == PackageManager.PERMISSION_GRANTED) {
            ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);

            anim.setDuration(animDuration);
            anim.addUpdateListener(animation -> animateVideoButton(animation));
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    openLocZoneView.setVisibility(View.GONE);
                    openLocationTv.setVisibility(View.GONE);
                    locationIv.setVisibility(View.GONE);
                    if (mapView != null) {
                        mapView.setVisibility(View.VISIBLE);
                        ObjectAnimator animatorShow = ObjectAnimator.ofFloat(mapView, "alpha", 0f, 1f);
                        animatorShow.setDuration(animDuration);

                        animatorShow.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                mapCloseIv.setVisibility(View.VISIBLE);
                            }
                        });
                        animatorShow.start();
                    }

                    locationLine.setVisibility(View.VISIBLE);
                    ObjectAnimator animatorIvTv = ObjectAnimator.ofFloat(locationLine, "alpha", 0f, 1f);
                    animatorIvTv.setDuration(animDuration);
                    animatorIvTv.start();

                    videoButton.setVisibility(View.GONE);
                    ConstraintLayout.LayoutParams videoButtonTmpLp = (ConstraintLayout.LayoutParams) videoButton.getLayoutParams();
                    // From here videoButton refers to the shadowless button, so later size and
                    // style changes act on it until stopLocationAnimation swaps back.
                    videoButton = findViewById(R.id.buttonVideo_no_shadow);
                    videoButton.setLayoutParams(videoButtonTmpLp);
                    videoButton.setVisibility(View.VISIBLE);

                    startLocationService();
                    saveLocationFlag(true);
                    updateCaptureButton();
                }
            });
            anim.start();
            return;
        }

            if (isOpenLocationButton) {
                UHomeActivity.handler.sendEmptyMessage(7);
            } else {
                UHomeActivity.handler.sendEmptyMessage(6);
            }
    }

    /**
     * f runs from 1 to 0, so the size goes from max to min. For example, with 900 and 330 px
     * widths, f = 0.5 gives 330 + 570 × 0.5 = 615 px.
     */
    private void animateVideoButton (ValueAnimator animation){
        float f = (float) animation.getAnimatedValue();
        openLocationTv.setAlpha(f);
        locationIv.setAlpha(f);

        ConstraintLayout.LayoutParams videoButtonLP = (ConstraintLayout.LayoutParams) videoButton.getLayoutParams();
        videoButtonLP.width = (int) (mapWidthMin + (mapWidthMax - mapWidthMin) * f);
        videoButtonLP.height = (int) (mapHeightMin + (mapHeightMax - mapHeightMin) * f);
        videoButton.setLayoutParams(videoButtonLP);
    }

    /**
     * Keeps the field and the persisted "isLocation" preference in step; checkLocation reads the
     * preference on resume.
     */
    private void saveLocationFlag ( boolean locationFlag){
        this.isLocationOn = locationFlag;
        SharedPreferences locatonStatus = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        SharedPreferences.Editor locationEdit = locatonStatus.edit();
        locationEdit.putBoolean("isLocation", locationFlag);
        locationEdit.apply();
    }

    /**
     * Reverses the show sequence. The map's alpha animates from 1 to 0 while shrinkVideoButton
     * resizes the button. At the end the map is hidden, the button style is chosen for the hidden
     * map, the open-location hint fades back in, the shadowed button returns, updates stop, and
     * the stored position and address are cleared with the choice saved as off.
     */
    private void stopLocationAnimation () {
        if (mapView == null) {
            return;
        }
        if (mapView.getVisibility() == View.GONE) {
            return;
        }
        mapCloseIv.setVisibility(View.GONE);
        ObjectAnimator animatorHide = ObjectAnimator.ofFloat(mapView, "alpha", 1f, 0f);
        animatorHide.setDuration(animDuration);
        animatorHide.addUpdateListener(animation -> shrinkVideoButton(animation));
        animatorHide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd (Animator animation){
                super.onAnimationEnd(animation);
                if (mapView != null) {
                    mapView.setVisibility(View.GONE);
                }
                // Called after the map is set to GONE so it picks the no-map background.
                updateCaptureButton();
                openLocZoneView.setVisibility(View.VISIBLE);
                openLocationTv.setVisibility(View.VISIBLE);
                ObjectAnimator animator2 = ObjectAnimator.ofFloat(openLocationTv, "alpha", 0f, 1f);
                animator2.setDuration(animDuration);
                animator2.start();

                locationIv.setVisibility(View.VISIBLE);
                ObjectAnimator ivAnimator = ObjectAnimator.ofFloat(locationIv, "alpha", 0f, 1f);
                ivAnimator.setDuration(animDuration);
                ivAnimator.start();

                videoButton.setVisibility(View.GONE);
                ConstraintLayout.LayoutParams videoButtonTmpLp = (ConstraintLayout.LayoutParams) videoButton.getLayoutParams();
                videoButton = findViewById(R.id.buttonVideo);
                videoButton.setLayoutParams(videoButtonTmpLp);
                videoButton.setVisibility(View.VISIBLE);
                if (locationService != null) {
                    locationService.unregisterListener(locationListener);
                    locationService.stop();
                    locationText.setText("");
                }
                locationStr = "";
                latitude = 0;
                longitude = 0;
                saveLocationFlag(false);
            }
        });
        animatorHide.start();

        ObjectAnimator animator1 = ObjectAnimator.ofFloat(locationLine, "alpha", 1f, 0f);
        animator1.setDuration(animDuration);
        animator1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                locationLine.setVisibility(View.GONE);
            }
        });
        animator1.start();
    }
    /**
     * f is the map's alpha going from 1 to 0, so the size moves from min back to max. For example,
     * f = 0.25 with 900 and 330 px widths gives 900 − 570 × 0.25 = 757 px.
     */
    private void shrinkVideoButton (ValueAnimator animation) {
        float f = (float) animation.getAnimatedValue();
        ConstraintLayout.LayoutParams videoButtonLP = (ConstraintLayout.LayoutParams) videoButton.getLayoutParams();
        videoButtonLP.width = (int) (mapWidthMax - (mapWidthMax - mapWidthMin) * f);
        videoButtonLP.height = (int) (mapHeightMax - (mapHeightMax - mapHeightMin) * f);
        videoButton.setLayoutParams(videoButtonLP);
    }

    private void startLocationService () {
        // The LocationService instance comes from the application object.
        locationService = ((MyApplication) getApplication()).locationService;
        if (locationService == null) {
            return;
        }
        // 先注销并停止，再重新注册监听
        locationService.unregisterListener(locationListener);
        // Unregistering and stopping before registering keeps the listener from being registered
        // twice when this runs again.
        locationService.stop();
        locationService.registerListener(locationListener);
        // The intent's "from" extra picks the option set: 0 uses the service's default option and
        // 1 uses its current option. Coordinates are GCJ-02 and a fix is requested every 10
        // seconds, so the listener fires repeatedly.
        int type = getIntent().getIntExtra("from", 0);
        LocationClientOption mOption = null;
        if (type == 0) {
            mOption = locationService.getDefaultLocationClientOption();
        } else if (type == 1) {
            mOption = locationService.getOption();
        }
        mOption.setCoorType("gcj02");
        mOption.setScanSpan(10 * 1000);
        locationService.setLocationOption(mOption);
        locationService.start(); // 开启定位
    }

    /**
     * A null country is treated as no usable fix. When the device's location switch is off but the
     * network is up, a one-time dialog offers the location settings screen. Otherwise the address
     * is built, dropping the province when it equals the city (for example, "Beijing" + "Beijing"
     * is shown once). The fix is converted to Baidu coordinates, drawn as the animated marker
     * cycling every 10 frames, and the map is centred at zoom 16.
     */
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            String country = location.getCountry();
            String province = location.getProvince();
            String city = location.getCity();
            String district = location.getDistrict();
            String locationDescribe = location.getStreet();

            DebugLog.logError("location", "locationStr:" + locationStr);
            if (country == null) {
                if (!LocationUtils.isLocationEnabled(MainActivity.this) && !locationDialogShown && NetworkUtils.isNetworkConnected(MainActivity.this)) {
                    MessageDialog confirmDialog = new MessageDialog(MainActivity.this,
                            R.style.SimpleDialogTheme,
                            getString(R.string.haveNetButNoLocationPermission),
                            new MessageDialog.OnDialogClickListener() {
                                @Override
                                public void onClick(Dialog dialog, boolean confirm) {
                                    if (confirm) {
                                        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivityForResult(settingsIntent, 2);
                                        dialog.dismiss();
                                    }
                                }
                            }, R.layout.my_message_dialog);
                    confirmDialog.setConfirmText(getString(R.string.confirm));
                    confirmDialog.setCancelText("取消");
                    confirmDialog.show();

                    locationDialogShown = true;
                }
            } else {
                poiList = location.getPoiList();
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                if (province.equals(city)) {
                    locationStr = country + city + district + locationDescribe;
                } else {
                    locationStr = country + province + city + district + locationDescribe;
                }
                locationText.setText(locationStr);

                LatLng locationPoint = LSearchActivity.toBaiduCoord(latitude, longitude);
                baiduMap.clear();
                // Null after onDestroy, when no marker is drawn.
                if (markerIcons != null) {
                    OverlayOptions overlayOption = new MarkerOptions()
                            .position(locationPoint).icons(markerIcons).anchor(0.5f, 0.5f).period(10);
                    Marker marker = (Marker) baiduMap.addOverlay(overlayOption);
                }
                MapStatus mMapStatus = new MapStatus.Builder().target(locationPoint).zoom(16).build();
                MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
                baiduMap.animateMapStatus(mMapStatusUpdate);
            }
        }
    };

    /*----------------------------------------获取位置相关的方法们--------------------------------------------------------------------*/

    @SuppressLint("HandlerLeak")
    public static Handler mainHandler = new Handler() {

        // The handler is static and built with the no-argument constructor, so it runs on the
        // looper of the thread that initialises the class. It works only through the weak activity
        // reference, so messages arriving after destroy are ignored. Code 13 runs updateVipLevel
        // and then falls through into code 14's version check.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef == null) return;
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                case 0: // 解析登陆信息
                    activity.parseUserInfo((String) msg.obj);
                    break;
                case 1: // 显示并保存头像
                    activity.saveHeadBitmap((Bitmap) msg.obj);
                    break;
                // Shared by several failures: profile request, download error and a rejected APK.
                case 3: // 网络异常
                    Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 4: // 拍摄相关
                    activity.openCamera((long)msg.obj);
                    break;
                // The download finished and its streams are closed: close the progress dialog and
                // start the install check.
                case 5:
                    activity.progressDialog.cancel();
                    activity.installApk();
                    break;
                case 6:
                    activity.updateDownloadProgress((Integer) msg.obj);
                    break;
                case 7:
                    activity.waitDialog.showMessage(
                            activity.getResources().getString(
                                    R.string.connErrTitle),
                            activity.getResources().getString(
                                    R.string.connectServerError));
                    break;

                // Clears "isUpdateAllSnapShot" on every progress message, so a partial download
                // still counts as done next launch. At 1000 the local-file import begins, which
                // may replace loadingDialog with a new dialog.
                case 8:  // 快照列表写入进度
                    activity.loadingDialog.setProgress((Integer) msg.obj);
                    AppPrefs.setUpdateAllSnapShot(activity.getApplicationContext(), false);
                    if ((Integer) msg.obj == 1000) {
                        activity.updateLocalFiles();
                    }
                    break;
                case 9:  // 保存请求到的快照列表
                    activity.saveSnapshotsToDb((String) msg.obj);
                    break;
                case 10:
                    activity.loadingDialog.dismiss();
                    break;
                case 11: // 开启位置
                    activity.startLocation(false);
                    break;
                case 12:  // 关闭位置
                    activity.stopLocationService();
                    break;
                case 13:
                    activity.updateVipLevel();
                    // 没有 break，继续执行 case 14
                case 14:
                    Map updateInfoMap = (Map) msg.obj;
                    // Both sides are parsed as integers. For example, installed 42 and server 43
                    // shows the dialog; server "0", missing or lower shows nothing. The confirm
                    // button starts the download.
                    int oldVersion = Integer.parseInt(ImageUtils.getAppVersion(MyApplication.getContext(), true));
                    int newVersion = Integer.parseInt(MapUtil
                            .getString(updateInfoMap, "version", "0"));
                    // 只处理比当前版本新的版本
                    if (newVersion > 0 && newVersion > oldVersion) {
                        UiTool.showDialog(activity, null, MapUtil
                                .getString(updateInfoMap, "versionName", null), MapUtil
                                .getString(updateInfoMap, "description", null), new UpdateDialog.ClickListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean isBfclick) {
                                if (isBfclick) {
                                    activity.showDownloadDialog();
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                    break;
                // Progress from the local-file import, already scaled to 0–1000.
                case 15:
                    if (activity.loadingDialog != null) {
                        activity.loadingDialog.setProgress((Integer) msg.obj);
                    }
                    break;
                case 16:
                    activity.applyHotKeywords((String) msg.obj);
                    break;
                case 17:
                    activity.showNextHotKeyword();
                    break;
                case 18:
                    activity.showLastPhotos((List<Map>) msg.obj);
                    break;
                // The boolean picks the direction: true slides the thumbnail panel in and false
                // slides it out.
                case 19:
                    boolean showHide = (boolean) msg.obj;
                    if (showHide) {
                        activity.showLastPhotoPanel();
                    } else {
                        activity.hideLastPhotoPanel();
                    }
                    break;
                // Codes 20, 21, 22 and 26 let other code start the photo auth, audio recording,
                // scanner or capture click; 20 and 21 skip the permission checks done in
                // onClickVideo.
                case 20:
                    activity.startPhotoAuth();
                    break;
                case 21:
                    activity.startAudioRecording();
                    break;
                case 22:
                    activity.startActivityForResult(new Intent(activity, CaptureActivity.class), 0);
                    break;
                case 23:
                    ToastUtil.showToast(activity, (String) msg.obj, Toast.LENGTH_SHORT);
                    break;
                // Closes the shoot-auth loading dialog after a reply; on failure code 7 leaves it
                // open with the error text.
                case 24:
                    if (activity.waitDialog != null) {
                        activity.waitDialog.dismiss();
                    }
                    break;
                case 25:
                    activity.applyHotKeywords((String) msg.obj);
                    break;
                case 26:
                    activity.onClickVideo(null);
                    break;
                // Destroys the MapView while the screen is in the background and remembers its
                // visibility; onStart builds a new one if the screen returns.
                case 27:
                    if (activity.mapView != null) {
                        activity.mapTempVisibility = activity.mapView.getVisibility();
                        activity.mapView.clearAnimation();
                        activity.mapView.onDestroy();
                        activity.mapRootLayout.removeView(activity.mapView);
                        activity.mapView = null;
                    }
                    break;
                case 28:
                    Map msgObj = (Map) msg.obj;
                    ImageView imageView = (ImageView) msgObj.get("imageView");
                    Bitmap setBitmap = (Bitmap) msgObj.get("bitmap");
                    if (setBitmap != null) {
                        imageView.setImageBitmap(setBitmap);
                    }
                    break;
                // The mask is changed only while the map is showing.
                case 29:
                    if (activity.mapView != null && activity.mapView.getVisibility() == View.VISIBLE) {
                        activity.mapMaskView.setVisibility((boolean) msg.obj ? View.VISIBLE : View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Clearing the text triggers SearchTextWatcher, which hides the clear icon and shows the
     * history.
     */
    public void onClickClearTitle(View view) {
        otherEditText.setText("");
    }

    /**
     * While the map is visible, every ACTION_UP sends code 10 with true to the host, and an
     * ACTION_DOWN inside the map's bounds sends code 10 with false. The event is always passed on,
     * so the map and other views still get it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mapView != null && mapView.getVisibility() == View.VISIBLE) {
            int[] location = new int[2];
            mapView.getLocationInWindow(location);
            int mapViewWidth = mapView.getWidth();
            int mapViewHeight = mapView.getHeight();
            if (ev.getAction() == MotionEvent.ACTION_UP && UHomeActivity.handler != null) {
                UHomeActivity.handler.sendMessage(Message.obtain(UHomeActivity.handler, 10, true));
            } else if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() > location[0] && ev.getX()
                    < location[0] + mapViewWidth && ev.getY() > location[1] && ev.getY() < location[1] + mapViewHeight) {
                if (UHomeActivity.handler != null) {
                    UHomeActivity.handler.sendMessage(Message.obtain(UHomeActivity.handler, 10, false));
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Touches no child consumes reach here; a press hides the keyboard and the history dropdown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
            if (historyLayout != null) {
                historyLayout.setVisibility(View.GONE);
            }
        }
        return super.onTouchEvent(event);
    }

    public void clickHideSoft(View view) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        if (historyLayout != null) {
            historyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the history dropdown on finger up. Returning false lets the EditText still handle
     * focus and cursor placement.
     */
    class HistoryTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (historyLayout.getVisibility() == View.VISIBLE) {
                    historyLayout.setVisibility(View.GONE);
                } else {
                    showSearchHistory();
                }
            }
            return false;
        }
    }

    private void reserved() {

    }

    /**
     * Each long press flips between photo and audio mode. Entering audio mode records the pressed
     * button's window Y for the recording dialog. Returning true consumes the press so no click
     * follows.
     */
    class LongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            if (isPhotoMode) {
                int[] location = new int[2];
                v.getLocationInWindow(location);
                savedTouchY = location[1];
                isPhotoMode = false;
            } else {
                isPhotoMode = true;
            }
            updateCaptureButton();
            if (UHomeActivity.handler != null) {
                UHomeActivity.handler.sendMessage(Message.obtain(UHomeActivity.handler, 17, isPhotoMode ));
            }
            return true;
        }
    }

    /**
     * Four styles, one for each combination of capture mode and map visibility; mapView must exist
     * when this runs.
     */
    private void updateCaptureButton() {
        if (isPhotoMode) {
            videoButton.setText("拍  摄");
            if (mapView.getVisibility() == View.VISIBLE) {
                videoButton.setBackgroundResource(R.drawable.l_ea9e1f_fc4f4c_radius16_selector);
            } else {
                videoButton.setBackgroundResource(R.drawable.button_selector);
            }
        } else {
            videoButton.setText("录  音");
            if (mapView.getVisibility() == View.VISIBLE) {
                videoButton.setBackgroundResource(R.drawable.l_f97427_fc8f2d_radius16_selector);
            } else {
                videoButton.setBackgroundResource(R.drawable.l_main_audio_background);
            }
        }
    }

    /**
     * The title, touch position and current location go to the recording dialog. The busy flag
     * clears as soon as the dialog is shown.
     */
    private void startAudioRecording() {
        otherText = otherEditText.getText().toString();
        recordDialog = new VoiceRecordDialog(MainActivity.this, otherText, "",MainActivity.this, savedTouchY, isLocationOn, locationStr, latitude, longitude);
        recordDialog.show();
        recordDialog.setTipText(getString(R.string.voice_record_confirm_upload));
        recordDialog.setResultListener(new VoiceResultListener());
        requestBusy = false;
        StatService.onEvent(this, "Audio001", "录音", 1);
    }

    VoiceRecordDialog recordDialog;
    /**
     * Result type 1 reloads the thumbnails with the entrance animation armed.
     */
    class VoiceResultListener implements VoiceRecordDialog.RecordResultListener {
        @Override
        public void onResult(int type) {
            if (type == 1) {
                showLastPhotoAnim = true;
                loadLocalPhotos();
            }
        }
    }

    /**
     * Empty text shows the title history and hides the clear icon; any text does the opposite.
     */
    class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().length() == 0) {
                clearTitleIv.setVisibility(View.GONE);
                historyLayout.setVisibility(View.VISIBLE);
            } else {
                clearTitleIv.setVisibility(View.VISIBLE);
                historyLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Stops updates and saves location as off, without running the map-hiding animation.
     */
    private void stopLocationService() {
        if (locationService != null) {
            locationService.unregisterListener(locationListener);
            locationService.stop();
        }
        saveLocationFlag(false);
    }

    /**
     * Reads the stored VIP level and shows the matching badge; it is run by handler code 13.
     */
    private void updateVipLevel() {
        int userVipLevel = AppPrefs.getUserIntProperty(this, "userVIPLevel");
        VipBadgeUtils.setSmallVipIcon(vipIcon, String.valueOf(userVipLevel));
    }

    /**
     * Rebuilds the dropdown from stored history each time. An empty history clears the rows and
     * leaves the visibility unchanged. Tapping a row fills the title with the cursor at the end.
     * The delete icon removes the entry from the list and the preferences, then rebuilds. A 0.5 dp
     * divider separates rows, with none after the last.
     */
    private void showSearchHistory() {
        historyLayout.removeAllViews();
        List<String> titleHistory = AppPrefs.getTitleHistory(this);
        if (titleHistory.size() == 0) {
            return;
        }
        for (int i = 0; i < titleHistory.size(); i++) {
            String titleLine = titleHistory.get(i);
            View titleHistoryLayout = LayoutInflater.from(this).inflate(R.layout.title_history_item, null);
            TextView titleTv = (TextView) titleHistoryLayout.findViewById(R.id.title_history_tv);
            ImageView deleteIv = (ImageView) titleHistoryLayout.findViewById(R.id.title_delete_iv);
            titleTv.setText(titleLine);
            historyLayout.addView(titleHistoryLayout);
            titleHistoryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    otherEditText.setText(titleLine);
                    otherEditText.setSelection(titleLine.length());
                    historyLayout.setVisibility(View.GONE);
                }
            });

            deleteIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    titleHistory.remove(titleLine);
                    AppPrefs.removeTitleHistory(MainActivity.this, titleLine);
                    showSearchHistory();
                }
            });

            if (i != titleHistory.size() - 1) {
                View lineView = new View(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (MyApplication.density * 0.5));
                lineView.setLayoutParams(layoutParams);
                lineView.setBackgroundResource(R.color.E7E7E7_60);
                historyLayout.addView(lineView);
            }
        }
        historyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Pre-fills the search with the keyword currently shown, or an empty string when the index is
     * out of range. Request code 3 brings back new hot-keyword JSON.
     */
    public void openSearch(View view) {
        String initialSearchKeyword = hotKeywordIndex < hotKeywords.size() ? hotKeywords.get(hotKeywordIndex) : "";
        Intent intent = new Intent(this, LSearchActivity.class);
        intent.putExtra("hotSearch", initialSearchKeyword);
        startActivityForResult(intent, 3);
    }

    /**
     * Runs the fades, slides and cross-fades of the thumbnail panel and its entry line.
     */
    private AnimationHelper photoAnimator = new AnimationHelper();

    /**
     * The clicked thumbnail sets the start position (0, 1 or 2). The screen rects of slots 0 to
     * min(2, lastPhotoCount) are sent as JSON so the viewer can animate from them; for example, 5
     * photos give rects for all three slots. The intent is passed to the host with code 20 to
     * start.
     */
    public void onClickLocImageShow(View view) {
        int position = 0;
        switch (view.getId()) {
            case R.id.last_photo_riv2:
                position = 1;
                break;
            case R.id.last_photo_riv3:
                position = 2;
                break;
        }
        int[] idStr = new int[]{R.id.last_photo_riv, R.id.last_photo_riv2, R.id.last_photo_riv3};
        int endPos = Math.min(2, lastPhotoCount);
        List<String> viewRectList = new ArrayList<String>();
        for (int i = 0; i <= endPos; i++) {
            Rect rect = LImageShowActivity.getViewRect(findViewById(idStr[i]));
            String rectJson = new Gson().toJson(rect);
            viewRectList.add(rectJson);
        }
        Intent intent = new Intent(this, LLocalImageShowActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putBoolean("isShowPicInfo", true);
        intent.putStringArrayListExtra("viewRectList", (ArrayList<String>) viewRectList);
        intent.putExtra("startPos", 0);
        intent.putExtra("endPos", endPos);
        intent.putExtras(bundle);
        UHomeActivity.handler.sendMessage(Message.obtain(UHomeActivity.handler, 20, intent));
    }

    /**
     * Clicks less than 500 ms after the previous one are ignored so the slide animations are not
     * restarted midway.
     */
    public void onClickShowPhoto(View view) {
        long timeStamp = System.currentTimeMillis();
        if ((timeStamp - lastClickTime) < 500) return;
        lastClickTime = timeStamp;
        if (lastPhotoLayout.getVisibility() == View.VISIBLE) {
            hideLastPhotoPanel();
        } else {
            showLastPhotoPanel();
        }
    }

    public void onClickCloseMap(View view) {
        stopLocationAnimation();
    }

    /**
     * Places the zoom controls at the map's bottom-left corner once the map has its measured
     * height.
     */
    class MapLoadedCallback implements BaiduMap.OnMapLoadedCallback {
        @Override
        public void onMapLoaded() {
            int height = mapView.getHeight();
            mapView.setZoomControlsPosition(new Point(0, height));
        }
    }
}
