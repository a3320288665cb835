/*
 * Runs a camera barcode and QR scan screen and acts on each decoded text. The camera opens once
 * the preview surface exists; CaptureActivityHandler decodes frames and hands results to
 * onBarcodeDecoded, while a picture picked from the album reaches the same dispatch through
 * onActivityResult. The "scanType" intent extra picks the flow: plain scans are routed to a
 * matching screen or looked up on the server, "typeConnect" returns the code to the caller, and
 * "typeConnectSelect" binds it to a group chosen in two tabbed fragments. Server calls are
 * asynchronous; MessageHandler brings background results to the main thread. restartScan resumes
 * scanning after each result by running onPause then onResume.
 */
package zxing.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.SafeAsyncTask;
import at.obvenor.LCustomClass.TimelineBroadcaster;
import at.obvenor.LCustomClass.TitleEmojiWatcher;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.UrlFilter;
import at.obvenor.LCustomClass.dialog.BarCodeDialog;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LFragment.cloudfragment.CloudGroupFragment;
import at.obvenor.LFragment.jointfragment.CreatorFragment;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Limagegroup.LAddFriendRightActivity;
import at.obvenor.Limagegroup.LGroupShowActivity;
import at.obvenor.Limagegroup.LImageInfoActivity;
import at.obvenor.Limagegroup.LLookMyConnectActivity;
import at.obvenor.Limagegroup.group.LCreateGroupInfo2Activity;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.ScanHistoryActivity;
import at.obvenor.Ufrend.DateFormatter;
import at.obvenor.Ufrend.FriendDbHelper;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.Ufrend.NetworkUtils;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.UFriendInfoActivity;
import at.obvenor.Ufrend.UStrangerInfoActivity;
import at.obvenor.adapter.FragmentListAdapter;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.http.NetworkErrorHandler;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.location.LocationService;
import at.obvenor.lconnectcode.LConnectFilterActivity;
import at.obvenor.lpay.LRefreshConnectActivity;
import at.obvenor.usetting.CodeDatabaseHelper;
import at.obvenor.usetting.LConnectCodeTest;
import at.obvenor.usetting.UrlUtils;
import at.obvenor.usystemtime.USystemTime;
import at.obvenor.util.BitmapUtils;
import at.obvenor.display.DensityUtil;
import at.obvenor.util.ImageUtils;
import at.obvenor.util.LocationUtils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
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

import zxing.camera.CameraManager;
import zxing.view.ViewfinderView;

/**
 * Implements SurfaceHolder.Callback so the camera opens only once the preview surface exists;
 * hasSurface records whether that has happened.
 */
public final class CaptureActivity extends UBaseActivity implements SurfaceHolder.Callback {

    private static final String TAG = "CaptureActivity";
    private CameraManager cameraManager;
    /**
     * Set to null in every onResume and rebuilt in initCamera, so it is null while paused and
     * until the camera opens; ScanTimerTask and getCaptureHandler callers must allow for that.
     */
    private CaptureActivityHandler captureHandler;
    /**
     * Built once in initCamera and kept across restarts; it handles what codes 0 to 3 posted from
     * network callbacks and the group-creation flow.
     */
    private MessageHandler messageHandler;
    private Collection<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;

    private TextView titleView;
    private ImageButton backButton;
    private ImageView historyButton;
    private LinearLayout openAlbumLine;
    private TextView locationText;
    private LinearLayout connectFilterLine;
    private TextView filterText;
    private LinearLayout selectGroupLine;
    private TextView normalGroupTab;
    private TextView jointGroupTab;
    private ViewPager viewPager;
    private ImageView cursorView;

    CloudGroupFragment cloudGroupFragment;
    CreatorFragment creatorFragment;
    CreateGroupDialog createJointDialog;
    /**
     * Filled by initScanParams from the intent; "typeScan" when the extra is absent, otherwise
     * "typeConnect" or "typeConnectSelect" drive the connect flows.
     */
    private String scanType = "";
    /**
     * Density and screen sizes are read once in initScanParams and feed all the pixel layout math
     * in initGroupTabs and the popups.
     */
    private float density = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * flashOn mirrors the torch state; lastFlashClick holds the time of the last accepted flash
     * click for the one-second debounce in onClickFlash.
     */
    private boolean flashOn = false;
    private long lastFlashClick = 0;
    /**
     * True from surfaceCreated until surfaceDestroyed; onResume uses it to open the camera at once
     * or wait for the surface callback.
     */
    private boolean hasSurface;
    private LocationService locationService;
    /**
     * A non-empty address marks a usable fix; the location listener clears it and zeroes both
     * coordinates when a fix has no country.
     */
    private String address = "";
    private double latitude = 0, longitude = 0;
    /**
     * locationStarted switches onClickLocation between its start and stop dialogs;
     * locationSettingsShown limits the location-settings prompt to one per activity instance.
     */
    private boolean locationStarted = false;
    private boolean locationSettingsShown = false;
    private ViewfinderView viewfinderView;

    /**
     * Weak reference to this activity, checked before async callbacks show dialogs; onDestroy
     * clears it, after which get returns null and those callbacks return early.
     */
    private WeakReference<CaptureActivity> activityRef;
    private PopupWindow createGroupPopup;
    private PopupWindow permissionPopup;
    /**
     * Set from the filter screen result (request code 1); when non-empty it goes out as the
     * "filter" extra or the "frequencyBand" parameter.
     */
    private String connectFilter = "";
    /**
     * 0 while the cloudGroupFragment page is shown, 1 for creatorFragment; onPageSelected keeps it
     * current and showBindConfirm reads the selection from that page.
     */
    private int currentTabIndex = 0;
    /**
     * selectGroupLineHeight is the normal list height and selectGroupLineCollapsed the taller
     * height applied when the list is swiped up; both are computed in initGroupTabs.
     */
    private int selectGroupLineHeight = 0;
    private int selectGroupLineCollapsed = 0;
    private IntentSource intentSource;
    /**
     * A new Timer is created in every onResume and cancelled in onPause, so each resume has
     * exactly one scheduled ScanTimerTask.
     */
    private Timer scanTimer;
    private String userName;
    /**
     * Spacing in pixels between the first two pointers; the difference between successive values
     * drives the zoom in dispatchTouchEvent.
     */
    private float touchDistance;
    private float lastDistance;
    /**
     * Single worker thread; it runs checkDuplicateGroup off the main thread and is shut down in
     * onDestroy.
     */
    private ExecutorService executor;
    /**
     * Shared by several requests; each new request overwrites the field, so a later dismiss closes
     * only the most recent dialog.
     */
    private LoadingDialog2 loadingDialog;
    private Map<DecodeHintType, ?> decodeHints;
    /**
     * Read from the same preference key as userName; it is sent as the creator or createUser of
     * joint groups and to the friend picker.
     */
    private String accountName = "";
    /**
     * Both location permissions are requested together under request code 100.
     */
    private String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Receives each fix from the location service. A fix with a country counts as a success and
     * stores coordinates and address; otherwise all three are reset so returnScanResult and
     * addBinding, which test address, send no position.
     */
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            if (location.getCountry() != null) {
                address = location.getAddrStr();
                locationText.setText(getString(R.string.scan_located));
            } else {
                address = "";
                latitude = longitude = 0;
                locationText.setText("位置获取失败，再次获取中..");
                // The settings prompt appears only when system location is off, it has not been
                // shown yet and the device is online, so repeated failures on a periodic option do
                // not stack dialogs.
                if (!LocationUtils.isLocationEnabled(CaptureActivity.this) && !locationSettingsShown && NetworkUtils.isNetworkConnected(CaptureActivity.this)) {
                    MessageDialog dialog = new MessageDialog(CaptureActivity.this, R.style.dialog, getString(R.string.user_location), new MessageDialog.OnDialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        }
                    }, R.layout.m_warn_dialog);
                    dialog.setConfirmText(getString(R.string.go_to_open));
                    dialog.setCancelText("取消");
                    dialog.show();
                    // Set after showing so later failed fixes skip the prompt even if the user
                    // declined it.
                    locationSettingsShown = true;
                }
            }
        }
    };

    /**
     * Order matters here: initScanParams must run before the scanType switch, because
     * initGroupTabs needs scanType, density and the screen sizes it sets.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Keeps the display on while the scan screen is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.fragment_third_view_code);
        initScanParams();
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);

        openAlbumLine = (LinearLayout) findViewById(R.id.open_album_line);
        titleView = (TextView) findViewById(R.id.m_title);
        backButton = (ImageButton) findViewById(R.id.capture_imageview_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        historyButton = (ImageView) findViewById(R.id.iv_history);
        SharedPreferences prefs = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        userName = prefs.getString("userName", "");
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScanHistory(v);
            }
        });
        connectFilterLine = (LinearLayout) findViewById(R.id.connect_filter_line);
        filterText = (TextView) findViewById(R.id.filter_tv);
        // "typeConnectSelect" runs initGroupTabs and then falls through into the "typeConnect"
        // case, so both connect modes get the connect title, a hidden album row and a visible
        // filter row; "typeScan" leaves the layout as inflated.
        switch (scanType) {
            case "typeConnectSelect":
                initGroupTabs();
            case "typeConnect":
                titleView.setText(R.string.scan_connect_title);
                openAlbumLine.setVisibility(View.GONE);
                connectFilterLine.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        locationText = (TextView) findViewById(R.id.position_tv);
        // Created after the views so that async callbacks started from this instance can test
        // whether the activity still exists.
        activityRef = new WeakReference(this);
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Builds the group chooser shown only in "typeConnectSelect": positions the filter row, sizes
     * the list area, creates the two fragments in a ViewPager and wires the tab clicks and done
     * callbacks.
     */
    private void initGroupTabs() {
        titleView.setText(R.string.scan_connect_title);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The filter row sits 60, 48 and 30 dp plus half the screen width from the top; with
        // density 3 and width 1080 that is 180 + 144 + 540 + 90 = 954 px.
        params.topMargin = (int) (60 * density + 48 * density + screenWidth / 2 + 30 * density);
        params.setMarginStart((int) (45 * density));
        params.setMarginEnd((int) (45 * density));
        connectFilterLine.setLayoutParams(params);
        setupCursor();
        selectGroupLine = (LinearLayout) findViewById(R.id.select_group_line);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selectGroupLine.getLayoutParams();
        int statusH = ImageUtils.getStatusBarHeight(this);
        // With height 2000, width 1080, density 3 and a 60 px status bar: normal height 2000 - 546
        // - 540 - 60 = 854 px, swiped-up height 2000 - 60 - 324 - 270 = 1346 px.
        selectGroupLineHeight = (int) (screenHeight - 182 * density - screenWidth / 2 - statusH);
        selectGroupLineCollapsed = (int) (screenHeight - statusH - 108 * density - screenWidth / 4);
        layoutParams.height = selectGroupLineHeight;
        selectGroupLine.setLayoutParams(layoutParams);
        selectGroupLine.setVisibility(View.VISIBLE);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setVisibility(View.VISIBLE);
        normalGroupTab = (TextView) findViewById(R.id.normal_group_tv);
        jointGroupTab = (TextView) findViewById(R.id.joint_group_tv);
        // Page 0 starts selected, so its own tab gets NormalTabClickListener (a repeat tap toggles
        // picture mode) and the other tab gets TabSwitchListener; onPageSelected swaps these pairs
        // when the page changes.
        normalGroupTab.setOnClickListener(new NormalTabClickListener(0));
        jointGroupTab.setOnClickListener(new TabSwitchListener(1));
        cloudGroupFragment = new CloudGroupFragment();
        creatorFragment = new CreatorFragment();
        // Both fragments receive scanType as their mode.
        cloudGroupFragment.setMode(scanType);
        creatorFragment.setMode(scanType);
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(cloudGroupFragment);
        fragments.add(creatorFragment);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentListAdapter adapter = new FragmentListAdapter(fragmentManager, fragments);
        viewPager.setAdapter(adapter);
        // A limit of 2 keeps both fragments alive, so showBindConfirm can read the selection from
        // whichever page is current.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(0);
        resetTabColors();
        normalGroupTab.setTextColor(getResources().getColor(R.color.group_tab_text_selected));
        viewPager.setOnPageChangeListener(new PageChangeListener());
        // Either fragment's done callback shrinks the list back to its normal height;
        // collapseSelectGroupLine does nothing if it is not expanded.
        cloudGroupFragment.setDoneListener(new CloudGroupFragment.OnDoneListener() {
            @Override
            public void onDone() {
                collapseSelectGroupLine();
            }
        });
        creatorFragment.setCallback(new CreatorFragment.Callback() {
            @Override
            public void onDone() {
                collapseSelectGroupLine();
            }
        });
    }

    // Places the tab cursor under the first of the two group tabs
    private void setupCursor() {
        cursorView = (ImageView) findViewById(R.id.cursor);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        // cursorWidth of 30 dp becomes pixels; the cursor is centred by subtracting half of it.
        int cursorPx = (int) (cursorWidth * density);
        int pad18 = DensityUtil.dpToPx(this, 18);
        // Example with width 1080, density 3 (18 dp = 54 px): offset = (1080 - 108 - 216 - 132) /
        // 4 = 156, cursorStartX = 156 + 54 - 45 = 165, cursorEndX = 165 + 162 + 312 = 639.
        int offset = (int) ((w - pad18 * 2 - pad18 * 4 - 44 * density) / 4);
        cursorStartX = offset + pad18 - cursorPx / 2;
        cursorEndX = cursorStartX + pad18 * 3 + offset * 2;
        cursorView.setX(cursorStartX);
    }

    private void resetTabColors() {
        normalGroupTab.setTextColor(getResources().getColor(R.color.group_tab_text_normal));
        jointGroupTab.setTextColor(getResources().getColor(R.color.group_tab_text_normal));
    }

    /**
     * Reads the mode extra and the screen metrics; a missing or empty extra falls back to
     * "typeScan".
     */
    private void initScanParams() {
        scanType = getIntent().getStringExtra("scanType");
        if (TextUtils.isEmpty(scanType)) {
            scanType = "typeScan";
        }
        density = ImageUtils.getDensity(this);
        screenWidth = ImageUtils.getScreenWidth(this);
        screenHeight = ImageUtils.getScreenHeight(this);
        accountName = getSharedPreferences("at.obvenor", Context.MODE_PRIVATE).getString("userName", "");
    }

    /**
     * Every resume closes any previous camera driver and builds a fresh CameraManager and
     * viewfinder binding, so restartScan always starts from a new driver. captureHandler is nulled
     * so initCamera creates a new one with the decode settings reset below.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (cameraManager != null) {
            cameraManager.closeDriver();
            cameraManager = null;
        }
        cameraManager = new CameraManager(getApplication(), scanType);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        viewfinderView.setContext(this, scanType);
        viewfinderView.setCameraManager(cameraManager);
        captureHandler = null;
        SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        // With a live surface the camera opens at once; otherwise this activity registers for
        // surfaceCreated, which opens it later.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }
        beepManager.updatePrefs();
        inactivityTimer.start();
        intentSource = IntentSource.NONE;
        decodeFormats = null;
        characterSet = null;
        scanTimer = new Timer();
        ScanTimerTask task = new ScanTimerTask();
        // The first SCAN message is sent after 1000 ms and then every 1000 ms until onPause
        // cancels the timer.
        scanTimer.schedule(task, 1000, 1000);
    }

    /**
     * Opens the gallery picker under request code 0; onActivityResult decodes the chosen picture.
     */
    public void onClickScanFromAlbum(View v) {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Any value but PERMISSION_GRANTED shows the storage permission
        // popup instead of opening the picker.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            showPermissionPopup(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * The timer is stopped before the handler quits so no SCAN message is posted to a handler
     * being torn down; then the camera closes. restartScan also calls this directly, so every step
     * here must tolerate a following onResume.
     */
    @Override
    protected void onPause() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer.purge();
        }
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }
        inactivityTimer.cancel();
        beepManager.close();
        cameraManager.closeDriver();
        // Without a surface the callback added in onResume is still pending; removing it stops
        // surfaceCreated from opening the camera while paused.
        if (!hasSurface) {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    /**
     * Stops location updates, shuts down the inactivity timer and executor, and clears the weak
     * reference so pending async callbacks see a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (locationService != null) {
            locationService.unregisterListener(locationListener);
            locationService.stop();
        }
        if (inactivityTimer != null) {
            inactivityTimer.shutdown();
        }
        activityRef.clear();
        if (executor != null) {
            executor.shutdown();
        }
        super.onDestroy();
    }

    /**
     * The hasSurface guard makes sure initCamera runs only once per surface, even if this callback
     * fires again.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    /**
     * After this, the next onResume waits for a new surface before opening the camera.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * Returns null between onPause and the next successful initCamera.
     */
    public Handler getCaptureHandler() {
        return captureHandler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public void clearViewfinder() {
        viewfinderView.clear();
    }

    /**
     * 0 means no touch, 1 one finger down, 2 a two-finger zoom in progress, 3 a zoom that ended
     * while a finger is still down.
     */
    private int touchState = 0;
    /**
     * Y position of the first finger, compared at ACTION_UP to detect an upward swipe over the
     * group list.
     */
    private float touchDownY = 0;
    /**
     * Cursor geometry for the two group tabs: width in dp and the start and end x positions
     * computed in setupCursor.
     */
    private int cursorWidth = 30;
    private int cursorStartX = 0;
    private int cursorEndX = 0;

    // Two fingers spreading or pinching zoom the camera; a swipe up over the group list enlarges it
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Masking removes the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match for any additional finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchState = 1;
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // touchState 2 or 3 marks a two-finger zoom. A gesture that zoomed never also
                // expands or collapses the list.
                if (touchState < 2 && scanType.equals("typeConnectSelect")) {
                    int[] location = new int[2];
                    selectGroupLine.getLocationInWindow(location);
                    // Expands only if the touch began below the list's top edge in window
                    // coordinates and the finger rose more than 50 px; e.g. list top 1100, down at
                    // 1500 and up at 1420 gives 80 px and expands.
                    if (!selectGroupExpanded && touchDownY > location[1] && touchDownY - event.getY() > 50) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selectGroupLine.getLayoutParams();
                        layoutParams.height = selectGroupLineCollapsed;
                        selectGroupLine.setLayoutParams(layoutParams);
                        selectGroupExpanded = true;
                    } else if (selectGroupExpanded && event.getY() < screenHeight - selectGroupLineCollapsed) {
                        collapseSelectGroupLine();
                    }
                }
                // Every gesture ends back in state 0.
                touchState = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a zoom only when the two fingers are more than 10 px
                // apart; closer fingers leave the state unchanged.
                lastDistance = getFingerSpacing(event);
                if (lastDistance > 10.0f) {
                    touchState = 2;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one finger during a zoom moves to state 3 so the final ACTION_UP is not
                // read as a swipe; in any other state it returns to 0.
                touchState = touchState == 2 ? 3 : 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == 2) {
                    touchDistance = getFingerSpacing(event);
                    if (cameraManager != null) {
                        // The change in spacing is passed on as pixels; spreading from 300 to 320
                        // px passes 20, pinching from 320 to 300 passes -20.
                        int moveX = (int) (touchDistance - lastDistance);
                        cameraManager.moveCursor(moveX);
                    }
                    lastDistance = touchDistance;
                }
                break;
        }
        // The event is always passed on, so child views and the pager still receive every touch.
        return super.dispatchTouchEvent(event);
    }

    /**
     * True while the group list is at its taller swiped-up height.
     */
    private boolean selectGroupExpanded = false;

    /**
     * Restores the normal height; returns early when not expanded, so the fragment done callbacks
     * can call it at any time.
     */
    private void collapseSelectGroupLine() {
        if (!selectGroupExpanded) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selectGroupLine.getLayoutParams();
        layoutParams.height = selectGroupLineHeight;
        selectGroupLine.setLayoutParams(layoutParams);
        selectGroupExpanded = false;
    }

    /**
     * Distance between pointers 0 and 1; with dx 30 and dy 40 it returns 50. With only one pointer
     * getX(1) throws and 0 is returned, which never passes the 10 px zoom threshold.
     */
    private float getFingerSpacing(MotionEvent event) {
        float x = 0;
        float y = 0;
        try {
            x = event.getX(1) - event.getX(0);
            y = event.getY(1) - event.getY(0);
            return (float) Math.sqrt(x * x + y * y);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Called with a decode result; only results that come with a bitmap are acted on. The code is
     * reported to the server first, then connect modes check and bind it while other modes route
     * it by content. The album path repeats this dispatch without the beep.
     */
    public void onBarcodeDecoded(Result rawResult, Bitmap bitmap) {
        // Tells the inactivity timer the user is still scanning.
        inactivityTimer.onActivity();
        boolean fromLiveScan = bitmap != null;
        if (fromLiveScan) {
            beepManager.playBeepSoundAndVibrate();
            scanBindingCode(rawResult.getText());
            if (scanType.equals("typeConnect") || scanType.equals("typeConnectSelect")) {
                String text = rawResult.getText();
                String format = rawResult.getBarcodeFormat().toString();
                handleScanResult(text, format);
            } else {
                String text = rawResult.getText();
                String format = rawResult.getBarcodeFormat().toString();
                routeScanResult(text, format);
            }
        }
    }

    /**
     * Reports each scanned code to the server unless UrlFilter matches it; the response is not
     * read, so success or failure does not affect the scan flow.
     */
    @SuppressLint("StaticFieldLeak")
    private void scanBindingCode(final String code) {
        if (UrlFilter.matchesAnyFilter(code)) {
            return;
        }

        String url = ApiUrls.getFallbackUrl("loganalysis/bind/scanBindingCode");
        RequestParams params = new RequestParams();
        params.put("bindingCode", code);
        AuthHttpClient client = new AuthHttpClient();
        client.setTimeout(5, 5000);
        client.send(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * In the connect modes the app's own group, friend, stamp, app and login codes cannot be
     * bound, so a toast shows and scanning restarts; any other code is looked up with isSelect 1,
     * which marks the history row as coming from this flow.
     */
    private void handleScanResult(String text, String format) {
        boolean isGroup = UrlFilter.isGroupMessage(text);
        boolean isAddUser = UrlFilter.isAddUserMessage(text);
        boolean isStamp = UrlFilter.isStampMessage(text);
        boolean isAppUrl = UrlUtils.isAppUrl(text);
        boolean isLogin = text.contains(ApiUrls.getMainUrl("allowLogin"));
        if (isGroup || isAddUser || isStamp || isAppUrl || isLogin) {
            ToastUtil.showToast(this, R.string.scan_own_code_cannot_bind, Toast.LENGTH_SHORT);
            restartScan();
        } else {
            searchCodeGroup(text, format, 1);
        }
    }

    /**
     * Ends "typeConnect" by returning the code and its format to the caller. Coordinates are
     * included only when a fix with an address exists, and the filter only when one was set.
     */
    private void returnScanResult(String text, String format) {
        Intent data = new Intent();
        data.putExtra("scanResult", text);
        data.putExtra("codeType", format);
        if (!TextUtils.isEmpty(address)) {
            data.putExtra("isLocation", true);
            data.putExtra("latitude", latitude);
            data.putExtra("longitude", longitude);
        } else {
            data.putExtra("isLocation", false);
        }
        if (!connectFilter.isEmpty()) {
            data.putExtra("filter", connectFilter);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The code and format waiting for bind confirmation, reused by handleBindResult when it
     * forwards a failed bind.
     */
    private String pendingCode = "";
    private String pendingCodeType = "";
    /**
     * Friend accounts chosen for a joint group (request code 4) and their display names;
     * CreateGroupDialog's constructor clears the account list.
     */
    private ArrayList<String> selectedFriendAccounts = new ArrayList<>();
    private ArrayList<String> selectedFriendNames = new ArrayList<>();

    /**
     * Takes the selection from the current tab. No selection shows a prompt and restarts scanning
     * on dismiss; a non-QR code needs confirmation in BarCodeDialog, whose dismissal also restarts
     * scanning; a QR code binds straight away.
     */
    private void showBindConfirm(String text, String format) {
        if (currentTabIndex == 0) {
            selectedGroupInfo = cloudGroupFragment.getSelectedParams();
        } else {
            selectedGroupInfo = creatorFragment.buildSelectedInfo();
        }
        pendingCode = text;
        pendingCodeType = format;
        if (selectedGroupInfo.size() == 0) {
            MessageDialog dialog = new MessageDialog(this, R.style.dialog, getString(R.string.scan_select_group_first),
                    (d, confirm) -> dismissDialog(d, confirm),
                    R.layout.m_warn_dialog);
            dialog.setConfirmText(getString(R.string.dialog_confirm_word));
            dialog.setOnDismissListener(di -> onMessageDialogDismissed(di));
            dialog.show();
        } else if (!format.equals("QR_CODE")) {
            BarCodeDialog dialog = new BarCodeDialog(this, R.style.dialog, pendingCode, format, selectedGroupInfo.get("groupName"));
            dialog.setClickListener((d, confirm) -> onBindConfirmed(text, format, d, confirm));
            dialog.setOnDismissListener(di -> onBarCodeDialogDismissed(di));
            dialog.show();
        } else {
            addBinding(text, format);
        }
    }

    /**
     * Either button just closes the prompt; its dismiss listener then restarts scanning.
     */
    private static void dismissDialog(Dialog d, boolean confirm) {
        d.dismiss();
    }

    private void onMessageDialogDismissed(DialogInterface di) {
        restartScan();
    }

    /**
     * Binds only on confirm, then dismisses in both cases; the dismissal triggers
     * onBarCodeDialogDismissed, so scanning restarts whichever button was pressed.
     */
    private void onBindConfirmed(String text, String format, Dialog dialog, boolean confirm) {
        if (confirm) {
            addBinding(text, format);
        }
        dialog.dismiss();
    }

    private void onBarCodeDialogDismissed(DialogInterface di) {
        restartScan();
    }

    /**
     * Set by showBindConfirm and read by addBinding and handleBindResult, so a bind must always go
     * through showBindConfirm first.
     */
    private Map<String, String> selectedGroupInfo;

    /**
     * Sends the selected group and the scanned code to the bind endpoint behind a loading dialog.
     * Coordinates go only when an address exists and the band only when a filter is set; success
     * or failure both close the dialog and restart scanning.
     */
    private void addBinding(String text, String format) {
        loadingDialog = new LoadingDialog2(this, getString(R.string.scan_binding_loading));
        loadingDialog.show();
        String url = ApiUrls.getFallbackUrl("loganalysis/bind/addBind");
        RequestParams params = new RequestParams();
        params.put("groupName", selectedGroupInfo.get("groupName"));
        params.put("creator", selectedGroupInfo.get("creator"));
        params.put("pictureName", "");
        params.put("codeContent", selectedGroupInfo.get("codeContent"));
        params.put("bindingCode", text);
        params.put("bindingCodeType", format);
        params.put("groupId", selectedGroupInfo.get("groupId"));
        if (!TextUtils.isEmpty(address)) {
            params.put("latitude", String.valueOf(latitude));
            params.put("longitude", String.valueOf(longitude));
        }
        if (!TextUtils.isEmpty(connectFilter)) {
            params.put("frequencyBand", connectFilter);
        }
        AuthHttpClient client = new AuthHttpClient();
        client.setTimeout(5, 5000);
        client.send(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // The body is decoded with the platform default charset before parsing.
                String response = new String(responseBody);
                handleBindResult(response);
                restartScan();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ApiUrls.showNetworkError(CaptureActivity.this, statusCode, error);
                restartScan();
            }
        });
    }

    /**
     * Parses the reply as a JSON array and reads only the first object; Gson turns JSON numbers
     * into Double, hence the cast to double and then int. Code "0" confirms success and opens the
     * binding list under request code 5; "2" or "5" shows the reason and usually offers
     * LRefreshConnectActivity; anything else only shows the reason.
     */
    private void handleBindResult(String response) {
        Gson gson = new Gson();
        List<Map> result = gson.fromJson(response, List.class);
        if (result.size() == 0) {
            return;
        }
        Map map = result.get(0);
        Object resultCode = map.get("resultCode");
        // toString of a Gson number gives "0.0", so this branch matches only when resultCode
        // arrives as a JSON string.
        if (resultCode.toString().equals("0")) {
            double value = (double) map.get("bindingCodeTypeQr");
            int type = (int) value;
            // bindingCodeTypeQr 0 selects the barcode success toast and any other value the QR
            // one.
            if (type == 0) {
                ToastUtil.showToast(this, R.string.bind_barcode_success, Toast.LENGTH_SHORT);
            } else {
                ToastUtil.showToast(this, R.string.bind_qrcode_success, Toast.LENGTH_SHORT);
            }
            startActivityForResult(new Intent(this, LLookMyConnectActivity.class).putExtra("codeContent", selectedGroupInfo.get("codeContent")), 5);
        } else if (resultCode.toString().equals("2") || resultCode.toString().equals("5")) {
            String reason = map.get("reason").toString();
            ToastUtil.showToast(this, reason, Toast.LENGTH_SHORT);
            // Two fixed reason texts stop here with only the toast; other reasons continue to the
            // refresh screen.
            if (reason.contains("该二维码已关联") || reason.equals("该二维码已被消费")) {
                return;
            }
            Map data = new HashMap();
            data.put("groupName", selectedGroupInfo.get("groupName"));
            data.put("creator", selectedGroupInfo.get("creator"));
            data.put("pictureName", "");
            data.put("codeContent", selectedGroupInfo.get("codeContent"));
            data.put("bindingCode", pendingCode);
            data.put("bindingCodeType", pendingCodeType);
            data.put("groupId", selectedGroupInfo.get("groupId"));
            // Unlike addBinding, coordinates are added whenever location was started, even if the
            // last fix failed and reset them to 0.
            if (locationService != null) {
                data.put("latitude", latitude);
                data.put("longitude", longitude);
            }
            if (!TextUtils.isEmpty(connectFilter)) {
                data.put("frequencyBand", connectFilter);
            }
            Intent intent = new Intent(this, LRefreshConnectActivity.class);
            intent.putExtra("purchaseType", "typeConnect");
            intent.putExtra("connectInfoJson", gson.toJson(data));
            intent.putExtra("reason", reason);
            // The bind parameters travel as a JSON string; request code 2 refreshes the current
            // tab's list when it returns OK.
            startActivityForResult(intent, 2);
        } else {
            ToastUtil.showToast(this, map.get("reason").toString(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Checks the text against each known code kind in order and the first match wins: group share,
     * friend card, PC login, stamp file, app URL. Anything else goes to searchCodeGroup with
     * isSelect 0. Each matched kind except the app URL also writes a history row with its role.
     */
    private void routeScanResult(String text, String format) {
        if (UrlFilter.isGroupMessage(text)) {
            String creator = ShareUrlParser.parseId(text);
            String groupName = ShareUrlParser.parseGroupName(text);
            Intent intent = new Intent(this, LGroupShowActivity.class);
            JSONObject info = new JSONObject();
            try {
                info.put("groupName", groupName);
                info.put("createUser", creator);
                info.put("scanUser", userName);
                info.put("id", ShareUrlParser.parseGroupId(text));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("lookGroupUserType", "lookGroupUserScan");
            intent.putExtra("scanInfo", info.toString());
            intent.putExtra("codeContent", text);
            startActivity(intent);
            recordScanHistory(text, format, "group_code", 0);
        } else if (UrlFilter.isAddUserMessage(text)) {
            // An empty name or "anyone" counts as not logged in; the screen closes without a
            // history row.
            if (userName.equals("") || userName.equals("anyone")) {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.scan_login_first), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // The account is the text between "Id=" and ",Nick"; for "...Id=abc,Nick..." it is
            // "abc".
            int startIndex = text.indexOf("Id=");
            int endIndex = text.indexOf(",Nick");
            String startStr = "Id=";
            String account = text.substring(startIndex + startStr.length(), endIndex);
            if (!account.equals("")) {
                FriendDbHelper db = new FriendDbHelper(getApplicationContext());
                int count = db.getFriendCount(account);
                // Unknown accounts open the stranger screen; known friends and the user's own
                // account open the friend screen.
                if (count <= 0 && !account.equals(userName)) {
                    Intent intent = new Intent(this, UStrangerInfoActivity.class);
                    intent.putExtra("account", account);
                    intent.putExtra("request_from", "request_from_code");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, UFriendInfoActivity.class);
                    intent.putExtra("userName", account);
                    startActivity(intent);
                }
            }
            recordScanHistory(text, format, "friend_code", 0);
        } else if (text.contains(ApiUrls.getMainUrl("allowLogin"))) {
            // The session id is everything after "allowLogin"; for "xallowLoginAB" it is "AB".
            int loginIdx = text.indexOf("allowLogin");
            String sessionId = text.substring(loginIdx + "allowLogin".length());
            confirmSweepLogin(sessionId);
            recordScanHistory(text, format, "sweep_login_code", 0);
        } else if (UrlFilter.isStampMessage(text)) {
            checkFileCode(text);
            recordScanHistory(text, format, "file_code", 0);
        } else if (UrlUtils.isAppUrl(text)) {
            // App URLs only show a tip and are never written to history.
            showMessageDialog(getString(R.string.scan_app_url_tip));
        } else {
            searchCodeGroup(text, format, 0);
        }
    }

    /**
     * Starts a plain thread that only issues the asynchronous permission request.
     */
    private void checkFileCode(String text) {
        final String fileName = ShareUrlParser.buildDisplayName(text);
        new Thread(() -> fetchPictureScanPermission(fileName, text)).start();
    }

    /**
     * Asks the server whether this picture code may be viewed. A missing resultCode defaults to
     * "100"; "0" or "100" open LImageInfoActivity, "300" re-runs the lookup as a QR code, "1"
     * shows the server message, and any other code does nothing.
     */
    private void fetchPictureScanPermission(String fileName, String content) {
        String url = ApiUrls.getFallbackUrl("loganalysis/getPictureScanPermission");
        RequestParams params = new RequestParams();
        params.put("fileName", fileName);
        new AuthHttpClient().send(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                String response = new String(responseBody);
                Gson gson = new Gson();
                List<Map> mapList = JsonParser.parseList(response, gson);
                if (mapList.size() == 0) {
                    return;
                }
                Map map = mapList.get(0);
                String code = MapUtil.getStringOrDefault(map, "resultCode", "100");
                String message = MapUtil.getStringOrDefault(map, "message", getString(R.string.scan_code_query_failed));
                if (!code.equals("0") && !code.equals("100")) {
                    if (code.equals("300")) {
                        // Handler.sendMessage retargets the message to messageHandler, whose case
                        // 1 calls searchCodeGroup with "QR_CODE" on the main thread.
                        messageHandler.sendMessage(Message.obtain(captureHandler, 1, content));
                    } else if (code.equals("1")) {
                        captureHandler.sendMessage(Message.obtain(captureHandler, CaptureActivityHandler.SHOW_MESSAGE, message));
                    }
                } else {
                    Intent intent = new Intent(CaptureActivity.this, LImageInfoActivity.class);
                    intent.putExtra("codeContent", content);
                    intent.putExtra("comeFromWhere", "1");
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // Failure text is shown through captureHandler's SHOW_MESSAGE message.
                captureHandler.sendMessage(Message.obtain(captureHandler, CaptureActivityHandler.SHOW_MESSAGE, getString(R.string.network_error_retry)));
            }
        });
    }

    /**
     * Adds a row to the local code table, but only for a logged-in user and never for login codes
     * or app URLs. When location was started, the row stores the coordinates as a Gson JSON
     * object, otherwise an empty string. isSelect is 1 from the connect flow and 0 from plain
     * scans.
     */
    private void recordScanHistory(String code, String format, String role, int isSelect) {
        if (!userName.equals("") && !code.contains(ApiUrls.getMainUrl("allowLogin"))) {
            if (UrlUtils.isAppUrl(code)) {
                return;
            }
            String location = "";
            if (locationService != null) {
                Map map = new HashMap();
                map.put("latitude", latitude);
                map.put("longitude", longitude);
                Gson gson = new Gson();
                location = gson.toJson(map);
            }
            CodeDatabaseHelper dbHelper = new CodeDatabaseHelper(this, "atimespace_code", null);
            // No row is written when DateFormatter.nowString() returns an empty time.
            if (!TextUtils.isEmpty(DateFormatter.nowString())) {
                dbHelper.insertCode(userName, code, DateFormatter.nowString(), location, isSelect, format, role);
            }
        }
    }

    /**
     * Asks the server which group a scanned code belongs to and shows a loading dialog meanwhile.
     * bindingCodeTypeQr picks the history role, then scanType decides: "typeConnect" returns the
     * code, "typeConnectSelect" moves to bind confirmation, and plain scans act on the code type.
     */
    private void searchCodeGroup(String text, String format, int isSelect) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // Showing the dialog is guarded because the activity may already be closing; any failure
        // is ignored.
        try {
            loadingDialog = new LoadingDialog2(this, getString(R.string.scan_querying));
            loadingDialog.show();
        } catch (Exception e) {
        }
        String url = ApiUrls.getFallbackUrl("loganalysis/bind/searchCodeGroup");
        RequestParams params = new RequestParams();
        params.put("bindingCode", text);
        AuthHttpClient client = new AuthHttpClient();
        client.setTimeout(5, 5000);
        client.send(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                String response = new String(responseBody);
                try {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<Map>>() {
                    }.getType();
                    List<Map> mapList = gson.fromJson(response, type);
                    if (mapList.size() == 0) {
                        return;
                    }
                    Map map = mapList.get(0);
                    double value = (double) map.get("bindingCodeTypeQr");
                    int qr = (int) value;
                    // 0 records the row as "permanent_code", 1 as "anti_fake_code", any other
                    // value with an empty role.
                    switch (qr) {
                        case 0:
                            recordScanHistory(text, format, "permanent_code", isSelect);
                            break;
                        case 1:
                            recordScanHistory(text, format, "anti_fake_code", isSelect);
                            break;
                        default:
                            recordScanHistory(text, format, "", isSelect);
                            break;
                    }
                    if (scanType.equals("typeConnect")) {
                        returnScanResult(text, format);
                    } else if (scanType.equals("typeConnectSelect")) {
                        showBindConfirm(text, format);
                    } else {
                        // For plain scans, type 0 checks the PC status before looking up the
                        // user's binding, type 1 reports whether its security code group is used,
                        // and any other type opens the connect code test screen.
                        switch (qr) {
                            case 0:
                                // String.valueOf accepts the value whether it arrived as a number
                                // or a string; "0" marks the PC as offline.
                                if (String.valueOf(map.get("pcStatus")).equals("0")) {
                                    showMessageDialog(getString(R.string.scan_pc_offline));
                                } else {
                                    searchBindByBindingCode(text);
                                }
                                break;
                            case 1:
                                double groupUsed = (double) map.get("SecurityCodeGroupUsed");
                                if ((int) groupUsed == 0) {
                                    showMessageDialog(getString(R.string.security_code_group_unused));
                                } else {
                                    showMessageDialog(getString(R.string.security_code_group_used));
                                }
                                break;
                            default:
                                openConnectCodeTest(text, format);
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                showSearchFailed();
            }
        });
    }

    /**
     * Hands the code, its format and the current server time to the test screen.
     */
    private void openConnectCodeTest(String text, String format) {
        Intent intent = new Intent(this, LConnectCodeTest.class);
        intent.putExtra("scanResult", text);
        intent.putExtra("scanTime", DateFormatter.nowString());
        intent.putExtra("codeType", format);
        startActivity(intent);
    }

    /**
     * Looks up this user's binding for the code; a non-empty reply opens its first entry, an empty
     * one shows the no-binding message.
     */
    private void searchBindByBindingCode(String text) {
        String url = ApiUrls.getFallbackUrl("loganalysis/bind/searchBindByBindingCodeAndUserName");
        RequestParams params = new RequestParams();
        params.put("bindingCode", text);
        params.put("userName", userName);
        AuthHttpClient client = new AuthHttpClient();
        client.setTimeout(5, 5000);
        client.send(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                String response = new String(responseBody);
                Gson gson = new Gson();
                Type type = new TypeToken<List<Map>>() {
                }.getType();
                List<Map> mapList = gson.fromJson(response, type);
                if (mapList.size() != 0) {
                    openScanResult(mapList);
                } else {
                    showMessageDialog(getString(R.string.scan_no_binding));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                NetworkErrorHandler.showNetworkError(CaptureActivity.this, statusCode);
            }
        });
    }

    /**
     * Opens the content bound to the code from the first entry only: a group share opens the group
     * screen, a stamp code the image screen, and other content opens nothing.
     */
    private void openScanResult(List<Map> mapList) {
        String text = mapList.get(0).get("codeContent").toString();
        if (UrlFilter.isGroupMessage(text)) {
            String groupName = ShareUrlParser.parseGroupName(text);
            String creator = ShareUrlParser.parseId(text);
            Intent intent = new Intent(getApplicationContext(), LGroupShowActivity.class);
            JSONObject info = new JSONObject();
            try {
                info.put("groupName", groupName);
                info.put("createUser", creator);
                info.put("scanUser", userName);
                info.put("id", ShareUrlParser.parseGroupId(text));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("lookGroupUserType", "lookGroupUserScan");
            intent.putExtra("scanInfo", info.toString());
            intent.putExtra("codeContent", text);
            startActivity(intent);
        } else {
            boolean isStamp = UrlFilter.isStampMessage(text);
            if (isStamp) {
                Intent intent = new Intent(getApplicationContext(), LImageInfoActivity.class);
                intent.putExtra("codeContent", text);
                intent.putExtra("comeFromWhere", "1");
                startActivity(intent);
            }
        }
    }

    /**
     * Both buttons dismiss and restart scanning; most result messages resume the camera through
     * this dialog.
     */
    private void showMessageDialog(String msg) {
        MessageDialog dialog = new MessageDialog(this, R.style.dialog,
                msg, new MessageDialog.OnDialogClickListener() {
            @Override
            public void onClick(Dialog d, boolean confirm) {
                d.dismiss();
                restartScan();
            }
        }, R.layout.m_warn_dialog);
        dialog.setConfirmText("确定");
        dialog.setCancelText("取消");
        dialog.show();
    }

    /**
     * Skipped once the activity is destroyed; otherwise either button dismisses and restarts
     * scanning.
     */
    private void showSearchFailed() {
        CaptureActivity activity = (CaptureActivity) activityRef.get();
        if (activity == null) {
            return;
        }
        MessageDialog dialog = new MessageDialog(this, R.style.dialog, getString(R.string.search_user_failed), new MessageDialog.OnDialogClickListener() {
            @Override
            public void onClick(Dialog d, boolean confirm) {
                d.dismiss();
                restartScan();
            }
        }, R.layout.m_warn_dialog);
        dialog.setConfirmText("确定");
        dialog.setCancelText("取消");
        dialog.show();
    }

    /**
     * Both buttons send the reply for the PC login session: confirm sends state "1", reject sends
     * "0". Success cancels the dialog and restarts scanning; failure only cancels it.
     */
    private void confirmSweepLogin(final String sessionId) {
        MessageDialog dialog = new MessageDialog(this, R.style.dialog,
                getString(R.string.scan_confirm_pc_login),
                new MessageDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(final Dialog d, boolean confirm) {
                        // Fully qualified because the imported ApiUrls class is a different one.
                        String url = at.obvenor.Ufrend.ApiUrls.allowLoginUrl;
                        RequestParams params = new RequestParams();
                        params.put("sessionId", sessionId);
                        params.put("username", userName);
                        if (confirm) {
                            params.put("state", "1");
                        } else {
                            params.put("state", "0");
                        }
                        AuthHttpClient client = new AuthHttpClient();
                        client.setTimeout(5, 5000);
                        client.send(url, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                                d.cancel();
                                restartScan();
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                d.cancel();
                            }
                        });
                    }
                },
                R.layout.m_warn_dialog);
        dialog.setCancelText("拒绝");
        dialog.setConfirmText("确认");
        dialog.show();
    }

    /**
     * Resets the scanner by tearing down timer, handler and camera and building them again; it
     * must run on the main thread, like the lifecycle methods it calls.
     */
    public void restartScan() {
        onPause();
        onResume();
    }

    /**
     * Opens the camera driver and creates the decode handler for this session. A null holder
     * throws; an already open camera returns at once; any failure to open is logged and shows the
     * camera permission popup, which closes the activity when dismissed.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            // onResume nulls captureHandler first, so each camera session gets a new handler.
            if (captureHandler == null) {
                captureHandler = new CaptureActivityHandler(this, decodeFormats, decodeHints, characterSet, cameraManager);
            }
            // messageHandler is created only once and survives restarts.
            if (messageHandler == null) {
                messageHandler = new MessageHandler(this);
            }
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            showPermissionPopup(Manifest.permission.CAMERA);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
            showPermissionPopup(Manifest.permission.CAMERA);
        }
    }

    /**
     * Shows one permission explanation popup at a time, about 30 dp narrower than the screen (1080
     * - 90 = 990 px at density 3). Both of its buttons dismiss it, and dismissal finishes the
     * activity.
     */
    private void showPermissionPopup(String permission) {
        if (permissionPopup != null && permissionPopup.isShowing()) {
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.l_show_permission, null);
        int width = (int) (MyApplication.screenWidth - 30 * density);
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        permissionPopup = new PopupWindow(view, width, height);
        permissionPopup.setBackgroundDrawable(getDrawable(R.drawable.l_elevation_shadow));
        permissionPopup.setElevation(20);
        permissionPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        permissionPopup.setOnDismissListener(this::finish);
        // The text view is looked up with the content id from the ucrop library's R class.
        TextView contentView = view.findViewById(com.yalantis.ucrop.R.id.content);
        // Camera and storage permissions get their own text; any other permission leaves the
        // layout's default.
        if (permission.equals(Manifest.permission.CAMERA)) {
            contentView.setText(R.string.permission_camera_tip);
        } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            contentView.setText(R.string.permission_storage_tip);
        }
        TextView cancelButton = view.findViewById(R.id.cancel_group);
        TextView goSetting = view.findViewById(R.id.go_setting);
        cancelButton.setOnClickListener(v -> dismissPermissionPopup(v));
        goSetting.setOnClickListener(v -> openAppSettings(v));
    }

    private void dismissPermissionPopup(View v) {
        permissionPopup.dismiss();
    }

    private void openAppSettings(View v) {
        // Opens the system app details page for the "at.obvenor" package so the user can grant the
        // permission.
        Uri uri = Uri.parse("package:at.obvenor");
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
        permissionPopup.dismiss();
    }

    /**
     * History is only open to logged-in users; others get a toast.
     */
    private void openScanHistory(View v) {
        if (!userName.equals("")) {
            Intent intent = new Intent(this, ScanHistoryActivity.class);
            startActivity(intent);
        } else {
            Toast.makeText(this, "登录后，即可查看扫一扫历史记录", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles replies by request code: 0 album picture, 1 filter, 2 refresh connect, 3 new group,
     * 4 friend picker, 5 binding list (any result code). Codes 0 to 4 act only on RESULT_OK.
     */
    @Override
    @SuppressLint("StaticFieldLeak")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            // The picked image's content URI is resolved to a file path through its DATA column,
            // read from the first row.
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
            if (cursor == null) {
                return;
            }
            cursor.moveToFirst();
            final String picturePath = cursor.getString(cursor.getColumnIndex(proj[0]));
            cursor.close();
            final LoadingDialog recognizeDialog = new LoadingDialog(this, "", "", null);
            recognizeDialog.show();
            recognizeDialog.showLoading("识别中");

            // Decodes the picture in the background; the result is carried in the task's field,
            // not in the return value, which is always null.
            new SafeAsyncTask<Void, Void, String, CaptureActivity>(this) {
                Result result = null;

                @Override
                protected String runInBackground(CaptureActivity activity, Void... voids) {
                    Bitmap b = BitmapUtils.loadThumbnail(picturePath);
                    if (b == null) {
                        return null;
                    }
                    result = ImageUtils.decodeQrResult(b);
                    return null;
                }

                @Override
                protected void onPostTarget(CaptureActivity target, String name) {
                    super.onPostTarget(target, name);
                    // For a logged-in user an empty server time ends the screen with a network
                    // error toast.
                    if (!TextUtils.isEmpty(accountName)) {
                        String currentTime = DateFormatter.nowString();
                        if (currentTime.equals("")) {
                            ToastUtil.showToast(CaptureActivity.this, R.string.network_error_retry, Toast.LENGTH_SHORT);
                            finish();
                            return;
                        }
                    }
                    // On a failed decode the loading dialog turns into a message and stays open;
                    // scanning is not restarted.
                    if (result == null || result.getText() == null) {
                        recognizeDialog.showMessage("识别失败", "未识别到二维码");
                    } else {
                        // A decoded picture follows the same dispatch as a live scan.
                        scanBindingCode(result.getText());
                        if (scanType.equals("typeConnect") || scanType.equals("typeConnectSelect")) {
                            String text = result.getText();
                            String format = result.getBarcodeFormat().toString();
                            handleScanResult(text, format);
                        } else {
                            String text = result.getText();
                            String format = result.getBarcodeFormat().toString();
                            routeScanResult(text, format);
                        }
                        recognizeDialog.dismiss();
                    }
                }
            }.execute();
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                connectFilter = data.getStringExtra("connectFilter");
                if (!TextUtils.isEmpty(connectFilter)) {
                    // A set filter shows as the label, a colon and the value, e.g. "label:abc"; an
                    // empty one shows the label alone.
                    filterText.setText(getString(R.string.np_decimal_label) + ":" + connectFilter);
                } else {
                    filterText.setText(R.string.np_decimal_label);
                }
            }
        } else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            // Summary rules: no names gives a space, one name shows as is, two are joined and cut
            // to 17 characters plus "...", three or more join the first two, cut them to 12
            // characters plus "..." and append the count. For "Alexander", "Benjamin", "Chris" the
            // start is "Alexander Be...".
            selectedFriendAccounts = data.getStringArrayListExtra("selectedFriend");
            loadSelectedFriendNames();
            String summary = " ";
            if (selectedFriendNames.size() == 0) {
                summary = " ";
            } else if (selectedFriendNames.size() == 1) {
                summary = selectedFriendNames.get(0);
            } else if (selectedFriendNames.size() == 2) {
                summary = selectedFriendNames.get(0) + " " + selectedFriendNames.get(1);
                if (summary.length() > 17) {
                    summary = summary.substring(0, 17) + "...";
                }
            } else {
                summary = selectedFriendNames.get(0) + " " + selectedFriendNames.get(1);
                if (summary.length() > 12) {
                    summary = summary.substring(0, 12) + "...";
                }
                summary = summary + "等" + selectedFriendNames.size() + "位好友";
            }
            // createJointDialog is set when the dialog opens, and request code 4 is only started
            // from that dialog.
            createJointDialog.setSummaryText(summary);
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            if (cloudGroupFragment != null) {
                cloudGroupFragment.fetchGroups();
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            try {
                // Waits half a second before the toast and list refresh.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ToastUtil.showToast(this, R.string.scan_group_created, Toast.LENGTH_SHORT);
            if (currentTabIndex == 0 && cloudGroupFragment != null) {
                cloudGroupFragment.fetchGroups();
            } else if (currentTabIndex == 1 && creatorFragment != null) {
                creatorFragment.loadGroups();
            }
        } else if (requestCode == 5) {
            if (currentTabIndex == 0 && cloudGroupFragment != null) {
                cloudGroupFragment.fetchGroups();
            } else if (currentTabIndex == 1 && creatorFragment != null) {
                creatorFragment.loadGroups();
            }
        }
    }

    /**
     * Rebuilds the display names from the local friend table: remark first, then nickname, then
     * account. Accounts not found are skipped, so there may be fewer names than accounts.
     */
    private void loadSelectedFriendNames() {
        selectedFriendNames.clear();
        FriendDbHelper db = new FriendDbHelper(this);
        for (int i = 0; i < selectedFriendAccounts.size(); i++) {
            List<Map> mapList = db.getFriendInfo(selectedFriendAccounts.get(i));
            if (mapList.size() != 0) {
                Map map = mapList.get(0);
                String remark = map.get("friendRemarks").toString();
                String displayName;
                if (remark.equals("")) {
                    String nick = map.get("friendNickname").toString();
                    if (nick.equals("")) {
                        displayName = map.get("friendAccount").toString();
                    } else {
                        displayName = nick;
                    }
                } else {
                    displayName = remark;
                }
                selectedFriendNames.add(displayName);
            }
        }
    }

    /**
     * Ignores clicks within 1000 ms of the last accepted one: after one at 10000 ms, a click at
     * 10600 is dropped and one at 11000 toggles. The field starts at 0, so the first click always
     * works.
     */
    public void onClickFlash(View v) {
        long now = System.currentTimeMillis();
        if (now - lastFlashClick < 1000) {
            return;
        }
        lastFlashClick = now;
        // XOR with true flips the flag.
        flashOn ^= true;
        cameraManager.setTorch(flashOn);
        ImageView flashButton = (ImageView) v;
        if (flashOn) {
            flashButton.setImageResource(R.drawable.m_flash_on);
        } else {
            flashButton.setImageResource(R.drawable.m_flash_off);
        }
    }

    /**
     * When location is off, confirming requests permissions and starts it; when on, confirming
     * stops updates and restores the label. Stopping leaves the last coordinates and address in
     * place, so later results still carry them.
     */
    public void onClickLocation(View v) {
        if (!locationStarted) {
            String message = getString(R.string.scan_start_location_tip);
            MessageDialog dialog = new MessageDialog(this, R.style.dialog, message,
                    new MessageDialog.OnDialogClickListener() {
                        @Override
                        public void onClick(Dialog d, boolean confirm) {
                            if (confirm) {
                                requestLocationPermission();
                            }
                            d.dismiss();
                        }
                    }, R.layout.m_warn_dialog);
            dialog.setConfirmText(getString(R.string.dialog_confirm_word));
            dialog.show();
        } else {
            String message = getString(R.string.scan_location_off_tip);
            MessageDialog dialog = new MessageDialog(this, R.style.dialog, message,
                    new MessageDialog.OnDialogClickListener() {
                        @Override
                        public void onClick(Dialog d, boolean confirm) {
                            if (confirm) {
                                locationService.unregisterListener(locationListener);
                                locationService.stop();
                                locationStarted = false;
                                locationText.setText(R.string.location_label);
                            }
                            d.dismiss();
                        }
                    }, R.layout.m_warn_dialog);
            dialog.setConfirmText(getString(R.string.dialog_confirm_word));
            dialog.show();
        }
    }

    /**
     * If any location permission is missing both are requested under code 100; with all granted
     * location starts at once.
     */
    private void requestLocationPermission() {
        for (String perm : locationPermissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, locationPermissions, 100);
                return;
            }
        }
        startLocation();
    }

    /**
     * Uses the application's shared location service; without one only the label changes. The
     * "from" extra picks the single-fix option for 0 and the periodic one for 1, and coordinates
     * are requested in gcj02.
     */
    private void startLocation() {
        locationText.setText(R.string.scan_locating);
        locationService = ((MyApplication) getApplication()).locationService;
        if (locationService == null) {
            return;
        }
        locationService.registerListener(locationListener);
        int type = getIntent().getIntExtra("from", 0);
        LocationClientOption option = null;
        if (type == modeZero) {
            option = locationService.getSingleOption();
        } else if (type == modeOne) {
            option = locationService.getPeriodicOption();
        }
        option.setCoorType("gcj02");
        locationService.setOption(option);
        locationService.start();
        locationStarted = true;
    }

    /**
     * Compared against the "from" extra in startLocation.
     */
    private final int modeZero = 0;
    private final int modeOne = 1;
    private final String keyRemarks = "friendRemarks";
    private final String keyNickname = "friendNickname";
    private final String keyAccount = "friendAccount";

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked. Location starts only when no permission in the reply
        // was denied; an empty reply (the request was dismissed) grants nothing.
        boolean isAllGranted = grantResults.length > 0;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                isAllGranted = false;
                break;
            }
        }
        if (isAllGranted) {
            startLocation();
        }
    }

    /**
     * Passes the current filter so the filter screen can show it; the reply arrives under request
     * code 1.
     */
    public void onClickSetFilter(View v) {
        Intent intent = new Intent(this, LConnectFilterActivity.class);
        intent.putExtra("connectFilter", connectFilter);
        startActivityForResult(intent, 1);
    }

    /**
     * The popup is built once and reused, but its row listeners are set again on each show. xOff =
     * -160 dp + 27 dp, so at density 3 the popup opens 399 px left of the anchor.
     */
    public void onClickCreateGroup(View v) {
        if (createGroupPopup == null) {
            View contentView = getLayoutInflater().inflate(R.layout.l_create_group_popup, null);
            createGroupPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            createGroupPopup.setBackgroundDrawable(getDrawable(R.drawable.l_elevation_shadow));
            createGroupPopup.setAnimationStyle(R.style.popup_window_animal);
            createGroupPopup.setOutsideTouchable(true);
            createGroupPopup.setElevation(20);
        }
        int padding16 = DensityUtil.dpToPx(this, 16);
        int popupWidth = (int) (160 * density);
        int xOff = (int) (-popupWidth + 27 * density);
        int yOff = 0;
        createGroupPopup.showAsDropDown(v, xOff, yOff);
        LinearLayout createGroupLine = createGroupPopup.getContentView().findViewById(R.id.create_group_line);
        createGroupLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGroupPopup.dismiss();
                // Request code 3 reloads the cloud group list when it returns OK.
                LCreateGroupInfo2Activity.Companion.startActivity(CaptureActivity.this, 3);
            }
        });
        LinearLayout createJointLine = createGroupPopup.getContentView().findViewById(R.id.create_joint_line);
        createJointLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGroupPopup.dismiss();
                // A new dialog each time; its constructor clears the previous friend selection.
                createJointDialog = new CreateGroupDialog(CaptureActivity.this);
                createJointDialog.show();
            }
        });
    }

    /**
     * Dialog for creating a joint group with a name, a description and invited friends. It shares
     * selectedFriendAccounts and loadingDialog with the activity and reports back through
     * messageHandler.
     */
    class CreateGroupDialog extends Dialog {
        EditText groupNameEdit;
        EditText descEdit;
        LinearLayout friendSelectLine;
        TextView createButton, cancelButton;
        TextView summaryText;

        public CreateGroupDialog(Context context) {
            super(context, R.style.picker_dialog);
            selectedFriendAccounts.clear();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.creategroup_info);
            Display d = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Stretches the dialog to the full display width.
            params.width = d.getWidth();
            getWindow().setAttributes(params);
            bindViews();
            setListeners();
        }

        private void bindViews() {
            groupNameEdit = (EditText) findViewById(R.id.groupname_edit);
            descEdit = (EditText) findViewById(R.id.group_from_all_edit);
            friendSelectLine = (LinearLayout) findViewById(R.id.creategroup_info_line2);
            createButton = (TextView) findViewById(R.id.create_group);
            cancelButton = (TextView) findViewById(R.id.cancel_group);
            summaryText = (TextView) findViewById(R.id.group_from_all_tv);
            groupNameEdit.addTextChangedListener(new TitleEmojiWatcher(CaptureActivity.this, groupNameEdit));
        }

        private void setListeners() {
            friendSelectLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CaptureActivity.this, LAddFriendRightActivity.class);
                    intent.putExtra("userName", accountName);
                    // The current selection is passed so the picker can show it; the reply arrives
                    // under request code 4.
                    intent.putStringArrayListExtra("selectFriend", selectedFriendAccounts);
                    startActivityForResult(intent, 4);
                }
            });
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty name or no invited friend shows a warning and stops; otherwise a
                    // loading dialog shows and the duplicate check runs on the executor.
                    String groupName = groupNameEdit.getText().toString();
                    if (groupName.equals("")) {
                        MessageDialog dialog = new MessageDialog(CaptureActivity.this, R.style.dialog, getString(R.string.create_group_name_empty),
                                new MessageDialog.OnDialogClickListener() {
                                    @Override
                                    public void onClick(Dialog d, boolean confirm) {
                                        if (confirm) {
                                            d.dismiss();
                                        } else {
                                            d.dismiss();
                                        }
                                    }
                                }, R.layout.m_warn_dialog);
                        dialog.setConfirmText("确定");
                        dialog.setCancelText("取消");
                        dialog.show();
                        return;
                    }
                    String desc = descEdit.getText().toString();
                    if (selectedFriendAccounts.size() == 0) {
                        MessageDialog dialog = new MessageDialog(CaptureActivity.this, R.style.dialog, "请您至少邀请一个好友",
                                new MessageDialog.OnDialogClickListener() {
                                    @Override
                                    public void onClick(Dialog d, boolean confirm) {
                                        if (confirm) {
                                            d.dismiss();
                                        } else {
                                            d.dismiss();
                                        }
                                    }
                                }, R.layout.m_warn_dialog);
                        dialog.setConfirmText("确定");
                        dialog.setCancelText("取消");
                        dialog.show();
                        return;
                    }
                    loadingDialog = new LoadingDialog2(CaptureActivity.this, getString(R.string.create_group_submitting));
                    loadingDialog.show();
                    executor.execute(() -> checkDuplicateGroup(groupName, desc));
                }

                // A missing resultCode defaults to "0", meaning no duplicate. "0" posts what 2 to
                // publish the group, "1" posts what 3 for the duplicate-name dialog, and a failure
                // posts what 0; other codes post nothing.
                private void checkDuplicateGroup(String groupName, String desc) {
                    String url = ApiUrls.getFallbackUrl("loganalysis/checkDuplicateGroup");
                    RequestParams params = new RequestParams();
                    params.put("groupName", groupName);
                    params.put("creator", accountName);
                    new AuthHttpClient().send(url, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            super.onSuccess(statusCode, headers, responseBody);
                            String response = new String(responseBody);
                            Gson gson = new Gson();
                            List<Map> mapList = JsonParser.parseList(response, gson);
                            if (mapList.size() == 0) {
                                return;
                            }
                            Map map = mapList.get(0);
                            String code = MapUtil.getStringOrDefault(map, "resultCode", "0");
                            if (code.equals("0")) {
                                Map data = new HashMap();
                                data.put("title", groupName);
                                data.put("content", desc);
                                messageHandler.sendMessage(Message.obtain(messageHandler, 2, data));
                            } else if (code.equals("1")) {
                                String message = MapUtil.getStringOrDefault(map, "message", "");
                                messageHandler.sendMessage(Message.obtain(messageHandler, 3, message));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            super.onFailure(statusCode, headers, responseBody, error);
                            messageHandler.sendEmptyMessage(0);
                        }
                    });
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreateGroupDialog.this.dismiss();
                }
            });
        }

        private void setSummaryText(String text) {
            summaryText.setText(text);
        }
    }

    /**
     * The description is URL-encoded and the invited accounts are sent as a JSON array, e.g.
     * ["a","b"].
     */
    private void publishJoint(String title, String desc) {
        String urlDesc = MessageCodec.urlEncode(desc);
        String inviteFriends = new Gson().toJson(selectedFriendAccounts);
        postJointPublish(title, urlDesc, inviteFriends);
    }

    /**
     * Publishes the joint group. On success each invited friend gets an invite with the current
     * time, the title is added to cloudGroupFragment's names, the creator list reloads and both
     * dialogs close; on failure only the loading dialog closes and an error shows.
     */
    @SuppressLint("StaticFieldLeak")
    private void postJointPublish(final String title, final String urlDesc, final String inviteFriends) {
        // This endpoint comes from getMainUrl, not getFallbackUrl like the other calls.
        String url = ApiUrls.getMainUrl("newJointPublish");
        RequestParams params = new RequestParams();
        params.put("title", title);
        params.put("description", urlDesc);
        params.put("createUser", accountName);
        params.put("inviteFriends", inviteFriends);
        AuthHttpClient client = new AuthHttpClient();
        client.setTimeout(5, 5000);
        client.send(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                for (int i = 0; i < selectedFriendAccounts.size(); i++) {
                    TimelineBroadcaster.sendJointInvite(CaptureActivity.this, title, accountName, String.valueOf(USystemTime.getCurrentTime()), selectedFriendAccounts.get(i), "JType_invite");
                }
                cloudGroupFragment.groupNames.add(title);
                showCreateSuccess();
                try {
                    if (createJointDialog != null) {
                        createJointDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                dismissLoadingDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                dismissLoadingDialog();
                ApiUrls.showNetworkError(CaptureActivity.this, statusCode, error);
            }
        });
    }

    private void showCreateSuccess() {
        Toast.makeText(this, "创建完成", Toast.LENGTH_SHORT).show();
        creatorFragment.emptyLayout.setVisibility(View.GONE);
        if (creatorFragment != null) {
            creatorFragment.loadGroups();
        }
    }

    /**
     * Any exception from dismissing is ignored, for example when the dialog's window is already
     * gone.
     */
    private void dismissLoadingDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Surface size changes need no action here.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Static with a weak reference so queued messages do not keep a destroyed activity alive;
     * messages for a gone activity are dropped. what 0 shows a network toast, 1 looks up a code as
     * QR, 2 publishes a joint group, 3 reports a duplicate group name.
     */
    static class MessageHandler extends Handler {
        private WeakReference<CaptureActivity> activityRef;

        MessageHandler(CaptureActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CaptureActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    ToastUtil.showToast(activity, R.string.network_error_retry, Toast.LENGTH_SHORT);
                    break;
                case 1:
                    String text = (String) msg.obj;
                    activity.searchCodeGroup(text, "QR_CODE", 0);
                    break;
                case 2:
                    Map data = (Map) msg.obj;
                    activity.publishJoint((String) data.get("title"), (String) data.get("content"));
                    break;
                case 3:
                    activity.dismissLoadingDialog();
                    MessageDialog dialog = new MessageDialog(activity, R.style.dialog,
                            activity.getString(R.string.create_group_duplicate_name),
                            (d, confirm) -> cancelDialog(d, confirm),
                            R.layout.m_warn_dialog);
                    dialog.setConfirmText("确定");
                    dialog.setCancelText("取消");
                    dialog.show();
                    break;
                default:
                    break;
            }
        }

        /**
         * Both buttons just cancel the dialog.
         */
        private static void cancelDialog(Dialog d, boolean confirm) {
            if (confirm) {
                d.cancel();
            } else {
                d.cancel();
            }
        }
    }

    /**
     * Runs on the Timer's own thread and posts SCAN to the capture handler each second; the null
     * check covers the time between onPause and initCamera.
     */
    class ScanTimerTask extends TimerTask {
        @Override
        public void run() {
            if (captureHandler != null) {
                captureHandler.sendEmptyMessage(CaptureActivityHandler.SCAN);
            }
        }
    }

    /**
     * A tap on the tab that is already selected toggles that page's picture mode; taps for any
     * other index do nothing.
     */
    class NormalTabClickListener implements View.OnClickListener {
        int tabIndex = 0;

        NormalTabClickListener(int index) {
            tabIndex = index;
        }

        @Override
        public void onClick(View v) {
            if (currentTabIndex == tabIndex) {
                if (currentTabIndex == 1) {
                    if (creatorFragment != null) {
                        creatorFragment.togglePicMode();
                    }
                } else if (currentTabIndex == 0) {
                    if (cloudGroupFragment != null) {
                        cloudGroupFragment.togglePicMode();
                    }
                }
            }
        }
    }

    /**
     * Switches the pager to its tab; onPageSelected then moves the cursor and swaps the listeners.
     */
    public class TabSwitchListener implements View.OnClickListener {
        private int tabIndex = 0;

        public TabSwitchListener(int i) {
            tabIndex = i;
        }

        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(tabIndex);
        }
    }

    /**
     * Slides the cursor between the two tab positions with a 300 ms translation that stays in
     * place, colours the selected tab and swaps the tab listeners so only the current tab toggles
     * picture mode.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            Animation animation = null;
            switch (position) {
                case 0:
                    if (currentTabIndex == 1) {
                        // The shift equals cursorEndX - cursorStartX; with the setupCursor example
                        // that is 639 - 165 = 474 px.
                        animation = new TranslateAnimation(cursorEndX - cursorStartX, 0, 0, 0);
                    }
                    resetTabColors();
                    normalGroupTab.setTextColor(getResources().getColor(R.color.group_tab_text_selected));
                    normalGroupTab.setOnClickListener(new NormalTabClickListener(0));
                    jointGroupTab.setOnClickListener(new TabSwitchListener(1));
                    break;
                case 1:
                    if (currentTabIndex == 0) {
                        animation = new TranslateAnimation(0, cursorEndX - cursorStartX, 0, 0);
                    }
                    resetTabColors();
                    jointGroupTab.setTextColor(getResources().getColor(R.color.group_tab_text_selected));
                    normalGroupTab.setOnClickListener(new TabSwitchListener(0));
                    jointGroupTab.setOnClickListener(new NormalTabClickListener(1));
                    break;
                default:
                    break;
            }
            // Updated only after the animation choice, which depends on the previous tab.
            currentTabIndex = position;
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursorView.startAnimation(animation);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
