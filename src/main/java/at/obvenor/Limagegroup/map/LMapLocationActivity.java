/*
 * Shows where a photo or media file was taken on a Baidu map, draws its thumbnail as a marker, and
 * lets the user correct that spot or start turn-by-turn navigation to it. readIntent runs before
 * any map work, because showCenterMarker, the optional OpenGL overlay and the map heading all
 * depend on the coordinates, coordinate type, file identity and rotation angles it parses. When
 * all three photo rotation angles are known, a GLSurfaceView draws the photo in 3D from the latest
 * map status; the map's draw callback stores that status in lastMapStatus and the GL thread reads
 * it on every frame. Device location starts only after fine-location permission is granted and
 * supplies the route origin. locLatitude/locLongitude hold the destination, which is replaced when
 * the user confirms a corrected position, and a handler that holds the activity weakly delays the
 * pulse animation shown on the pin during that correction.
 */
package at.obvenor.Limagegroup.map;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.SafeAsyncTask;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.Limagegroup.LSearchActivity;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.FileCodeDbHelper;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.location.LocationService;
import at.obvenor.util.CacheKeys;
import at.obvenor.util.DiskBitmapCache;
import at.obvenor.util.ImageLoader2;
import at.obvenor.util.ImageLoader3;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.animation.Animation;
import com.baidu.mapapi.animation.Transformation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Outside the correction flow the activity is its own map status listener and uses finished status
 * changes to show or hide the 3D overlay. It is also its own draw-frame callback, recording each
 * frame's MapStatus for the GL renderer.
 */
public class LMapLocationActivity extends UBaseActivity
        implements
        BaiduMap.OnMapDrawFrameCallback,
        BaiduMap.OnMapStatusChangeListener {

    /**
     * Adapter given to glSurfaceView; it passes the GL thread's callbacks on to glRenderer.
     */
    private SurfaceRenderer surfaceRenderer;
    /**
     * Stays null unless all three photo rotations were parsed, so every use of it is null-checked.
     */
    private GLSurfaceView glSurfaceView;
    private GlRenderer glRenderer;
    private int state = 0;
    private String locationStr = "";
    private String coorType = "";
    private String cloudFileName = "";
    private String filePath = "";
    private String userName = "";
    private String photoParams = "";
    private double photoRotationZ = -1000;//没有为-1000
    private double photoRotationX = -1000;//没有为-1000
    private double photoRotationY = -1000;//没有为-1000
    /**
     * Heading in degrees applied when a marker is tapped: the camera rotation from computeRotation
     * or computeIosRotation plus photoRotationZ.
     */
    private double mapRotation = 0;
    /**
     * Platform the rotation angles were recorded on. "IOS" makes readIntent remap the axes and use
     * the iOS formula; any other value uses the Android formula.
     */
    private String corType = "android";
    private String orientation = "";
    private float verticalFov = -1000;
    /**
     * Passed unchanged to glRenderer.surfaceChanged.
     */
    private boolean needVerticalReverse = true;
    DiskBitmapCache bitmapCache;
    private Bitmap photoBitmap = null;
    /**
     * Coordinates exactly as received in the intent; resetLocation and goToSearch reuse them.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Navigation destination. It starts as the intent coordinates and is replaced by the confirmed
     * pin position in sureResetLoc.
     */
    private double locLatitude = 0;
    private double locLongitude = 0;
    /**
     * Intent position in Baidu coordinates, converted through LSearchActivity.toBaiduCoord when it
     * arrived as gcj02; the origin marker is redrawn here each time the map is cleared.
     */
    private LatLng originLatLng = null;
    MapView mapView;
    BaiduMap baiduMap;
    /**
     * Cleared on the first fix that has a country, so currentLatLng keeps that first position.
     */
    boolean firstLocation = true;
    /**
     * Route origin for navigation. It stays null until a fix with a country arrives, and
     * openNavigation treats null as still locating.
     */
    private LatLng currentLatLng;
    BitmapDescriptor startIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_start);
    BitmapDescriptor endIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_end);
    BitmapDescriptor photoIcon = null;
    BitmapDescriptor centerIcon = null;
    private double currentLat = 0;
    private double currentLng = 0;
    private LocationService locationService;
    private SensorListener sensorListener;
    private Marker originMarker;
    private ImageView resetLocIcon;
    private TextView sureResetText;
    private RelativeLayout centerMarkLayout;
    private LatLng targetLatLng;
    private Marker animatedMarker;
    private String emptyText = "";
    private TextView overlookText;
    /**
     * Zoom level used whenever this activity recenters the map.
     */
    private float zoomLevel = 18;
    /**
     * Written from the map's draw callback and read on the GL thread by
     * SurfaceRenderer.onDrawFrame.
     */
    private MapStatus lastMapStatus;
    MapStatus newMapStatus;
    private View centerCircleView;
    private AnimatorSet pulseAnimator = null;
    /**
     * Length in milliseconds of each hold step in the pulse cycle.
     */
    private int animDuration = 1000;
    private BitmapDescriptor pinIcon = null;
    private BitmapDescriptor ringIcon = null;
    private BitmapDescriptor markerIcon = null;
    private BitmapDescriptor transparentIcon = null;
    /**
     * Frames for the pulsing marker that sureResetLoc adds at the confirmed position.
     */
    private ArrayList<BitmapDescriptor> animationIcons = new ArrayList<>();
    /**
     * Non-null only while the correction flow is active; the temporary status listener uses it to
     * tell the first finished move from later ones.
     */
    private Marker pinMarker = null;
    /**
     * Screen position of the pin, captured when the pin is created. The pin is fixed there, and
     * sureResetLoc reads the map coordinate under it.
     */
    private Point screenPoint = null;
    /**
     * Distance the reset icon moves toward the map centre, kept so sureResetLoc can move it back
     * by the same amount.
     */
    int iconOffsetX = 0;
    int iconOffsetY = 0;
    private boolean pendingRender = false;
    private boolean permissionGranted = false;
    /**
     * Set once the destination has been replaced by a GCJ-02 position, so openNavigation skips the
     * BD09LL conversion.
     */
    private boolean locIsGcj02 = false;
    /**
     * Keeps the latest fix in currentLat/currentLng. A fix without a country is treated as invalid
     * and zeroed.
     */
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            currentLat = bdLocation.getLatitude();
            currentLng = bdLocation.getLongitude();
            String country = bdLocation.getCountry();
            // Example: a fix that reports no country leaves currentLat and currentLng at 0 and
            // does not set currentLatLng.
            if (country == null) {
                currentLat = currentLng = 0;
            } else {
                if (firstLocation) {
                    firstLocation = false;
                    currentLatLng = new LatLng(currentLat, currentLng);
                }
            }
        }
    };
    private PopupWindow popupWindow;
    private SeekBar rotateSeekBar;
    /**
     * True while the pin bounce runs; startPulse returns early during that time.
     */
    private boolean animating = false;
    boolean trackingSeekBar = false;
    private MyLocationConfiguration.LocationMode locationMode;
    /**
     * Delivers the delayed message that starts the pulse. It is created in onCreate and released
     * in onDestroy.
     */
    ActivityHandler handler;

    /**
     * The permission request comes first so that onRequestPermissionsResult can start location.
     * readIntent must run before the view setup below, because the GL branch and showCenterMarker
     * read the fields it fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_location);
        this.requestLocationPermission();
        readIntent();

        mapView = findViewById(R.id.bmapView);
        baiduMap = mapView.getMap();
        resetLocIcon = (ImageView) findViewById(R.id.reset_loc_center_tv);
        sureResetText = (TextView) findViewById(R.id.sure_reset_loc_tv);
        centerMarkLayout = (RelativeLayout) findViewById(R.id.center_mark_rl);
        centerCircleView = findViewById(R.id.center_white_view);
        rotateSeekBar = findViewById(R.id.rotate_sb);
        rotateSeekBar.setOnSeekBarChangeListener(new RotateSeekListener());
        overlookText = findViewById(R.id.overlook_tv);
        // Tapping any marker tilts the camera to -45 and turns it to the photo's heading, keeping
        // target and zoom. Returning false does not report the click as consumed.
        baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                MapStatus mapStatus = baiduMap.getMapStatus();
                // Java's remainder keeps the sign of its operand: 400 gives 40, while -30 stays
                // -30.
                float rotate = (float) (mapRotation % 360);
                MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(
                        new MapStatus.Builder()
                                .target(mapStatus.target)
                                .rotate(rotate)
                                .overlook(-45)
                                .zoom(mapStatus.zoom)
                                .build()
                );
                baiduMap.animateMapStatus(mapStatusUpdate);
                // The seek bar gets the angle as a percent of a full turn: 40 degrees gives
                // 40*100/360 = 11 after the int cast.
                rotateSeekBar.setProgress((int) (rotate * 100 / 360));
                return false;
            }
        });
        locationMode = MyLocationConfiguration.LocationMode.NORMAL;
        this.handler = new ActivityHandler(this);
        baiduMap.setMyLocationEnabled(true);

        baiduMap.setIndoorEnable(true);

        baiduMap.setOnMapStatusChangeListener(this);
        loadIcons();

        // The overlay is built only when none of the three rotations kept the -1000 sentinel,
        // which means they came from photoParams or from the code database.
        if (!(photoRotationZ == -1000 || photoRotationX == -1000 || photoRotationY == -1000)) {
            glSurfaceView = findViewById(R.id.gl_surface_view);

            // OpenGL ES 2 with 8-bit RGBA, a 16-bit depth buffer and no stencil; the RGBA_8888
            // holder format gives the surface an alpha channel.
            glSurfaceView.setEGLContextClientVersion(2);
            glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            glSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
            surfaceRenderer = new SurfaceRenderer();
            glSurfaceView.setRenderer(surfaceRenderer);
            // Registering this activity keeps lastMapStatus in step with every map frame the
            // renderer draws against.
            baiduMap.setOnMapDrawFrameCallback(this);
            glRenderer = new GlRenderer(this, this.corType, this.orientation);
        }
        showCenterMarker();

        // Orientation sensor registered at game rate. The listener ignores its events, and
        // onDestroy unregisters it.
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        sensorListener = new SensorListener();
        if (accelerometer != null) {
            sensorManager.registerListener(
                    sensorListener,
                    accelerometer,
                    SensorManager.SENSOR_DELAY_GAME
            );
        }
    }

    /**
     * Turns seek progress into a map rotation by treating progress as a percent of a full turn, so
     * 25 gives 90 degrees. The update it builds sets only the rotation.
     */
    class RotateSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            float rotate = progress / 100f * 360;
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(
                    new MapStatus.Builder()
                            .rotate(rotate)
                            .build()
            );
            baiduMap.animateMapStatus(mapStatusUpdate);

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            trackingSeekBar = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            trackingSeekBar = false;
        }
    }

    class SensorListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * Loads the marker descriptors once in onCreate; onDestroy recycles them.
     */
    private void loadIcons() {
        pinIcon = BitmapDescriptorFactory.fromResource(R.mipmap.map_photo_pin);
        ringIcon = BitmapDescriptorFactory.fromResource(R.mipmap.map_photo_ring);
        markerIcon = BitmapDescriptorFactory.fromResource(R.mipmap.map_photo_marker);
        // A 50x50 fully transparent bitmap wrapped as a descriptor.
        Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        transparentIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
        centerIcon = BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(getResources(), R.mipmap.map_pulse_frame_3)
        );
        // Fourteen frames run 1 up to 8 and back down to 2, so the loop plays forward and back
        // without repeating a frame where it wraps.
        animationIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.map_pulse_frame_1));
        animationIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.map_pulse_frame_2));
        animationIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.map_pulse_frame_3));
        animationIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.map_pulse_frame_4));
        animationIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.map_pulse_frame_5));
        animationIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.map_pulse_frame_6));
        animationIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.map_pulse_frame_7));
        animationIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.map_pulse_frame_8));
        animationIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.map_pulse_frame_7));
        animationIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.map_pulse_frame_6));
        animationIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.map_pulse_frame_5));
        animationIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.map_pulse_frame_4));
        animationIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.map_pulse_frame_3));
        animationIcons.add(BitmapDescriptorFactory.fromResource(R.mipmap.map_pulse_frame_2));
    }

    /**
     * Centres the map on the photo position at zoomLevel. It then loads the photo bitmap off the
     * main thread and, once the bitmap is ready, adds the pulse-frame marker and the photo marker.
     */
    @SuppressLint("StaticFieldLeak")
    private void showCenterMarker() {
        targetLatLng = new LatLng(latitude, longitude);
        // gcj02 input is converted from COMMON to Baidu coordinates; any other type is used as
        // given.
        if (coorType.contains("gcj02")) {
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.COMMON);
            converter.coord(targetLatLng);
            targetLatLng = converter.convert();
        }
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(this.targetLatLng).zoom(zoomLevel);
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        // Inflated without a parent because it is only used to build marker icons through
        // fromView.
        final View markerView = LayoutInflater.from(LMapLocationActivity.this).inflate(R.layout.map_cluster_marker, null);
        photoIcon = BitmapDescriptorFactory.fromView(markerView);
        final ImageView centerImage = (ImageView) markerView.findViewById(R.id.c_image_view);
        // Cache lookups and decoding run in the background. photoBitmap is also what the GL
        // renderer draws, so it stays null there until this task finishes.
        new SafeAsyncTask<Void, Void, String, LMapLocationActivity>(LMapLocationActivity.this) {
            @Override
            protected String runInBackground(LMapLocationActivity lMapLocationActivity, Void... objects) {
                // A cloud file name takes precedence over a local path. Both append "original" to
                // form the cache key, and only non-null bitmaps are stored.
                if (!TextUtils.isEmpty(cloudFileName)) {
                    photoBitmap = bitmapCache.get(CacheKeys.keyOf(cloudFileName + "original"));
                    if (photoBitmap == null) {
                        photoBitmap = ImageLoader2.loadThumbnail(LMapLocationActivity.this, cloudFileName);
                        // Videos get the play overlay with flag true and audio files with flag
                        // false, both at size 70; other files keep the plain thumbnail.
                        if (MediaFiles.isVideoFile(cloudFileName)) {
                            photoBitmap = ImageLoader2.overlayPlayIcon(LMapLocationActivity.this, photoBitmap, true, 70);
                        } else if (MediaFiles.isAudioFile(cloudFileName)) {
                            photoBitmap = ImageLoader2.overlayPlayIcon(LMapLocationActivity.this, photoBitmap, false, 70);
                        }
                        if (photoBitmap != null) {
                            bitmapCache.put(CacheKeys.keyOf(cloudFileName + "original"), photoBitmap);
                        }
                    }
                } else {
                    photoBitmap = bitmapCache.get(CacheKeys.keyOf(filePath + "original"));
                    if (photoBitmap == null) {
                        // Local files are decoded with the stored user name.
                        photoBitmap = ImageLoader3.decodeBitmap(filePath, userName);
                        if (photoBitmap != null) {
                            bitmapCache.put(CacheKeys.keyOf(filePath + "original"), photoBitmap);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostTarget(LMapLocationActivity target, String baseResult) {
                super.onPostTarget(target, baseResult);
                if (photoBitmap != null) {
                    centerImage.setImageBitmap(photoBitmap);
                }
                // endIcon is rebuilt from the view after the image is set, because fromView
                // captures the view as it looks at that moment. The earlier photoIcon snapshot was
                // taken before any image was set.
                endIcon = BitmapDescriptorFactory.fromView(markerView);

                // The pulse-frame marker is centred on the point with anchor 0.5, 0.5 and is added
                // before the photo marker.
                if (centerIcon != null) {
                    OverlayOptions animationOptions = new MarkerOptions()
                            .position(targetLatLng)
                            .icon(centerIcon)
                            .anchor(0.5f, 0.5f);
                    animatedMarker = (Marker) baiduMap.addOverlay(animationOptions);
                }
                OverlayOptions options = new MarkerOptions()
                        .position(targetLatLng)
                        .icon(endIcon);
                originMarker = (Marker) baiduMap.addOverlay(options);
            }
        }.execute();
    }

    /**
     * On Android 6 and later, fine location is a runtime permission; request code 0 is matched in
     * onRequestPermissionsResult. On older versions it is granted at install, so the flag is set
     * directly.
     */
    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> lackedPermission = new ArrayList<String>();
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (lackedPermission.size() != 0) {
                String[] requestPermissions = new String[lackedPermission.size()];
                lackedPermission.toArray(requestPermissions);
                requestPermissions(requestPermissions, 0);
            } else {
                permissionGranted = true;
            }
        } else {
            permissionGranted = true;
        }
    }

    /**
     * Does nothing without the permission or without the application's locationService.
     * Unregistering and stopping first means repeated calls, from every onResume and from the
     * permission callback, never leave the listener registered twice.
     */
    private void startLocation() {
        if (!permissionGranted) {
            return;
        }
        this.locationService = ((MyApplication) this.getApplication()).locationService;
        if (this.locationService == null) {
            return;
        }
        if (this.locationService != null) {
            this.locationService.unregisterListener(this.locationListener);
            this.locationService.stop();
        }
        this.locationService.registerListener(this.locationListener);
        // The "from" extra picks the option set: 0 for the default, 1 for the service's own. The
        // coordinate type is forced to gcj02 so currentLatLng matches coord_type=gcj02 in the
        // navigation URIs.
        int type = getIntent().getIntExtra("from", 0);
        LocationClientOption mOption = null;
        if (type == 0) {
            mOption = locationService.getDefaultOption();
        } else if (type == 1) {
            mOption = locationService.getOption();
        }
        mOption.setCoorType("gcj02");
        locationService.setOption(mOption);
        locationService.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry is checked, since requestLocationPermission asks for this one
        // permission alone. A denial leaves permissionGranted false, so startLocation stays a
        // no-op and openNavigation shows the settings prompt.
        if (requestCode == 0) {
            if (permissions.length > 0 && grantResults.length > 0
                    && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
                startLocation();
            }
        }
    }

    /**
     * Reads the intent, creates the bitmap cache, loads the rotation angles and derives
     * mapRotation. The angles must be final before the iOS remap and the rotation formula run at
     * the end.
     */
    private void readIntent() {
        final Intent intent = getIntent();
        latitude = intent.getDoubleExtra("latitude", 0);
        longitude = intent.getDoubleExtra("longitude", 0);
        locLatitude = latitude;
        locLongitude = longitude;
        this.locationStr = intent.getStringExtra("locationStr");
        this.coorType = intent.getStringExtra("coorType");
        this.cloudFileName = intent.getStringExtra("cloudFileName");
        this.filePath = intent.getStringExtra("filePath");
        this.photoParams = intent.getStringExtra("photoParams");
        if (coorType.contains("gcj02")) {
            originLatLng = LSearchActivity.toBaiduCoord(latitude, longitude);
        } else {
            originLatLng = new LatLng(latitude, longitude);
        }
        // The cache directory is created if missing. Capacity is 1024*1024*500 = 524,288,000
        // bytes.
        File extDiskCacheDir = AppPrefs.getCacheFile(this, "thumbnailsOriginal");
        if (!extDiskCacheDir.exists()) {
            extDiskCacheDir.mkdirs();
        }
        bitmapCache = DiskBitmapCache.create(this, extDiskCacheDir, 1024 * 1024 * 500);

        SharedPreferences sharedPre = this.getSharedPreferences("at.obvenor",
                Context.MODE_PRIVATE);
        userName = sharedPre.getString("userName", "");
        // Rotation parameters come from the intent's JSON first. Otherwise they come from the
        // local code database, looked up by the cloud name or by a name built from the path and
        // user name, using the first row's photo_params. If neither source has them, the rotations
        // keep -1000 and no GL overlay is created.
        if (!TextUtils.isEmpty(photoParams)) {
            Gson gson = new Gson();
            Map<String, Object> photoParamsMap = JsonParser.parseMap(photoParams, gson);
            photoRotationZ = Double.parseDouble(photoParamsMap.get("rotationZ").toString());
            photoRotationX = Double.parseDouble(photoParamsMap.get("rotationX").toString());
            photoRotationY = Double.parseDouble(photoParamsMap.get("rotationY").toString());
            this.corType = MapUtil.getStringOrDefault(photoParamsMap, "corType", "android");
            this.orientation = MapUtil.getStringOrDefault(photoParamsMap, "orientation", "");
        } else {
            FileCodeDbHelper db = new FileCodeDbHelper(this, "atimespace_codepic", null);
            List<Map> codelists = new ArrayList<Map>();
            if (TextUtils.isEmpty(cloudFileName)) {
                String dealFileName = ShareUrlParser.buildFileName(filePath, userName);
                codelists = db.findByFileName(dealFileName);
            } else {
                codelists = db.findByFileName(cloudFileName);
            }
            if (codelists.size() != 0 && codelists.get(0).get("photo_params")!= null) {
                String photoParams = codelists.get(0).get("photo_params").toString();
                if (!TextUtils.isEmpty(photoParams)) {
                    Gson gson = new Gson();
                    Map<String, Object> photoParamsMap = JsonParser.parseMap(photoParams, gson);
                    photoRotationZ = Double.parseDouble(photoParamsMap.get("rotationZ").toString());
                    photoRotationX = Double.parseDouble(photoParamsMap.get("rotationX").toString());
                    photoRotationY = Double.parseDouble(photoParamsMap.get("rotationY").toString());
                    this.corType = MapUtil.getStringOrDefault(photoParamsMap, "corType", "android");
                    this.orientation = MapUtil.getStringOrDefault(photoParamsMap, "orientation", "");
                }
            }
        }

        // iOS angles are remapped: X takes the old Y and Y takes the negated old X, so (10, 20)
        // becomes (20, -10). A Z in [-180, -90] becomes |Z| - 90, so -120 gives 30; any other Z
        // becomes 270 - Z, so 30 gives 240.
        if (corType.equals("IOS")) {
            double rotationX = photoRotationX;
            double rotationY = photoRotationY;
            photoRotationX = rotationY;
            photoRotationY = -rotationX;
            if (photoRotationZ <= -90 && photoRotationZ >= -180) {
                photoRotationZ = Math.abs(photoRotationZ) - 90;
            } else {
                photoRotationZ = 270 - photoRotationZ;
            }
        }
        double rotation = 0;
        if (corType.equals("IOS")) {
            rotation = computeIosRotation();
        } else {
            rotation = computeRotation();
        }
        // Example: a rotation of 153.43 plus a Z of 30 gives 183.43. The value is reduced modulo
        // 360 only when a marker tap applies it.
        mapRotation = rotation + photoRotationZ;
    }

    /**
     * Takes the same branches as computeRotation, with the same signs in the y <= 0 case, and then
     * adds 90 degrees. For x 45 and y 30 this gives 153.43 + 90 = 243.43.
     */
    private double computeIosRotation() {
        double x = photoRotationX;
        double y = photoRotationY;
        double rotation = 0;
        double tX = Math.toRadians(x);
        if (y > 0) {
            if (Math.abs(photoRotationX) > 90) {
                rotation = Math.toDegrees(Math.atan(Math.tan(tX) / Math.sin(Math.toRadians(y)))) - 90;
            } else {
                rotation = Math.toDegrees(Math.atan(Math.tan(tX) / Math.sin(Math.toRadians(y)))) + 90;
            }
        } else {
            if (Math.abs(photoRotationX) > 90) {
                double y2 = -Math.toDegrees(Math.atan(Math.tan(tX) / Math.sin(Math.toRadians(-y))));
                rotation = y2 + 90;
            } else {
                double y2 = -Math.toDegrees(Math.atan(Math.tan(tX) / Math.sin(Math.toRadians(-y))));
                rotation = y2 - 90;
            }
        }
        rotation = rotation + 90;
        return rotation;
    }

    /**
     * Camera heading from the tilt angles. It computes atan(tan(x) / sin(|y|)) in degrees, negates
     * it when y <= 0, then shifts by ±90 according to the sign of y and whether |x| exceeds 90.
     * For x 45 and y 30: tan 45° = 1, sin 30° = 0.5, atan(2) = 63.43; y > 0 and |x| <= 90, so
     * adding 90 gives 153.43.
     */
    private double computeRotation() {
        double x = photoRotationX;
        double y = photoRotationY;
        double rotation = 0;
        double tX = Math.toRadians(x);
        if (y > 0) {
            if (Math.abs(photoRotationX) > 90) {
                rotation = Math.toDegrees(Math.atan(Math.tan(tX) / Math.sin(Math.toRadians(y)))) - 90;
            } else {
                rotation = Math.toDegrees(Math.atan(Math.tan(tX) / Math.sin(Math.toRadians(y)))) + 90;
            }
        } else {
            if (Math.abs(photoRotationX) > 90) {
                rotation = -Math.toDegrees(Math.atan(Math.tan(tX) / Math.sin(Math.toRadians(-y)))) + 90;
            } else {
                rotation = -Math.toDegrees(Math.atan(Math.tan(tX) / Math.sin(Math.toRadians(-y)))) - 90;
            }
        }
        return rotation;
    }

    /**
     * Bound to the back control; behaves like the system back key.
     */
    public void onClickBack(View view) {
        this.onBackPressed();
    }

    /**
     * Runs on the GL thread and delegates each surface callback to glRenderer.
     */
    class SurfaceRenderer implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            glRenderer.surfaceCreated();
        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int width, int height) {
            // Passes the view's own size rather than the callback arguments, together with the
            // photo angles and needVerticalReverse.
            glRenderer.surfaceChanged(glSurfaceView.getWidth(), glSurfaceView.getHeight(),
                    photoRotationZ, photoRotationX, photoRotationY, needVerticalReverse);
        }

        @Override
        public void onDrawFrame(GL10 gl10) {
            // Draws nothing until the first map frame has been recorded. After that it renders
            // with the map's rotate and overlook, so the photo follows the camera; photoBitmap may
            // still be null at that point.
            if (lastMapStatus == null) {
                return;
            }
            glRenderer.drawFrame(lastMapStatus.rotate, lastMapStatus.overlook, photoBitmap);
        }
    }

    /**
     * Location is stopped and the map and GL views are paused; onResume starts them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (locationService != null) {
            locationService.unregisterListener(locationListener);
            locationService.stop();
        }
        this.mapView.onPause();
        if (glSurfaceView != null) {
            this.glSurfaceView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.glSurfaceView != null) {
            glSurfaceView.onResume();
        }
        mapView.onResume();
        // pendingRender is reset and the renderer resumed together with the surface. startLocation
        // registers the listener again on every resume, which is why it unregisters first.
        pendingRender = false;
        if (glRenderer != null) {
            glRenderer.resume();
        }
        startLocation();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The location layer is disabled before the map view is destroyed. Descriptors are recycled,
     * the pulse is cancelled, and the handler's reference is cleared so a pending message finds no
     * activity. The sensor is then unregistered and super is called last.
     */
    @Override
    protected void onDestroy() {
        this.baiduMap.setMyLocationEnabled(false);
        mapView.onDestroy();
        mapView = null;
        if (locationService != null) {
            locationService.stop();
            locationService.unregisterListener(locationListener);
        }
        startIcon.recycle();
        startIcon = null;
        endIcon.recycle();
        endIcon = null;
        photoIcon.recycle();
        photoIcon = null;
        centerIcon.recycle();
        centerIcon = null;

        pinIcon.recycle();
        pinIcon = null;
        ringIcon.recycle();
        ringIcon = null;
        markerIcon.recycle();
        markerIcon = null;
        for (BitmapDescriptor icon : animationIcons) {
            icon.recycle();
        }
        animationIcons = null;
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
        centerCircleView.clearAnimation();
        if (handler != null) {
            handler.releaseActivity();
        }
        if (sensorListener != null) {
            SensorManager manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            manager.unregisterListener(sensorListener);
        }
        super.onDestroy();
    }

    /**
     * A current fix is needed as the route origin. Without one, the method shows the permission
     * popup if fine location is not granted, or a "locating" toast if it is.
     */
    public void openNavigation(String type) {
        if (currentLatLng == null) {
            if (ContextCompat.checkSelfPermission(
                    LMapLocationActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog();
            } else {
                ToastUtil.showToast(this, R.string.location_locating, Toast.LENGTH_SHORT);
            }
            return;
        }
        LatLng latLng = new LatLng(locLatitude, locLongitude);
        // A bd09ll destination is converted to GCJ-02 to match coord_type=gcj02 in the Baidu URIs
        // and the coordinates given to Amap. The conversion is skipped once sureResetLoc has
        // stored a GCJ-02 point.
        if (coorType.equals("bd09ll") && !locIsGcj02) {
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.BD09LL);
            converter.coord(latLng);
            latLng = converter.convert();
        }

        // Tries the Baidu Maps app first, then the Amap app, then the Amap web page. Baidu car
        // navigation and every Amap route pass only the destination; Baidu bike, bus and walk
        // routes also pass the current position as the origin.
        if (isPackageInstalled(LMapLocationActivity.this, "com.baidu.BaiduMap")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            if (type.equals("car")) {
                intent.setData(Uri.parse("baidumap://map/navi?location="
                        + latLng.latitude + "," + latLng.longitude
                        + "&src=时空印&coord_type=gcj02"));
            } else if (type.equals("bike")) {
                intent.setData(Uri.parse("baidumap://map/bikenavi?origin="
                        + currentLatLng.latitude + "," + currentLatLng.longitude + "&destination="
                        + latLng.latitude + "," + latLng.longitude + "&src=时空印&coord_type=gcj02"));
            } else if (type.equals("bus")) {//- 公交路线：mode=transit
                intent.setData(Uri.parse("baidumap://map/direction?origin="
                        + currentLatLng.latitude + "," + currentLatLng.longitude + "&destination="
                        + latLng.latitude + "," + latLng.longitude + "&mode=transit&src=时空印&coord_type=gcj02"));

            } else if (type.equals("walk")) {
                intent.setData(Uri.parse("baidumap://map/walknavi?origin="
                        + currentLatLng.latitude + "," + currentLatLng.longitude + "&destination="
                        + latLng.latitude + "," + latLng.longitude + "&src=时空印&coord_type=gcj02"));
            }

            intent.setPackage("com.baidu.BaiduMap");
            startActivity(intent);
        } else if (isPackageInstalled(LMapLocationActivity.this, "com.autonavi.minimap")) {
            Intent intent = new Intent();
            // 启动高德地图
            intent.setAction(Intent.ACTION_VIEW);
            if (type.equals("car")) {
                intent.setData(Uri.parse("androidamap://navi?sourceApplication=时空印"
                        + "&lat=" + latLng.latitude + "&lon=" + latLng.longitude + "&dev=0&style=2"));
            } else if (type.equals("bike")) {//骑行
                intent.setData(Uri.parse("amapuri://openFeature?featureName=OnRideNavi" +
                        "&sourceApplication=时空印&lat=" + latLng.latitude + "&lon=" + latLng.longitude + "&dev=0"));

            } else if (type.equals("walk")) {
                intent.setData(Uri.parse("amapuri://route/plan/?sourceApplication=时空印"
                        + "&dlat=" + latLng.latitude + "&dlon=" + latLng.longitude + "&dev=0&t=2"));
            } else if (type.equals("bus")) {
                intent.setData(Uri.parse("amapuri://route/plan/?sourceApplication=时空印"
                        + "&dlat=" + latLng.latitude + "&dlon=" + latLng.longitude + "&dev=0&t=1"));

            }
            intent.setPackage("com.autonavi.minimap");
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            String typeparam = "car";
            if (type.equals("walk")) {
                typeparam = "walk";
            } else if (type.equals("bike")) {
                typeparam = "ride";
            } else if (type.equals("bus")) {
                typeparam = "bus";
            } else if (type.equals("car")) {
                typeparam = "car";
            }
            // The web URI lists longitude before latitude, and "bike" is sent as "ride".
            intent.setData(Uri.parse("https://uri.amap.com/navigation?to=" + latLng.longitude + "," + latLng.latitude
                    + ",文件所在地&mode=" + typeparam + "&policy=1&src=时空印&coordinate=gaode&callnative=0"));
            startActivity(intent);
        }

    }

    /**
     * No second popup opens while one is showing. Its width is the screen width minus 30 dp, so
     * 1080 px at density 3 gives 990 px.
     */
    private void showPermissionDialog() {
        if (popupWindow != null && popupWindow.isShowing()) return;
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_location_permission, null);
        int realWidth = (int) (MyApplication.screenWidth - MyApplication.density * 30f);
        popupWindow = new PopupWindow(
                popupView,
                realWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        popupWindow.setBackgroundDrawable(getDrawable(R.drawable.l_elevation_shadow));
        popupWindow.setElevation(20f);
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        ((TextView) popupView.findViewById(com.yalantis.ucrop.R.id.content)).setText(R.string.location_permission_tip);
        TextView refuse = popupView.findViewById(R.id.refuse);
        TextView setting = popupView.findViewById(R.id.go_setting);
        refuse.setOnClickListener(v -> dismissPopup(v));
        setting.setOnClickListener(v -> openAppSettings(v));
    }

    private void dismissPopup(View v) {
        popupWindow.dismiss();
    }

    /**
     * Opens this app's system details page so the user can grant location, then closes the popup.
     */
    private void openAppSettings(View v) {
        Uri packageURI = Uri.parse("package:at.obvenor");
        Intent settingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        startActivity(settingIntent);
        popupWindow.dismiss();
    }

    /**
     * Linear scan of the list returned by getInstalledPackages(0), so the result depends on which
     * packages the platform lets this app see.
     */
    public boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> lPackage = pm.getInstalledPackages(0);
        for (int i = 0; i < lPackage.size(); i++) {
            PackageInfo pInfo = lPackage.get(i);
            if (pInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the tapped navigation button's id to a travel type; any other id passes an empty type.
     */
    public void onClickNav(View v) {
        String type = "";
        int id = v.getId();
        if (id == R.id.walk_bt) {
            type = "walk";
        } else if (id == R.id.car_bt) {
            type = "car";
        } else if (id == R.id.bus_bt) {
            type = "bus";
        } else if (id == R.id.bike_bt) {
            type = "bike";
        }
        openNavigation(type);
    }

    /**
     * Opens search around the coordinates received in the intent.
     */
    public void goToSearch(View view) {
        Intent intent = new Intent(this, LSearchActivity.class);
        intent.putExtra("searchEnable", true);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        startActivity(intent);
    }

    /**
     * Recentres on the intent coordinates at zoomLevel. It always converts them from COMMON to
     * Baidu coordinates, whatever coorType says.
     */
    public void resetLocation(View view) {
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.COMMON);
        converter.coord(new LatLng(latitude, longitude));
        newMapStatus = new MapStatus.Builder()
                .target(new LatLng(converter.convert().latitude, converter.convert().longitude))
                .zoom(zoomLevel)
                .build();
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(newMapStatus));
    }

    /**
     * Starts the correction flow. It recentres on the current destination, places the confirm
     * label and centre mark relative to the map's vertical centre, installs a temporary status
     * listener, and then animates the camera.
     */
    public void resetLocCenter(View view) {
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.COMMON);
        converter.coord(new LatLng(locLatitude, locLongitude));
        newMapStatus = new MapStatus.Builder()
                .target(new LatLng(converter.convert().latitude, converter.convert().longitude))
                .zoom(zoomLevel)
                .build();
        ConstraintLayout.LayoutParams sureResetLayoutParams = (ConstraintLayout.LayoutParams) sureResetText.getLayoutParams();
        // Example: with a map 1600 px tall at density 3, the label sits 800 - 210 = 590 px from
        // the top and the centre mark 800 - 120 = 680 px.
        sureResetLayoutParams.topMargin = (int) ((mapView.getHeight() / 2) - (MyApplication.density * 70f));
        sureResetText.setLayoutParams(sureResetLayoutParams);
        int markHeight = (int) (MyApplication.density * 40);
        ConstraintLayout.LayoutParams markLayoutParams = (ConstraintLayout.LayoutParams) centerMarkLayout.getLayoutParams();
        markLayoutParams.topMargin = (mapView.getHeight() / 2 - markHeight);
        centerMarkLayout.setLayoutParams(markLayoutParams);
        // Replaces the activity as status listener until sureResetLoc installs it again. While
        // this listener is active, finished moves do not toggle the GL overlay; they only update
        // the 2D/3D label.
        baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
                // When the user starts moving the map with the pin present, the pin shows its
                // plain icon, the pulse stops and the centre mark is hidden.
                if (pinMarker != null) {
                    pinMarker.setIcon(pinIcon);
                    if (pulseAnimator != null) {
                        pulseAnimator.pause();
                        pulseAnimator.cancel();
                    }
                    centerCircleView.clearAnimation();
                    centerMarkLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus newStatus) {
                // The first finished move, when no pin exists yet, slides the reset icon to the
                // map centre and then builds the pin.
                if (pinMarker == null) {

                    int[] reloc = new int[2];
                    resetLocIcon.getLocationOnScreen(reloc);
                    int resetHeight = resetLocIcon.getHeight();
                    int[] maploc = new int[2];
                    mapView.getLocationOnScreen(maploc);
                    int mapheight = mapView.getHeight();
                    // The offsets move the icon's centre to the horizontal screen centre and its
                    // bottom close to the map's vertical centre. Example: a 1080 px screen with a
                    // 96 px icon at x 960 gives 540 - 960 - 48 = -468.
                    iconOffsetX = (int) ((MyApplication.screenWidth / 2f) - reloc[0] - (resetLocIcon.getWidth() / 2));
                    iconOffsetY = (int) (reloc[1] - maploc[1] - (mapheight / 2) + resetHeight - (MyApplication.density * 2f));
                    ObjectAnimator animatorX = ObjectAnimator.ofFloat(resetLocIcon, "translationX", 0, iconOffsetX);
                    ObjectAnimator animatorY = ObjectAnimator.ofFloat(resetLocIcon, "translationY", 0, -iconOffsetY);
                    // 将两个动画组合（同时播放）
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(animatorX, animatorY); // playTogether 表示同时开始动画
                    animatorSet.setDuration(500);
                    TextView sureResetView = findViewById(R.id.sure_reset_loc_tv);
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The map is cleared and the location layer turned off, then the
                            // origin marker is restored at originLatLng. The pin is fixed at the
                            // screen point of the current centre so it stays in place while the
                            // map pans, and the pulse starts 800 ms later.
                            baiduMap.clear();
                            baiduMap.setMyLocationEnabled(false);
                            resetLocIcon.setVisibility(View.GONE);
                            centerMarkLayout.setVisibility(View.VISIBLE);
                            sureResetText.setVisibility(View.VISIBLE);
                            LatLng latLng = baiduMap.getMapStatus().target;
                            OverlayOptions options = new MarkerOptions()
                                    .position(originLatLng)
                                    .icon(endIcon);
                            originMarker = (Marker) baiduMap.addOverlay(options);
                            screenPoint = baiduMap.getProjection().toScreenLocation(latLng);
                            OverlayOptions option = new MarkerOptions()
                                    .position(latLng)
                                    .icon(pinIcon)
                                    .fixedScreenPosition(screenPoint);
                            pinMarker = (Marker) baiduMap.addOverlay(option);
                            handler.sendMessageDelayed(Message.obtain(handler, 0), 800);

                        }
                    });
                    resetLocIcon.setBackgroundColor(Color.TRANSPARENT);
                    animatorSet.start();
                } else {
                    // On later finished moves the pin switches to the marker icon and bounces;
                    // RouteAnimationListener restarts the pulse once the bounce ends.
                    pinMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.map_photo_marker));
                    Animation ani = buildRotateAnimation();
                    ani.setAnimationListener(new RouteAnimationListener());
                    pinMarker.setAnimation(ani);
                    pinMarker.startAnimation();
                    centerMarkLayout.setVisibility(View.VISIBLE);
                }
                // The label names the mode the button switches to, so it reads "3D" while the map
                // is flat.
                if (newStatus.overlook == 0) {
                    overlookText.setText("3D");
                } else {
                    overlookText.setText("2D");
                }

            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

            }
        });
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(newMapStatus));
    }

    /**
     * A marker Transformation from the pin's point to 100 px above it and back, over 500 ms with
     * deceleration. Returns null when no pin position has been recorded.
     */
    private Animation buildRotateAnimation() {
        if (this.screenPoint != null) {
            Point toPoint = new Point(this.screenPoint.x, this.screenPoint.y - 100);
            Transformation production = new Transformation(this.screenPoint, toPoint, this.screenPoint);
            production.setDuration(500);
            production.setInterpolator(new DecelerateInterpolator());
            return production;
        }
        return null;
    }

    /**
     * Stops the pulse during the bounce and schedules it again 800 ms after the bounce.
     * removeMessages ensures only one start is pending at a time.
     */
    class RouteAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart() {
            centerCircleView.setVisibility(View.GONE);
            animating = true;
            if (pulseAnimator != null) {
                pulseAnimator.pause();
                pulseAnimator.cancel();
            }
            centerCircleView.clearAnimation();
        }

        @Override
        public void onAnimationEnd() {
            animating = false;
            // After the first bounce, the label changes to the confirm text.
            sureResetText.setText(R.string.confirm_ok);
            handler.removeMessages(0);
            handler.sendMessageDelayed(Message.obtain(handler, 0), 800);
            if (pinMarker != null) {
                pinMarker.setIcon(pinIcon);
            }
        }

        @Override
        public void onAnimationCancel() {

        }

        @Override
        public void onAnimationRepeat() {

        }
    }

    /**
     * Reads the map coordinate under the pin's screen point, converts it from BD09LL to GCJ-02 and
     * stores it as the destination, marking it with locIsGcj02. screenPoint must already be set,
     * which happens only after the flow has created the pin.
     */
    public void sureResetLoc(View view) {
        // Drops any pending pulse start, because the pin it would animate is removed below.
        handler.removeMessages(0);
        LatLng latLng = baiduMap.getProjection().fromScreenLocation(this.screenPoint);
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.BD09LL);
        converter.coord(new LatLng(latLng.latitude, latLng.longitude));
        LatLng bdlatLng = converter.convert();
        locLatitude = bdlatLng.latitude;
        locLongitude = bdlatLng.longitude;
        locIsGcj02 = true;
        // Clears the map and reinstalls the activity as listener. Setting pinMarker to null makes
        // the next resetLocCenter start over with the icon slide.
        baiduMap.clear();
        baiduMap.setOnMapStatusChangeListener(this);
        pinMarker = null;
        sureResetText.setVisibility(View.GONE);
        sureResetText.setText(R.string.map_confirm_position);
        centerMarkLayout.setVisibility(View.GONE);
        centerCircleView.setVisibility(View.GONE);
        // Slides the icon back using the stored offsets and restores its shadow background at the
        // end; the background was made transparent while the icon was away.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(resetLocIcon, "translationX", iconOffsetX, 0);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(resetLocIcon, "translationY", -iconOffsetY, 0);
        // 将两个动画组合（同时播放）
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorX, animatorY); // playTogether 表示同时开始动画
        animatorSet.setDuration(500);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                resetLocIcon.setBackgroundResource(R.drawable.l_elevation_shadow);
            }
        });
        animatorSet.start();
        // Marks the new destination with a centred marker that cycles through animationIcons with
        // period 10, then adds the origin marker again.
        OverlayOptions animationOptions = new MarkerOptions()
                .position(latLng)
                .icons(animationIcons)
                .anchor(0.5f, 0.5f)
                .period(10);
        animatedMarker = (Marker) baiduMap.addOverlay(animationOptions);
        OverlayOptions options = new MarkerOptions()
                .position(originLatLng)
                .icon(endIcon);
        originMarker = (Marker) baiduMap.addOverlay(options);
        resetLocIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChange(MapStatus mapStatus) {

    }

    /**
     * An overlook above -10 counts as flat and hides the GL overlay; -45, as set by a marker tap,
     * shows it.
     */
    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        if (mapStatus.overlook > -10) {
            setOverlookMode(false);
        } else {
            setOverlookMode(true);
        }
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

    }

    @Override
    public void onMapDrawFrame(GL10 gl10, MapStatus mapStatus) {
    }

    /**
     * Toggles between a flat 0 and a tilted -90, keeping target, rotation and zoom.
     * setOverlookMode is called right away, without waiting for the animation to finish.
     */
    public void setOverLook(View view) {
        MapStatus mapStatus = baiduMap.getMapStatus();
        if (mapStatus.overlook == 0) {
            MapStatusUpdate newMapStatus = MapStatusUpdateFactory.newMapStatus(
                    new MapStatus.Builder()
                            .target(mapStatus.target)
                            .rotate(mapStatus.rotate)
                            .overlook(-90)
                            .zoom(mapStatus.zoom)
                            .build()
            );
            baiduMap.animateMapStatus(newMapStatus);
            setOverlookMode(true);

        } else {
            MapStatusUpdate newMapStatus = MapStatusUpdateFactory.newMapStatus(
                    new MapStatus.Builder()
                            .target(mapStatus.target)
                            .rotate(mapStatus.rotate)
                            .overlook(0)
                            .zoom(mapStatus.zoom)
                            .build()
            );
            baiduMap.animateMapStatus(newMapStatus);
            setOverlookMode(false);
        }
    }

    /**
     * The label names the mode the button switches to. The visibility checks make repeated calls
     * no-ops; the surface and renderer are resumed before the view is shown and paused when it is
     * hidden.
     */
    private void setOverlookMode(boolean overlookMode) {
        if (overlookMode) {
            this.overlookText.setText("2D");
            if (this.glSurfaceView == null) {
                return;
            }
            if (this.glSurfaceView.getVisibility() == View.VISIBLE) {
                return;
            }
            glSurfaceView.onResume();
            pendingRender = false;
            if (glRenderer != null) {
                glRenderer.resume();
            }
            this.glSurfaceView.setVisibility(View.VISIBLE);
        } else {
            this.overlookText.setText("3D");
            if (this.glSurfaceView == null) {
                return;
            }
            if (this.glSurfaceView.getVisibility() == View.GONE) {
                return;
            }
            this.glSurfaceView.onPause();
            this.glSurfaceView.setVisibility(View.GONE);

        }
    }

    /**
     * Does nothing during a bounce or when no pin exists. The ring scales from 1 to 1.6 over 700
     * ms, and then pulseAnimator loops.
     */
    private void startPulse() {
        if (animating) return;
        if (pinMarker == null) return;
        centerCircleView.setScaleX(1f);
        centerCircleView.setScaleY(1f);
        centerCircleView.setVisibility(View.VISIBLE);
        pinMarker.setIcon(ringIcon);
        ObjectAnimator iniAnimatorX = ObjectAnimator.ofFloat(centerCircleView, "scaleX", 1f, 1.6f);
        ObjectAnimator iniAnimatorY = ObjectAnimator.ofFloat(centerCircleView, "scaleY", 1f, 1.6f);
        AnimatorSet startAnimationSet = new AnimatorSet();
        startAnimationSet.playTogether(iniAnimatorX, iniAnimatorY);
        startAnimationSet.setDuration(700);
        startAnimationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Listeners from earlier runs are removed before the animator is reused, so
                // restart listeners do not pile up and start it more than once.
                if (pulseAnimator != null) {
                    pulseAnimator.removeAllListeners();
                }
                buildPulseAnimator();
                // Restarts the pulse after each natural end. A cancel sets the flag first, so the
                // end callback that follows a cancel does not restart it.
                pulseAnimator.addListener(new AnimatorListenerAdapter() {
                    private boolean cancelled = false;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (!cancelled) {
                            pulseAnimator.start();
                        }
                    }
                });
                pulseAnimator.start();
            }
        });
        startAnimationSet.start();

    }

    /**
     * Builds the pulse animator once and reuses it; later calls only cancel it. One cycle holds at
     * 1.6 for animDuration (scaleX animated from 1.6 to 1.6 acts as a delay), shrinks to 0.78 over
     * 1000 ms with deceleration, holds for animDuration, then grows back over 1000 ms. With the
     * default animDuration a cycle lasts 4000 ms.
     */
    private void buildPulseAnimator() {
        if (pulseAnimator == null) {
            //第一阶段起始
            ObjectAnimator oval01X = ObjectAnimator.ofFloat(centerCircleView, "scaleX", 1.6f, 1.6f);
            oval01X.setDuration(animDuration);
            ObjectAnimator oval02X = ObjectAnimator.ofFloat(centerCircleView, "scaleX", 1.6f, 0.78f);
            ObjectAnimator oval02Y = ObjectAnimator.ofFloat(centerCircleView, "scaleY", 1.6f, 0.78f);
            AnimatorSet oval01and02Animation = new AnimatorSet();
            oval01and02Animation.playTogether(oval02X, oval02Y);
            oval01and02Animation.setInterpolator(new DecelerateInterpolator());  // 设置插值器
            oval01and02Animation.setDuration(1000);
            //第二阶段起始
            ObjectAnimator oval03X = ObjectAnimator.ofFloat(centerCircleView, "scaleX", 0.78f, 0.78f);
            oval03X.setDuration(animDuration);
            ObjectAnimator oval04X = ObjectAnimator.ofFloat(centerCircleView, "scaleX", 0.78f, 1.6f);
            ObjectAnimator oval04Y = ObjectAnimator.ofFloat(centerCircleView, "scaleY", 0.78f, 1.6f);
            AnimatorSet oval03and04Animation = new AnimatorSet();
            oval03and04Animation.playTogether(oval04X, oval04Y);
            oval03and04Animation.setInterpolator(new DecelerateInterpolator());
            oval03and04Animation.setDuration(1000);
            pulseAnimator = new AnimatorSet(); // 创建新的AnimatorSet对象
            pulseAnimator.playSequentially(oval01X, oval01and02Animation, oval03X, oval03and04Animation);
        } else {
            pulseAnimator.cancel();
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive; after releaseActivity,
     * every message is ignored.
     */
    static class ActivityHandler extends Handler {
        private WeakReference<LMapLocationActivity> activityRef;
        private final int messageWhat = 0;

        ActivityHandler(LMapLocationActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        private void releaseActivity() {
            this.activityRef.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LMapLocationActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Only what 0 is handled, and it starts the pulse.
            if (msg.what == messageWhat) {
                activity.startPulse();
            }
        }
    }

    /**
     * Called by the map for each frame; the status is stored for the GL thread to read.
     */
    @Override
    public void onMapDrawFrame(MapStatus mapStatus) {
        this.lastMapStatus = mapStatus;
    }
}
