/*
 * Shows the user's cloud album three ways: a grid of files grouped under date headers, a Baidu map
 * of the geotagged files, and a storage panel revealed by pulling the list down. The filters in
 * the slide-down filter bar are sent by loadFromNetwork, which runs on a single-thread executor.
 * These filters cover keyword, location and radius, date range, file type and the public flag.
 * Each response replaces cloudList, and buildTimeline turns it into displayList (files plus
 * headers) and fileNames. MessageHandler applies those lists on the main thread before
 * showPhotoList picks the list or the map. dispatchTouchEvent feeds every touch to the panel drag
 * and to the pinch that switches between 3, 6 and 8 columns. An unfiltered result is cached
 * through AppPrefs so onCreate can draw it before the network answers.
 */
package at.obvenor.Limagegroup;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.DateTimePicker;
import at.obvenor.LCustomClass.SafeAsyncTask;
import at.obvenor.LCustomClass.SerializableMap;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.CountProgressDialog;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LCustomClass.dialog.ShareDialog;
import at.obvenor.LCustomClass.dialog.UploadDialog;
import at.obvenor.LMyViewClass.CustomToast;
import at.obvenor.LMyViewClass.FastScrollerViews;
import at.obvenor.LMyViewClass.LoadingDialog;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.LMyViewClass.fastscroller.FastScroller;
import at.obvenor.Limagegroup.adapter.ImageGridAdapter;
import at.obvenor.Limagegroup.cloud.AnimatorHelper;
import at.obvenor.Limagegroup.cloud.GroupItemAnimator;
import at.obvenor.Limagegroup.cloud.ImageGroupAdapter;
import at.obvenor.Limagegroup.LImageShowActivity;
import at.obvenor.Limagegroup.cloud.MyGridLayoutManager;
import at.obvenor.Limagegroup.local.GridSizeUtil;
import at.obvenor.Limagegroup.map.LSelectLocationActivity;
import at.obvenor.Limagegroup.map.geo.ClusterMarkerItem;
import at.obvenor.Limagegroup.map.geo.GeoUtils;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.FileCodeDbHelper;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.UWebActivity;
import at.obvenor.cleanup.PictureDbHelper;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.location.LocationService;
import at.obvenor.lpay.capability.LCloudCapPayActivity;
import at.obvenor.lpay.capability.LExtendCapDetailsActivity;
import at.obvenor.model.FileInfoRecord;
import at.obvenor.util.CacheKeys;
import at.obvenor.util.DateUtils;
import at.obvenor.util.ImageUtils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.clusterutil.clustering.Cluster;
import com.baidu.mapapi.clusterutil.clustering.ClusterManager;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.google.android.exoplayer2.util.Log;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

/**
 * Acts as the click listener for the ids switched on in onClick and as the map-loaded callback
 * registered in bindViews. The public methods that take a View are entry points with click-handler
 * signatures, and none of the shown code calls them except onClickBack and changeShowMode.
 */
public class LCloudActivity extends UBaseActivity implements View.OnClickListener, BaiduMap.OnMapLoadedCallback {
    private RecyclerView recyclerView;
    private FastScroller fastScroller;
    private LinearLayout networkErrorLine;
    private TextView reconnectTv;
    private LinearLayout emptyLine;
    private TextView goPhotoTv;
    private TextView countTv;
    private ImageView backIv;
    private TextView cancelFilterTv;

    private ImageView loadAnimIv;
    /**
     * Infinite rotation started by startLoadingAnim. stopLoadingAnim cancels it and sets this to
     * null, so null means no spinner is turning and a second stop does nothing.
     */
    private ObjectAnimator loadAnimator;

    /**
     * Created once, on the first showPhotoList that runs without the map strip open. Until then it
     * stays null, which onBackPressed, exitSelectMode, setColumnCount and the refresh message
     * check.
     */
    private ImageGroupAdapter adapter;
    /**
     * Null until the adapter is created. dispatchTouchEvent skips all drag and pinch handling
     * while it is null.
     */
    private MyGridLayoutManager layoutManager;

    //FilterLayout
    private LinearLayout filterRootLine, locationLine;

    private ConstraintLayout otherFilterCl;
    private View maskView;

    private TextView locationTv;
    private ImageView locationIv;

    private TextView filterTv;
    private ImageView filterIv;

    private ImageView showModeTopIv;

    private LinearLayout titleSearchLine;
    private EditText searchEditText;
    private ImageView clearSearchIv;
    private TextView searchTv;

    private TextView locDefaultTv, locCurTv, locSelectTv;

    private SeekBar radiusSeekBar;
    private TextView radiusTv, radiusTv2;

    private LinearLayout radiusRootLine, radiusAdjustLine;
    private ImageView radiusIv;

    private TextView startTimeTv;
    private TextView endTimeTv;
    private ImageView clearTimeIv;

    private TextView allFileTv, videoTv, pictureTv, audioTv;

    private TextView filePublicTv;
    private CheckBox filePublicCb;

    private TextView resetFilterTv, sureFilterTv;

    //MapLayout
    private TextureMapView mapView;
    private BaiduMap baiduMap;
    private RadioGroup mapRadioGroup;
    private ImageView setMyLocIv;
    /**
     * Replaced by a new instance on every showMarkersOnMap, and null until the map has been drawn
     * once. The change-batch click checks for that null.
     */
    private ClusterManager<ClusterMarkerItem> clusterManager;

    private RelativeLayout loadMoreRl;
    private ImageView loadMoreIv;
    private TextView loadMoreTv;
    private RecyclerView mapRecycleView;
    private ImageGridAdapter mapAdapter;
    private TextView changeBatchTv;

    private AnimatorHelper animatorHelper = new AnimatorHelper();
    private LoadingDialog2 loadingDialog;

    //下拉面板
    private LinearLayout belowLine;
    private RelativeLayout rvRootRl;
    private ImageView searchIv, showModeIv;
    private TextView hintTv;
    private ProgressBar picProgress, videoProgress, recordProgress;
    private TextView picCountTv, videoCountTv, recordCountTv;
    private TextView extendCapTv;
    private ImageView capDetailIv, helpIv;

    private RelativeLayout statusBarLayout;

    private MessageHandler messageHandler;
    /**
     * Single-threaded, so list fetches from refreshList and storage fetches from loadStorageInfo
     * start one at a time, in the order they were queued.
     */
    ExecutorService executor;
    LocationService locationService;
    MapStatus mapStatus;
    DateTimePicker dateTimePicker;

    private final int modeGroup = 1;
    private final int modeSingle = 2;

    /**
     * Upper limit enforced by the share button; choosing more files than this shows a toast and
     * shares nothing.
     */
    private final int maxShare = 6;
    private final int maxSelect = 1000;
    private final boolean pendingSelect = false;

    private String userName = "";
    /**
     * Display density, set in readPreferences. It stays zero until then, so onCreate calls
     * readPreferences before loadCachedList, whose buildTimeline turns dp sizes into pixels with
     * it.
     */
    private float density = 0;
    /**
     * Estimated pixel height of the whole grid. buildTimeline rebuilds it from the header and row
     * counts and hands it to the fast scroller.
     */
    private int contentHeight = 0;
    private List<Map> cloudList = new ArrayList<Map>();//来自网络的数据
    private List<Map> displayList = new ArrayList<Map>();//用于recyclerView展示
    private List<String> locationFileNames = new ArrayList<>();//带地理信息的文件名
    private List<String> fileNames = new ArrayList<>();//全部文件名
    /**
     * Snapshot of adapter.getSelectedNames(), taken when the delete, share or download button is
     * pressed. onDeleteResult and startDownload read it by index, so it must not change while a
     * delete runs.
     */
    private List<String> selectedNames = new ArrayList<String>();

    /**
     * Sent as pageSize, so one request asks for up to a million entries. showPhotoList compares
     * the file count against it to pick the map list footer state.
     */
    private final int maxCount = 1000000;

    private final int timeModeOff = 0;
    private final int timeModeOn = 1;
    /**
     * With timeModeOn, buildTimeline emits one header per month; otherwise it emits one per day.
     * readPreferences turns it on only when the saved column count is 8.
     */
    private int timeMode = timeModeOff;
    /**
     * While buildTimeline walks the files, this holds the date of the previous file. Callers reset
     * it to the day after today before each build, so the first file normally opens a new header.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * setColumnCount only ever produces 3, 6 or 8, and stores the value in AppPrefs so the next
     * launch restores it.
     */
    private int columnCount = 3;//列数
    private final int defaultColumns = 3;
    private final int mediumColumns = 6;
    private final int largeColumns = 8;
    private boolean isSelectGroup = false;

    // 添加滚动状态变量
    private boolean scrolledDown = false;
    /**
     * Duration in milliseconds of the panel slide and filter slide animations; the mask fade uses
     * maskDuration instead.
     */
    private int animDuration = 100;
    private int maskDuration = 200;
    /**
     * Tracks whether the file-count label is faded in, so each drag start fades it in once rather
     * than on every state change.
     */
    private boolean countShown = false;

    /**
     * True from openFilter until closeFilterPanel runs. handleTouchDrag reads it to close the
     * filter bar before pulling the panel.
     */
    private boolean filterVisible = false;

    //筛选
    private String keyword = "";
    /**
     * Typing alone does not change keyword. Only the search button, the keyboard search action,
     * the confirm button and the two clear actions copy the edit text into it.
     */
    String startDate = "";
    String endDate = "";
    /**
     * The button handlers set -1 for all files, 1 for pictures, 2 for videos and 3 for audio.
     * loadFromNetwork sends the value only when it is not -1.
     */
    private int fileType = -1;//全部

    public BDAbstractLocationListener locationListener = new LocationListener();
    private boolean mapListShown = false;
    /**
     * Centre for the location filter and for the map. It is filled by a location fix or a picked
     * place. When no location filter is set, centerMapOnPhotos overwrites it with the centroid of
     * the located photos.
     */
    private double longitude = 0, latitude = 0;
    private String locationName = "";
    private boolean hasLocationFilter = false;
    /**
     * Filter radius in meters, which the seek bar maps from 200 m upward. It goes back to 200,
     * with the bar at 0, whenever a new centre is chosen.
     */
    private int radiusMeters = 200;//筛选
    /**
     * Zoom used by onMapLoaded and resetLocation. showMarkersOnMap recomputes it from maxDistance
     * or, when that is zero, from radiusMeters.
     */
    private float zoomLevel = 18.0f;
    private boolean showMapMode = false;
    /**
     * Distance in meters from the centroid to the farthest located photo. Zero means it has not
     * been computed for the current centre, and showMarkersOnMap then zooms by radiusMeters.
     */
    private int maxDistance = 0;

    /**
     * Cleared when a filter-bar animation starts and set again in its end callback. openFilter and
     * the search button ignore taps while an animation is still running.
     */
    private boolean filterReady = true;

    // 屏幕宽高
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Pixel offsets computed in readPreferences from density and the status bar height. filterTop
     * is where the filter bar ends up; the two offsets are the slide distances of the location and
     * other-filter sub-panels.
     */
    private int filterTop = 0;
    private int locationOffset;
    private int otherFilterOffset;
    private int statusBarHeight = 0;
    /**
     * Updated in onScrolled. A pull-down drag can only begin while the list cannot scroll further
     * up.
     */
    private boolean atListTop = true;
    /**
     * True after SlideStartListener finishes, meaning the storage panel is fully revealed;
     * SlideEndListener sets it back to false.
     */
    private boolean panelDown = false;
    /**
     * Set by the fast scroller's handle listener. handleTouchDrag does not pull the panel while
     * the user is dragging the scroller handle.
     */
    private boolean touchingScroller = false;

    /**
     * Pixel distance past which releasing a drag opens or closes the panel. updateSlideAlpha also
     * uses it as the range over which hints and icons fade.
     */
    private final int slideThreshold = 300;
    /**
     * The finger must move this many pixels below the touch-down point, with the list at its top,
     * before a pull-down drag starts.
     */
    private final int dragThreshold = 100;

    private String[] locationPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    // 触摸拖动逻辑
    private int touchY = 0;
    private int touchDownY = 0;
    private boolean touchAboveHeader = false; //按下点是否在列表上方
    private boolean pinching = false;
    private int pinchStartDistance = -1; // 记录初始双指间距离
    private int pinchDistance; // 记录双指间距离
    private boolean zoomChanged = false;
    /**
     * -1 means no drag is in progress; otherwise it holds the Y position the drag is measured
     * from.
     */
    private float dragStartY = -1;

    /**
     * File count at the previous showPhotoList. When the new count is smaller, the map strip
     * scrolls back to its first item.
     */
    private int lastCount = 0;

    /**
     * Gives only file cells a 2dp left gap and 1dp top and bottom gaps. Headers and other rows
     * span the full width with no offset.
     */
    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int position = parent.getChildAdapterPosition(view);
            // Positions outside displayList, including -1 for a row being removed, have no entry
            // to read and get no offset.
            if (position < 0 || position >= displayList.size()) return;
            // Every displayList entry carries TYPE_KEY, because buildTimeline tags each file and
            // header with it.
            String type = displayList.get(position).get(ImageGroupAdapter.TYPE_KEY).toString();
            // 只给真正的“文件项”设置 item 间距，Header 不受干扰

            if (type.equals(ImageGroupAdapter.TYPE_FILE)) {
                outRect.left = (int) (density * 2);
                outRect.top = (int) (density * 1);
                outRect.bottom = (int) (density * 1);
            }
        }
    };

    /**
     * Shared by the delete and download buttons to ignore repeat taps. The delete handler clears
     * it once the confirm dialog has been answered; startDownload clears it for downloads.
     */
    boolean deleting = false;
    private Intent reenterIntent = null;
    /**
     * Tracks the radius adjust row; adjustRadius flips it on each tap.
     */
    private boolean radiusPanelShown = false;
    private int extraCount = 0;
    /**
     * True from the first accepted location fix until the next callback, which stops the service.
     * While it is true, the current-location button ignores taps.
     */
    private boolean locating = false;

    // 全面屏 + 系统栏透明
    public static void setImmersiveStatusBar(Activity activity) {
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = activity.getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE                   // 布局稳定
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN        // 内容扩展到状态栏
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR        // 状态栏前景深色
            );
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT); // 透明
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_album);

        setImmersiveStatusBar(this);

        // Created here, on the main thread, so its messages run on the main thread. It must exist
        // before loadCachedList and refreshList post to it.
        messageHandler = new MessageHandler(this);

        // bindViews has to come before initListeners, which attaches to its views. readPreferences
        // then sets density, columnCount and timeMode, which buildTimeline uses inside
        // loadCachedList.
        bindViews();
        initListeners();
        readPreferences();
        // The date is set to the day after today so that the first file of the first build opens a
        // header.
        calendar.set(Calendar.DATE, Calendar.getInstance().get(Calendar.DATE) + 1);

        // Draws the list saved from the last unfiltered fetch before the network answers.
        // refreshList then replaces it with fresh data.
        String savedAllList = AppPrefs.getCloudFileName(this);
        if (!TextUtils.isEmpty(savedAllList))
            loadCachedList(savedAllList);

        // false means the filter bar is not closed when the result arrives, because nothing opened
        // it.
        refreshList(false);
    }

    /**
     * Runs on the main thread during onCreate. The messages it posts are handled after onCreate
     * returns, once the views and preferences are ready. A cached empty list shows the no-files
     * state.
     */
    private void loadCachedList(String cachedJSON) {
        List<Map> temp = JsonParser.parseList(cachedJSON, new Gson());
        if (temp.size() == 0) {
            messageHandler.sendEmptyMessage(messageHandler.emptyWhat);
            return;
        }
        cloudList.addAll(temp);
        buildTimeline(cloudList);
        messageHandler.sendEmptyMessage(messageHandler.buildWhat);
    }

    private void initListeners() {
        // Drops the location filter: it zeroes the centre, stops any running location updates, and
        // refetches. refreshList(true) also closes the filter bar.
        locDefaultTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTextColors();
                locDefaultTv.setTextColor(getResources().getColor(R.color.cloud_filter_text_selected));
                locationTv.setText(R.string.location_label);

                locCurTv.setText(getString(R.string.cloud_loc_current));
                locSelectTv.setText(getString(R.string.location_select));
                latitude = longitude = 0;

                hasLocationFilter = false;
                if (locationService != null) {
                    locating = false;
                    locationService.stop();
                    locationService.unregisterListener(locationListener); //注销掉监听
                }

                clearLists();
                refreshList(true);
            }
        });

        // Only prepares the UI and asks for permission. The fetch itself starts in
        // LocationListener when the first usable fix arrives.
        locCurTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locating) return;
                resetTextColors();
                locCurTv.setTextColor(getResources().getColor(R.color.cloud_filter_text_selected));
                locCurTv.setText(getString(R.string.cloud_loc_current) + ":" + getString(R.string.location_locating));
                locSelectTv.setText(getString(R.string.location_select));

                // Zeroing maxDistance makes the map zoom to the radius around the new centre
                // instead of the spread of the previous photos.
                maxDistance = 0;
                radiusMeters = 200;
                radiusSeekBar.setProgress(0);

                checkLocationPermission();

            }
        });

        locSelectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent slectLocIntent = new Intent(LCloudActivity.this, LSelectLocationActivity.class);
                // Request code 1; onActivityResult reads the picked longitude, latitude and name
                // from the result.
                startActivityForResult(slectLocIntent, 1);
            }
        });

        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each band of ten steps uses a larger step size, and each band starts where the
                // previous one ends. Progress 5 gives 350 m, 10 gives 500 m and 11 gives 550 m.
                // Progress 25 gives 1,500 m, 55 gives 15,000 m, and above 90 each step adds 10,000
                // m.
                if (progress <= 10) {
                    radiusMeters = 200 + progress * 30;
                } else if (progress <= 20) {
                    radiusMeters = 500 + (progress - 10) * 50;
                } else if (progress <= 30) {
                    radiusMeters = 1000 + (progress - 20) * 100;
                } else if (progress <= 40) {
                    radiusMeters = 2000 + (progress - 30) * 300;
                } else if (progress <= 50) {
                    radiusMeters = 5000 + (progress - 40) * 500;
                } else if (progress <= 60) {
                    radiusMeters = 10000 + (progress - 50) * 1000;
                } else if (progress <= 70) {
                    radiusMeters = 20000 + (progress - 60) * 2000;
                } else if (progress <= 80) {
                    radiusMeters = 40000 + (progress - 70) * 2000;
                } else if (progress <= 90) {
                    radiusMeters = 60000 + (progress - 80) * 4000;
                } else {
                    radiusMeters = 100000 + (progress - 90) * 10000;
                }
                // Above 10 km the label shows whole kilometres by integer division (15,000 m
                // becomes "15"). Above 1 km it shows one decimal (1,500 m becomes "1.5").
                // Otherwise it shows meters, for example 350.
                DecimalFormat df = new DecimalFormat("0.0");
                String radiusLabel = "";
                if (radiusMeters > 10000) {
                    radiusLabel = (radiusMeters / 1000) + getString(R.string.cloud_unit_kilometer);
                } else if (radiusMeters > 1000) {
                    radiusLabel = df.format((float) radiusMeters / 1000) + getString(R.string.cloud_unit_kilometer);
                } else {
                    radiusLabel = radiusMeters + getString(R.string.cloud_unit_meter);
                }
                radiusTv.setText(radiusLabel);
                radiusTv2.setText(radiusLabel);

                RelativeLayout.LayoutParams radiusParams = (RelativeLayout.LayoutParams) radiusTv.getLayoutParams();
                // Keeps the floating label level with the finger: touchY is the last Y recorded in
                // dispatchTouchEvent, and the label sits 38dp above it.
                radiusParams.topMargin = (int) (touchY - 38 * MyApplication.density);

                radiusTv.setLayoutParams(radiusParams);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                radiusTv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The new radius is only applied when the finger lifts, so dragging the bar causes
                // one refetch, not one per step.
                radiusTv.setVisibility(View.GONE);
                clearLists();
                refreshList(false);
            }
        });

        // Picked dates reach startDate and endDate through FilterChangeListener. They are sent
        // only when the confirm button triggers a fetch.
        dateTimePicker = new DateTimePicker(this, true);
        dateTimePicker.setListener(new FilterChangeListener());

        startTimeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateTimePicker.showStartPicker(startDate);
            }
        });

        endTimeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateTimePicker.showEndPicker(endDate);
            }
        });

        clearTimeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the dates and passing the empty range to the picker leaves no bounds,
                // and also takes effect only on the next confirm.
                startTimeTv.setText(R.string.filter_start_time);
                endTimeTv.setText(R.string.filter_end_time);
                startDate = "";
                endDate = "";
                dateTimePicker.setRange(startDate, endDate);
            }
        });

        allFileTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                resetTypeColors();
                allFileTv.setTextColor(Color.WHITE);
                allFileTv.setBackgroundResource(R.drawable.l_bg_edittext_normal_red);

                // The type buttons only mark the choice and set fileType; nothing is fetched until
                // the confirm button.
                fileType = -1;

            }
        });

        videoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTypeColors();
                videoTv.setTextColor(Color.WHITE);
                videoTv.setBackgroundResource(R.drawable.l_bg_edittext_normal_red);

                fileType = 2;
            }
        });

        pictureTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTypeColors();
                pictureTv.setTextColor(Color.WHITE);
                pictureTv.setBackgroundResource(R.drawable.l_bg_edittext_normal_red);

                fileType = 1;
            }
        });

        audioTv.setOnClickListener(this::onAudioClick);

        filePublicTv.setOnClickListener(this::onFilePublicClick);

        resetFilterTv.setOnClickListener(this::onResetFilterClick);

        sureFilterTv.setOnClickListener(this::onSureFilterClick);
    }

    private void onAudioClick(View view) {
        resetTypeColors();
        audioTv.setTextColor(Color.WHITE);
        audioTv.setBackgroundResource(R.drawable.l_bg_edittext_normal_red);

        fileType = 3;
    }

    private void onFilePublicClick(View view) {
        // Tapping the label toggles the checkbox as if the box itself had been tapped.
        filePublicCb.performClick();
    }

    private void onResetFilterClick(View view) {
        // Restores the default date, type and public-flag choices without fetching; the next
        // confirm sends them.
        startTimeTv.setText(R.string.filter_start_time);
        endTimeTv.setText(R.string.filter_end_time);
        startDate = "";
        endDate = "";
        dateTimePicker.setRange(startDate, endDate);

        resetTypeColors();
        allFileTv.setTextColor(Color.WHITE);
        allFileTv.setBackgroundResource(R.drawable.l_bg_edittext_normal_red);
        fileType = -1;

        filePublicCb.setChecked(false);
    }

    private void onSureFilterClick(View view) {
        // Reads the search box here too, so the confirm button applies both the typed keyword and
        // the panel filters in one request.
        keyword = searchEditText.getText().toString();

        clearLists();
        // This dialog is dismissed by the network callback, whether the fetch succeeds or fails.
        loadingDialog = new LoadingDialog2(this, getString(R.string.loading_please_wait));
        loadingDialog.show();
        refreshList(true);
    }

    /**
     * Empties every list derived from cloudList and resets the header date. Call it before a fetch
     * whose old results should not stay on screen.
     */
    private void clearLists() {
        mapRecycleView.removeAllViews();
        cloudList.clear();
        displayList.clear();
        fileNames.clear();
        locationFileNames.clear();
        // Resets the previous-file date used by buildTimeline, so the next build starts its
        // headers again.
        calendar.set(Calendar.DATE, Calendar.getInstance().get(Calendar.DATE) + 1);
    }

    private void checkLocationPermission() {
        // Asks for both location permissions as soon as either is missing, using request code 100.
        // When both are already granted, location starts at once.
        for (String permission : locationPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                // 缺权限就去申请
                ActivityCompat.requestPermissions(this, locationPermissions, 100);
                return;
            }
        }
        startLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any denied permission stops here. Location only starts when every requested permission
        // was granted; an empty result array (the request was dismissed) grants nothing.
        if (grantResults.length == 0) return;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return;
            }
        }
        startLocation();
    }

    private void startLocation() {
        // The application owns the location service, so it can be absent; in that case the button
        // shows "locating" and nothing more happens.
        locationService = ((MyApplication) getApplication()).locationService;
        if (locationService == null) return;

        //百度定位：
        locationService.unregisterListener(locationListener); //注销掉监听
        locationService.stop(); //停止定位服务

        // Registered after the unregister and stop above, so each call starts from a stopped
        // service with this listener attached once.
        locationService.registerListener(locationListener); //注册监听
        LocationClientOption option = locationService.getLocationOption();
        // Asks for gcj02 coordinates and a fix every 1000 ms. LocationListener stops the service
        // on the callback after the one it uses.
        option.setCoorType("gcj02");
        option.setScanSpan(1000);
        locationService.setLocationOption(option);
        locationService.start(); // 开始定位

    }

    private void resetTextColors() {
        locDefaultTv.setTextColor(getResources().getColor(R.color.cloud_filter_text_normal));
        locCurTv.setTextColor(getResources().getColor(R.color.cloud_filter_text_normal));
        locSelectTv.setTextColor(getResources().getColor(R.color.cloud_filter_text_normal));
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: leave map mode, then slide an open storage panel closed,
        // then leave multi-select. Only when none of these apply does the activity finish.
        if (showMapMode) {
            changeShowMode(null);
        } else if (panelDown) {
            // 使用动画实现收起效果
            ObjectAnimator animator = ObjectAnimator.ofFloat(
                    rvRootRl,
                    "translationY",
                    rvRootRl.getTranslationY(),
                    0
            );
            // SlideEndListener restores the list icons, hides the panel controls and clears
            // panelDown when the slide-up finishes.
            SlideEndListener endListener = new SlideEndListener();
            animator.setDuration(animDuration);
            animator.addUpdateListener(animation -> {
                onSlideAnimUpdateBack(animation);
            });
            animator.addListener(endListener);
            animator.start();
        } else if (adapter != null) {
            if (adapter.isSelectMode()) {
                exitSelectMode();
            } else
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    private void onSlideAnimUpdateBack(ValueAnimator animation) {
        float val = (float) animation.getAnimatedValue();
        updateSlideAlpha(val);
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map view needs the activity's resume, pause and destroy forwarded to it.
        mapView.onResume();
        // Another screen can set a flag asking for a reload; it is checked on every resume.
        refreshIfUpdated();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        if (executor != null) {
            // shutdown stops the executor from accepting new work, and any fetch already queued
            // still runs.
            executor.shutdown();
        }
        if (messageHandler != null)
            messageHandler.clearActivity();
        if (mapAdapter != null)
            mapAdapter.release();
        mapView.onDestroy();
        super.onDestroy();
    }

    private void refreshIfUpdated() {
        // Reads the flag from the "updateCache" preferences and clears it through AppPrefs after
        // starting a fetch. The refresh keeps the current lists until the result replaces them.
        SharedPreferences prefs = getSharedPreferences("updateCache", MODE_PRIVATE);
        if (prefs.getBoolean("isUpdateCloudAlbum", false)) {
            startLoadingAnim();
            refreshList(false);
            AppPrefs.setUpdateCloudAlbum(this, false);
        }
    }

    private void bindViews() {
        // The executor is created here, so refreshList must not run before bindViews.
        executor = Executors.newSingleThreadExecutor();

        statusBarLayout = findViewById(R.id.cloudAll_statusbar_RL);
        // The layout runs under the transparent status bar, so the top bar is padded down by the
        // status bar height.
        statusBarLayout.setPadding(0, ImageUtils.getStatusBarHeight(this), 0, 0);

        recyclerView = (RecyclerView) findViewById(R.id.cloud_recyclerview);

        fastScroller = (FastScroller) findViewById(R.id.fast_scroll);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewProvider(new FastScrollerViews());
        // Reports presses on the scroller handle, so handleTouchDrag leaves the panel alone while
        // the handle is dragged.
        fastScroller.setHandleTouchListener(this::setTouchingScroller);

        networkErrorLine = (LinearLayout) findViewById(R.id.network_error_line);
        reconnectTv = (TextView) findViewById(R.id.reconnect_tv);
        emptyLine = (LinearLayout) findViewById(R.id.cloudAll_empty_line);
        goPhotoTv = (TextView) findViewById(R.id.goPhoto_tv);
        countTv = (TextView) findViewById(R.id.groupShow_totalCount);

        backIv = (ImageView) findViewById(R.id.groupShow_startBar_back);
        cancelFilterTv = (TextView) findViewById(R.id.cancel_filter_tv);

        //筛选器
        filterRootLine = (LinearLayout) findViewById(R.id.filter_root_line);
        locationLine = (LinearLayout) findViewById(R.id.location_line);
        otherFilterCl = (ConstraintLayout) findViewById(R.id.other_filter_cl);
        maskView = (View) findViewById(R.id.mask_view);

        locationTv = (TextView) findViewById(R.id.location_tv);
        locationIv = (ImageView) findViewById(R.id.location_iv);
        filterTv = (TextView) findViewById(R.id.filter_tv);
        filterIv = (ImageView) findViewById(R.id.filter_iv);

        titleSearchLine = (LinearLayout) findViewById(R.id.title_search_line);
        searchEditText = (EditText) findViewById(R.id.search_edit);
        searchEditText.addTextChangedListener(new SearchTextWatcher());
        searchEditText.setOnEditorActionListener(new SearchEditorActionListener());

        clearSearchIv = (ImageView) findViewById(R.id.clear_search_iv);
        searchTv = (TextView) findViewById(R.id.search_tv);
        showModeTopIv = (ImageView) findViewById(R.id.show_mode_iv);

        locDefaultTv = (TextView) findViewById(R.id.loc_default_tv);
        locCurTv = (TextView) findViewById(R.id.loc_cur_tv);
        locSelectTv = (TextView) findViewById(R.id.loc_select_tv);

        radiusSeekBar = (SeekBar) findViewById(R.id.radius_sb);
        radiusTv = (TextView) findViewById(R.id.radius_tv);
        radiusTv2 = (TextView) findViewById(R.id.radius_tv2);

        radiusRootLine = (LinearLayout) findViewById(R.id.radius_root_line);
        radiusAdjustLine = (LinearLayout) findViewById(R.id.radius_adjust_line);
        radiusIv = (ImageView) findViewById(R.id.radius_iv);

        startTimeTv = (TextView) findViewById(R.id.startTime_tv);
        endTimeTv = (TextView) findViewById(R.id.endTime_tv);
        clearTimeIv = (ImageView) findViewById(R.id.clear_time_iv);
        allFileTv = (TextView) findViewById(R.id.all_file_tv);
        videoTv = (TextView) findViewById(R.id.video_tv);
        pictureTv = (TextView) findViewById(R.id.picture_tv);
        audioTv = (TextView) findViewById(R.id.audio_tv);

        filePublicTv = (TextView) findViewById(R.id.file_public_tv);
        filePublicCb = (CheckBox) findViewById(R.id.file_public_cb);

        resetFilterTv = (TextView) findViewById(R.id.reset_filter_tv);
        sureFilterTv = (TextView) findViewById(R.id.sure_filter_tv);

        //MapView
        mapView = (TextureMapView) findViewById(R.id.baidu_mv);
        // 38dp keeps the map's bottom edge clear of the collapsed list strip. showMapRecycleView
        // switches this to 118dp while the strip is open.
        mapView.setPadding(0, 0, 0, (int) (38 * MyApplication.density));
        baiduMap = mapView.getMap();
        baiduMap.setOnMapLoadedCallback(this);

        //显示室内地图
        baiduMap.setIndoorEnable(true);

        mapRadioGroup = (RadioGroup) findViewById(R.id.RadioGroup);
        setMyLocIv = (ImageView) findViewById(R.id.set_my_loc_iv);
        radiusRootLine = (LinearLayout) findViewById(R.id.radius_root_line);
        radiusAdjustLine = (LinearLayout) findViewById(R.id.radius_adjust_line);
        radiusIv = (ImageView) findViewById(R.id.radius_iv);

        loadMoreRl = findViewById(R.id.load_more_rl);
        changeBatchTv = (TextView) findViewById(R.id.change_batch_tv);
        mapRecycleView = (RecyclerView) findViewById(R.id.map_recycle_view);
        loadMoreIv = (ImageView) findViewById(R.id.load_more_iv);
        loadMoreTv = (TextView) findViewById(R.id.load_more_tv);

        loadAnimIv = (ImageView) findViewById(R.id.load_ani_iv);
        // The spinner turns from the start. Every fetch outcome stops it 500 ms later through
        // stopLoadingWhat.
        startLoadingAnim();

        belowLine = (LinearLayout) findViewById(R.id.below_line);
        rvRootRl = (RelativeLayout) findViewById(R.id.rv_root_rl);
        searchIv = (ImageView) findViewById(R.id.search_iv);
        showModeIv = (ImageView) findViewById(R.id.show_mode_iv);
        hintTv = (TextView) findViewById(R.id.hint_tv);
        picProgress = (ProgressBar) findViewById(R.id.pic_progress);
        videoProgress = (ProgressBar) findViewById(R.id.video_progress);
        recordProgress = (ProgressBar) findViewById(R.id.record_progress);
        picCountTv = (TextView) findViewById(R.id.pic_count_tv);
        videoCountTv = (TextView) findViewById(R.id.video_count_tv);
        recordCountTv = (TextView) findViewById(R.id.record_count_tv);
        extendCapTv = (TextView) findViewById(R.id.extend_cap_tv);
        capDetailIv = (ImageView) findViewById(R.id.cap_detail_iv);
        helpIv = (ImageView) findViewById(R.id.help_iv);

        extendCapTv.setOnClickListener(this::onExtendCapClick);

        // The capacity-detail and help icons become clickable only when SlideStartListener reveals
        // the panel.
        capDetailIv.setClickable(false);
        helpIv.setClickable(false);

    }


    private void setTouchingScroller(boolean touchingScroller) {
        this.touchingScroller = touchingScroller;
        Log.d("isTouchFastScroller", String.valueOf(touchingScroller));
    }

    private void onExtendCapClick(View view) {
        int currentVIPLevel = AppPrefs.getUserIntProperty(this, "userVIPLevel");
        // Users below VIP level 3 only get a toast. Others open the purchase screen with request
        // code 2, and a success result reloads the storage numbers.
        if (currentVIPLevel < 3) {
            CustomToast toast = new CustomToast(this);
            toast.showTextCentered(R.string.cloud_extend_cap_vip3, 1);
            return;
        }

        Intent intent = new Intent(this, LCloudCapPayActivity.class);
        startActivityForResult(intent, 2);
    }


    private void refreshList(boolean refreshMap) {
        // The fetch runs on the executor. The boolean becomes refreshFilter, which decides whether
        // closeFilterWhat is sent once the request ends.
        mapRecycleView.removeAllViews();
        executor.execute(() -> loadFromNetwork(refreshMap));
    }

    private void loadFromNetwork(boolean refreshFilter) {
        String apiUrl = ApiUrls.getFallbackUrl("loganalysis/getMyPicture");

        com.loopj.android.http.RequestParams client = new com.loopj.android.http.RequestParams();
        client.put("userName", userName);

        if (!TextUtils.isEmpty(keyword)) {
            // The keyword is URL-encoded with MessageCodec before it is added to the request
            // parameters.
            client.put("titleSearch", MessageCodec.urlEncode(keyword));
        }
        // Location, date, type and public parameters are added only when that filter is set, so an
        // empty request lists every file of the user.
        if (hasLocationFilter) {
            client.put("longitude", String.valueOf(longitude));
            client.put("latitude", String.valueOf(latitude));
            client.put("radius", String.valueOf(radiusMeters));
        }
        // When either date is set, both are sent, so one of them may be an empty string.
        if (!TextUtils.isEmpty(startDate) || !TextUtils.isEmpty(endDate)) {
            client.put("startTime", startDate);
            client.put("endTime", endDate);
        }
        if (fileType != -1) {
            client.put("fileType", String.valueOf(fileType));
        }
        if (filePublicCb.isChecked()) {
            client.put("publicFlag", String.valueOf("Y"));
        }

        client.put("pageSize", String.valueOf(maxCount));

        AuthHttpClient authClient = new AuthHttpClient();
        authClient.setTimeouts(5, 5000);
        authClient.post(apiUrl, client, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);

                if (loadingDialog != null)
                    loadingDialog.dismiss();

                String response = new String(responseBody);
                List<Map> temp = JsonParser.parseList(response, new Gson());

                // Only an unfiltered result is saved to the cache that onCreate reads. The save
                // happens before the empty check, so a filtered list never appears on the next
                // launch, but an empty unfiltered one does.
                if (TextUtils.isEmpty(keyword) && !hasLocationFilter && TextUtils.isEmpty(startDate) && TextUtils.isEmpty(endDate)
                        && fileType == -1 && !filePublicCb.isChecked()) {
                    AppPrefs.saveCloudFileName(LCloudActivity.this, temp);
                    // Without filters, an empty result shows the "no files yet" state with its
                    // shoot button. With filters, it shows the "nothing matches" state. Both paths
                    // return before touching cloudList.
                    if (temp.size() == 0) {
                        messageHandler.sendEmptyMessage(messageHandler.emptyWhat);
                        if (refreshFilter)
                            messageHandler.sendEmptyMessage(messageHandler.closeFilterWhat);
                        // 延迟0.5秒隐藏加载动画
                        messageHandler.sendEmptyMessageDelayed(messageHandler.stopLoadingWhat, 500);
                        return;
                    }
                } else {
                    if (temp.size() == 0) {
                        messageHandler.sendEmptyMessage(messageHandler.emptyTipWhat);
                        if (refreshFilter)
                            messageHandler.sendEmptyMessage(messageHandler.closeFilterWhat);
                        messageHandler.sendEmptyMessageDelayed(messageHandler.stopLoadingWhat, 500);
                        return;
                    }
                }

                // Resets the previous-file date so buildTimeline starts its headers afresh for
                // this result.
                calendar.set(Calendar.DATE, Calendar.getInstance().get(Calendar.DATE) + 1);

                cloudList.clear();
                cloudList.addAll(temp);
                //加标题
                buildTimeline(cloudList);

                // buildTimeline has already queued timelineWhat and headerWhat. The handler runs
                // messages in order, so showPhotoList sees the new displayList and fileNames.
                messageHandler.sendMessage(Message.obtain(messageHandler, messageHandler.buildWhat, response));
                if (refreshFilter)
                    messageHandler.sendEmptyMessage(messageHandler.closeFilterWhat);
                // 延迟0.5秒隐藏加载动画
                messageHandler.sendEmptyMessageDelayed(messageHandler.stopLoadingWhat, 500);
            }

            // A failure keeps whatever lists are present, shows the retry row, closes the filter
            // bar if asked, and stops the spinner as on success.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseString, Throwable error) {
                super.onFailure(statusCode, headers, responseString, error);
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                messageHandler.sendEmptyMessage(messageHandler.networkErrorWhat);
                if (refreshFilter)
                    messageHandler.sendEmptyMessage(messageHandler.closeFilterWhat);
                // 延迟0.5秒隐藏加载动画
                messageHandler.sendEmptyMessageDelayed(messageHandler.stopLoadingWhat, 500);
            }
        });
    }

    /**
     * Walks cloudData in order and inserts a header whenever the date changes: per day in daily
     * mode, per month when timeMode is on. Each header records whether any file under it has a
     * location. The results go to the main thread through timelineWhat and headerWhat, while
     * locationFileNames and contentHeight are updated directly.
     */
    private void buildTimeline(List<Map> cloudData) {
        List<Map> tempDisplayList = new ArrayList<>();
        List<String> tempFileNames = new ArrayList<>();
        locationFileNames.clear();

        // Rows and headers are summed from zero, with 40dp per header.
        contentHeight = 0;
        int itemCount = 0;
        int headIndex = 0;
        Calendar tempCalendar = Calendar.getInstance();
        for (int i = 0; i < cloudData.size(); i++) {
            String fileName = cloudData.get(i).get("fileName").toString();
            tempFileNames.add(fileName);

            tempCalendar.setTime(DateUtils.getMapTime(cloudData.get(i), "shoot_time"));
            // 加标题
            if (tempCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                    && tempCalendar.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) && timeMode == timeModeOn) {
                // Monthly mode and the same month as the previous file: a header is still needed
                // when nothing has been added yet. That happens when the first file falls in the
                // same month as the preset date.
                if (tempDisplayList.size() == 0) {
                    Map titleMap = new HashMap();
                    titleMap.put(ImageGroupAdapter.TYPE_KEY, ImageGroupAdapter.TYPE_TIME);
                    titleMap.put("time", tempCalendar.getTime());
                    titleMap.put("hasLocation", false);
                    tempDisplayList.add(titleMap);
                    headIndex = tempDisplayList.size() - 1;
                    contentHeight += 40 * density;
                    itemCount = 0;
                }
            } else if (tempCalendar.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)
                    || tempCalendar.get(Calendar.MONTH) != calendar.get(Calendar.MONTH)
                    || tempCalendar.get(Calendar.DATE) != calendar.get(Calendar.DATE) || timeMode != timeModeOff) {
                // Reached for a new day in daily mode, or a new month in monthly mode. A header is
                // added unless the last entry already is one. For example, daily files dated 3
                // May, 3 May and 1 May give header, file, file, header, file.
                if (tempDisplayList.size() > 0) {
                    if (!tempDisplayList.get(tempDisplayList.size() - 1).get(ImageGroupAdapter.TYPE_KEY).equals(ImageGroupAdapter.TYPE_TIME)) {
                        Map tempMap = new HashMap();
                        tempMap.put(ImageGroupAdapter.TYPE_KEY, ImageGroupAdapter.TYPE_TIME);
                        tempMap.put("time", tempCalendar.getTime());
                        tempMap.put("hasLocation", false);
                        tempDisplayList.add(tempMap);
                        headIndex = tempDisplayList.size() - 1;
                        contentHeight += 40 * density;
                        itemCount = 0;
                    }
                } else {
                    Map tempMap = new HashMap();
                    tempMap.put(ImageGroupAdapter.TYPE_KEY, ImageGroupAdapter.TYPE_TIME);
                    tempMap.put("time", tempCalendar.getTime());
                    tempMap.put("hasLocation", false);
                    tempDisplayList.add(tempMap);
                    headIndex = tempDisplayList.size() - 1;
                    contentHeight += 40 * density;
                    itemCount = 0;
                }
            }
            // This file's date becomes the reference for the next comparison.
            calendar.setTime(tempCalendar.getTime());
            Map map = cloudData.get(i);
            // The cloudList map itself is tagged and added, so cloudList and displayList share the
            // same map objects. That is how the publicFlag update in onActivityResult reaches the
            // grid.
            map.put(ImageGroupAdapter.TYPE_KEY, ImageGroupAdapter.TYPE_FILE);
            tempDisplayList.add(map);
            itemCount++;
            // itemCount counts the files since the last header, so a row starts at the 1st, 4th
            // and 7th file in 3 columns. Seven files therefore add three row heights.
            if (itemCount % columnCount == 1) {
                contentHeight += GridSizeUtil.calcItemSize(columnCount) + density * 2;
            }

            //有地理位置信息，加入locationFileNames，并让所在分组的header显示地图图标
            if (!TextUtils.isEmpty(cloudData.get(i).get("positionDescription").toString())) {
                // Every entry needs a positionDescription value, because it is read with toString;
                // an empty value means the file has no location.
                locationFileNames.add(fileName);
                tempDisplayList.get(headIndex).put("hasLocation", true);
            }
        }
        // The temporary lists are handed over, not mutated in place, so the views only see
        // complete lists.
        messageHandler.sendMessage(Message.obtain(messageHandler, messageHandler.timelineWhat, tempDisplayList));
        messageHandler.sendMessage(Message.obtain(messageHandler, messageHandler.headerWhat, tempFileNames));
        contentHeight += 50 * density;

        if (fastScroller != null)
            fastScroller.setScrollHeight(contentHeight);
    }

    /**
     * Adjusts headers in place when the column count crosses the 8-column layout, notifying the
     * adapter of each insert or removal so the change animates. false merges day headers into one
     * header per month. true splits a month back into day headers.
     */
    private void refreshTimeHeaders(boolean needDelete) {
        Calendar tempHeaderCalendar;
        Calendar tempFileCalendar = Calendar.getInstance();
        int index = 0;

        tempHeaderCalendar = null;
        if (!needDelete) {
            //同一月份只保留一个标题
            Iterator<Map> displayIterator = displayList.iterator();
            while (displayIterator.hasNext()) {
                Map displayMap = displayIterator.next();

                if (displayMap.get(ImageGroupAdapter.TYPE_KEY).toString().equals(ImageGroupAdapter.TYPE_TIME)) {
                    if (tempHeaderCalendar == null) {
                        tempHeaderCalendar = Calendar.getInstance();
                        tempHeaderCalendar.setTime((Date) displayMap.get("time"));
                    } else {
                        tempFileCalendar.setTime((Date) displayMap.get("time"));
                        if (tempHeaderCalendar.get(Calendar.YEAR) == tempFileCalendar.get(Calendar.YEAR)
                                && tempHeaderCalendar.get(Calendar.MONTH) == tempFileCalendar.get(Calendar.MONTH)) {
                            displayIterator.remove();
                            adapter.notifyItemRemoved(index);
                            index--;
                        } else {
                            // A header from a new month becomes the reference that later headers
                            // are compared with.
                            tempHeaderCalendar.setTime((Date) displayMap.get("time"));
                        }
                    }
                }
                index++;
            }
        } else {
            int lastHeaderIndex = 0;
            for (int i = 0; i < displayList.size(); i++) {
                Map itemMap = displayList.get(i);

                //新数据第一个Header不动
                if (tempHeaderCalendar == null) {
                    // The first entry must be a header with a "time" value, because it seeds the
                    // reference date and is never split.
                    tempHeaderCalendar = Calendar.getInstance();
                    tempHeaderCalendar.setTime((Date) itemMap.get("time"));
                }

                if (itemMap.get(ImageGroupAdapter.TYPE_KEY).toString().equals(ImageGroupAdapter.TYPE_FILE)) {
                    //同一月份内日期变化时插入日期标题
                    tempFileCalendar.setTime(DateUtils.getMapTime(itemMap, "shoot_time"));

                    // A file is skipped when it falls in a different month (it already sits under
                    // its own month header) or on the reference day. A skipped file still marks
                    // the most recent header as having a location when it has one.
                    if (tempHeaderCalendar.get(Calendar.YEAR) != tempFileCalendar.get(Calendar.YEAR)
                            || tempHeaderCalendar.get(Calendar.MONTH) != tempFileCalendar.get(Calendar.MONTH) || tempHeaderCalendar.get(Calendar.DATE) == tempFileCalendar.get(Calendar.DATE)) {
                        if (!TextUtils.isEmpty(displayList.get(i).get("positionDescription").toString()))
                            displayList.get(lastHeaderIndex).put("hasLocation", true);
                        continue;
                    }
                    // Inserting at i pushes the file to i+1. The next iteration visits that file,
                    // whose date now matches the new header, so it takes the skip path and passes
                    // its location flag to the new header.
                    Map tempMap = new HashMap();
                    tempMap.put(ImageGroupAdapter.TYPE_KEY, ImageGroupAdapter.TYPE_TIME);
                    tempMap.put("time", tempFileCalendar.getTime());
                    tempMap.put("hasLocation", false);
                    displayList.add(i, tempMap);
                    adapter.notifyItemInserted(i);

                    tempHeaderCalendar.setTime(DateUtils.getMapTime(itemMap, "shoot_time"));
                } else {
                    // Every existing header resets the reference date, so splitting restarts at
                    // each month boundary.
                    tempHeaderCalendar.setTime((Date) itemMap.get("time"));
                }
                lastHeaderIndex = i;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (layoutManager == null) return super.dispatchTouchEvent(ev);

        // touchY is recorded for every event because the radius label positions itself from it.
        touchY = (int) ev.getY();
        handleTouchDrag(ev);
        // After both handlers run, events are swallowed while the panel is partly pulled
        // (translation between 0 and the panel height), the touch started in the list area and the
        // list is shown. ACTION_UP still passes through so children see the release.
        handlePinchZoom(ev);

        // 面板拖动过程中拦截触摸事件，抬起事件照常分发
        if (rvRootRl.getTranslationY() < belowLine.getHeight() && rvRootRl.getTranslationY() > 0
                && !touchAboveHeader && !showMapMode && ev.getAction() != MotionEvent.ACTION_UP)
            return true;
        else {
            return super.dispatchTouchEvent(ev);
        }
    }

    private void handlePinchZoom(MotionEvent ev) {
        // Pinch only applies to the list with the panel closed. While it is active, pinching
        // blocks handleTouchDrag and the grid stops scrolling.
        if (showMapMode) return;
        if (rvRootRl.getTranslationY() > 0) return;
        // 检测双指缩放
        if (ev.getPointerCount() > 1) {// 当前有两个手指在屏幕
            pinching = true;
            layoutManager.setScrollEnabled(false);
            int x1 = (int) ev.getX(0);
            int y1 = (int) ev.getY(0);
            int x2 = (int) ev.getX(1);
            int y2 = (int) ev.getY(1);
            // pinchDistance is the straight-line pixel distance between the first two pointers.
            pinchDistance = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2)) == 0 ? 0 : (int) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
            if (pinchStartDistance == -1) { // 第一次检测到双指触摸，记录初始距离
                pinchStartDistance = pinchDistance;
            } else {
                //双指间距变化大于200认为满足放大或缩小条件
                if (pinchDistance - pinchStartDistance > 200 && !zoomChanged) {
                    // Spreading the fingers more than 200 px past the reference lowers the column
                    // count; pinching them together raises it. For example, a start of 300 px and
                    // a current 520 px gives 220 px, which steps 8 to 6. zoomChanged allows only
                    // one step per gesture.
                    setColumnCount(true);
                    pinchStartDistance = pinchDistance;
                } else if (pinchStartDistance - pinchDistance > 200 && !zoomChanged) {
                    setColumnCount(false);
                    pinchStartDistance = pinchDistance;
                }
            }
        }
        // Only the final ACTION_UP ends the gesture, so lifting one of two fingers does not reset
        // the reference distance.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            pinching = false;
            pinchStartDistance = -1;
            zoomChanged = false;
            layoutManager.setScrollEnabled(true);
        }
    }

    /**
     * true means fewer, larger cells (8 to 6 to 3) and false means more (3 to 6 to 8). Already
     * being at the limit returns without changes.
     */
    private void setColumnCount(boolean b) {
        if (layoutManager == null || adapter == null) return;
        if (b) {
            if (columnCount == defaultColumns) return;
            else if (columnCount == mediumColumns) {
                columnCount = defaultColumns;
            } else if (columnCount == largeColumns) {
                columnCount = mediumColumns;
                // Leaving 8 columns splits month headers into day headers. Entering 8 columns
                // below merges them with refreshTimeHeaders(false).
                refreshTimeHeaders(true);
            }
        } else {
            if (columnCount == largeColumns) return;
            else if (columnCount == mediumColumns) {
                columnCount = largeColumns;
                refreshTimeHeaders(false);
            } else if (columnCount == defaultColumns) {
                columnCount = mediumColumns;
            }
        }
        layoutManager.setSpanCount(columnCount);
        adapter.setColumnCount(columnCount);
        // Saved so readPreferences restores the same column count, and with 8 columns the monthly
        // headers, on the next launch.
        AppPrefs.setAlbumSpanCount(this, columnCount);
        zoomChanged = true;
    }

    private void handleTouchDrag(MotionEvent ev) {
        if (showMapMode || pinching) return;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = (int) ev.getY();
                int[] location1 = new int[2];
                rvRootRl.getLocationOnScreen(location1);
                // Records whether the press began above the list's top edge, which
                // dispatchTouchEvent uses to let such touches through during a drag.
                touchAboveHeader = touchDownY < location1[1];
                // With the panel open, any press starts a drag at once, measured from the press
                // point.
                if (panelDown) {
                    dragStartY = ev.getY();
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // The pull only arms while the list is at its top; scrolling away cancels it.
                if (dragStartY == -1 && atListTop) {// 第一次拖动超出阈值才开始拖动，初始化dragStartY
                    if (ev.getY() - touchDownY > dragThreshold) {
                        dragStartY = ev.getY();
                    }
                } else if (!atListTop) {
                    dragStartY = -1;
                }

                if (panelDown) {
                    // With the panel open, it follows the finger at half speed from its full
                    // height. With a 600 px panel, moving 200 px up puts it at 500 px.
                    rvRootRl.setTranslationY(belowLine.getHeight() - (dragStartY - ev.getY()) / 2);
                } else {
                    // 计算从dragStartY开始的垂直位移
                    if (dragStartY != -1 && ev.getY() - dragStartY > 0 && !(touchingScroller)
                            && !adapter.isSelectMode()) {
                        // Closed panel: the list moves down half as far as the finger.
                        // Multi-select mode and scroller-handle drags never pull it.
                        rvRootRl.setTranslationY((ev.getY() - dragStartY) / 2);
                        if (filterVisible) {// 拖动时，如果筛选器展开，则先关闭筛选器
                            closeFilterPanel();
                        }
                    } else {
                        // 未开始拖动时，如果已经被移动了一点，复位
                        if (rvRootRl.getTranslationY() != belowLine.getHeight())
                            rvRootRl.setTranslationY(0);
                    }
                }
                // Hints and icons fade as the panel moves.
                float progress = rvRootRl.getTranslationY();
                updateSlideAlpha(progress);
                break;
            case MotionEvent.ACTION_UP:
                // A release that never started a drag leaves the panel where it is.
                if (dragStartY == -1) break;
                ObjectAnimator animator;
                AnimatorListenerAdapter animatorListener;
                if (!panelDown) {
                    // A list released more than 300 px down slides fully open and loads the
                    // storage numbers. A 700 px finger pull gives a 350 px translation, which
                    // opens it; anything less springs back.
                    if (rvRootRl.getTranslationY() > slideThreshold) {
                        // 使用动画实现下滑效果
                        animator = ObjectAnimator.ofFloat(
                                rvRootRl,
                                "translationY",
                                rvRootRl.getTranslationY(),
                                belowLine.getHeight()
                        );
                        animatorListener = new SlideStartListener(true);
                    } else {
                        // 使用动画实现回弹效果
                        animator = ObjectAnimator.ofFloat(
                                rvRootRl,
                                "translationY",
                                rvRootRl.getTranslationY(),
                                0
                        );
                        animatorListener = new SlideEndListener();
                    }
                } else {
                    // An open panel pushed up more than 300 px from full height slides closed.
                    // Otherwise it snaps back open without reloading the storage numbers.
                    if (belowLine.getHeight() - rvRootRl.getTranslationY() > slideThreshold) {
                        animator = ObjectAnimator.ofFloat(
                                rvRootRl,
                                "translationY",
                                rvRootRl.getTranslationY(),
                                0
                        );
                        animatorListener = new SlideEndListener();
                    } else {
                        // 使用动画实现回弹效果
                        animator = ObjectAnimator.ofFloat(
                                rvRootRl,
                                "translationY",
                                rvRootRl.getTranslationY(),
                                belowLine.getHeight()
                        );
                        animatorListener = new SlideStartListener(false);
                    }
                }
                animator.setDuration(animDuration);
                animator.addUpdateListener(animation -> {
                    onSlideAnimUpdate(animation);
                });
                animator.addListener(animatorListener);
                animator.start();
                dragStartY = -1;
                break;
            default:
                break;
        }

        // The grid ignores taps while displaced; the slide listeners turn taps back on when their
        // animation ends.
        if (rvRootRl.getTranslationY() != 0 && adapter.isClickable())
            adapter.setClickable(false);

    }

    private void onSlideAnimUpdate(ValueAnimator animation) {
        float val = (float) animation.getAnimatedValue();
        updateSlideAlpha(val);
    }


    /**
     * Fades hints and icons according to the panel position. With the panel closed and progress at
     * 150, the pull hint has alpha 0.5. At 450 the release hint shows at 0.5, the search icons are
     * hidden, and the panel icons are at 0.5.
     */
    private void updateSlideAlpha(float progress) {
        if (!panelDown) {
            if (progress >= 0 && progress < slideThreshold) {
                hintTv.setText(R.string.cloud_pull_hint_storage);
                hintTv.setAlpha(1 - progress / slideThreshold);
            } else {
                hintTv.setText(R.string.cloud_release_hint_storage);
                hintTv.setAlpha((progress - slideThreshold) / slideThreshold);
            }

            float searchShowProgress = progress / slideThreshold;
            searchIv.setAlpha(1 - Math.min(1, searchShowProgress));
            showModeIv.setAlpha(1 - Math.min(1, searchShowProgress));

            float searchHideProgress = (progress - slideThreshold) / slideThreshold;
            if (searchHideProgress < 0) searchHideProgress = 0;
            capDetailIv.setAlpha(searchHideProgress);
            helpIv.setAlpha(searchHideProgress);

            // The panel background fades in over the whole pull distance, reaching 1 at full
            // height.
            float storageBgShowProgress = progress / belowLine.getHeight();
            belowLine.setAlpha(storageBgShowProgress);
        } else {
            // delta is how far the open panel has been pushed back up from full height; this
            // branch mirrors the closed one.
            float delta = belowLine.getHeight() - progress;
            if (delta < slideThreshold) {
                hintTv.setText(R.string.cloud_release_hint_storage);
                hintTv.setAlpha(1 - delta / slideThreshold);
            } else {
                hintTv.setText(R.string.cloud_pull_hint_storage);
                hintTv.setAlpha((delta - slideThreshold) / slideThreshold);
            }
            float searchShowProgress = (delta - slideThreshold) / slideThreshold;
            if (searchShowProgress < 0) searchShowProgress = 0;
            searchIv.setAlpha(searchShowProgress);
            showModeIv.setAlpha(searchShowProgress);

            float searchHideProgress = 1 - delta / slideThreshold;
            capDetailIv.setAlpha(searchHideProgress);
            helpIv.setAlpha(searchHideProgress);

            float storageBgShowProgress = 1 - delta / slideThreshold;
            belowLine.setAlpha(storageBgShowProgress);
        }
    }

    private void startLoadingAnim() {
        // Resets rotation and alpha, so a spinner that stopLoadingAnim faded out becomes visible
        // again; each turn takes one second and repeats forever.
        loadAnimIv.setRotation(0f);
        loadAnimIv.setAlpha(1f);

        loadAnimator = ObjectAnimator.ofFloat(loadAnimIv, "rotation", 0, 360);
        loadAnimator.setDuration(1000);
        loadAnimator.setInterpolator(new LinearInterpolator());
        loadAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        loadAnimator.start();
    }

    private void stopLoadingAnim() {
        if (loadAnimator != null) {
            loadAnimator.pause();
            loadAnimator.cancel();
            loadAnimator = null;

            loadAnimIv.clearAnimation();

            // Fades the icon out over 500 ms.
            ObjectAnimator alpha = ObjectAnimator.ofFloat(loadAnimIv, "alpha", 1f, 0f);
            alpha.setDuration(500);
            alpha.start();
        }
    }

    private void showNetworkError() {
        networkErrorLine.setVisibility(View.VISIBLE);
        // Retry hides the error row and refetches with the current filters, without clearing the
        // lists first.
        reconnectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkErrorLine.setVisibility(View.GONE);
                refreshList(false);
            }
        });
    }

    private void showEmptyState(boolean hasFilter) {
        recyclerView.setVisibility(View.GONE);
        emptyLine.setVisibility(View.VISIBLE);
        ImageView emptyIv = (ImageView) findViewById(R.id.empty_iv);
        // hasFilter picks the "nothing matches" image, text and a 155dp top margin, and hides the
        // shoot button. Otherwise it shows the "no files" prompt with a 110dp margin and the shoot
        // button.
        emptyIv.setImageResource(hasFilter ? R.drawable.data_nopic : R.drawable.printedsets_nofiles);
        TextView emptyTv = (TextView) findViewById(R.id.empty_tv);
        emptyTv.setText(hasFilter ? R.string.cloud_empty_no_match : R.string.cloud_empty_no_file);
        TextView emptyTipTv = (TextView) findViewById(R.id.empty_tip_tv);
        emptyTipTv.setText(hasFilter ? R.string.cloud_empty_tip_change_filter : R.string.cloud_empty_tip_go_shoot);
        LinearLayout.LayoutParams emptyParams = (LinearLayout.LayoutParams) emptyIv.getLayoutParams();
        float margin = hasFilter ? 155 : 110;
        emptyParams.topMargin = (int) (density * margin);
        emptyIv.setLayoutParams(emptyParams);
        if (hasFilter) {
            goPhotoTv.setVisibility(View.GONE);
        } else {
            goPhotoTv.setVisibility(View.VISIBLE);
            goPhotoTv.setOnClickListener((view) -> onGoPhotoClick(view));
        }
    }

    private void onGoPhotoClick(View view) {
        Intent intent = new Intent();
        // Sends the "broadcast_to_home_photo" broadcast, then finishes this screen.
        intent.setAction("broadcast_to_home_photo");
        sendBroadcast(intent);
        finish();
    }

    private void showPhotoList() {
        emptyLine.setVisibility(View.GONE);

        // When the map strip is open, only its scroll position and footer are updated; the grid is
        // left alone.
        if (mapListShown) {
            //文件数量减少时，滚动到最前
            if (lastCount > fileNames.size())
                mapRecycleView.scrollToPosition(0);
            //底部加载状态
            if (fileNames.size() < maxCount)
                mapAdapter.setFooterState(1);
            else
                mapAdapter.setFooterState(2);

        } else if (adapter != null) {
            // A grid that already exists only updates its footer, state 4 when there are no
            // entries and 3 otherwise.
            if (displayList.size() == 0)
                adapter.setFooterState(4);
            else
                adapter.setFooterState(3);
        } else {
            // 初始化当前显示列表（默认显示所有数据）

            layoutManager = new MyGridLayoutManager(LCloudActivity.this, columnCount);
            // The first call builds the layout manager, adapter and listeners. Later calls skip
            // this branch.
            recyclerView.setLayoutManager(layoutManager);

            adapter = new ImageGroupAdapter(LCloudActivity.this, displayList, columnCount, timeMode);
            if (displayList.size() == 0)
                adapter.setFooterState(4);
            recyclerView.setAdapter(adapter);

            setupRecyclerView();
        }

        // In map mode the grid is hidden. The map is centred on the photos unless a location
        // filter fixes the centre.
        if (showMapMode) {
            recyclerView.setVisibility(View.GONE);
            loadMoreRl.setVisibility(View.VISIBLE);
            if (!hasLocationFilter)
                centerMapOnPhotos(cloudList);
            showMapMarkers(cloudList);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            showMapPlaceholder();
        }
        // Stored so the next call can tell whether the number of files went down.
        lastCount = fileNames.size();
        countTv.setText("共" + fileNames.size() + "个文件");
    }

    private void showMapPlaceholder() {
        // Hides the map and its controls and collapses the strip, so a later switch to map mode
        // starts with the strip closed.
        mapView.setVisibility(View.INVISIBLE);
        mapRadioGroup.setVisibility(View.GONE);
        radiusRootLine.setVisibility(View.GONE);
        radiusAdjustLine.setVisibility(View.GONE);
        radiusIv.setImageResource(R.mipmap.map_radius_icon);
        setMyLocIv.setVisibility(View.GONE);

        loadMoreRl.setVisibility(View.GONE);
        mapRecycleView.setVisibility(View.GONE);
        loadMoreTv.setText(R.string.cloud_map_list_expand);
        loadMoreIv.setImageResource(R.mipmap.map_list_arrow_up);
        mapListShown = false;
    }

    private void showMapMarkers(List<Map> thumbnailList) {
        mapView.setVisibility(View.VISIBLE);
        mapRadioGroup.setVisibility(View.VISIBLE);

        // Jumps out to zoom 4 and clears markers and the old cluster listener before moving to the
        // computed target.
        mapStatus = new MapStatus.Builder().zoom(4).build();
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));

        baiduMap.clear();
        baiduMap.setOnMapStatusChangeListener(null);

        LatLng cenpt = new LatLng(latitude, longitude);
        if ("gcj02".equals("gcj02")) {
            cenpt = LSearchActivity.toBaiduCoord(latitude, longitude);
        }

        if (hasLocationFilter) {
            // A location filter zooms to fit the radius; otherwise the zoom fits the spread of the
            // photos.
            float zoomTo = calculateMapZoom(mapView, radiusMeters);
            // The zoom is moved 0.1 off the computed level: up at the floor of 4, down everywhere
            // else.
            if (zoomTo == 4.0f) {
                zoomTo += 0.1f;
            } else {
                zoomTo -= 0.1f;
            }
            mapStatus = new MapStatus.Builder().target(cenpt).zoom(zoomTo).build();
        } else {
            float zoomTo = calculateMapZoom(mapView, maxDistance);
            if (zoomTo == 4.0f) {
                zoomTo += 0.1f;
            } else {
                zoomTo -= 0.1f;
            }
            mapStatus = new MapStatus.Builder().target(cenpt).zoom(zoomTo).build();
        }
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
        // Markers are built by showMarkersOnMap on a later turn of the handler, which also
        // dismisses the loading dialog.
        messageHandler.sendMessage(Message.obtain(messageHandler, messageHandler.markersWhat, thumbnailList));
    }

    private void centerMapOnPhotos(List<Map> photos) {
        // An empty list returns early and leaves the previous centre and maxDistance as they were.
        if (photos.size() == 0) return;

        List<LatLng> latLngList = new ArrayList<>();
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).get("positionDescription") == null || TextUtils.isEmpty(photos.get(i).get("positionDescription").toString()))
                continue;

            // Entries with a location must hold latitude and longitude as doubles.
            double lat = (double) photos.get(i).get("latitude");
            double lon = (double) photos.get(i).get("longitude");

            LatLng latLng = new LatLng(lat, lon);
            latLngList.add(latLng);
        }
        LatLng center = GeoUtils.computeCentroid(latLngList);
        latitude = center.latitude;
        longitude = center.longitude;

        maxDistance = 0;
        // With no located photos, the centre falls back to a fixed point and maxDistance to
        // 1,000,000 m, which makes calculateMapZoom return its widest level, 4.
        if (latLngList.size() == 0) {
            latitude = 30.6;
            longitude = 114.3;
            maxDistance = 1000000;//如果没有距离就显示更大范围内的点
        }
        // maxDistance is the distance in meters from the centroid to the farthest photo, truncated
        // to an int.
        for (int i = 0; i < latLngList.size(); i++) {
            double distance = GeoUtils.distanceMeters(latLngList.get(i).latitude, latLngList.get(i).longitude, latitude, longitude);
            if (distance > maxDistance)
                maxDistance = (int) distance;
        }
    }

    /**
     * Converts a distance in meters to a Baidu zoom level by linear interpolation between scale
     * levels. distance 0, or a scale above 1,000,000, returns 4. A scale of 750,000 gives 4.5 and
     * 30,000 gives 8.8.
     */
    public float calculateMapZoom(TextureMapView mapView, int distance) {
        if (distance == 0) return 4;
        // scale is the distance across half the screen, multiplied by twice the width of the map's
        // scale control. On a 1080 px screen with a 100 px scale control, 2,000 m gives scale 740
        // and zoom 14.52.
        int scale = (int) (distance / (MyApplication.screenWidth / 2f) * (mapView.getScaleControlViewWidth() * 2));

        float zoomTo = 4f;
        if (scale <= 1000000) {
            if (scale > 500000) {
                zoomTo = ((1000000 - scale) / 500000f + 4);
            } else if (scale > 200000) {
                zoomTo = ((500000 - scale) / 300000f + 5);
            } else if (scale > 100000) {
                zoomTo = ((200000 - scale) / 100000f + 6);
            } else if (scale > 50000) {
                zoomTo = ((100000 - scale) / 50000f + 7);
            } else if (scale > 25000) {
                zoomTo = ((50000 - scale) / 25000f + 8);
            } else if (scale > 20000) {
                zoomTo = ((25000 - scale) / 5000f + 9);
            } else if (scale > 10000) {
                zoomTo = ((20000 - scale) / 10000f + 10);
            } else if (scale > 5000) {
                zoomTo = ((10000 - scale) / 5000f + 11);
            } else if (scale > 2000) {
                zoomTo = ((5000 - scale) / 3000f + 12);
            } else if (scale > 1000) {
                zoomTo = ((2000 - scale) / 1000f + 13);
            } else if (scale > 500) {
                zoomTo = ((1000 - scale) / 500f + 14);
            } else if (scale > 200) {
                zoomTo = ((500 - scale) / 300f + 15);
            } else if (scale > 100) {
                zoomTo = ((200 - scale) / 100f + 16);
            } else if (scale > 50) {
                zoomTo = ((100 - scale) / 50f + 17);
            } else if (scale > 20) {
                zoomTo = ((50 - scale) / 30f + 18);
            } else if (scale > 10) {
                zoomTo = ((20 - scale) / 10f + 19);
            } else if (scale > 5) {
                zoomTo = ((10 - scale) / 5f + 20);
            } else {
                zoomTo = 21;
            }
        }
        return zoomTo;
    }

    /**
     * 设置 RecyclerView 的滚动监听、列占用数、间距、动画及点击事件等
     */
    private void setupRecyclerView() {
        recyclerView.removeItemDecoration(itemDecoration);

        // -------------------- 设置 SpanSizeLookup --------------------
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 图片项占一列，其余占整行
                if (adapter.getItemViewType(position) == adapter.TYPE_ITEM)
                    return 1;
                else
                    return layoutManager.getSpanCount();
            }
        });

        // -------------------- 设置 Item 间距 --------------------

        // 先清一次，避免重复添加
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.addItemDecoration(itemDecoration);


        // -------------------- 设置 ItemAnimator（添加/删除动画） --------------------
        GroupItemAnimator anim = new GroupItemAnimator();
        anim.setAddDuration(300);       // 添加动画时长 300ms
        anim.setRemoveDuration(300);    // 删除动画时长 300ms
        anim.setChangeDuration(0);      // 变更动画不需要
        recyclerView.setItemAnimator(anim);

        // -------------------- 设置滑动监听器 --------------------
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

                // The file-count label fades in when a drag begins and fades out when scrolling
                // stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    animatorHelper.fadeOut(countTv);
                    countShown = false;
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (!countShown) {
                        animatorHelper.fadeIn(countTv);
                        countShown = true;
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                scrolledDown = dy > 0;
                // The list counts as at its top when it cannot scroll up any further;
                // handleTouchDrag arms the pull only then.
                atListTop = !recyclerView.canScrollVertically(-1);

            }
        });

        // 设置图片点击监听
        adapter.setItemClickListener((view, fileName) -> openPhotoViewer(view, fileName));

        // 设置时间标题的地图定位点击监听
        adapter.setGroupLocClickListener((position) -> {
            // position is the header's position, and its group is shown on the map.
            showSelectedGroup(position);
        });

        // 设置图片长按监听，显示底部操作菜单
        adapter.setItemLongClickListener((itemTag) -> {
            // 显示底部按钮：删除/分享/下载
            bindSelectionButtons(itemTag);
        });
    }

    private void openPhotoViewer(View itemView, String fileName) {
        // position indexes fileNames, which the viewer uses as its file list.
        int position = fileNames.indexOf(fileName);
        int firstVisible = layoutManager.findFirstVisibleItemPosition(); // 当前屏幕上第一个可见 item
        int lastVisible = layoutManager.findLastVisibleItemPosition();  // 当前屏幕上最后一个可见 item
        List<String> viewRectList = new ArrayList<>();
        String firstFileName = "";
        String lastFileName = "";
        int start = firstVisible;
        int end = lastVisible;

        // 确保不会越界
        if (end >= displayList.size()) {
            // The last visible position can reach past displayList; it is clamped to the last
            // entry.
            end = displayList.size() - 1;
        }

        // 记录可见文件项的位置
        for (int i = start; i <= end; i++) {
            // Each visible file cell contributes its on-screen rectangle as JSON, in grid order.
            Map<String, Object> item = displayList.get(i);
            if (item.get(ImageGroupAdapter.TYPE_KEY).equals(ImageGroupAdapter.TYPE_FILE)) {
                lastFileName = displayList.get(i).get("fileName").toString();
                if (TextUtils.isEmpty(firstFileName))
                    firstFileName = lastFileName;
                View child = layoutManager.findViewByPosition(i);
                Rect startRect = LImageShowActivity.getViewRect(child);
                viewRectList.add(new Gson().toJson(startRect));
            }
        }

        // Positions in fileNames of the first and last visible files, telling the viewer which
        // files have a rectangle.
        int startPosition = fileNames.indexOf(firstFileName);
        int endPosition = fileNames.indexOf(lastFileName);


        Intent intent = new Intent(this, LImageShowActivity.class);
        intent.putExtra("ImageShowType", "Album");
        // More than 2000 names are stored through AppPrefs instead of in the Intent extras.
        if (fileNames.size() > 2000) {
            AppPrefs.saveCloudFilePast(LCloudActivity.this, fileNames);
        } else {
            intent.putStringArrayListExtra("dataList", (ArrayList<String>) fileNames);
        }
        intent.putExtra("position", position);
        intent.putStringArrayListExtra("viewRectList", (ArrayList<String>) viewRectList);
        intent.putExtra("startPos", startPosition);
        intent.putExtra("endPos", endPosition);
        intent.putExtra("showPublicEnable", true);
        // Request code 0; onActivityResult applies the publicFlag changes the viewer returns.
        startActivityForResult(intent, 0);
        overridePendingTransition(0, 0);
    }

    private void showSelectedGroup(int position) {
        List<Map> selectedGroup = new ArrayList<>();
        // Collects the located files after the tapped header, stopping at the next header.
        for (int i = position + 1; i < displayList.size(); i++) {
            if (!displayList.get(i).get(ImageGroupAdapter.TYPE_KEY).equals(ImageGroupAdapter.TYPE_TIME)) {
                if (!TextUtils.isEmpty(displayList.get(i).get("positionDescription").toString()))
                    selectedGroup.add(displayList.get(i));
            } else break;
        }

        // The flag is toggled, not set, so the icon switches; the map below is shown either way.
        showMapMode = !showMapMode;
        if (showMapMode) {
            showModeTopIv.setImageResource(R.drawable.homepage_maps_switch);
        } else {
            showModeTopIv.setImageResource(R.drawable.homepage_maps_address);
        }

        recyclerView.setVisibility(View.GONE);
        loadMoreRl.setVisibility(View.VISIBLE);

        if (!hasLocationFilter)
            centerMapOnPhotos(selectedGroup);
        showMapMarkers(selectedGroup);
    }

    private void bindSelectionButtons(String s) {
        LinearLayout bottomMenu = (LinearLayout) findViewById(R.id.local_bottom_menu1);
        bottomMenu.setVisibility(View.VISIBLE);

        // 图片删除按钮
        RelativeLayout deleteBtn = (RelativeLayout) findViewById(R.id.delete_RL);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Ignores taps while an earlier delete is still in its confirm step.
                if (deleting) return;

                deleting = true;
                selectedNames = adapter.getSelectedNames();

                if (selectedNames.size() == 0) {
                    Toast.makeText(LCloudActivity.this, "未选中照片", Toast.LENGTH_SHORT).show();
                    deleting = false;
                    return;
                }

                MessageDialog deleteDialog = new MessageDialog(LCloudActivity.this, R.style.dialog_message_theme, "您确定要删除所选文件吗？", new MessageDialog.OnDialogClickListener() {
                    @SuppressLint("StaticFieldLeak")
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            // The background part sends one delete request per selected name and
                            // keeps each response, in the same order as selectedNames, for
                            // onDeleteResult.
                            SafeAsyncTask<Void, Void, String, LCloudActivity> task = new SafeAsyncTask<Void, Void, String, LCloudActivity>(LCloudActivity.this) {

                                List<String> error = new ArrayList<>();

                                @Override
                                protected String runInBackground(LCloudActivity activity, Void... params) {
                                    for (int i = 0; i < selectedNames.size(); i++) {
                                        String url = ApiUrls.getMainUrl("deletePicture");
                                        String param = "fileName=" + selectedNames.get(i);
                                        String response = HttpHelper.fetchText(url, param);
                                        error.add(response);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostTarget(LCloudActivity activity, String result) {
                                    super.onPostTarget(activity, result);
                                    onDeleteResult(error);
                                }
                            };
                            task.execute();

                            // The flag is cleared as soon as the task starts, not when it
                            // finishes.
                            deleting = false;
                            dialog.dismiss();
                        } else {
                            deleting = false;
                            dialog.dismiss();
                        }

                    }
                }, R.layout.dialog_message_common);
                deleteDialog.show();
            }
        });

        // 图片分享按钮
        RelativeLayout shareBtn = (RelativeLayout) findViewById(R.id.share_RL);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedNames = adapter.getSelectedNames();

                if (selectedNames.size() == 0) {
                    Toast.makeText(LCloudActivity.this, "未选中照片", Toast.LENGTH_SHORT).show();
                    return;
                }

                // More than maxShare selected files are refused before any paths are looked up.
                if (selectedNames.size() > maxShare) {
                    Toast.makeText(LCloudActivity.this, "最多只能分享" + maxShare + "张照片", Toast.LENGTH_SHORT).show();
                    return;
                }

                ArrayList<String> urlList = new ArrayList<>();
                ArrayList<String> pathList = new ArrayList<>();

                for (int i = 0; i < selectedNames.size(); i++) {
                    urlList.add(selectedNames.get(i));
                    // Each shared file gets the path of its cached full-size image when one
                    // exists, and an empty string otherwise.
                    File imageShowCacheFile = AppPrefs.getCacheFile(LCloudActivity.this, "cloudAlbumImageShow");
                    File cacheFile = new File(imageShowCacheFile, "cache_" + CacheKeys.toKey(selectedNames.get(i)));
                    if (cacheFile.exists()) {
                        pathList.add(cacheFile.getPath());
                    } else {
                        pathList.add("");
                    }
                }

                ShareDialog shareDialog = new ShareDialog(LCloudActivity.this, LCloudActivity.this, pathList, urlList, false, true);
                shareDialog.show();

            }
        });

        // 图片下载按钮
        RelativeLayout downloadBtn = (RelativeLayout) findViewById(R.id.download_RL);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (deleting) return;

                deleting = true;
                selectedNames = adapter.getSelectedNames();

                if (selectedNames.size() == 0) {
                    Toast.makeText(LCloudActivity.this, "未选中照片", Toast.LENGTH_SHORT).show();
                    deleting = false;
                    return;
                }

                // startDownload clears the deleting flag that guards this button.
                startDownload();

            }
        });
    }

    private void readPreferences() {
        SharedPreferences prefs = getSharedPreferences("at.obvenor", MODE_PRIVATE);
        userName = prefs.getString("userName", "");

        columnCount = AppPrefs.getAlbumSpanCount(this);
        // A saved 8-column layout also turns on monthly headers, matching what setColumnCount does
        // when entering 8 columns.
        if (columnCount == largeColumns) {
            timeMode = timeModeOn;
        }

        isSelectGroup = getIntent().getBooleanExtra("isSelectGroup", false);

        density = ImageUtils.getDensity(this);
        statusBarHeight = ImageUtils.getStatusBarHeight(this);
        // Converted to pixels; at density 3 with a 72 px status bar, locationOffset is 309 + 72 =
        // 381.
        locationOffset = (int) (density * 103) + statusBarHeight;
        otherFilterOffset = (int) (density * 196) + statusBarHeight;
        filterTop = (int) (statusBarHeight + density * 48.5);

        // 获取屏幕宽高
        screenWidth = ImageUtils.getScreenWidth(this);
        screenHeight = ImageUtils.getScreenHeight(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Viewer result: the keys of changePublicMap are cloudList positions as strings. They line
        // up because fileNames is built in cloudList order.
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            SerializableMap integerHashMap = (SerializableMap) data.getSerializableExtra("changePublicMap");
            Map<String, Object> frmap = integerHashMap.getMap();
            Iterator<String> iterable = frmap.keySet().iterator();
            while (iterable.hasNext()) {
                String key = iterable.next();
                cloudList.get(Integer.valueOf(key)).put("publicFlag", frmap.get(key));
            }
            adapter.notifyDataSetChanged();
        } else if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            longitude = data.getDoubleExtra("longitude", 0);
            latitude = data.getDoubleExtra("latitude", 0);
            locationName = data.getStringExtra("name");

            if (TextUtils.isEmpty(locationName))
                locationName = getString(R.string.location_unnamed);

            locSelectTv.setText(getString(R.string.location_select) + ":" + locationName);
            locationTv.setText(R.string.location_select);
            locCurTv.setText(getString(R.string.cloud_loc_current));

            maxDistance = 0;
            radiusMeters = 200;
            radiusSeekBar.setProgress(0);

            hasLocationFilter = true;
            showMapMode = true;
            showModeTopIv.setImageResource(R.drawable.homepage_maps_switch);

            resetTextColors();
            locSelectTv.setTextColor(getResources().getColor(R.color.cloud_filter_text_selected));

            clearLists();
            refreshList(true);

        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // A successful capacity purchase reloads the storage numbers.
            loadStorageInfo();
        }
    }

    //保存返回本页时带回的Intent
    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        reenterIntent = data;
    }

    /**
     * deleteResult holds one response per entry of selectedNames, in the same order. "OK" means
     * deleted, "networkError" means the request failed, and anything else is a JSON list of the
     * titles that still use the file.
     */
    private void onDeleteResult(List<String> deleteResult) {
        List<String> deletedPicture = new ArrayList<>();
        List deletedFileName = adapter.getSelectedItems();
        List deletedThumbnail = new ArrayList<>();
        int serverErrorCount = 0;
        int dataErrorCount = 0;
        StringBuilder titleBuffer = new StringBuilder();
        for (int i = 0; i < deleteResult.size(); i++) {
            if (deleteResult.get(i).equals("networkError")) {
                dataErrorCount++;
                continue;
            }
            if (!deleteResult.get(i).equals("OK")) {
                serverErrorCount++;
                try {
                    // Server refusals are joined into one message. For responses "OK" then
                    // ["A","B"], the buffer becomes a newline followed by 《A》、《B》. Responses that
                    // cannot be parsed add nothing.
                    List<String> titleList = new Gson().fromJson(deleteResult.get(i), List.class);
                    if (i != 0)
                        titleBuffer.append("\n");
                    for (int j = 0; j < titleList.size(); j++) {
                        if (j != 0) {
                            titleBuffer.append("、");
                        }
                        titleBuffer.append("《");
                        titleBuffer.append(titleList.get(j));
                        titleBuffer.append("》");
                    }
                } catch (Exception e) {
                }
                continue;
            }

            // A successful delete removes the matching selected item, the cached copies, and the
            // public flag in the two local databases.
            deletedThumbnail.add(deletedFileName.get(i));
            deletedPicture.add(selectedNames.get(i));
            deleteCachedFiles(selectedNames.get(i));

            FileCodeDbHelper fileCodeDbHelper = new FileCodeDbHelper(this, "atimespace_codepic", null);
            fileCodeDbHelper.updatePublicFlag(selectedNames.get(i), "N");

            PictureDbHelper pictureDbHelper = new PictureDbHelper(this);
            FileInfoRecord record = new FileInfoRecord(selectedNames.get(i), userName, "", "", "", "");
            record.setPublicFlag("N");
            pictureDbHelper.updatePicture(record);

        }

        // The title dialog takes priority over the network toast, which takes priority over the
        // success toast.
        if (serverErrorCount != 0) {
            LoadingDialog loadingDialog = new LoadingDialog(this, "删除失败", "标题为" + titleBuffer + "的印集中引用过该图片，删除该图片需先从印集中删除引用", new DeleteConfirmListener());
            loadingDialog.show();
        } else if (dataErrorCount != 0) {
            Toast.makeText(this, R.string.network_error_retry, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
        }

        cloudList.removeAll(deletedThumbnail);
        deletedFileName.removeAll(deletedThumbnail);

        // The cache is rewritten so the next launch does not show the removed files.
        AppPrefs.saveCloudFileName(this, cloudList);

        // Rebuilds the headers from the shortened list; deleteWhat then leaves multi-select mode.
        calendar.set(Calendar.DATE, Calendar.getInstance().get(Calendar.DATE) + 1);
        buildTimeline(cloudList);
        messageHandler.sendEmptyMessage(messageHandler.deleteWhat);

        if (cloudList.size() == 0) {
            showEmptyState(false);
        }
    }

    /**
     * Each cached file is named "cache_" plus CacheKeys.toKey of the file name, one in each of
     * three cache folders. The chat image copy uses the raw name.
     */
    private void deleteCachedFiles(String name) {
        File thumbnailCacheFile = AppPrefs.getCacheFile(this, "thumbnails");
        File imageShowCacheFile = AppPrefs.getCacheFile(this, "cloudAlbumImageShow");
        File imageShowBigCacheFile = AppPrefs.getCacheFile(this, "cloudAlbumImageShowBig");
        File thumbnailFile = new File(thumbnailCacheFile, "cache_" + CacheKeys.toKey(name));
        if (thumbnailFile.exists()) {
            thumbnailFile.delete();
        }
        File imageShowFile = new File(imageShowCacheFile, "cache_" + CacheKeys.toKey(name));
        if (imageShowFile.exists()) {
            imageShowFile.delete();
        }
        File imageShowBigFile = new File(imageShowBigCacheFile, "cache_" + CacheKeys.toKey(name));
        if (imageShowBigFile.exists()) {
            imageShowBigFile.delete();
        }
        File imageChatCacheFile = new File("/storage/emulated/0/Android/data/at.obvenor/cache/chatImage" + "/" + name);
        if (imageChatCacheFile.exists()) {
            imageChatCacheFile.delete();
        }
    }


    //筛选器开关
    public void openFilter(View view) {
        // Taps during a running animation are ignored; filterReady comes back in the end callback.
        if (!filterReady) return;
        filterReady = false;

        if (!filterVisible) {
            filterRootLine.setVisibility(View.VISIBLE);

            // The filter bar slides down to 8dp above filterTop, and its end callback sets
            // filterReady again.
            animatorHelper.translateIn(
                    filterRootLine,
                    "translationY",
                    0,
                    filterTop - 8 * density,
                    animDuration,
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            filterReady = true;
                        }
                    }
            );

            searchTv.setVisibility(View.VISIBLE);
            // The search bar grows from the left edge of the cancel button.
            titleSearchLine.setPivotX(MyApplication.screenWidth - 98 * MyApplication.density);//以取消按钮左侧为缩放中心
            animatorHelper.scaleIn(titleSearchLine, "scaleX", 0.0f, 1.0f, animDuration, null);

            backIv.setVisibility(View.GONE);
            cancelFilterTv.setVisibility(View.VISIBLE);
        } else {
            // A second tap closes the bar instead of opening it.
            closeFilterPanel();
            return;
        }
        filterVisible = !filterVisible;
    }

    private void closeFilterPanel() {
        // Whichever sub-panel is showing is slid away using its own offset.
        View childLine = locationLine.getVisibility() == View.VISIBLE ? locationLine : otherFilterCl;
        int childOffset = locationLine.getVisibility() == View.VISIBLE ? locationOffset : otherFilterOffset;

        // With a sub-panel open, the steps run one after another: the mask shrinks, the sub-panel
        // slides up, then the bar slides up. filterReady comes back only after the last step.
        if (maskView.getVisibility() == View.VISIBLE) {
            animatorHelper.scaleOut(maskView, "scaleY", 1.0f, 0.0f, maskDuration, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    maskView.setVisibility(View.GONE);
                    if (childLine.getVisibility() == View.VISIBLE) {
                        animatorHelper.translateOut(childLine, "translationY", childOffset, 0, animDuration, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                resetFilterColors();
                                childLine.setVisibility(View.GONE);
                                if (filterRootLine.getVisibility() == View.VISIBLE) {
                                    animatorHelper.translateOut(
                                            filterRootLine,
                                            "translationY",
                                            filterTop - 8 * density,
                                            0,
                                            animDuration,
                                            new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    super.onAnimationEnd(animation);
                                                    filterRootLine.setVisibility(View.GONE);
                                                    filterReady = true;
                                                }
                                            }
                                    );
                                } else {
                                    filterReady = true;
                                }
                            }
                        });
                    }
                }
            });
        } else {
            if (filterRootLine.getVisibility() == View.VISIBLE) {
                animatorHelper.translateOut(
                        filterRootLine,
                        "translationY",
                        filterTop - 8 * density,
                        0,
                        animDuration,
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                filterRootLine.setVisibility(View.GONE);
                                filterReady = true;
                            }
                        }
                );
            }
        }
        // The top bar and search field go back to their normal state while the panels animate.
        cancelFilterTv.setVisibility(View.GONE);
        backIv.setVisibility(View.VISIBLE);
        animatorHelper.translateOut(titleSearchLine, "translationX", 1f, 0, 200, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                titleSearchLine.setVisibility(View.GONE);
                searchTv.setVisibility(View.GONE);
            }
        });

        // filterVisible is cleared right away, before the animations end.
        filterVisible = false;
    }

    /**
     * Three cases: a second tap closes the location panel and then the mask. Coming from the other
     * panel swaps them at once and keeps the mask. Opening fresh slides the panel in and then
     * fades the mask in.
     */
    public void onClickLocation(View view) {
        if (locationLine.getVisibility() == View.VISIBLE) {
            resetFilterColors();
            animatorHelper.translateOut(locationLine, "translationY", locationOffset, 0, animDuration, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    locationLine.setVisibility(View.GONE);
                    animatorHelper.scaleOut(maskView, "scaleY", 1.0f, 0.0f, animDuration, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            maskView.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } else {
            if (otherFilterCl.getVisibility() == View.VISIBLE) {
                resetFilterColors();
                // A duration of 0 makes the swap between sub-panels instant.
                animatorHelper.translateOut(otherFilterCl, "translationY", otherFilterOffset, 0, 0, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        otherFilterCl.setVisibility(View.GONE);
                    }
                });
                animatorHelper.translateIn(locationLine, "translationY", 0, locationOffset, 0, null);

            } else {
                animatorHelper.translateIn(locationLine, "translationY", 0, locationOffset, animDuration, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animatorHelper.scaleIn(maskView, "scaleY", 0.0f, 1.0f, maskDuration, null);
                    }
                });
            }
            locationTv.setTextColor(getResources().getColor(R.color.cloud_filter_text_selected));
            locationIv.setImageResource(R.mipmap.cloud_location_icon_active);
        }
    }

    /**
     * Same three cases as onClickLocation, with the two panels' roles swapped.
     */
    public void openOtherFilter(View view) {
        if (otherFilterCl.getVisibility() == View.VISIBLE) {
            resetFilterColors();
            animatorHelper.translateOut(otherFilterCl, "translationY", otherFilterOffset, 0, animDuration, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    otherFilterCl.setVisibility(View.GONE);
                    animatorHelper.scaleOut(maskView, "scaleY", 1.0f, 0.0f, animDuration, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            maskView.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } else {
            resetFilterColors();
            if (locationLine.getVisibility() == View.VISIBLE) {
                animatorHelper.translateOut(locationLine, "translationY", locationOffset, 0, 0, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        locationLine.setVisibility(View.GONE);
                    }
                });
                animatorHelper.translateIn(otherFilterCl, "translationY", 0, otherFilterOffset, 0, null);
            } else {
                animatorHelper.translateIn(otherFilterCl, "translationY", 0, otherFilterOffset, animDuration, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animatorHelper.scaleIn(maskView, "scaleY", 0.0f, 1.0f, maskDuration, null);
                    }
                });
            }
            filterTv.setTextColor(getResources().getColor(R.color.cloud_filter_text_selected));
            filterIv.setImageResource(R.mipmap.cloud_filter_icon_active);
        }
    }

    private void resetFilterColors() {
        locationTv.setTextColor(getResources().getColor(R.color.cloud_filter_text_normal));
        locationIv.setImageResource(R.mipmap.cloud_location_icon_normal);
        filterTv.setTextColor(getResources().getColor(R.color.cloud_filter_text_normal));
        filterIv.setImageResource(R.mipmap.cloud_filter_icon_normal);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel clears the keyword and refetches with the other filters kept, closing the
            // filter bar.
            case R.id.cancel_filter_tv:
                searchEditText.setText("");
                keyword = searchEditText.getText().toString();

                clearLists();
                loadingDialog = new LoadingDialog2(this, getString(R.string.loading_please_wait));
                loadingDialog.show();
                refreshList(true);
                break;
            case R.id.cancel_select_tv:
                exitSelectMode();
                break;
            case R.id.cap_detail_iv:
                Intent intent = new Intent(this, LExtendCapDetailsActivity.class);
                startActivity(intent);
                break;
            // Runs the clustering again with the current markers.
            case R.id.change_batch_tv:
                if (clusterManager != null)
                    clusterManager.cluster();
                break;
            // Clearing the search refetches with refreshList(false), so the filter bar stays as it
            // is.
            case R.id.clear_search_iv:
                searchEditText.setText("");
                keyword = searchEditText.getText().toString();

                clearLists();
                loadingDialog = new LoadingDialog2(this, getString(R.string.loading_please_wait));
                loadingDialog.show();
                refreshList(false);
                break;
            case R.id.help_iv:
                startActivity(new Intent(this, UWebActivity.class).putExtra("webCode", 4));
                break;
            case R.id.mask_view:
                closeFilterPanel();
                break;
            case R.id.search_tv:
                // filterReady is set again at the end of the close animation that closeFilterWhat
                // starts once the fetch ends.
                if (!filterReady) return;
                filterReady = false;

                keyword = searchEditText.getText().toString();
                if (adapter != null)
                    adapter.setFooterState(1);

                clearLists();
                loadingDialog = new LoadingDialog2(this, getString(R.string.loading_please_wait));
                loadingDialog.show();
                refreshList(true);

                break;
            default:
                break;
        }
    }

    @Override
    public void onMapLoaded() {//baidumapsdk onMapLoadedListener
        // Once the map has loaded, it animates to the current zoomLevel.
        mapStatus = new MapStatus.Builder().zoom(zoomLevel).build();
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
    }

    public void adjustRadius(View view) {
        ImageView radiusIv = (ImageView) view;
        if (!radiusPanelShown) {
            radiusAdjustLine.setVisibility(View.VISIBLE);
        } else {
            radiusAdjustLine.setVisibility(View.GONE);
        }
        radiusPanelShown = !radiusPanelShown;
    }

    public void resetLocation(View view) {
        // Converts the stored centre from the COMMON coordinate type and animates to it at
        // zoomLevel.
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.COMMON);
        converter.coord(new LatLng(latitude, longitude));
        mapStatus = new MapStatus.Builder().target(new LatLng(converter.convert().latitude, converter.convert().longitude)).zoom(zoomLevel).build();
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
    }

    public void showMapRecycleView(View view) {
        if (!mapListShown) {
            // The bottom padding grows from 38dp to 118dp while the strip is open.
            mapView.setPadding(0, 0, 0, (int) (118 * MyApplication.density));
            mapRecycleView.setVisibility(View.VISIBLE);
            loadMoreIv.setImageResource(R.mipmap.list_arrow_down);
            loadMoreTv.setText(R.string.cloud_map_list_collapse);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mapRecycleView.setLayoutManager(layoutManager);
            // A new adapter is made each time the strip opens, over locationFileNames, which the
            // cluster callbacks reorder in place.
            mapAdapter = new ImageGridAdapter(this, mapRecycleView, locationFileNames, false);
            mapRecycleView.setAdapter(mapAdapter);
            mapAdapter.setItemLongClickListener(position -> {
                showMapItem(position);
            });
        } else {
            mapView.setPadding(0, 0, 0, (int) (38 * MyApplication.density));
            mapRecycleView.setVisibility(View.GONE);
            loadMoreTv.setText(R.string.cloud_map_list_expand);
            loadMoreIv.setImageResource(R.mipmap.map_list_arrow_up);
        }
        mapListShown = !mapListShown;
    }

    private void showMapItem(int position) {
        String fileName = locationFileNames.get(position);
        // Long-pressing a strip item animates its marker on the map, provided the file is still in
        // cloudList.
        for (int j = 0; j < cloudList.size(); j++) {
            if (fileName.equals(cloudList.get(j).get("fileName").toString())) {
                clusterManager.showItemAnimation(fileName, baiduMap);
                break;
            }
        }
    }


    //切换地图/列表显示模式
    public void changeShowMode(View view) {
        // Map mode cannot be entered with no files, but leaving it is always allowed.
        if (!showMapMode && cloudList.size() == 0) return;
        showMapMode = !showMapMode;


        if (showMapMode) {
            showModeTopIv.setImageResource(R.drawable.homepage_maps_switch);
        } else {
            showModeTopIv.setImageResource(R.drawable.photoalbum_icon_maps);
        }

        // The filter bar is closed before the view is rebuilt for the new mode.
        closeFilterPanel();

        showPhotoList();

    }

    public void setMapMode(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        switch (view.getId()) {
            // The two radio buttons switch between the normal and satellite map types.
            case R.id.normal:
                if (checked)
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

                break;
            case R.id.statellite:
                if (checked)
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);

                break;
        }

    }

    //退出多选模式
    public void exitSelectMode() {
        // Nothing happens before the adapter exists.
        if (adapter != null) {
            adapter.setSelectMode(false);
            LinearLayout bottomMenu1 = (LinearLayout) findViewById(R.id.local_bottom_menu1);
            bottomMenu1.setVisibility(View.GONE);
        }
    }

    private void startDownload() {
        // Downloads share the deleting guard, which is cleared here once the dialog opens.
        deleting = false;
        UploadDialog downloadDialog = new UploadDialog(this, null, selectedNames);
        // Closing the download dialog leaves multi-select mode.
        downloadDialog.setOnDismissListener((dialog) -> {
            onDialogDismiss(dialog);
        });
        downloadDialog.show();
    }

    private void onDialogDismiss(DialogInterface dialog) {
        exitSelectMode();
    }

    /**
     * 定位回调监听
     */
    public class LocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null)
                return;

            // Fixes without a city name are skipped, so the first fix used is a resolved one.
            if (TextUtils.isEmpty(location.getCity())) {
                return;
            }
            // The first accepted fix becomes the location filter, switches to map mode and
            // refetches.
            if (!locating) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                locationName = location.getLocationDescribe();//当前定位点
                hasLocationFilter = true;
                showMapMode = true;
                showModeTopIv.setImageResource(R.drawable.homepage_maps_switch);

                locCurTv.setTextColor(getResources().getColor(R.color.cloud_filter_text_selected));
                locCurTv.setText(getString(R.string.cloud_loc_current) + ":" + locationName);
                locationTv.setText(R.string.cloud_loc_current);

                clearLists();
                refreshList(true);

                locating = true;
            } else {
                // The next callback after that stops the service, so a button press yields one
                // used fix.
                locationService.unregisterListener(locationListener); //注销掉监听
                locationService.stop(); //停止定位服务
                locating = false;
            }

        }
    }

    private void showMarkersOnMap(List<Map> cloudList) {
        LatLng cenpt = new LatLng(latitude, longitude);

        if ("gcj02".equals("gcj02")) {
            cenpt = LSearchActivity.toBaiduCoord(latitude, longitude);
        }

        // Without a location filter, the my-location layer is off; the recentre button shows only
        // in map mode.
        if (!hasLocationFilter) {
            if (showMapMode) setMyLocIv.setVisibility(View.VISIBLE);
            else
                setMyLocIv.setVisibility(View.GONE);
            radiusRootLine.setVisibility(View.GONE);
            baiduMap.setMyLocationEnabled(false);
        } else {
            // With a location filter, the my-location layer is drawn at the centre, with accuracy
            // set to the filter radius.
            radiusRootLine.setVisibility(View.VISIBLE);
            setMyLocIv.setVisibility(View.VISIBLE);
            baiduMap.setMyLocationEnabled(true);
            // 构造定位数据
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(radiusMeters)
                    // 此处设置方向信息，顺时针0-360
                    .direction(0).latitude(cenpt.latitude)
                    .longitude(cenpt.longitude).build();
            // 设置定位数据
            baiduMap.setMyLocationData(locData);
        }

        // The zoom fits the photo spread when it is known and the filter radius otherwise.
        if (maxDistance != 0)
            zoomLevel = calculateMapZoom(mapView, maxDistance);
        else
            zoomLevel = calculateMapZoom(mapView, radiusMeters);

        mapStatus = new MapStatus.Builder().target(cenpt).zoom(zoomLevel).build();
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));

        // A new cluster manager is made on every call. Its change callback refills
        // locationFileNames.
        clusterManager = new ClusterManager<>(this, baiduMap, (showHint, items) -> onClusterChanged(showHint, items));

        List<ClusterMarkerItem> items = new ArrayList<ClusterMarkerItem>();
        // Each photo's coordinates are converted from the COMMON coordinate type before a marker
        // is made.
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.COMMON);//坐标转换
        for (int i = 0; i < cloudList.size(); i++) {
            // Files without a position description get no marker.
            if (TextUtils.isEmpty(cloudList.get(i).get("positionDescription").toString()))
                continue;

            double lat = (double) cloudList.get(i).get("latitude");
            double lon = (double) cloudList.get(i).get("longitude");

            converter.coord(new LatLng(lat, lon));
            ClusterMarkerItem item = new ClusterMarkerItem(this, converter.convert(), cloudList.get(i).get("fileName").toString(), "");
            items.add(item);
        }
        // 添加到clusterManager中
        clusterManager.addItems(items);
        // Each cluster callback filters the full item list from this call down to the markers
        // inside the visible bounds.
        clusterManager.setOnClusterCallback(() -> refreshVisibleMarkers(items));

        //绑定地图状态变化与marker点击事件
        baiduMap.setOnMapStatusChangeListener(clusterManager);
        baiduMap.setOnMarkerClickListener(clusterManager);

        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<ClusterMarkerItem>() {
            @Override
            public boolean onClusterClick(Cluster<ClusterMarkerItem> cluster) {
                // 处理聚合点点击事件
                Toast.makeText(LCloudActivity.this, "有" + cluster.getSize() + "个文件", Toast.LENGTH_SHORT).show();
                // Moves the clicked cluster's files to the front of locationFileNames and keeps
                // the rest after them. For example, [a,b,c,d] with cluster c,a becomes [c,a,b,d].
                // The strip is then opened or refreshed.
                List<String> temp = new ArrayList<>();
                for (ClusterMarkerItem item : cluster.getItems()) {
                    String fileName = item.thumbnailUrl;
                    temp.add(fileName);
                }
                List<String> other = new ArrayList<>();
                locationFileNames.removeAll(temp);
                other.addAll(locationFileNames);
                locationFileNames.clear();
                locationFileNames.addAll(temp);
                locationFileNames.addAll(other);

                if (mapRecycleView.getVisibility() == View.GONE) {
                    // Clicks the row that holds the expand control to open the strip.
                    loadMoreRl.performClick();//自动打开列表
                } else {
                    if (mapAdapter != null)
                        mapAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });

        clusterManager.setOnClusterItemClickListener(item -> onClusterItemClick(item));
    }

    private void onClusterChanged(boolean showHint, Collection items) {
        // The change-batch button appears only when the cluster manager asks for the hint.
        if (showHint)
            changeBatchTv.setVisibility(View.VISIBLE);
        else
            changeBatchTv.setVisibility(View.GONE);

        // 排序
        locationFileNames.clear();
        for (Object item : items) {
            locationFileNames.add(((ClusterMarkerItem) item).thumbnailUrl);
        }
        Collections.sort(locationFileNames, new ImageUtils.FileTimeComparator()); // 比较器排序
        if (mapAdapter != null) {
            mapAdapter.notifyDataSetChanged();
        }
    }

    private void refreshVisibleMarkers(List<ClusterMarkerItem> items) {
        // Only markers inside the current visible bounds are kept.
        LatLngBounds bounds = baiduMap.getMapStatus().bound;
        List<ClusterMarkerItem> temp = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (bounds.contains(items.get(i).getPosition()))
                temp.add(items.get(i));
        }
        clusterManager.clearItems();
        clusterManager.addItems(temp);
    }

    private boolean onClusterItemClick(ClusterMarkerItem item) {
        // Uses startActivity rather than startActivityForResult, so public-flag changes made in
        // the viewer do not come back here.
        Intent intent = new Intent(this, LImageShowActivity.class);
        intent.putExtra("ImageShowType", "Album");
        if (locationFileNames.size() > 2000) {
            AppPrefs.saveCloudFilePast(LCloudActivity.this, locationFileNames);
        } else {
            intent.putStringArrayListExtra("dataList", (ArrayList<String>) locationFileNames);
        }
        // Uses 0 for both range positions, so no start rectangles are passed.
        intent.putExtra("position", locationFileNames.indexOf(item.thumbnailUrl));
        intent.putExtra("startPos", 0);
        intent.putExtra("endPos", 0);
        intent.putExtra("showPublicEnable", true);
        startActivity(intent);
        overridePendingTransition(0, 0);
        return false;
    }

    /**
     * 监听器类：处理日期/时间选择器的选择事件
     */
    class FilterChangeListener implements DateTimePicker.OnDateSetListener {
        @Override
        public void onDateSelected(String dateTime, int pickerType) {
            // pickerType 0 is the start picker; any other value is the end picker.
            if (pickerType == 0) {
                startDate = dateTime;
                startTimeTv.setText(startDate);
            } else {
                endDate = dateTime;
                endTimeTv.setText(endDate);
            }

        }
    }

    class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // The clear icon appears once text is entered; this watcher never hides it.
            if (text.length() != 0)
                clearSearchIv.setVisibility(View.VISIBLE);
        }
    }

    class SearchEditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            // Keyboard action id 3 is routed to the same handler as the search button.
            if (i == 3) {
                // 执行搜索操作
                onClick(findViewById(R.id.search_tv));
                return true;
            }
            return false;
        }
    }

    class SlideStartListener extends AnimatorListenerAdapter {
        /**
         * false is used when an open panel springs back, so the storage numbers are not fetched
         * again.
         */
        boolean loadStorage = true;

        SlideStartListener(boolean loadStorage) {
            this.loadStorage = loadStorage;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // The final state of a completed slide-down: list icons hidden and unclickable, panel
            // icons shown and clickable, and taps on the grid enabled again.
            searchIv.setAlpha(0.0f);
            searchIv.setClickable(false);
            showModeIv.setAlpha(0.0f);
            showModeIv.setClickable(false);
            hintTv.setAlpha(1.0f);
            capDetailIv.setAlpha(1.0f);
            capDetailIv.setClickable(true);
            helpIv.setAlpha(1.0f);
            helpIv.setClickable(true);
            if (loadStorage)
                loadStorageInfo();
            panelDown = true;
            adapter.setClickable(true);
        }
    }

    class SlideEndListener extends AnimatorListenerAdapter {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // The final state of a completed slide-up, which restores the list icons and hides the
            // panel ones.
            searchIv.setAlpha(1.0f);
            searchIv.setClickable(true);
            showModeIv.setAlpha(1.0f);
            showModeIv.setClickable(true);
            hintTv.setAlpha(1.0f);
            capDetailIv.setAlpha(0.0f);
            capDetailIv.setClickable(false);
            helpIv.setAlpha(0.0f);
            helpIv.setClickable(false);
            panelDown = false;
            adapter.setClickable(true);
        }
    }

    class DeleteConfirmListener implements LoadingDialog.OnConfirmListener {
        @Override
        public void onClick(Dialog dialog, boolean which) {
            dialog.dismiss();
        }
    }

    private void loadStorageInfo() {
        // Queued on the same executor as list fetches, so it starts after any fetch already
        // waiting.
        executor.execute(() -> {
            fetchStorageInfo();
        });
    }

    private void fetchStorageInfo() {
        String apiUrl = ApiUrls.getFallbackUrl("loganalysis/getMyStorageInfo");

        com.loopj.android.http.RequestParams client = new com.loopj.android.http.RequestParams();
        client.put("userName", userName);

        AuthHttpClient jsonClient = new AuthHttpClient();
        jsonClient.get(apiUrl, client, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                messageHandler.sendMessage(Message.obtain(messageHandler, messageHandler.storageWhat, new String(responseBody)));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // Message code 0 is errorWhat, which shows the retry toast.
                messageHandler.sendEmptyMessage(0);
            }
        });
    }

    private void showStorageStats(String response) {
        List<Map> temp = JsonParser.parseList(response, new Gson());
        // Only the first element of the response is read; an empty response leaves the panel
        // unchanged.
        if (temp.size() == 0) return;
        int maxPicture = MapUtil.getInt(temp.get(0), "maxPictureTotal", 0);
        int maxVideo = MapUtil.getInt(temp.get(0), "maxVideoTotal", 0);
        int maxAudio = MapUtil.getInt(temp.get(0), "maxRecordTotal", 0);
        picProgress.setMax(maxPicture);
        videoProgress.setMax(maxVideo);
        recordProgress.setMax(maxAudio);
        picCountTv.setText("0/" + maxPicture + getString(R.string.unit_count_pictures));
        videoCountTv.setText("0/" + maxVideo + getString(R.string.unit_count_items));
        recordCountTv.setText("0/" + maxAudio + getString(R.string.unit_count_items));

        int pictureCount = MapUtil.getInt(temp.get(0), "pictureCount", 0);
        int videoCount = MapUtil.getInt(temp.get(0), "videoCount", 0);
        int audioCount = MapUtil.getInt(temp.get(0), "recordCount", 0);

        // The counts rise from 0 over 300 ms with a decelerating curve.
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(300);
        anim.addUpdateListener(animation -> {
            updateStatsProgress(pictureCount, videoCount, audioCount, maxPicture, maxVideo, maxAudio, animation);
        });
        anim.start();
    }

    private void updateStatsProgress(int pictureCount, int videoCount, int audioCount, int maxPicture, int maxVideo, int maxAudio, ValueAnimator animation) {
        // Each frame scales the counts by the animation fraction. 120 pictures at fraction 0.5
        // show 60, truncated to an int.
        int picVal = (int) (pictureCount * (float) animation.getAnimatedValue());
        int videoVal = (int) (videoCount * (float) animation.getAnimatedValue());
        int audioVal = (int) (audioCount * (float) animation.getAnimatedValue());

        picProgress.setProgress(picVal);
        videoProgress.setProgress(videoVal);
        recordProgress.setProgress(audioVal);

        picCountTv.setText(picVal + "/" + maxPicture + getString(R.string.unit_count_pictures));
        videoCountTv.setText(videoVal + "/" + maxVideo + getString(R.string.unit_count_items));
        recordCountTv.setText(audioVal + "/" + maxAudio + getString(R.string.unit_count_items));
    }

    private void resetTypeColors() {
        // Clears all four type buttons, so the one the caller marks is the only highlighted one.
        allFileTv.setTextColor(getResources().getColor(R.color.cloud_filter_text_normal));
        allFileTv.setBackgroundResource(R.drawable.l_bg_edittext_normal);

        videoTv.setTextColor(getResources().getColor(R.color.cloud_filter_text_normal));
        videoTv.setBackgroundResource(R.drawable.l_bg_edittext_normal);

        pictureTv.setTextColor(getResources().getColor(R.color.cloud_filter_text_normal));
        pictureTv.setBackgroundResource(R.drawable.l_bg_edittext_normal);

        audioTv.setTextColor(getResources().getColor(R.color.cloud_filter_text_normal));
        audioTv.setBackgroundResource(R.drawable.l_bg_edittext_normal);
    }

    /**
     * Static, holding only a weak reference, so queued messages do not keep a destroyed activity
     * alive. It is created in onCreate, so its messages run on the main thread.
     */
    static class MessageHandler extends Handler {
        final int errorWhat = 0;
        final int dialogWhat = 1;
        final int buildWhat = 2;
        final int networkErrorWhat = 3;
        final int markersWhat = 4;
        final int refreshWhat = 5;
        final int emptyWhat = 6;
        final int closeFilterWhat = 7;
        final int stopLoadingWhat = 8;
        final int timelineWhat = 9;
        final int headerWhat = 10;
        final int emptyTipWhat = 11;
        final int deleteWhat = 12;
        final int storageWhat = 13;

        private WeakReference<LCloudActivity> activityRef;

        MessageHandler(LCloudActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        private void clearActivity() {
            activityRef.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LCloudActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                case errorWhat:
                    ToastUtil.showToast(activity, R.string.network_error_retry, Toast.LENGTH_SHORT);
                    break;

                case dialogWhat:
                    // obj must be a CountProgressDialog; the message moves it forward one step.
                    CountProgressDialog dialog = (CountProgressDialog) msg.obj;
                    dialog.advance();
                    break;

                case buildWhat:
                    // Sent after timelineWhat and headerWhat, so the lists are already swapped
                    // when showPhotoList runs.
                    activity.showPhotoList();
                    break;

                case networkErrorWhat:
                    activity.showNetworkError();
                    break;

                case markersWhat:
                    // The loading dialog is dismissed here as well, because map markers are the
                    // last step of a filtered fetch in map mode.
                    if (activity.loadingDialog != null)
                        activity.loadingDialog.dismiss();
                    activity.showMarkersOnMap((List<Map>) msg.obj);
                    break;

                case refreshWhat:
                    if (activity.mapListShown) {
                        if (activity.mapAdapter != null)
                            activity.mapAdapter.setFooterState(1);
                    } else {
                        // Before the grid exists, this message builds the timeline from cloudList
                        // and shows it.
                        if (activity.adapter != null)
                            activity.adapter.setFooterState(3);
                        else {
                            activity.buildTimeline(activity.cloudList);
                            activity.showPhotoList();
                        }
                    }
                    break;

                case emptyWhat:
                    activity.showEmptyState(false);
                    break;

                case closeFilterWhat:
                    activity.closeFilterPanel();
                    break;

                case stopLoadingWhat:
                    activity.stopLoadingAnim();
                    break;

                case timelineWhat:
                    // Refills the existing displayList rather than replacing it, because the
                    // adapter and the item decoration read it by position.
                    activity.displayList.clear();
                    activity.displayList.addAll((List<Map>) msg.obj);
                    break;

                case headerWhat:
                    // Refills fileNames and updates the file count; the viewer and the
                    // delete-result indexes depend on fileNames.
                    activity.fileNames.clear();
                    activity.fileNames.addAll((List<String>) msg.obj);
                    activity.countTv.setText("共" + activity.fileNames.size() + "个文件");
                    break;

                case emptyTipWhat:
                    activity.showEmptyState(true);
                    break;

                case deleteWhat:
                    activity.exitSelectMode();
                    break;

                case storageWhat:
                    activity.showStorageStats((String) msg.obj);
                    break;

                default:
                    break;
            }
        }
    }
}
