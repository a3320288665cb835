package at.obvenor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.LCustomClass.DebugLog;
import at.obvenor.LCustomClass.SafeAsyncTask;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.PoiListDialog;
import at.obvenor.LCustomClass.dialog.SettingsDialog;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.Limagegroup.LLocalImageShowActivity;
import at.obvenor.Lvideo.CameraFocusHelper;
import at.obvenor.Lvideo.CameraSizeUtils;
import at.obvenor.Lvideo.PhotoInfo;
import at.obvenor.Lvideo.PhotoSaver;
import at.obvenor.Lvideo.TextureMovieEncoder;
import at.obvenor.events.FocusCallback;
import at.obvenor.location.LocationService;
import at.obvenor.util.ImageUtils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClientOption;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import zxing.camera.CameraConfigurationManager;

/**
 * Each of the three listener interfaces has one role: a frame-available callback drives rendering,
 * the auto-focus result restores and locks the focus mode, and the SurfaceHolder callbacks are
 * registered but left empty.
 */
public class CameraCaptureActivity extends Activity implements SurfaceTexture.OnFrameAvailableListener, Camera.AutoFocusCallback,SurfaceHolder.Callback {

    private static final String TAG = "CameraDebug";
    /**
     * Request code that onActivityResult matches before storing the returned brightness and
     * applying it to the camera.
     */
    private final int BRIGHT_CODE = 10000;
    /**
     * Static, so the same encoder instance survives across activity instances in the process;
     * onCreate reads isRunning() from it to restore the recording flag.
     */
    private static TextureMovieEncoder recorder = new TextureMovieEncoder();
    /**
     * Milliseconds added to System.currentTimeMillis() for every timestamp and segment start;
     * parsed from the "timeSub" extra in readIntentExtras.
     */
    public static long timeOffset = 0;
    public static String cameraDir = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";
    /**
     * Set once per activity in readIntentExtras as clock plus timeOffset; RecordingFinishListener
     * measures each segment's start against it.
     */
    public static long recordStartTime;
    private Camera camera;
    private CameraRenderer renderer;
    private GLSurfaceView previewView;
    /**
     * Starts at 0, which is Camera.CameraInfo.CAMERA_FACING_BACK; openCamera flips it only when
     * called with change set to true.
     */
    private int cameraFacing = 0;
    /**
     * True while video is being encoded; flipped by clickToggleRecording and forced back to true
     * by the INTERRUPTED_RECORDING message.
     */
    private boolean recording;
    /**
     * Requested preview size for 16:9 photo mode; openCamera keeps whatever supported size
     * chooseBestPreviewSize settles on, which may differ.
     */
    private int photoWidth = 1920;
    private int photoHeight = 1080;
    /**
     * Requested preview size used by clickSwitchCamera in video mode; applyRatioMode passes the
     * same 1280×720 literally.
     */
    private int videoWidth = 1280;
    private int videoHeight = 720;
    /**
     * Written by the sensor listeners and copied into the renderer, the encoder and each new
     * PhotoSaver, so a capture keeps the orientation current at that moment.
     */
    public int orientation = 0; //0为竖屏，1为横屏左边在下，2为横屏左边在上
    /**
     * Shared debounce stamp for the flash, camera-switch and mode-switch buttons, so a press on
     * any one blocks the others for 1000 or 1300 ms.
     */
    private long lastClickTime = 0;
    /**
     * Filled from the camera's chosen preview size in openCamera and handed to
     * renderer.setPreviewSize height first.
     */
    private int previewHeight;
    private int previewWidth;
    /**
     * Formatted date plus the last three digits of the millisecond clock; rebuilt before every
     * photo and video so each label carries its own capture time.
     */
    private String timeStamp = "";
    private String resTimeStamp = "";
    private String userName = "";
    private String otherInfo = "";
    private String otherContent = "";
    /**
     * Label string copied into mediaInfo; photos get a "?P" suffix and videos "?V", while the
     * first one built in initPreview has neither.
     */
    private String payload = "default";
    /**
     * Also selects the preview size that applyRatioMode and clickSwitchCamera request when
     * reopening the camera.
     */
    private int mode = 0;    //当前相机模式，0表示拍照，1表示录像
    /**
     * onCreate overwrites it from the user level: 10 seconds for levels 0 and 1, 30 for levels 2
     * and 3, and the default 10 for any other value.
     */
    public int maxDuration = 10;    //单段录像的最长秒数
    /**
     * Read by RecordingFinishListener to decide whether to chain a new segment, then cleared
     * there.
     */
    public boolean autoStopping = false; //到达最长时间时自动停止录像
    /**
     * Caps the number of automatically chained segments; retryCount returns to 0 only when the
     * user stops recording by hand.
     */
    public final int maxRetries = 5;
    public int retryCount = 0;
    private double latitude;
    private double longitude;
    private String locationStr = "";
    private String selectedPoi ="";
    private LocationService locationHelper;
    /**
     * -1000 marks "no reading yet"; SnapshotUploadTask leaves photoParams empty while any of the
     * three angles still holds it.
     */
    public double azimuth = -1000;
    public double pitch = -1000;
    public double roll = -1000;
    /**
     * 0 for 16:9 photos, 1 for 1:1 photos, -1 while video mode is active (set in applyRatioMode).
     */
    private int ratioMode;
    /**
     * Result of the square picture-size check in openCamera; when false, 1:1 mode forces the back
     * camera, the settings dialog receives -1, and camera switching is refused.
     */
    private boolean supportsSize = true;
    private AccelerometerListener accelerometerListener;
    private GravityListener gravityListener;
    private OrientationListener orientationListener;
    /**
     * Each location fix overwrites the coordinates and rebuilds locationStr by concatenating
     * address parts with no separator.
     */
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            String country = location.getCountry();
            String province = location.getProvince();
            String city = location.getCity();
            String district = location.getDistrict();
            String street = location.getStreet();
            // The province is dropped when it is null or equals the city, so a fix whose province
            // and city carry the same name shows that name once.
            if (province == null || province.equals(city)) {
                locationStr = country + city + district + street;
            } else {
                locationStr = country + province + city + district + street;
            }
            List poiList = location.getPoiList();
            // The label and its click handler change only when the fix has a country; each fix
            // installs a fresh click listener, so the POI dialog always lists the newest fix's
            // POIs.
            if (country != null) {
                locationText.setText(locationStr + selectedPoi);
                locationText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PoiListDialog poiDialog = new PoiListDialog(CameraCaptureActivity.this, poiList);
                        poiDialog.show();
                        poiDialog.setOnPoiSelectedListener(new PoiListDialog.OnPoiSelectedListener() {
                            @Override
                            public void onPoiSelected(String poi) {
                                selectedPoi = poi;
                                locationText.setText(locationStr + selectedPoi);
                            }
                        });
                    }
                });
            }
        }
    };
    private long lastSwitchTime = System.currentTimeMillis();
    /**
     * Sorted media paths from the last album scan; element 0 supplies the thumbnail.
     */
    private ArrayList<String> albumPaths = new ArrayList<>();
    /**
     * Directory whose subfolders loadLatestPhoto scans for photos and videos.
     */
    private String albumDir = "/DCIM/";
    private boolean recordingPaused = false;
    /**
     * Torch state for clickFlash, which switches between continuous torch and off rather than a
     * flash fired at capture.
     */
    private boolean flashOn = false;
    /**
     * Debounce stamps for the capture button; isIntervalElapsed accepts a press only 1000 ms or
     * more after the previous accepted one.
     */
    private long previousToggleTime = 0;
    private long currentToggleTime = 0;
    /**
     * Incremented on the Timer thread by RecordingTimerTask and reset to 0 by stopRecordingTimer
     * or when it reaches maxDuration.
     */
    public int elapsedSeconds = 0;
    RecordingTimerTask recordingTimer;
    /**
     * One Timer thread runs every RecordingTimerTask for the life of the activity; onDestroy
     * cancels and purges it.
     */
    Timer timer = new Timer();
    private LinearLayout locationLine;
    private CircleImageView localAlbumView;
    private ImageView finishPhotoView;
    private TextView locationText;
    private String focusMode = Camera.Parameters.FOCUS_MODE_AUTO;   //聚焦模式
    /**
     * Set when an auto-focus is issued or succeeds; the sensor listeners clear it when the device
     * moves, which re-enables automatic focusing.
     */
    private boolean focusLocked = false;   //聚焦锁定，防止在聚焦的时候多次自动聚焦

    // 6.0权限处理
    private String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private SharedPreferences prefs;
    private boolean noGravitySensor = false;  //如果设备没有重力感应器则使用加速器感应器

    //重力角阈值
    private final float shakeHighThreshold = 6.5f;//摇晃超过的阈值
    private final float shakeLowThreshold = 2.5f; //竖屏的正负范围
    /**
     * -100 means no gravity reading yet; GravityListener writes every x value and
     * AccelerometerListener compares its own x against it.
     */
    private float lastAccelX = -100;
    /**
     * Swaps which landscape code, 1 or 2, GravityListener assigns to positive and negative x;
     * decided once by AccelerometerListener.
     */
    private boolean rotatedLandscape = false;
    private boolean rotationLatched = false;//用标志位控制是否需要继续更新界面方向
    ImageView flashButton;
    /**
     * Most recent PhotoSaver; replaced on each takePhoto and released in onDestroy.
     */
    PhotoSaver photoCallback;
    private ImageView focusView;
    private FocusCallback focusListener;
    private int touchDownX;
    private int touchDownY;
    /**
     * Lets ACTION_DOWN record only the first touch point until ACTION_UP re-arms it, so the tap
     * test measures from the original press.
     */
    private boolean touchStart = true;
    private float pinchDistance = 1;    //两指缩放的距离
    /**
     * Set by the first onFrameAvailable and cleared by releaseCamera, so touches are ignored from
     * a camera change until new frames arrive.
     */
    private boolean previewReady = false;          //预览是否已收到画面
    private boolean focusing = false;                     //是否正在显示对焦框
    /**
     * Read later by RecordingFinishListener and SnapshotUploadTask through the activity, so they
     * see whatever the most recent assign() call wrote.
     */
    PhotoInfo mediaInfo;
    /**
     * Static so SnapshotUploadCallback can reach it without an activity reference; onDestroy sets
     * it to null, which is why every sender checks it first.
     */
    public static CameraHandler cameraHandler;
    public UiHandler uiHandler;
    /**
     * Created in initPreview; takePhoto and startVideoRecording use it, so initPreview must run
     * before any capture.
     */
    private SimpleDateFormat dateFormat;
    private PopupWindow permissionPopup;

    /**
     * Builds the handlers before initPreview because the renderer is constructed with
     * cameraHandler; the camera itself is opened later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  //锁定为手机竖屏状态
        setContentView(R.layout.activity_camera_capture);
        hideSystemUi();
        // Must run before initPreview, which bakes the user name, offset and location from these
        // extras into the first payload and mediaInfo.
        readIntentExtras();
        cameraHandler = new CameraHandler(this);

        uiHandler = new UiHandler(this);
        // Restores the flag from the static encoder, which may still be running after an earlier
        // instance of this activity.
        recording = recorder.isRunning();

        previewView = (GLSurfaceView)findViewById(R.id.cameraPreview_surfaceView);
        previewView.getHolder().addCallback(this);
        // An OpenGL ES 2 context with an RGBA8888 config and 16-bit depth, matching the RGBA_8888
        // surface format set next.
        previewView.setEGLContextClientVersion(2);
        previewView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        previewView.getHolder().setFormat(PixelFormat.RGBA_8888);
        prefs = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        // Only "16:9" and "1:1" are recognised; any other stored value leaves ratioMode at 0 and
        // the preview at its layout size.
        String ret = prefs.getString("photoRatio", "16:9");
        if (ret.equals("16:9")) {
            ratioMode = 0;
            resizePreview(16f / 9f);
        } else if (ret.equals("1:1")) {
            ratioMode = 1;
            resizePreview(1f);
        }
        flashButton = (ImageView)findViewById(R.id.FlashBtn);
        // GLSurfaceView requires the context version and config chooser above to be set before
        // initPreview calls setRenderer.
        initPreview();
        initFocusView();
        localAlbumView = (CircleImageView)findViewById(R.id.local_album_iv);
        finishPhotoView = findViewById(R.id.finish_photo_iv);
        initLocationViews();
        //获取防闪退时间
        int vipLevelValue = AppPrefs.getUserIntProperty(this, "userVIPLevel");
        // Levels 0 and 1 get 10-second segments, levels 2 and 3 get 30; any other level keeps the
        // field default of 10.
        if (vipLevelValue==0) {
            maxDuration = 10;
        } else if (vipLevelValue == 1) {
            maxDuration = 10;
        } else if (vipLevelValue == 2) {
            maxDuration = 30;
        } else if (vipLevelValue == 3) {
            maxDuration = 30;
        }
    }

    /**
     * 改动预览窗比例
     */
    private void resizePreview(float ratio) {
        // The width fills the screen and the height is width times ratio, so 16/9 on a
        // 1080-pixel-wide screen gives a 1080×1920 portrait preview, and 1 gives 1080×1080.
        float screenWidth = ImageUtils.getScreenWidth(this);
        float screenHeight = screenWidth * ratio;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewView.getLayoutParams();
        params.width = (int) screenWidth;
        params.height = (int) screenHeight;
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        previewView.setLayoutParams(params);
    }

    /**
     * Returns "" only when camera, microphone and storage are all granted; otherwise it returns
     * the camera permission name even if another one is the missing permission, and onResume
     * forwards that to the dialog.
     */
    private String checkCameraPermissions() {
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int micPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (cameraPermission == PackageManager.PERMISSION_GRANTED && micPermission == PackageManager.PERMISSION_GRANTED
                && storagePermission == PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        return Manifest.permission.CAMERA;
    }

    /**
     * locationEnabled stays false unless the stored "isLocation" flag is true; when false the
     * location row keeps whatever visibility the layout gives it.
     */
    private void initLocationViews() {
        locationLine = findViewById(R.id.location_line);
        locationText = findViewById(R.id.locationText);
        SharedPreferences shared = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        locationEnabled = shared.getBoolean("isLocation", false);
        if (locationEnabled) {
            locationText.setText(locationStr + selectedPoi);
            locationLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gates startLocation and the stop in onPause; the settings dialog's location toggle changes
     * it at runtime.
     */
    private boolean locationEnabled;

    /**
     * onFocusAt centres the ring on the tap by subtracting half its size and sets focusing;
     * onFocusStart hides it and clears the flag, which lets tap focus and sensor-driven focus run
     * again.
     */
    private void initFocusView() {
        focusView = findViewById(R.id.camera_focus_iv);
        focusView.setBackground(getDrawable(R.drawable.circle));
        focusView.setVisibility(View.GONE);
        focusListener = new FocusCallback() {
            @Override
            public void onFocusAt(float x, float y) {
                focusView.setVisibility(View.VISIBLE);
                // For example, a 100-pixel ring tapped at (500, 800) is placed with its corner at
                // (450, 750).
                focusView.setX(x - focusView.getWidth() / 2);
                focusView.setY(y - focusView.getHeight() / 2);
                focusing = true;
            }

            @Override
            public void onFocusStart() {
                focusView.setVisibility(View.GONE);
                focusing = false;
            }
        };
    }


    //开始定位
    private void startLocation() {
        // Does nothing unless location is enabled and the application exposes a location service;
        // listener registration comes before start so the first fix is received.
        if (locationEnabled) {
            locationHelper = ((MyApplication)getApplication()).locationService;
            if (locationHelper == null)
                return;
            locationHelper.registerListener(locationListener);
            // The "from" extra selects the base options: 0 uses the service's default options and
            // 1 uses its current option.
            int type = getIntent().getIntExtra("from", 0);
            LocationClientOption option = null;
            if (type == 0) {
                option = locationHelper.getDefaultLocationClientOption();
            } else if (type == 1) {
                option = locationHelper.getOption();
            }
            option.setCoorType("gcj02");  //强制修改为AMap坐标系
            // A 5000 ms scan span makes the client report a fix every 5 seconds, each one
            // rebuilding the location text.
            option.setScanSpan(5000);   //设置定位间隔
            locationHelper.setLocationOption(option);
            locationHelper.start();
        }
    }

    /**
     * All three listeners register at game rate; without a gravity sensor, noGravitySensor makes
     * the accelerometer listener take over focus and orientation. Paired with unregisterSensors in
     * onPause.
     */
    public void registerSensors() {
        final SensorManager mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        accelerometerListener = new AccelerometerListener();
        if (null != accelerometerSensor)
            mSensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
        Sensor gravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        gravityListener = new GravityListener();
        if (null != gravitySensor) {
            mSensorManager.registerListener(gravityListener, gravitySensor, SensorManager.SENSOR_DELAY_GAME);
        } else {
            noGravitySensor = true;
        }
        Sensor orientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        orientationListener = new OrientationListener();
        if (null != orientationSensor)
            mSensorManager.registerListener(orientationListener, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * The null checks cover a pause that happens before registerSensors ever ran, as when
     * permission was denied in onResume.
     */
    public void unregisterSensors() {
        if (accelerometerListener != null)
            ((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(accelerometerListener);
        if (gravityListener != null)
            ((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(gravityListener);
        if (orientationListener != null)
            ((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(orientationListener);
    }

    /**
     * Builds the first payload, the renderer bound to cameraHandler and the shared encoder, and
     * the PhotoInfo the renderer keeps.
     */
    private void initPreview() {
        dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // Timestamps are always formatted in GMT+8 regardless of the device time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        long now = System.currentTimeMillis() + timeOffset;
        String strStamp = String.valueOf(now);
        timeStamp = dateFormat.format(new Date(now));
        // Appends the last three digits of the millisecond value, so a clock ending in ...123
        // turns the 14-digit date text into 17 characters ending "123".
        timeStamp = (timeStamp + (strStamp.substring(strStamp.length() - 3)));
        payload = "Time=" + timeStamp + "&Stamp=" + resTimeStamp + "&User=" + userName + "&Other=" + otherInfo;
        renderer = new CameraRenderer(cameraHandler, recorder, ImageUtils.getDensity(getApplicationContext()));
        mediaInfo = new PhotoInfo();
        // A single PhotoInfo is shared with the renderer and mutated by assign() at each capture.
        mediaInfo.assign(payload, 0, timeOffset, otherContent, locationStr + selectedPoi, latitude, longitude, azimuth, pitch, roll);
        renderer.applySettings(mediaInfo);
        previewView.setRenderer(renderer);    //回调会把相机绑定到GLSurfaceView上
        previewView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);   //设置为on-demand
        previewView.setOnTouchListener(new TouchZoomListener(renderer));
    }

    /**
     * Reopens the camera for the newly selected mode, releasing it, pausing the GL view, resizing,
     * reopening and resuming; with no open camera it returns before touching anything.
     */
    private void applyRatioMode(int mode) {
        lastSwitchTime = System.currentTimeMillis();
        if (mode == 0) {
            if (camera == null) return;
            releaseCamera();
            previewView.onPause();
            // Photo mode reopens at the stored ratio: 1920×1080 for 16:9, 1080×1080 for 1:1.
            String ret = prefs.getString("photoRatio", "16:9");
            if (ret.equals("16:9")) {
                ratioMode = 0;
                resizePreview(16f / 9f);
                openCamera(1920, 1080, false);
            } else if (ret.equals("1:1")) {
                ratioMode = 1;
                resizePreview(1f);
                openCamera(1080, 1080, false);
            }
            // The preview size comes from the camera just opened, so this call must follow
            // openCamera.
            renderer.setPreviewSize(previewHeight, previewWidth);
            previewView.onResume();
        } else if (mode == 1) {
            if (camera == null) return;
            releaseCamera();
            previewView.onPause();
            // -1 marks video mode, which always uses a 16:9 preview at 1280×720.
            ratioMode = -1;
            resizePreview(16f / 9f);
            openCamera(1280, 720, false);
            renderer.setPreviewSize(previewHeight, previewWidth);
            previewView.onResume();
        }
    }

    /* 后台化或者回到前台的时候会在這个函数执行，
* 相机启动会在这里启动
      */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume -- acquiring camera");
        super.onResume();
        // An empty string means all three permissions are granted.
        String permission = checkCameraPermissions();
        if (permission.equals("")) {
            // Ratio mode 0 requests the 1920×1080 photo size and mode 1 requests 1080×1080.
            if (ratioMode == 0)
                openCamera(photoWidth, photoHeight, false);
            else if (ratioMode == 1)
                openCamera(1080, 1080, false);
            previewView.onResume();
            registerSensors();
            // setPreviewSize runs on the GL thread through queueEvent, after previewView.onResume
            // has restarted it.
            previewView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.setPreviewSize(previewHeight, previewWidth);
                }
            });
            loadLatestPhoto();
            startLocation();
        } else {
            // The denial goes through the handler, so the popup is shown on a later main-loop
            // turn, after onResume has returned.
            cameraHandler.sendMessage(Message.obtain(cameraHandler, CameraHandler.PERMISSION_DENIED, permission));
        }
    }

    //加入对应权限对话框
    private void showPermissionDialog(String permission) {
        // Prevents stacking a second popup when onResume runs again while the first is still
        // showing.
        if (permissionPopup != null && permissionPopup.isShowing()) return;
        View dialog = LayoutInflater.from(CameraCaptureActivity.this).inflate(R.layout.crosscutting_dialog, null);
        // The popup is the screen width minus 30 dp; for example 1080 px at density 3 gives 990
        // px.
        int width = (int)(MyApplication.screenWidth - 30 * MyApplication.density);
        permissionPopup = new PopupWindow(dialog, width, WindowManager.LayoutParams.WRAP_CONTENT);
        permissionPopup.setBackgroundDrawable(getDrawable(R.drawable.l_elevation_shadow));
        permissionPopup.setElevation(20);
        // If the popup cannot be shown the exception is swallowed and the method returns before
        // any listener is attached.
        try {
            permissionPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            return;
        }
        // Dismissal through either button finishes the activity.
        permissionPopup.setOnDismissListener(this::finish);
        ((TextView)dialog.findViewById(com.yalantis.ucrop.R.id.content)).setText(R.string.camera_permission_error);
        dialog.findViewById(R.id.cancel).setOnClickListener(this::dismissPermissionDialog);
        dialog.findViewById(R.id.go_setting).setOnClickListener(this::openAppSettings);
    }

    private  void  dismissPermissionDialog(View v) {
        permissionPopup.dismiss();
    }
    /**
     * Opens the system app-details page for this package, then dismisses the popup, which also
     * finishes the activity.
     */
    private  void  openAppSettings(View view) {
        Uri packageURI = Uri.parse("package:" + "at.obvenor");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        startActivity(intent);
        permissionPopup.dismiss();
    }

    /* 相机开始暂停，或后台化,相机释放会在这里进行
     */
    @Override
    protected void onPause() {
        Log.e(TAG, "onPause start");
        // Location updates stop first so no fix arrives while the activity is being torn down.
        if (locationEnabled && locationHelper != null) {
            locationHelper.unregisterListener(locationListener);
            locationHelper.stop();
        }
        super.onPause();
        // While recording, the capture button is clicked to run the normal stop path, then the
        // encoder is stopped and the renderer's record state reset directly.
        if (recording) {
            ImageButton btn = (ImageButton)findViewById(R.id.toggleRecording_button);
            btn.performClick();
            recorder.stopRecording();
            renderer.setRecordState(0);
        }
        releaseCamera();
        unregisterSensors();
        // renderer.release is queued to the GL thread ahead of previewView.onPause, the same order
        // used by the ratio and camera switches.
        previewView.queueEvent(new Runnable() {
            public void run() {
                // Tell the renderer that it's about to be paused so it can clean up.
                renderer.release();
            }
        });
        previewView.onPause();
        // Each pause ends the activity, so coming back to the camera starts a fresh instance.
        finish();
        DebugLog.logError(TAG, "onPause complete");

    }


    @Override
    protected void onDestroy() {
        DebugLog.logError(TAG, "onDestroy");
        if (cameraHandler != null) {
            cameraHandler.clearActivity();
            cameraHandler = null;
        }
        if (uiHandler != null) {
            uiHandler.clearActivity();
            uiHandler = null;
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        if (photoCallback != null)
            photoCallback.release();

        finishPhotoView.clearAnimation();
        localAlbumView.clearAnimation();
        DebugLog.logError(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * 开启相机
     */
    private void openCamera(int desiredWidth, int desiredHeight, boolean change) {
        // Callers must release the current camera first; opening while one is held throws.
        if (camera != null) {
            throw new RuntimeException("camera already initialized");
        }
        // 是否是切换摄像头的操作
        if (change) {
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                renderer.setDisplayMode(cameraFacing);
            } else {
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                renderer.setDisplayMode(cameraFacing);
            }
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // 打开朝向与cameraFacing一致的摄像头
        int numCameras = Camera.getNumberOfCameras();
        // Opens the first camera whose facing matches cameraFacing; if none matches, camera stays
        // null and the fallback below runs.
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                camera = Camera.open(i);
                break;
            }
        }
        // With no matching camera, Camera.open() is tried; if that throws, a toast is shown and
        // the activity finishes.
        if (camera == null) {
            Log.d(TAG, "No front-facing camera found; opening default");
            try {
                camera = Camera.open();    // opens first back-facing camera
            } catch (Exception e) {
                ToastUtil.showToast(this, getString(R.string.unsupport_camera), Toast.LENGTH_SHORT);
                finish();
                return;
            }
        }
        if (camera == null) {
            throw new RuntimeException("Unable to open camera");
        }
        Camera.Parameters parms = camera.getParameters();
        // If the camera has no square picture size while 1:1 is active, the back camera is
        // reopened instead, whichever facing was asked for.
        supportsSize = CameraSizeUtils.isSquarePictureSizeSupported(parms);
        if (!supportsSize && ratioMode == 1) {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            renderer.setDisplayMode(cameraFacing);
            releaseCamera();
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == cameraFacing) {
                    camera = Camera.open(i);
                    break;
                }
            }
            parms = camera.getParameters();

        }
        //这里把相机参数尽量调成和预览窗口一样
        camera.enableShutterSound(false);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean flag_autofocus = sharedPrefs.getBoolean("preferences_auto_focus", true);
        boolean disableContinuous = sharedPrefs.getBoolean("preferences_disable_continuous_focus", true);
        // Focus settings come from the default preferences; when unset, auto-focus is on and
        // continuous focus is disabled.
        CameraConfigurationManager.setFocus(parms, flag_autofocus, disableContinuous, false);
        // 根据给定的设置值找到最佳的size
        CameraSizeUtils.chooseBestPreviewSize(parms, desiredWidth, desiredHeight);
        Camera.Size size = parms.getPreviewSize();
        // Width and height are read back from the parameters, so they hold the supported size
        // chosen, not necessarily the requested one.
        previewHeight = size.height;
        previewWidth = size.width;
        // 16:9 sets a fixed 1920×1080 picture size; any other mode asks for the best match to
        // 1440×1440.
        if (ratioMode == 0)
            parms.setPictureSize(1920, 1080);
        else
            CameraSizeUtils.chooseBestPictureSize(parms, (int) (1440), 1440);
        // If the camera rejects the parameters, a toast is shown and the activity finishes.
        try {
            camera.setParameters(parms);
        } catch (Exception e) {
            //相机开启失败
            ToastUtil.showToast(this, getString(R.string.open_camera_fail), Toast.LENGTH_SHORT);
            finish();
        }
    }

    /**
     * 释放相机
     */
    private void releaseCamera() {
        if (camera != null) {
            // Clears the preview callback and stops the preview before release, and nulls the
            // field so openCamera's guard passes afterwards.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            Log.d(TAG, "releaseCamera -- done");
        }
        previewReady = false;
    }

    /**
     * "timeSub" must be present and numeric, since Long.parseLong throws on null or non-numeric
     * text; the other string extras may come back null.
     */
    public void readIntentExtras() {
        Intent intent = getIntent();
        userName = intent.getStringExtra("userName");
        resTimeStamp = intent.getStringExtra("resTimeTempStamp");
        otherInfo = intent.getStringExtra("strOther");
        otherContent = intent.getStringExtra("strOtherContent");
        timeOffset = Long.parseLong(intent.getStringExtra("timeSub"));
        // Fixed here, once per activity, so segment ages in RecordingFinishListener are measured
        // from this moment.
        recordStartTime = System.currentTimeMillis() + timeOffset;
        locationStr = intent.getStringExtra("locationStr");
        latitude = intent.getDoubleExtra("latitude", 0);
        longitude = intent.getDoubleExtra("longitude", 0);
    }

    //打开本地相册
    @SuppressLint("StaticFieldLeak")
    public void onClickOpenLocalAlbum(View v) {
        // Opens the local album viewer at position 0 for the current user.
        Intent LocalAlbumIntent = new Intent(this, LLocalImageShowActivity.class);
        LocalAlbumIntent.putExtra("userName", userName);
        LocalAlbumIntent.putExtra("ImageShowModle", "Album");
        LocalAlbumIntent.putExtra("localOrCloud", "local");
        LocalAlbumIntent.putExtra("localGroupName", "时空印");
        LocalAlbumIntent.putExtra("position", 0);
        startActivity(LocalAlbumIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle bundle = data.getExtras();
        // The returned "nBright" defaults to 12 and is stored as a string before being applied.
        int nBright = bundle.getInt("nBright", 12);
        if (requestCode == BRIGHT_CODE) {
            SharedPreferences sharedP = getSharedPreferences("at.obvenor", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedP.edit();
            editor.putString("nBright", String.valueOf(nBright));
            editor.commit();

            // A separate thread waits 3000 ms and then calls applyBrightness, keeping the sleeps
            // off the main thread.
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(3 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    applyBrightness("nBright", "");
                }
            }.start();
        }
    }

    /**
     * Only the "nBright" key is handled, and value is not read. Compensation is the stored level
     * minus half the range: with limits -12 and 12 the half-range is 12, so the default 12 maps to
     * 0 and 20 maps to +8.
     */
    private void applyBrightness(String key, String value) {
        switch (key) {
            case "nBright":
                SharedPreferences sharedP = getSharedPreferences("at.obvenor", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedP.edit();
                int nBright = Integer.valueOf(sharedP.getString("nBright", "12"));
                // Without an open camera it waits 2000 ms once; if the camera is still null,
                // getParameters throws inside the try and the method returns.
                if (camera == null) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Camera.Parameters parameters = null;
                try {
                    parameters = camera.getParameters();
                    parameters.setExposureCompensation(nBright - (parameters.getMaxExposureCompensation() - parameters.getMinExposureCompensation()) / 2);
                    camera.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // The scene mode and the white balance are each tried separately and failures are
                // ignored.
                try {
                    parameters.setSceneMode(Camera.Parameters.SCENE_MODE_PARTY);
                    camera.setParameters(parameters);
                } catch (Exception e) {

                }
                try {
                    parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                    camera.setParameters(parameters);
                } catch (Exception e) {

                }
                break;
        }
    }

    //点击闪光灯
    public void clickFlash(View v) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 1000) {
            return;
        }
        lastClickTime = now;
        try {
            flashButton = (ImageView)findViewById(R.id.FlashBtn);
            Camera.Parameters parameters = camera.getParameters();
            if (flashOn) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                flashButton.setImageResource(R.mipmap.h_flash_off);
                flashOn = !flashOn;
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                flashButton.setImageResource(R.mipmap.h_flash_on);
                flashOn = !flashOn;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 相机拍照，录像的点击逻辑处理
     */
    public void clickToggleRecording(View unused) {
        currentToggleTime = System.currentTimeMillis();
        // Presses less than 1000 ms after the previous accepted one are dropped.
        if (!isIntervalElapsed(previousToggleTime, currentToggleTime)) return;
        previousToggleTime = currentToggleTime;
        if (mode == 0) {
            takePhoto();        //拍照模式
        } else {                //录像模式
            // Flipped first so startVideoRecording and the queued setRecording read the new value.
            recording = !recording;
            if (recording) {
                startVideoRecording();      //正在录像
                startRecordingTimer();      //计时器开始运行
            } else {                        //未开始录像
                // When stopping, the encoder orientation and the latest mediaInfo are pushed
                // before setRecording(false) runs on the GL thread.
                renderer.getRecorder().setOrientation(orientation);
                previewView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // notify the renderer that we want to change the encoder's state
                        renderer.applySettings(mediaInfo);
                        renderer.setRecording(recording);
                    }
                });
                stopRecordingTimer();
                // A stop triggered by maxDuration keeps retryCount, so chained segments stay
                // capped at maxRetries; a manual stop resets it.
                if (!autoStopping) {
                    retryCount = 0;
                }
            }
            updateRecordingUi(recording);   //更改界面按钮状态
        }
    }

    //停止录像计时器
    private void stopRecordingTimer() {
        elapsedSeconds = 0;
        recordingTimer.cancel();
        TextView text = (TextView)findViewById(R.id.RecordingTimeText);
        text.setText("00:00");
    }

    //启动录像计时器
    private void startRecordingTimer() {
        recordingTimer = new RecordingTimerTask();
        timer.schedule(recordingTimer, 1000, 1000);
    }
    //计时器监听
    class RecordingTimerTask extends TimerTask {
        public void run() {
            elapsedSeconds += 1;
            Message msg = uiHandler.obtainMessage(UiHandler.TIME_RECORDING, Integer.valueOf(elapsedSeconds));
            uiHandler.sendMessage(msg);
            if (elapsedSeconds == maxDuration) elapsedSeconds = 0;
        }
    }
    /**
     * Builds a "?V" label, stores it with the current position and angles into mediaInfo, attaches
     * a RecordingFinishListener for the saved file, then starts encoding on the GL thread.
     */
    private void startVideoRecording() {
        long now = System.currentTimeMillis() + timeOffset;
        String strStamp = String.valueOf(now);
        timeStamp = dateFormat.format(new Date(now));
        timeStamp = (timeStamp + (strStamp.substring(strStamp.length() - 3)));
        payload = "时空印拍摄" + "Time=" + timeStamp + "&Stamp=" + resTimeStamp + "&User=" + userName + "&Other=" + otherInfo + "?V";
        recorder.setOrientation(orientation);
        recorder.setStopListener(new RecordingFinishListener());
        DebugLog.logError("音频ThreadStart时间：", String.valueOf(System.currentTimeMillis()));
        mediaInfo.assign(payload, now, timeOffset, otherContent, locationStr + selectedPoi, latitude, longitude, azimuth, pitch, roll);
        renderer.applySettings(mediaInfo);
        previewView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // notify the renderer that we want to change the encoder's state
                renderer.setRecording(recording);
            }
        });
    }

    //自动聚焦成功，就改变对焦模式，安全起见就不再续自动聚焦
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (success) {
            Camera.Parameters myParam = camera.getParameters();
            myParam.setFocusMode(focusMode);
            camera.setParameters(myParam);
            // 停止自动聚焦
            focusListener.onFocusStart();
            focusLocked = true;
            DebugLog.logError("FocusCussec:", String.valueOf(focusLocked));
        }
    }

    /**
     * 点击调出设置中心
     */
    public void onClickSetting(View v) {
        // Settings are unavailable while recording.
        if (recording) {
            return;
        }
        SettingsDialog settingDialog;
        // When the camera lacks a square size, the dialog gets -1 instead of the current ratio.
        if (supportsSize) {
            settingDialog = new SettingsDialog(this, ratioMode);
        } else {
            settingDialog = new SettingsDialog(this, -1);
        }
        settingDialog.show();
        // 开启定位监听
        settingDialog.setLocationListener(new SettingsDialog.LocationToggleListener() {
            @Override
            public void onLocationToggled(boolean isEnabled) {
                // Turning location off clears the address, POI and coordinates, so later captures
                // carry empty location text and 0, 0.
                locationEnabled = isEnabled;
                if (isEnabled) {
                    // startLocation is called right after the request, without waiting for the
                    // user's answer.
                    requestLocationPermission();
                    locationLine.setVisibility(View.VISIBLE);
                    startLocation();
                } else {
                    if (locationHelper != null) {
                        locationHelper.unregisterListener(locationListener);
                        locationHelper.stop();
                    }
                    locationLine.setVisibility(View.GONE);
                    locationStr = "";
                    selectedPoi = "";
                    latitude = 0;
                    longitude = 0;
                }
            }
        });
        // 切换1:1或16:9
        settingDialog.setRatioListener(new SettingsDialog.RatioListener() {
            @Override
            public void onRatioChanged(Dialog dialog, int ratioMode) {
                // Same release, pause, reopen and resume sequence as applyRatioMode, with the
                // renderer also released and the dialog dismissed before the new size is passed
                // on.
                CameraCaptureActivity.this.ratioMode = ratioMode;
                releaseCamera();
                previewView.queueEvent(new Runnable() {
                    public void run() {
                        // Tell the renderer that it's about to be paused so it can clean up.
                        renderer.release();
                    }
                });
                previewView.onPause();
                if (ratioMode == 0) {
                    resizePreview(16f / 9f);
                    openCamera(1920, 1080, false);
                } else if (ratioMode == 1) {
                    resizePreview(1);
                    openCamera(1080, 1080, false);
                }
                dialog.dismiss();
                renderer.setPreviewSize(previewHeight, previewWidth);
                previewView.onResume();
            }
        });
    }

    /**
     * Requests both location permissions together as soon as either one is missing.
     */
    private void requestLocationPermission() {
        boolean missingLocationPermission = false;
        for (String permission : locationPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missingLocationPermission = true;
                break;
            }
        }
        if (missingLocationPermission) {
            ActivityCompat.requestPermissions(this, locationPermissions, 100);
        }
    }

    /**
     * 更新本地相册的预览
     */
    @SuppressLint("StaticFieldLeak")
    private void loadLatestPhoto() {
        // The folder scan runs in the background; sorting and the thumbnail update run afterwards
        // on the main thread.
        new SafeAsyncTask<Void, Void, ArrayList<String>, CameraCaptureActivity>(this) {
            @Override
            protected ArrayList<String> runInBackground(CameraCaptureActivity activity, Void... params) {
                ArrayList<String> paths = new ArrayList<>();
                ArrayList<String> subFolders = ImageUtils.listSubfolders(new File(albumDir));
                ArrayList<String> results = new ArrayList<>();
                results.addAll(subFolders);
                for(int i=0;i<results.size();i++) {
                    File projectDir = new File(results.get(i));
                    ImageUtils.collectAtPhotos(projectDir, paths);
                    ImageUtils.collectAtVideos(projectDir, paths);
                }
                return paths;
            }

            @Override
            protected void onPostTarget(CameraCaptureActivity activity, ArrayList<String> paths) {
                super.onPostTarget(activity, paths);
                try {
                    Comparator<? super String> comparator = new ImageUtils.ATNameComparator();
                    Collections.sort(paths, comparator);
                    // An empty scan hides the thumbnail and leaves albumPaths as it was.
                    if (paths.size() == 0) {
                        localAlbumView.setVisibility(View.GONE);
                        return;
                    }
                    if(localAlbumView.getVisibility() == View.GONE) {
                        localAlbumView.setVisibility(View.VISIBLE);
                    }
                    albumPaths = paths;
                    // A first path containing ".jpg" or ".JPG" is shown directly; anything else is
                    // treated as video and its frame at 1 microsecond is used.
                    if (albumPaths.get(0).contains(".JPG") || albumPaths.get(0).contains(".jpg")) {
                        localAlbumView.setImageURI(Uri.fromFile(new File(albumPaths.get(0))));
                    } else {
                        MediaMetadataRetriever media = new MediaMetadataRetriever();
                        try {
                            media.setDataSource(albumPaths.get(0));
                            Bitmap bitmap = media.getFrameAtTime(1);
                            localAlbumView.setImageBitmap(bitmap);
                        } finally {
                            media.release();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    //拍照
    public void takePhoto() {
        // Builds a "?P" label with the offset-adjusted time, refreshes the shared mediaInfo, then
        // passes a new PhotoSaver as the JPEG callback; the shutter and raw callbacks are empty.
        // Requires an open camera.
        long now = System.currentTimeMillis() + timeOffset;
        Date date = new Date(now);
        String dateText = dateFormat.format(date);
        String strStamp = String.valueOf(date.getTime());
        timeStamp = dateText + (strStamp.substring(strStamp.length() - 3));
        payload = "时空印拍摄" + "Time=" + timeStamp + "&Stamp=" + resTimeStamp + "&User=" + userName + "&Other=" + otherInfo + "?P";
        mediaInfo.assign(payload, now, timeOffset, otherContent, locationStr + selectedPoi, latitude, longitude, azimuth, pitch, roll);
        photoCallback = new PhotoSaver(this, orientation, cameraFacing, mediaInfo, finishPhotoView, null);
        camera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
            }
        }, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
            }
        }, photoCallback);
    }

    //切换前后摄像头需要重新剪切预览图
    public void clickSwitchCamera(View v) {
        long now = System.currentTimeMillis();
        // Shares lastClickTime with the flash and mode buttons, using a 1300 ms gap.
        if (now - lastClickTime < 1300) {
            return;
        }
        lastClickTime = now;
        if (camera == null) {
            return;
        }
        // 1:1 on a camera without square sizes is restricted to the back camera, so switching is
        // refused with a toast.
        if (!supportsSize && ratioMode == 1) {
            ToastUtil.showToast(this, R.string.front_camera_fail, Toast.LENGTH_SHORT);
            return;
        }
        releaseCamera();
        previewView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Tell the renderer that it's about to be paused so it can clean up.
                renderer.release();
            }
        });
        previewView.onPause();          //进入onPause
        // openCamera with true flips cameraFacing before opening; photo mode requests the ratio's
        // size and video mode 1280×720.
        if (mode == 0) {                //拍照
            if (ratioMode == 0)
                openCamera(photoWidth, photoHeight, true);
            else if (ratioMode == 1)
                openCamera(1080, 1080, true);
        } else if (mode == 1) {         //录像
            openCamera(videoWidth, videoHeight, true);
        }
        renderer.setPreviewSize(previewHeight, previewWidth);   // 重新设置预览尺寸
        previewView.onResume();         //进入onResume
    }

    //切换相机摄录模式
    public void onCLickSwitchModel(View v) {
        // One handler serves two views: in photo mode a click from cameraModel_hide is ignored, in
        // video mode one from cameraModel_t, so each view only switches in one direction.
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 1300) {
            return;
        }
        lastClickTime = now;
        if(recording) return;
        ImageView cameraModel = findViewById(R.id.cameraModel);
        ImageButton toggleRecordingButton = (ImageButton)findViewById(R.id.toggleRecording_button);
        TextView recordText = (TextView)findViewById(R.id.currentVideo);
        TextView modelHide = findViewById(R.id.cameraModel_hide);
        if (mode == 0) {            //拍照模式
            if (v.getId() == R.id.cameraModel_hide) return;
            toggleRecordingButton.setBackground(getDrawable(R.drawable.btn_record));
            recordText.setText("录像");
            mode = 1;
            cameraModel.setImageResource(R.drawable.icon_camera);      //更改按钮样式
            applyRatioMode(mode);
        } else {                    //录像模式
            if (v.getId() == R.id.cameraModel_t) return;
            toggleRecordingButton.setBackground(getDrawable(R.drawable.btn_camera));
            recordText.setText("拍照");
            mode = 0;
            cameraModel.setImageResource(R.drawable.icon_record);    //更改按钮样式
            applyRatioMode(mode);
        }
        // Clearing the lock lets the sensor listeners start auto-focus on the reopened camera.
        focusLocked = false;
    }

    /**
     * The parameter drives the timer text and the switch-camera icon, while the button background
     * reads the field; callers pass the field, so the two agree.
     */
    private void updateRecordingUi(boolean recording) {
        TextView text = findViewById(R.id.RecordingTimeText);
        ImageView imageView = findViewById(R.id.SwitchCamera);
        if (recording) {
            text.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
        } else {
            text.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }
        ImageButton toggleRecordingButton = (ImageButton)findViewById(R.id.toggleRecording_button);
        if (this.recording) {
            toggleRecordingButton.setBackground(getDrawable(R.drawable.btn_recording));
        } else {
            toggleRecordingButton.setBackground(getDrawable(R.drawable.btn_record));
        }
    }

    //监听拍照重力
    class GravityListener implements SensorEventListener {
        private int stillCount = 0;
        private float lastX = 0;
        private float lastY = 0;
        private float lastZ = 0;
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float x = sensorEvent.values[0];    //重力传感器的x，y，z三坐标
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];
            // Publishes x for AccelerometerListener's one-time landscape decision.
            lastAccelX = x;
            // A change over 2.0 on any axis counts as movement: it resets the still count and
            // unlocks focus. Smaller changes count as still readings.
            if (Math.abs(x - lastX) > 2.0 || Math.abs(y - lastY) > 2.0 || Math.abs(z - lastZ) > 2.0) {
                lastX = x;
                lastY = y;
                lastZ = z;
                stillCount = 0;
                // 当移动时，需要重新解锁，让自动聚焦有效
                focusLocked = false;
            } else {
                stillCount++;
            }
            // 在手机静止的情况下，每隔一段时间，进行一次自动聚焦
            if (stillCount > 5 && !focusLocked && !focusing && cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    camera.autoFocus(CameraCaptureActivity.this);
                    DebugLog.logError("自动对焦", String.valueOf(stillCount));
                    focusLocked=true;
                    stillCount = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Orientation is frozen while recording. x above 6.5 gives 1 and below -6.5 gives 2,
            // swapped when rotatedLandscape is true; -2.5 to 2.5 gives 0. For example x = 8.0
            // without the swap gives 1.
            if (x > shakeHighThreshold && !recording)
            {
                if (rotatedLandscape) {
                    // Each branch returns when the orientation is unchanged, so the renderer and
                    // encoder are only told on transitions.
                    if (orientation == 2) return;
                    orientation = 2;
                    renderer.setRotation(orientation);
                    renderer.getRecorder().setOrientation(orientation);
                } else {
                    if (orientation == 1) return;
                    orientation = 1;
                    renderer.setRotation(orientation);
                    renderer.getRecorder().setOrientation(orientation);
                }
            } else if (x > -shakeLowThreshold && x < shakeLowThreshold && !recording)
            {
                if (orientation == 0) return;
                orientation = 0;
                renderer.setRotation(orientation);  //竖屏
                renderer.getRecorder().setOrientation(orientation);
            } else if (x < -shakeHighThreshold && !recording) {
                if (rotatedLandscape) {
                    if (orientation == 1) return;
                    orientation = 1;
                    renderer.setRotation(orientation);
                    renderer.getRecorder().setOrientation(orientation);
                } else {
                    if (orientation == 2) return;
                    orientation = 2;
                    renderer.setRotation(orientation);
                    renderer.getRecorder().setOrientation(orientation);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    }

    //加速度传感器监听
    class AccelerometerListener implements SensorEventListener {
        private int stillCount = 0;
        private float lastX = 0;
        private float lastY = 0;
        private float lastZ = 0;
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float x = sensorEvent.values[0];    //加速度传感器的x，y，z三坐标
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];
            // 没有重力传感器时用加速度传感器对焦并判断方向
            if(noGravitySensor)
            {
                if (Math.abs(x - lastX)> 2.0 || Math.abs(y - lastY) > 2.0 || Math.abs(z - lastZ) > 2.0) {
                    lastX = x;
                    lastY = y;
                    lastZ = z;
                    stillCount = 0;
                    // 当移动时，需要重新解锁，让自动聚焦有效
                    focusLocked = false;
                } else {
                    stillCount++;
                }
                // 在手机静止的情况下，每隔一段时间，进行一次自动聚焦
                if (stillCount > 5 && !focusLocked && !focusing && cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    try {
                        camera.autoFocus(CameraCaptureActivity.this);
                        DebugLog.logError("自动对焦", String.valueOf(stillCount));
                        focusLocked=true;
                        stillCount = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.e("gravity", "a:" + x + " b:" + y + " c:" + z);
                // Same thresholds as the gravity listener but with no rotatedLandscape swap: above
                // 6.5 gives 1, below -6.5 gives 2.
                if (x > shakeHighThreshold && !recording)
                {
                    if (orientation == 1) return;
                    orientation = 1;
                    renderer.setRotation(orientation);
                    renderer.getRecorder().setOrientation(orientation);
                } else if (x < -shakeHighThreshold && !recording) {
                    if (orientation == 2) return;
                    orientation = 2;
                    renderer.setRotation(orientation);
                    renderer.getRecorder().setOrientation(orientation);
                } else if (x > -shakeLowThreshold && x < shakeLowThreshold && !recording)
                {
                    if (orientation == 0) return;
                    orientation = 0;
                    renderer.setRotation(orientation);  //竖屏
                    renderer.getRecorder().setOrientation(orientation);
                }
            }
            else
                if (x > shakeHighThreshold && !recording)
            {
                // 与重力传感器的读数相差不超过0.2时才确定横屏方向
                if (lastAccelX != -100 && Math.abs(Math.abs(x)-Math.abs(lastAccelX))<=0.2) {
                    if (lastAccelX > 0&&!rotationLatched) {
                        rotatedLandscape = false;
                        rotationLatched=true;
                        // The latch plus ROTATE_TEXT ends the decision: the UI handler unregisters
                        // this listener.
                        uiHandler.sendEmptyMessage(UiHandler.ROTATE_TEXT);
                    } else if (lastAccelX < 0&&!rotationLatched) {
                        rotatedLandscape = true;
                        rotationLatched=true;
                        uiHandler.sendEmptyMessage(UiHandler.ROTATE_TEXT);
                    }
                }
            } else if (x < -shakeHighThreshold && !recording)
            {
                // Mirror of the branch above for negative x: same 0.2 agreement test, with
                // opposite signs again setting rotatedLandscape to true.
                if (lastAccelX != -100) {
                    if(Math.abs(Math.abs(x)-Math.abs(lastAccelX))>0.2) {
                        return;
                    }
                    if (lastAccelX > 0&&!rotationLatched) {
                        rotatedLandscape = true;
                        rotationLatched=true;
                        uiHandler.sendEmptyMessage(UiHandler.ROTATE_TEXT);
                    } else if (lastAccelX < 0&&!rotationLatched) {
                        rotatedLandscape = false;
                        rotationLatched=true;
                        uiHandler.sendEmptyMessage(UiHandler.ROTATE_TEXT);
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    }

    //方向传感器监听
    class OrientationListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            azimuth = sensorEvent.values[0]; // 方向角，即手放在平面上时，绕Z轴旋转角
            pitch = sensorEvent.values[1];  // 绕X轴旋转角
            roll = sensorEvent.values[2];   // 绕Y轴旋转角
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    }

    /**
     * Registered on the GL view's holder in onCreate; all three callbacks are empty, so surface
     * changes reach only the renderer.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }


    /*
   * UI工作主线程，时间更新、动画更新等
   */
    static class UiHandler extends Handler {
        public static final int TIME_RECORDING = 0;
        public static final int SET_POSTTION = 1;
        public static final int PHOTO_TAKEN = 3;
        public static final int CHANGE_AR_MODE = 4;
        public static final int UPDATE_ALBUM = 5;
        private static final int ROTATE_TEXT = 6;
        private WeakReference<CameraCaptureActivity> activityWeakReference;

        public UiHandler(CameraCaptureActivity activity) {
            activityWeakReference = new WeakReference<CameraCaptureActivity>(activity);
        }

        public void clearActivity() {
            activityWeakReference.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Log.d(TAG, "CameraHandler [" + this + "]: what=" + what);
            CameraCaptureActivity activity = activityWeakReference.get();
            if (activity == null) {
                Log.w(TAG, "CameraHandler.handleMessage: activity is null");
                return;
            }
            switch (what) {
                case TIME_RECORDING:
                    activity.updateRecordingTime((int)msg.obj);
                    break;
                case SET_POSTTION:
                    activity.applyLayoutParams((RelativeLayout.LayoutParams)msg.obj);
                    break;
                case 2:
                    break;
                case UPDATE_ALBUM:
                    activity.refreshAlbum();
                    break;
                case PHOTO_TAKEN:
                    activity.onPhotoSaved(String.valueOf(msg.obj));
                    break;
                case CHANGE_AR_MODE:
                    activity.setExposure((int)msg.obj);
                    break;
                case ROTATE_TEXT:
                    // 横屏方向已确定，停止加速度传感器的监听
                    if (activity.accelerometerListener != null)
                        ((SensorManager)activity.getSystemService(SENSOR_SERVICE)).unregisterListener(activity.accelerometerListener);
                    break;
                default:
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }
    /**
     * Custom message handler for main UI thread.
     * Defers UI events to the UI thread.
     * <p>
     * Receives callback messages from the encoder thread.
     */
    public static class CameraHandler extends Handler {
        public static final int MSG_SET_SURFACE_TEXTURE = 0;
        public static final int VIDEO_MAX_TIMES = 1;    //用户最大录像时间
        public static final int SCAN_COMPLETE = 2;
        public static final int FINISH_ACTIVITY = 4;
        public static final int REMOVE_FOCUS_VIEW = 5;
        public static final int DISPLAY_TOAST = 6;
        public static final int PHOTO_REVIEW = 7;
        public static final int INTERRUPTED_RECORDING = 8;
        public static final int PERMISSION_DENIED = 9;     //没有相机权限
        private WeakReference<CameraCaptureActivity> activityWeakReference;

        public CameraHandler(CameraCaptureActivity activity) {
            activityWeakReference = new WeakReference<CameraCaptureActivity>(activity);
        }

        public void clearActivity() {
            activityWeakReference.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Log.d(TAG, "CameraHandler [" + this + "]: what=" + what);
            CameraCaptureActivity activity = activityWeakReference.get();
            if (activity == null) {
                Log.w(TAG, "CameraHandler.handleMessage: activity is null");
                return;
            }
            switch (what) {
                // Sent with the renderer's SurfaceTexture; binding the camera to it starts the
                // preview.
                case MSG_SET_SURFACE_TEXTURE:
                    activity.startPreviewTexture((SurfaceTexture)msg.obj);      //相机启动预览窗
                    break;
                // Also sent by SnapshotUploadCallback on upload failure; either way a toast is
                // shown and the activity finishes.
                case VIDEO_MAX_TIMES:
                    ToastUtil.showToast(activity, R.string.reach_max_times, Toast.LENGTH_SHORT);
                    activity.finish();
                    break;
                // Posted after a successful upload: the file is registered with the media scanner
                // and the thumbnail is animated and reloaded.
                case SCAN_COMPLETE:
                    activity.scanMediaFile((String)msg.obj);
                    Animation swipeIn = AnimationUtils.loadAnimation(activity, R.anim.lib_core_swipe_in);
                    activity.localAlbumView.setAnimation(swipeIn);
                    swipeIn.start();
                    activity.loadLatestPhoto();
                    break;
                case FINISH_ACTIVITY:
                    activity.finish();
                    break;
                case REMOVE_FOCUS_VIEW:
                    // Slides the finished-photo preview away and refreshes the album thumbnail.
                    Animation swipeOut = AnimationUtils.loadAnimation(activity, R.anim.lib_core_swipe_out);
                    activity.finishPhotoView.setAnimation(swipeOut);
                    activity.finishPhotoView.setVisibility(View.GONE);
                    activity.loadLatestPhoto();
                    break;
                case DISPLAY_TOAST:
                    ToastUtil.showToast(activity, (int)msg.obj, Toast.LENGTH_SHORT);
                    break;
                case PHOTO_REVIEW:
                    String path = (String)msg.obj;
                    new LoadingDialog(activity, activity.getString(R.string.photo_review), PhotoSaver.getErrorMessage(activity, path), null, true).show();
                    break;
                // Delayed follow-on after an automatic stop; it restarts recording only if the
                // user has not already started a segment.
                case INTERRUPTED_RECORDING:
                    if (!activity.recording) {
                        activity.recording = true;
                        activity.startVideoRecording();
                        activity.startRecordingTimer();
                        activity.updateRecordingUi(activity.recording);
                    }
                    break;
                case PERMISSION_DENIED:
                    activity.showPermissionDialog((String)msg.obj);
                    break;
                default:
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }

    //MediaScanner需要在后台运行
    private void scanMediaFile(final String path) {
        // scanFile is itself asynchronous; its listener only logs the resulting path and URI.
        new SafeAsyncTask<Void, Void, String, CameraCaptureActivity>(this) {
            @Override
            protected String runInBackground(CameraCaptureActivity activity, Void... params) {
                MediaScannerConnection.scanFile(CameraCaptureActivity.this,
                        new String[]{path}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                return null;
            }
        }.execute();
    }

    /**
     * PHOTO_TAKEN messages end here with no effect.
     */
    private void onPhotoSaved(String path) {

    }

    private void applyLayoutParams(RelativeLayout.LayoutParams params) {
        previewView.setLayoutParams(params);
    }

    /**
     * The incoming value is divided by 20 with integer division, so 45 becomes 2; any error,
     * including no open camera, is printed.
     */
    private void setExposure(int value) {
        try {
            Camera.Parameters parameter = camera.getParameters();
            parameter.setExposureCompensation((Integer)value / 20);
            camera.setParameters(parameter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshAlbum() {
        loadLatestPhoto();
    }

    /**
     * Formats seconds as MM:SS, so 75 shows 01:15 and 9 shows 00:09. When time equals maxDuration
     * it marks an automatic stop, cancels the tick task and clicks the capture button, so
     * clickToggleRecording stops the segment and RecordingFinishListener then chains the next one.
     */
    private void updateRecordingTime(int time) {
        TextView text = findViewById(R.id.RecordingTimeText);
        int minutes = time / 60;       //分钟数
        int seconds = time % 60;           //秒数
        String timeText = "";
        if (minutes > 0) {
            timeText = "0" + String.valueOf(minutes) + ":";
        } else timeText = "00:";
        if (seconds < 10) {
            timeText += "0" + seconds;
            text.setText(timeText);
        } else if (seconds >= 10 && seconds < 60) {
            timeText += seconds;
            text.setText(timeText);
        }
        if (time == maxDuration) {
            try {
                autoStopping = true;
                ImageButton toggleRecordingButton = (ImageButton)findViewById(R.id.toggleRecording_button);
                recordingTimer.cancel();
                toggleRecordingButton.performClick();
                text.setText("00:00");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The frame listener is attached even when no camera is open; an IOException from
     * setPreviewTexture is rethrown unchecked.
     */
    private void startPreviewTexture(SurfaceTexture texture) {
        texture.setOnFrameAvailableListener(this);
        if (camera == null)
            return;
        try {
            // 开启相机预览，就是直接将预览窗口的Surface对象作为参数传入
            camera.setPreviewTexture(texture);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        //后台启动预览 invokes eglMakeCurrent
        camera.startPreview();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (!previewReady) {
            previewReady = true;
        }
        previewView.requestRender();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplied on every focus change so the status bar stays hidden after popups and dialogs.
        super.onWindowFocusChanged(hasFocus);
        hideSystemUi();
    }

    //隐藏状态栏，状态栏和导航栏设为半透明
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //预览窗没有准备时不捕获触摸事件
        if (!previewReady) return false;
        // Touches at or below the top of the button bar are passed on; above it, one finger taps
        // to focus and two fingers zoom.
        float mPosX = event.getX();
        float mPosY = event.getY();
        RelativeLayout buttonRl = (RelativeLayout)findViewById(R.id.button_rl);
        int[] location = new int[2];
        buttonRl.getLocationOnScreen(location);
        if (mPosY > location[1]) {
            return false;
        }

        if (event.getPointerCount() == 1) {         //单指触摸
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (touchStart) {
                        touchDownX = (int)event.getX();
                        touchDownY = (int)event.getY();
                        touchStart = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap that moves under 10 px on both axes, on the back camera, with no ring
                    // showing, sets a focus area; for example down at (300, 500) and up at (305,
                    // 507) qualifies.
                    if ((!focusing && cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) && (Math.abs(mPosX - touchDownX) < 10 && Math.abs(mPosY - touchDownY) < 10)) { //只在触摸没有缩放滑动时且后置摄像头进行对焦
                        if (!focusing) {
                            int[] previewLocation = new int[2];
                            previewView.getLocationInWindow(previewLocation);
                            // Only taps inside the preview's vertical span focus, since the 1:1
                            // preview leaves bands above and below it.
                            if (event.getY() > previewLocation[1] && event.getY() < previewLocation[1] + previewView.getHeight()) {
                                // The returned focus mode is kept so onAutoFocus can re-apply it
                                // after focusing succeeds.
                                focusMode = CameraFocusHelper.setTouchFocus(event, camera, previewView, focusListener);
                                try {
                                    camera.autoFocus(this); //设置对焦窗
                                } catch (Exception e) {

                                }
                                focusListener.onFocusAt(event.getX(), event.getY());
                            }
                        }
                    }
                    touchStart = true;
                    break;
            }
        } else {                                    //多指触摸
            // Zoom moves one step per move event in the direction the finger gap changed; an
            // unchanged gap does nothing.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    pinchDistance = CameraFocusHelper.getPinchDistance(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float newDistance = CameraFocusHelper.getPinchDistance(event);
                    if (newDistance > pinchDistance) {
                        CameraFocusHelper.adjustZoom(true, camera);
                    } else if (newDistance < pinchDistance) {
                        CameraFocusHelper.adjustZoom(false, camera);
                    }
                    pinchDistance = newDistance;
                    break;
            }
        }
        return true;
    }

    /**
     * True for gaps of 1000 ms or more, so 999 ms is rejected.
     */
    private boolean isIntervalElapsed(long previous, long current) { return (current - previous) >= 1000; }


    /**
     * Called by the encoder with the path of each finished segment.
     */
    class RecordingFinishListener implements TextureMovieEncoder.FileSavedListener {
        /**
         * Gives SnapshotUploadTask and SnapshotUploadCallback access to the activity, through
         * which they read mediaInfo and the angles.
         */
        final CameraCaptureActivity activity = CameraCaptureActivity.this;

        @SuppressLint("StaticFieldLeak")
        @Override
        public void onRecordingStopped(final String filePath) {
            // mediaInfo.startTime is the segment's start (clock plus timeOffset), and recordStartTime
            // is set once when the activity is created. A segment that starts more than 180000 ms
            // (3 min) after that point is deleted instead of uploaded. For example, a segment
            // starting 185 s after creation is dropped.
            if (mediaInfo.startTime - recordStartTime > 180000) {
                //超过3分钟
                File f = new File(filePath);
                if (f.exists()) {
                    f.delete();
                }
                ToastUtil.showToast(CameraCaptureActivity.this, R.string.video_over_three_minutes, Toast.LENGTH_SHORT);
            } else {
                // Segments within the limit go to SnapshotUploadTask, which posts their metadata
                // and, on success, triggers the media scan.
                new SnapshotUploadTask(this, CameraCaptureActivity.this, filePath).execute();
            }
            // Only an automatic stop chains a new segment, after 500 ms and at most maxRetries
            // times in a row; for example the sixth consecutive automatic stop schedules nothing.
            if (autoStopping) {
                if (retryCount < maxRetries) {
                    //完成一段录像就开始新的录像
                    if (cameraHandler != null) {
                        cameraHandler.sendEmptyMessageDelayed(CameraHandler.INTERRUPTED_RECORDING, 500);
                    }
                    retryCount++;
                }
                autoStopping = false;
            }
        }
    }
}
