/*
 * Runs the picture search screen: a keyword box with server suggestions, saved history and
 * hot-keyword tags, and filter panels for location, time range and file type. Results show either
 * as a zoomable grid or as clustered markers on a map, where the user can also drag in a new
 * search centre. Every search goes startSearch → resetSearchResults → searchKeyword →
 * requestSearchPage, so the paging cursor (lastId, sortValue) starts empty and the searchCount
 * generation moves on. HTTP replies post messages to MessageHandler, which applies them to the
 * views on the main thread. The grid appends pages on scroll; map mode swaps whole pages and steps
 * back and forth through the cursors kept in lastIdCache.
 */
package at.obvenor.Limagegroup;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.DateTimePicker;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.LMyViewClass.ZoomRecyclerView;
import at.obvenor.LMyViewClass.taglayout.ExtendTagLayout;
import at.obvenor.LMyViewClass.taglayout.HistoryLayout;
import at.obvenor.Limagegroup.adapter.ImageGridAdapter;
import at.obvenor.Limagegroup.adapter.ImageGroupAdapter;
import at.obvenor.Limagegroup.adapter.TimeSeparatorInserter;
import at.obvenor.Limagegroup.cloud.GroupItemAnimator;
import at.obvenor.Limagegroup.LImageShowActivity;
import static at.obvenor.Limagegroup.cloud.ImageGroupAdapter.TYPE_FILE;
import static at.obvenor.Limagegroup.cloud.ImageGroupAdapter.TYPE_KEY;
import static at.obvenor.Limagegroup.cloud.ImageGroupAdapter.TYPE_TIME;
import at.obvenor.Limagegroup.cloud.MyGridLayoutManager;
import at.obvenor.Limagegroup.map.LSelectLocationActivity;
import at.obvenor.Limagegroup.map.geo.ClusterMarkerItem;
import at.obvenor.Limagegroup.map.geo.GeoUtils;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.Ufrend.UiTool;
import at.obvenor.adapter.ImageListAdapter;
import at.obvenor.json.JsonParser;
import at.obvenor.json.MapUtil;
import at.obvenor.http.AuthHttpClient;
import at.obvenor.location.LocationService;
import at.obvenor.util.ImageUtils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.animation.Animation;
import com.baidu.mapapi.animation.Transformation;
import com.baidu.mapapi.clusterutil.clustering.Cluster;
import com.baidu.mapapi.clusterutil.clustering.ClusterManager;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.google.android.exoplayer2.util.Log;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

public class LSearchActivity extends UBaseActivity implements View.OnClickListener, BaiduMap.OnMapLoadedCallback {
    /**
     * Pinch zoom on this list calls changeViewMode, which steps viewMode between 0, 1 and 2 and
     * changes how many items share a row.
     */
    private ZoomRecyclerView resultRecyclerView;
    private LoadingDialog2 loadingDialog;
    private ImageListAdapter resultAdapter;//搜索结果的适配器
    /**
     * Created together with resultAdapter on the first result in updateResultView; it is null
     * before that, and the span lookup, the item click and changeViewMode all depend on it.
     */
    private MyGridLayoutManager gridLayoutManager;
    /**
     * Reports whether its tags wrap past one line; setHotIconMargin uses that to move the hot
     * icon.
     */
    private ExtendTagLayout extendTagLayout;
    private HistoryLayout historyLayout;
    private HistoryLayout hotHistoryLayout;
    private ImageView clearTimeView;
    private TextView allFileTv, videoTv, pictureTv;//类型选择框：全部，视频，照片
    private TextView resetFilterTv, sureFilterTv;//重置，确定按钮
    private ImageView setMyLocView;
    private MapView mapView;
    private BaiduMap baiduMap;
    private RadioGroup mapTypeGroup;
    /**
     * Rebuilt on every updateMapMarkers call and wired in as the map's status-change and
     * marker-click listener. It is null until markers have been drawn once, yet the map list's
     * long-press handler calls it.
     */
    private ClusterManager<ClusterMarkerItem> clusterManager;
    private RelativeLayout loadMoreLayout;
    /**
     * Horizontal strip of located results under the map. showMapRecycleView gives it a new layout
     * manager and adapter every time it is opened.
     */
    private RecyclerView mapRecycleView;
    /**
     * Adapter over mapFns, created in showMapRecycleView. Changes to mapFns reach the screen only
     * through notifyDataSetChanged on it, and onDestroy releases it.
     */
    private ImageGridAdapter mapAdapter;
    private ImageView loadMoreIv;
    private TextView loadMoreTv;
    private TextView lastPageTv, nextPageTv;
    /**
     * Button that starts choosing a new search centre. resetLocCenter slides it to the map centre
     * and sureResetLoc slides it back.
     */
    private ImageView resetLocCenterIv;
    /**
     * Serves three uses: the hint with icons when a radius search finds nothing, the "determine"
     * label while the pick marker is being placed, and the "search" confirm button once the marker
     * has settled.
     */
    private TextView sureResetLocTv;
    /**
     * History and hot-keyword panel, shown when there are no results and hidden as soon as results
     * or a history pick arrive.
     */
    private CoordinatorLayout hisCoordinatorLayout;
    /**
     * Dim layer behind the open filter panel. It is animated in and out by setMaskVisible and
     * setMaskGone, and tapping it closes every panel.
     */
    private TextView maskTv;
    private TextView allTv;
    private ImageView allIv;
    private TextView locationTv;
    private ImageView locationIv;
    private TextView filterTv;
    private ImageView filterIv;
    private LinearLayout allLine, locationLine;
    private ConstraintLayout filterLayout;
    private ImageView showModeIv;
    private TextView allAllTv, allNewTv, allHotTv;
    private TextView locDefaultTv, locCurTv, locSelectTv;
    private LinearLayout radiusRootLine, radiusAdjustLine;
    private SeekBar radiusSeekBar;
    private TextView radiusTv, radiusTv2;
    private ImageView radiusIv;
    private TextView startTimeTv, endTimeTv;//筛选向导页起始时间，结束时间输入框
    /**
     * Set after adjustCenterMarkerMargin has placed sureResetLocTv once; later calls keep that
     * first margin.
     */
    private boolean centerMarkerIsaDJusted;
    private RelativeLayout centerMarkLayout;
    private View centerWhiteView;
    private RecyclerView lastPublicRecycler;
    DateTimePicker timePicker;
    /**
     * Single worker that only starts the HTTP calls for suggestions, hot keywords and the public
     * strip. Their replies come back through handler.
     */
    ExecutorService executor;
    /**
     * Main-thread message target for every network reply and for the delayed marker bounce. It
     * holds the activity only weakly.
     */
    MessageHandler handler;
    /**
     * Taken from the application object in startLocation, so it stays null until the user first
     * asks for the current position. Every stop path checks it for null.
     */
    LocationService locationService;
    MapStatus mapStatus;//地图缩放，移动状态对象
    private EditText searchEditText;
    private LinearLayout suggestionLayout;
    private ImageView clearSearchIv;
    private TextView searchTv;
    /**
     * Values of viewMode. In mode 0 each file item fills a whole row of the 3-column grid, in mode
     * 1 three items share a row, and mode 2 is mode 1 with date separator rows added by
     * gridHelper.
     */
    private final int modeAll = 0, modeNearby = 1;
    private String userName = "";
    private final int maxKeywordLength = 15;//最大搜索字数
    /**
     * Starts at 1. Pinch zoom moves it up to 2 or down to 0, one step per gesture.
     */
    private int viewMode = modeNearby;
    /**
     * Builds the date separator rows that mode 2 inserts into displayList.
     */
    private TimeSeparatorInserter gridHelper = new TimeSeparatorInserter();
    /**
     * The search centre, with 0,0 while isPosition is false. It is converted with
     * CoordinateConverter from CoordType.COMMON every time it is drawn on the map.
     */
    private double longitude = 0;
    private double latitude = 0;
    private String locationName = "";
    private boolean isPosition = false;//是否有定位筛选
    private int radiusMeters = 200;//首次选择具体位置时的默认半径
    /**
     * Zoom last computed in updateMapMarkers. onMapLoaded, resetLocation and resetLocCenter reuse
     * it; 18 applies until markers have been drawn.
     */
    private float zoomLevel = 18;
    /**
     * Map view instead of grid. In map mode requests add hasLocation=true and each page replaces
     * the previous one rather than being appended.
     */
    private boolean isMap = false;
    private final boolean mapModeAllowed = true;
    private List<Map> resultList = new ArrayList<>();//搜索结果列表
    /**
     * What the grid adapter shows: the same items as resultList, plus separator rows in mode 2. It
     * is cleared in place because the adapter keeps this same list object.
     */
    private List<Map> displayList = new ArrayList<>();
    /**
     * File names of all results in result order, handed to the image viewer with positions taken
     * from indexOf.
     */
    private List<String> fns = new ArrayList<>();
    /**
     * File names of results that have a non-empty positionDescription, shown in the map list.
     * Cluster clicks and map moves reorder it, and resetLocCenter empties it.
     */
    private List<String> mapFns = new ArrayList<>();
    /**
     * resultList size at the previous msgResults. In map mode, a size that did not grow means the
     * page was replaced, so the map list scrolls back to its start.
     */
    private int lastCount = 0;
    private List<Map> lastIdCache = new ArrayList<>();//缓存上次搜索到的lastId
    /**
     * Id of the last item of the newest page, sent with sortValue to fetch the next page. Empty
     * means the next request fetches the first page.
     */
    private String lastId = "";
    private String sortValue = "";
    private boolean LoadAllow = false;//是否允许滚动加载更多图片
    /**
     * Empty means unset. requestSearchPage sends both values as soon as either one is set.
     */
    String startTime = "", endTime = "";
    private int fileType = -1;  // -1不指定，1=图片，2=视频
    public BDAbstractLocationListener locationListener = new LocationListener();
    private boolean isMapListShow = false;//地图模式下方列表是否显示
    private boolean isSearching = false;//防止重复搜索
    private int searchCount = 0;//每次重置结果加一，之前请求的结果作废
    private boolean touchSearch = true;//为false时输入框变化不请求联想词
    /**
     * Keyword passed in by the caller. applyHotKeywords puts it first in the hot list and removes
     * its duplicates.
     */
    private String hotSearch = "";
    /**
     * Raw hot-keyword reply, handed back to the caller by onBackPressed once it has loaded.
     */
    private String hotSearchJson = "";
    /**
     * Built once, lazily, in buildBounceAnimator. It loops because its end listener starts it
     * again.
     */
    private AnimatorSet bounceAnimator = null;
    /**
     * Length in ms of the hold phases in the bounce loop.
     */
    private int ani2 = 1000;
    /**
     * Descriptors in this list are recycled in onDestroy.
     */
    private ArrayList<BitmapDescriptor> bitmapList = new ArrayList<>();
    private BitmapDescriptor centerMarkerIcon = null, bounceMarkerIcon = null, settledMarkerIcon = null;
    private BitmapDescriptor userLocationIcon = null, confirmedMarkerIcon = null;
    private float density = 0;
    private List<Map<String, Object>> dataList = new ArrayList<>();
    private List<String> dataList_Names = new ArrayList<>();
    /**
     * True between onPause and onResume. Marker taps are ignored then so no viewer opens while the
     * screen is in the background.
     */
    private boolean isBackground = false;
    private String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Latest touch y, recorded in dispatchTouchEvent before any view handles the event, so the
     * radius bubble can follow the finger.
     */
    private int y = 0;
    private Calendar cale1 = Calendar.getInstance();
    private Calendar cale2 = Calendar.getInstance();
    /**
     * gridItemDecoration is used in modes 1 and 2, and mapItemDecoration in mode 0 of the result
     * grid.
     */
    private RecyclerView.ItemDecoration gridItemDecoration, mapItemDecoration;
    /**
     * Distance in metres from the computed map centre to the farthest located result. 0 means not
     * computed, and the zoom then follows radiusMeters.
     */
    private int maxDistance = 0;
    private boolean radiusIsVisible = false;//半径选择栏是否显示
    private boolean loadExpandFinish = false;
    /**
     * Screen point of the map centre when the pick marker was placed. sureResetLoc turns it back
     * into coordinates, and the lift animation starts from it.
     */
    private Point centerPoint = null;
    private Marker centerMarker = null;//地图中心点标记
    /**
     * True while the marker lift animation runs; playMarkerBounce does nothing during that time.
     */
    private boolean markerAniming = false;
    /**
     * Set true once the first usable fix has been applied. The next fix stops the location service
     * and clears it again, so each request uses one fix, and taps on locCurTv are ignored in
     * between.
     */
    private boolean locating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. The executor and handler must exist before anything posts to them:
        // handleIntentExtras can start a search, and loadPictures posts cached data. Views are
        // bound before any of these touch the UI.
        super.onCreate(savedInstanceState);
        // Pan mode keeps the focused search box above the keyboard without resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_l_search);
        setupStatusBar();
        executor = Executors.newSingleThreadExecutor();
        handler = new MessageHandler(this);
        loadUserPrefs();
        bindViews();
        initHistoryLayouts();
        setupFilterClicks();
        setupClickListeners();
        setupTimeFilters();
        handleIntentExtras();
        loadMarkerIcons();
        loadHotKeywords();
        loadPictures();
    }

    /**
     * From API 21 the content is drawn behind a transparent status bar with dark icons; bindViews
     * pads the top bar by the status bar height to make up for it.
     */
    private void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * The descriptors made here are recycled in onDestroy, so they must be created in onCreate
     * before any way out of the screen.
     */
    private void loadMarkerIcons() {
        centerMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_04);
        bounceMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_1_2);
        settledMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_02);
        Bitmap userLabel = BitmapFactory.decodeResource(getResources(), R.drawable.map_label_user);
        // The user label is scaled to 42×42 pixels before it becomes the my-location icon.
        userLabel = Bitmap.createScaledBitmap(userLabel, 42, 42, true);
        userLocationIcon = BitmapDescriptorFactory.fromBitmap(userLabel);

        confirmedMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_2_big);
    }

    /**
     * A cached reply is shown at once and then replaced when the fresh one arrives. Both go
     * through msgLastPublic, so the strip can be built twice.
     */
    private void loadPictures() {
        String pastData = AppPrefs.getSearchLastPublic(this);
        if (!TextUtils.isEmpty(pastData)) {
            handler.sendMessage(Message.obtain(handler, handler.msgLastPublic, pastData));
        }
        executor.execute(this::fetchPictures);
    }

    /**
     * Asks for 50 good-flagged pictures, sending the searcher only when a user name is stored. A
     * failure leaves the cached strip in place.
     */
    private void fetchPictures() {
        String urlString = ApiUrls.getStaticUrl("es/pictures/search");
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        if (!TextUtils.isEmpty(userName)) {
            params.put("searcher", userName);
        }
        params.put("pageSize", String.valueOf(50));
        params.put("goodFlag", "Y");
        new AuthHttpClient().request(urlString, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                super.onSuccess(i, headers, bytes);
                String json = new String(bytes);
                // Saved before posting so the next launch can show this reply right away.
                AppPrefs.saveSearchLastPublic(LSearchActivity.this, json);
                handler.sendMessage(Message.obtain(handler, handler.msgLastPublic, json));
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                super.onFailure(i, headers, bytes, throwable);
            }
        });
    }

    /**
     * Runs the request on the worker thread; the reply reaches applyHotKeywords through
     * msgHotKeywords.
     */
    private void loadHotKeywords() {
        executor.execute(this::fetchHotKeywords);
    }

    /**
     * Sent with no parameters. On failure nothing is posted and the hot list stays empty.
     */
    private void fetchHotKeywords() {
        String url2 = ApiUrls.getStaticUrl("es/pictures/hotKeywords");
        AuthHttpClient httpClient = new AuthHttpClient();
        com.loopj.android.http.RequestParams params1 = new com.loopj.android.http.RequestParams();
        httpClient.request(url2, params1, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                super.onSuccess(i, headers, bytes);
                String json = new String(bytes);
                handler.sendMessage(Message.obtain(handler, handler.msgHotKeywords, json));

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                super.onFailure(i, headers, bytes, throwable);
            }
        });
    }

    /**
     * With searchEnable set, the latitude and longitude extras (default 0.0) become the search
     * centre, the position filter and map mode are turned on, and a search starts during onCreate.
     */
    private void handleIntentExtras() {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("searchEnable", false)) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            latitude = intent.getDoubleExtra("latitude", 0.0);
            longitude = intent.getDoubleExtra("longitude", 0.0);
            locationTv.setText(R.string.nearby);
            isPosition = true;
            isMap = true;
            resetLocationTextColors();
            locSelectTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD_RED));
            startSearch(true);
        }
        // Read whether or not a search was started, and may be null. applyHotKeywords treats null
        // and empty alike.
        hotSearch = intent.getStringExtra("hotSearch");
    }

    /**
     * Density is read here so the item decorations, which run later, can scale their dp offsets.
     */
    private void loadUserPrefs() {
        userName = getSharedPreferences("at.obvenor", MODE_PRIVATE).getString("userName", "");
        density = ImageUtils.getDensity(this);
    }

    /**
     * Location updates stop and the listener is removed so no fix arrives while paused. Clearing
     * locating lets the next tap on locCurTv start again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isBackground = true;
        if (locationService != null) {
            locating = false;
            locationService.stop();
            locationService.unregisterListener(locationListener);
        }
        mapView.onPause();
    }

    /**
     * Each history item is a map with "type" ("title" or "location") and "historyText". Location
     * items also carry latitude, longitude and radius.
     */
    private void initHistoryLayouts() {
        List<Map> historyList = AppPrefs.getSearchHistory(this);
        historyLayout.setDataList(historyList);
        historyLayout.setOnItemClickListener(new HistoryLayout.OnItemClickListener() {
            @Override
            public void itemClick(Map map) {
                // A missing "type" or "historyText" key would fail here, because toString is
                // called on the value.
                String type = map.get("type").toString();
                String history = map.get("historyText").toString();
                if (type.equals("title")) {
                    // With touchSearch false, setting the text does not ask for suggestions. The
                    // cursor is capped at 15 characters, so a 20-character entry puts it at 15.
                    touchSearch = false;
                    searchEditText.setText(history);
                    if (history.length() > 15)
                        searchEditText.setSelection(15);
                    else
                        searchEditText.setSelection(history.length());
                    touchSearch = true;
                    // Same reset-then-request order as startSearch, so the first page is fetched
                    // with an empty cursor.
                    loadingDialog = new LoadingDialog2(LSearchActivity.this, getString(R.string.loading_later));
                    loadingDialog.show();
                    resetSearchResults();
                    searchKeyword();
                } else if (type.equals("location") && map.get("latitude") != null && map.get("longitude") != null
                        && map.get("radius") != null) {
                    // Values go through toString, so stored numbers parse whatever type they come
                    // back as. Setting the seek bar can snap radiusMeters to that step's value.
                    latitude = Double.valueOf(map.get("latitude").toString());
                    longitude = Double.valueOf(map.get("longitude").toString());
                    radiusMeters = Integer.valueOf(map.get("radius").toString());
                    radiusSeekBar.setProgress(radiusToProgress(radiusMeters));
                    locationTv.setText(R.string.nearby);
                    locSelectTv.setText(getString(R.string.nearby) + ":" + history);
                    isPosition = true;
                    isMap = true;
                    resetLocationTextColors();
                    locSelectTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD_RED));
                    startSearch(true);
                }
                // Runs for every tapped item, including a location entry that lacks coordinates
                // and so starts no search.
                hisCoordinatorLayout.setVisibility(View.GONE);
            }
        });
        // The pressed background stays until the dialog is dismissed. Confirming deletes the entry
        // from prefs and reloads the list from prefs.
        historyLayout.setOnItemLongClickListener(new HistoryLayout.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View v, Map item) {
                v.setBackgroundResource(R.drawable.l_search_his_text_pressed);
                MessageDialog dialog = new MessageDialog(LSearchActivity.this, R.style.AppDialog, getString(R.string.delete_history), new MessageDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            AppPrefs.removeSearchHistory(LSearchActivity.this, item);
                            historyLayout.setDataList(AppPrefs.getSearchHistory(LSearchActivity.this));
                            dialog.dismiss();
                        }
                    }
                }, R.layout.dialog_small);
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        v.setBackgroundResource(R.drawable.l_search_his_text_selector);
                    }
                });

            }
        });
    }

    /**
     * Lists are cleared in place because resultAdapter and mapAdapter keep these same list
     * objects. Load state 1 marks the grid as loading, which also blocks scroll loads until the
     * reply lands.
     */
    private void resetSearchResults() {
        mapRecycleView.removeAllViews();
        resultList.clear();
        displayList.clear();
        fns.clear();
        mapFns.clear();
        lastId = "";
        sortValue = "";
        lastIdCache.clear();
        // A request still running was for the cleared results: its reply is dropped and the new
        // search may start at once.
        searchCount++;
        isSearching = false;
        if (resultAdapter != null) {
            resultAdapter.setLoadState(1);
        }
    }

    /**
     * The three sort tabs only change colour and show a toast; none of them changes the request
     * parameters.
     */
    private void setupFilterClicks() {
        allAllTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSortTabColors();
                allAllTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD_RED));
                ToastUtil.showToast(LSearchActivity.this, R.string.development, Toast.LENGTH_SHORT);
            }
        });
        allNewTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSortTabColors();
                allNewTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD_RED));
                ToastUtil.showToast(LSearchActivity.this, R.string.development, Toast.LENGTH_SHORT);
            }
        });
        allHotTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSortTabColors();
                allHotTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD_RED));
                ToastUtil.showToast(LSearchActivity.this, R.string.development, Toast.LENGTH_SHORT);
            }
        });
    }

    private void resetSortTabColors() {
        allAllTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD));
        allNewTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD));
        allHotTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD));
    }

    private void bindViews() {
        ((LinearLayout) findViewById(R.id.startBar_line)).setPadding(0, ImageUtils.getStatusBarHeight(this), 0, 0);
        searchEditText = findViewById(R.id.searchEditText);
        searchEditText.addTextChangedListener(new SearchTextWatcher());
        searchEditText.setOnEditorActionListener(new EditorActionListener());
        suggestionLayout = findViewById(R.id.suggestion_line);
        RelativeLayout.LayoutParams suLayoutParams = (RelativeLayout.LayoutParams) suggestionLayout.getLayoutParams();
        // The suggestion dropdown moves down by the same status bar height so it stays under the
        // search box.
        suLayoutParams.topMargin += ImageUtils.getStatusBarHeight(this);
        suggestionLayout.setLayoutParams(suLayoutParams);
        clearSearchIv = findViewById(R.id.clear_search_iv);
        searchTv = findViewById(R.id.search_tv);
        resultRecyclerView = findViewById(R.id.recyclerView);
        // Only rows inside displayList get 2dp left and 1dp top and bottom space. Positions past
        // its end, such as the footer, get none.
        gridItemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int pos = parent.getChildAdapterPosition(view);//当前项的位置
                if (pos >= displayList.size()) {
                    return;
                }
                if (pos < displayList.size()) {
                    outRect.left = (int) (MyApplication.density * 2);
                    outRect.top = (int) (MyApplication.density * 1);
                    outRect.bottom = (int) (MyApplication.density * 1);
                }
            }
        };
        // Used in mode 0, where one item fills a row: 5dp on the left, right and bottom.
        mapItemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int pos = parent.getChildAdapterPosition(view);//当前项的位置
                if (pos >= displayList.size()) {
                    return;
                }
                if (pos < displayList.size()) {
                    outRect.left = (int) (density * 5);
                    outRect.right = (int) (density * 5);
                    outRect.bottom = (int) (density * 5);
                }
            }
        };
        allTv = findViewById(R.id.all_tv);
        allIv = findViewById(R.id.all_iv);
        locationTv = findViewById(R.id.all_title);
        locationIv = findViewById(R.id.location_iv);
        filterTv = findViewById(R.id.filter_tv);
        filterIv = findViewById(R.id.filter_iv);
        showModeIv = findViewById(R.id.show_mode_iv);
        extendTagLayout = findViewById(R.id.history_etl);
        extendTagLayout.setExtendListener(isExtend -> setHotIconMargin(isExtend));
        historyLayout = findViewById(R.id.his_hl);
        hotHistoryLayout = findViewById(R.id.hot_hl);
        hisCoordinatorLayout = findViewById(R.id.his_cl);
        maskTv = findViewById(R.id.mask_tv);
        maskTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFilterPanels(true);
            }
        });
        allLine = findViewById(R.id.all_line);
        locationLine = findViewById(R.id.location_line);
        filterLayout = findViewById(R.id.filter_cl);
        allAllTv = findViewById(R.id.all_all_tv);
        allNewTv = findViewById(R.id.all_new_tv);
        allHotTv = findViewById(R.id.all_hot_tv);
        locDefaultTv = findViewById(R.id.loc_default_tv);
        locCurTv = findViewById(R.id.loc_cur_tv);
        locSelectTv = findViewById(R.id.loc_select_tv);
        radiusSeekBar = findViewById(R.id.radius_sb);
        radiusTv = findViewById(R.id.radius_tv);
        radiusTv2 = findViewById(R.id.radius_tv2);
        startTimeTv = findViewById(R.id.startTime_tv);
        endTimeTv = findViewById(R.id.endTime_tv);
        clearTimeView = findViewById(R.id.clear_time_iv);
        allFileTv = findViewById(R.id.all_file_tv);
        videoTv = findViewById(R.id.video_tv);
        pictureTv = findViewById(R.id.picture_tv);
        resetFilterTv = findViewById(R.id.reset_filter_tv);
        sureFilterTv = findViewById(R.id.sure_filter_tv);
        //地图模式相关
        mapView = findViewById(R.id.baidu_mv);
        // A 38dp bottom padding keeps map controls above the load-more bar. It grows to 118dp
        // while the map list is open.
        mapView.setPadding(0, 0, 0, (int) (MyApplication.density * 38f));
        baiduMap = mapView.getMap();
        baiduMap.setOnMapLoadedCallback(this);
        baiduMap.setIndoorEnable(true);
        mapTypeGroup = findViewById(R.id.RadioGroup);
        setMyLocView = findViewById(R.id.set_my_loc_iv);
        radiusRootLine = findViewById(R.id.radius_root_line);
        radiusAdjustLine = findViewById(R.id.radius_adjust_line);
        radiusIv = findViewById(R.id.radius_iv);
        loadMoreLayout = findViewById(R.id.load_more_rl);
        mapRecycleView = findViewById(R.id.map_recycle_view);
        loadMoreIv = findViewById(R.id.load_more_iv);
        loadMoreTv = findViewById(R.id.load_more_tv);
        lastPageTv = findViewById(R.id.last_page_tv);
        nextPageTv = findViewById(R.id.next_page_tv);
        resetLocCenterIv = findViewById(R.id.reset_loc_center_tv);
        sureResetLocTv = findViewById(R.id.sure_reset_loc_tv);
        centerMarkLayout = findViewById(R.id.center_mark_rl);
        centerWhiteView = findViewById(R.id.center_white_view);
        lastPublicRecycler = findViewById(R.id.last_public_rv);
    }

    /**
     * Tags on one line get a 12dp top margin on the hot icon; wrapped tags get none.
     */
    private void setHotIconMargin(boolean isMoreThenOneLine) {
        ImageView imageView = findViewById(R.id.hot_iv);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
        if (isMoreThenOneLine) {
            layoutParams.topMargin = 0;
        } else {
            layoutParams.topMargin = (int) (density * 12);
        }
        imageView.setLayoutParams(layoutParams);
    }

    private void setupClickListeners() {
        // Clears the position filter, stops any running location request, and searches all
        // locations with the other filters kept.
        locDefaultTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetLocationTextColors();
                locDefaultTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD_RED));
                locationTv.setText(R.string.all);
                locCurTv.setText(getString(R.string.current_position));
                locSelectTv.setText(getString(R.string.nearby));
                resetLocCenterIv.setVisibility(View.GONE);
                latitude = longitude = 0;
                isPosition = false;
                hideFilterPanels(true);
                // Stopping here means a late fix cannot turn the position filter back on.
                if (locationService != null) {
                    locating = false;
                    locationService.stop();
                    locationService.unregisterListener(locationListener);
                }
                startSearch(true);
            }
        });
        // Ignored while a fix is being applied. Otherwise the radius goes back to 200 m (progress
        // 0) and a single fix is requested once permission is granted.
        locCurTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locating)
                    return;
                resetLocationTextColors();
                locCurTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD_RED));
                locCurTv.setText(getString(R.string.current_position) + ":" + getString(R.string.loc_ing));
                locSelectTv.setText(getString(R.string.nearby));
                // Clearing maxDistance makes the next zoom follow the radius rather than the
                // spread of the old results.
                maxDistance = 0;
                radiusMeters = 200;
                radiusSeekBar.setProgress(0);
                resetLocationTextColors();
                checkPermissionsAndLocate();
            }
        });
        // Request code 0; the chosen point is applied in onActivityResult.
        locSelectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LSearchActivity.this, LSelectLocationActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        // Each band of 10 steps covers its own metre range. Progress 25 gives (25−20)·100+1000 =
        // 1500 m, progress 10 gives 500 m and progress 100 gives 200000 m. Programmatic
        // setProgress calls land here too.
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress <= 10) {
                    radiusMeters = progress * 30 + 200;//200-500
                } else if (progress <= 20) {
                    radiusMeters = (progress - 10) * 50 + 500;//500-1000
                } else if (progress <= 30) {//1-2
                    radiusMeters = (progress - 20) * 100 + 1000;
                } else if (progress <= 40) {//2-5
                    radiusMeters = (progress - 30) * 300 + 2000;
                } else if (progress <= 50) {//5-10
                    radiusMeters = (progress - 40) * 500 + 5000;
                } else if (progress <= 60) {//10-20
                    radiusMeters = (progress - 50) * 1000 + 10000;
                } else if (progress <= 70) {//20-40
                    radiusMeters = (progress - 60) * 2000 + 20000;
                } else if (progress <= 80) {//40-60
                    radiusMeters = (progress - 70) * 2000 + 40000;
                } else if (progress <= 90) {//60-100
                    radiusMeters = (progress - 80) * 4000 + 60000;
                } else {//100-200
                    radiusMeters = (progress - 90) * 10000 + 100000;
                }
                // Above 10 km the value is whole kilometres by integer division (25500 → 25),
                // above 1 km one decimal (1500 → 1.5), otherwise metres.
                DecimalFormat fnum = new DecimalFormat("0.0");
                String dis;
                if (radiusMeters > 10000) {
                    dis = radiusMeters / 1000 + getString(R.string.kilometer);
                } else if (radiusMeters > 1000) {
                    dis = fnum.format(radiusMeters / 1000f) + getString(R.string.kilometer);
                } else {
                    dis = radiusMeters + getString(R.string.meter);
                }
                radiusTv.setText(dis);
                radiusTv2.setText(dis);
                RelativeLayout.LayoutParams tvLayoutParams = (RelativeLayout.LayoutParams) radiusTv.getLayoutParams();
                // The bubble sits 128dp above the last touch y, so it moves with the finger while
                // dragging.
                tvLayoutParams.topMargin = (int) (y - 128 * MyApplication.density);
                radiusTv.setLayoutParams(tvLayoutParams);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                radiusTv.setVisibility(View.VISIBLE);
            }

            // A radius search starts when the drag ends, with the filter panels left as they are.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                radiusTv.setVisibility(View.GONE);
                startSearch(false);
            }
        });
    }

    /**
     * Inverse of the seek bar bands, rounding down. 1500 → 500/100+20 = 25 and 1550 → 25, which
     * maps back to 1500. Values up to 200 give 0 and anything over 200000 gives 100.
     */
    private int radiusToProgress(int distance) {
        if (distance <= 200) return 0;
        else if (distance <= 500) return (distance - 200) / 30;
        else if (distance <= 1000) return (distance - 500) / 50 + 10;
        else if (distance <= 2000) return (distance - 1000) / 100 + 20;
        else if (distance <= 5000) return (distance - 2000) / 300 + 30;
        else if (distance <= 10000) return (distance - 5000) / 500 + 40;
        else if (distance <= 20000) return (distance - 10000) / 1000 + 50;
        else if (distance <= 40000) return (distance - 20000) / 2000 + 60;
        else if (distance <= 60000) return (distance - 40000) / 2000 + 70;
        else if (distance <= 100000) return (distance - 60000) / 4000 + 80;
        else if (distance <= 200000) return (distance - 100000) / 10000 + 90;
        else return 100;
    }

    /**
     * The application owns the service; if it has none, no location request is made.
     */
    private void startLocation() {
        locationService = ((MyApplication) getApplication()).locationService;
        if (locationService == null) {
            return;
        }
        // Unregistering and stopping first avoids registering the listener twice and restarts any
        // earlier run with the options set below.
        locationService.unregisterListener(locationListener);
        locationService.stop();
        locationService.registerListener(locationListener);
        LocationClientOption option = locationService.getDefaultLocationClientOption();
        // Fixes come in gcj02 coordinates every 1000 ms until LocationListener stops the service
        // after its second callback.
        option.setCoorType("gcj02");
        option.setScanSpan(1000);
        locationService.setLocationOption(option);
        locationService.start();
    }

    /**
     * Request code 100; onRequestPermissionsResult does not look at the code.
     */
    private void checkPermissionsAndLocate() {
        // 检查是否有定位权限
        for (String permission : locationPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // 有一个或多个权限没有，需要申请
                ActivityCompat.requestPermissions(this, locationPermissions, 100);
                return;
            }
        }
        // 所有权限都已经有了，直接开启定位
        startLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Location starts only when no permission was denied. An empty result array (the request
        // was dismissed) starts nothing.
        if (grantResults.length == 0) {
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                // 没有定位相关权限
                return;
            }
        }
        startLocation();
    }

    /**
     * Set on sureResetLocTv once the moved marker has settled, so the confirm tap goes to
     * sureResetLoc.
     */
    class ResetLocClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            sureResetLoc(v);
        }
    }

    /**
     * Records y before normal dispatch so every touch updates it, even those a child view
     * consumes.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        y = (int) event.getY();
        return super.dispatchTouchEvent(event);
    }

    /**
     * Only touches that no view consumed arrive here. A tap on empty space hides the keyboard and
     * the suggestion list.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
            if (suggestionLayout != null) {
                suggestionLayout.setVisibility(View.GONE);
            }
        }
        return super.onTouchEvent(event);
    }

    //恢复位置选项文字颜色到初始状态
    private void resetLocationTextColors() {
        locDefaultTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD));
        locCurTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD));
        locSelectTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD));
    }

    //时间和类型筛选，筛选向导页中的点击文字改变背景
    private void setupTimeFilters() {
        // TimeSelectListener stores the picked value (index 0 is the start) and shows it. The new
        // times only apply to the next search started.
        timePicker = new DateTimePicker(this, true);
        timePicker.setListener(new TimeSelectListener());
        startTimeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker.showStartPicker(startTime);
            }
        });
        endTimeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker.showEndPicker(endTime);
            }
        });
        // Clears both times and the picker's range without starting a search.
        clearTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTimeTv.setText(R.string.please_start_time);
                endTimeTv.setText(R.string.please_end_time);
                startTime = "";
                endTime = "";
                timePicker.setRange(startTime, endTime);
            }
        });
        // fileType -1 leaves the parameter out of the request, 2 asks for videos and 1 for
        // pictures; it applies from the next search.
        allFileTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFileTypeColors();
                allFileTv.setTextColor(Color.WHITE);
                allFileTv.setBackgroundResource(R.drawable.l_bg_edittext_normal_red);
                fileType = -1;
            }
        });
        videoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFileTypeColors();
                videoTv.setTextColor(Color.WHITE);
                videoTv.setBackgroundResource(R.drawable.l_bg_edittext_normal_red);
                fileType = 2;
            }
        });
        pictureTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFileTypeColors();
                pictureTv.setTextColor(Color.WHITE);
                pictureTv.setBackgroundResource(R.drawable.l_bg_edittext_normal_red);
                fileType = 1;
            }
        });
        resetFilterTv.setOnClickListener(v -> resetFilter(v));
        sureFilterTv.setOnClickListener(v -> onSearchConfirm(v));
    }

    /**
     * Resets time and file type only; location stays as set and no search starts.
     */
    private void resetFilter(View v) {
        startTimeTv.setText(R.string.please_start_time);
        endTimeTv.setText(R.string.please_end_time);
        startTime = "";
        endTime = "";
        resetFileTypeColors();
        allFileTv.setTextColor(Color.WHITE);
        allFileTv.setBackgroundResource(R.drawable.l_bg_edittext_normal_red);
        fileType = -1;
    }

    /**
     * Only a non-empty box is saved to history, as a title entry with zero coordinates.
     */
    private void onSearchConfirm(View v) {
        startSearch(true);
        if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
            AppPrefs.addSearchHistory(LSearchActivity.this, "title", searchEditText.getText().toString(), 0, 0, 0);
        }
    }

    private void resetFileTypeColors() {
        allFileTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD));
        allFileTv.setBackgroundResource(R.drawable.l_bg_edittext_normal);
        videoTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD));
        videoTv.setBackgroundResource(R.drawable.l_bg_edittext_normal);
        pictureTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD));
        pictureTv.setBackgroundResource(R.drawable.l_bg_edittext_normal);
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    /**
     * Once hot keywords have loaded, their JSON goes back to the caller with RESULT_OK; otherwise
     * this is a normal back press.
     */
    @Override
    public void onBackPressed() {
        if (TextUtils.isEmpty(hotSearchJson))
            super.onBackPressed();
        else {
            Intent intent = new Intent();
            intent.putExtra("hotSearchJson", hotSearchJson);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiTool.hideKeyboard(this);
        mapView.onResume();
        isBackground = false;
    }

    /**
     * The handler loses its activity first, so queued messages do nothing. Animations are then
     * stopped and descriptors recycled. After shutdown the executor accepts no new requests, but
     * queued ones still run.
     */
    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        if (handler != null)
            handler.clearActivityRef();
        if (mapAdapter != null)
            mapAdapter.release();
        maskTv.clearAnimation();
        radiusRootLine.clearAnimation();
        if (bounceAnimator != null)
            bounceAnimator.cancel();
        centerWhiteView.clearAnimation();
        for (int i = 0; i < bitmapList.size(); i++) {
            bitmapList.get(i).recycle();
        }
        centerMarkerIcon.recycle();
        settledMarkerIcon.recycle();
        userLocationIcon.recycle();
        confirmedMarkerIcon.recycle();
        // Requests already queued on the worker still run after shutdown; their replies reach a
        // handler that no longer holds the activity.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * The button label switches between search and reset. With an empty box and a position filter,
     * the search is saved as a location history entry.
     */
    public void onClickSearch(View v) {
        if (searchTv.getText().equals(getString(R.string.search))) {
            startSearch(true);
            if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
                AppPrefs.addSearchHistory(LSearchActivity.this, "title", searchEditText.getText().toString(), 0, 0, 0);
            } else if (isPosition) {
                AppPrefs.addSearchHistory(LSearchActivity.this, "location", locationName, latitude, longitude, radiusMeters);
            }
        } else if (searchTv.getText().equals(getString(R.string.reset))) {
            searchTv.setText(R.string.search);
            resetSearchView();

        }
    }

    /**
     * When jumpLoading is true the filter panels and mask close first. The old dialog is replaced
     * before resetSearchResults clears the cursor.
     */
    private void startSearch(boolean jumpLoading) {
        if (jumpLoading) {
            hideFilterPanels(true);
        }
        // Closes the dialog of a search still running (e.g. a location fix came during it); that
        // search's reply is dropped.
        dismissDialog(loadingDialog);
        loadingDialog = new LoadingDialog2(this, getString(R.string.loading_later));
        loadingDialog.show();
        resetSearchResults();
        if (sureResetLocTv.getVisibility() == View.VISIBLE) {
            sureResetLocTv.setVisibility(View.GONE);
        }
        searchKeyword();
    }

    private void searchKeyword() {
        // Only one search request runs at a time. isSearching is cleared in both response paths,
        // so a scroll-triggered load cannot overlap with a running one; resetSearchResults clears
        // it too, since a new search replaces the running one.
        if (isSearching) {
            return;
        }
        isSearching = true;
        Log.e("isSearch", String.valueOf(isSearching));
        suggestionLayout.setVisibility(View.GONE);

        final String titleSearch;
        String editText = searchEditText.getText().toString();
        if (TextUtils.isEmpty(editText)) {
            titleSearch = "";
            // An empty query searches with the filters alone and turns the button into reset, so
            // the next tap goes back to history.
            if (searchTv.getText().equals(getString(R.string.search))) {
                searchTv.setText(R.string.reset);
            }
        } else
            titleSearch = editText;

        // Sent from the main thread, so the reply handler is bound to it and the results are applied there.
        requestSearchPage(titleSearch);
    }

    /**
     * Builds the request for one page of 50 from the filter fields. Parameters that are unset are
     * left out rather than sent empty.
     */
    private void requestSearchPage(String titleSearch) {
        String urlString = ApiUrls.getStaticUrl("es/pictures/search");
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("titleSearch", titleSearch);

        // Either time being set sends both, so one of them may go out empty.
        if (!TextUtils.isEmpty(startTime) || !TextUtils.isEmpty(endTime)) {
            params.put("startTime", startTime);
            params.put("endTime", endTime);
        }

        // Page size 50 matches the size below 50 that the result handling reads as the last page.
        params.put("pageSize", String.valueOf(50));

        // From the second page on, lastId and sortValue tell the server where to continue.
        if (!TextUtils.isEmpty(lastId)) {
            params.put("lastId", lastId);
            params.put("sortValue", sortValue);
        }

        if (isPosition) {
            params.put("longitude", String.valueOf(longitude));
            params.put("latitude", String.valueOf(latitude));
            params.put("radius", String.valueOf(radiusMeters));
        }

        if (isMap) {
            params.put("hasLocation", "true");
        }

        if (fileType != -1) {
            params.put("fileType", String.valueOf(fileType));
        }

        if (!TextUtils.isEmpty(userName)) {
            params.put("searcher", userName);
        }

        // Captures the generation; resetSearchResults moves searchCount on, and replies from an
        // older generation are dropped.
        final int count = searchCount;
        AuthHttpClient httpClient2 = new AuthHttpClient();
        Log.e("isSearch", "搜索请求发出");
        httpClient2.request(urlString, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                super.onSuccess(i, headers, bytes);
                // A stale reply returns before clearing isSearching, because the reset that
                // outdated it has already cleared it.
                if (count != searchCount) return;
                isSearching = false;
                Log.e("isSearch", String.valueOf(isSearching));
                loadingDialog.dismiss();
                String responseString = new String(bytes);
                Gson gson = new Gson();
                // Gson reads untyped JSON numbers as Double, so ids and coordinates below arrive
                // as Double.
                List<Map> pagedData = gson.fromJson(responseString, List.class);
                if (pagedData == null) {
                    handler.sendEmptyMessage(handler.msgEmpty);
                } else if (pagedData.size() == 0 && TextUtils.isEmpty(lastId)) {
                    handler.sendEmptyMessage(handler.msgEmpty);
                } else if (pagedData.size() == 0 && !TextUtils.isEmpty(lastId)) {
                    handler.sendEmptyMessage(handler.msgNoMore);
                } else {
                    // Records the cursor this page was fetched with. lastIdCache therefore holds
                    // each loaded page's start cursor, and the first one is empty.
                    Map cursor = new HashMap();
                    cursor.put("lastID", lastId);
                    cursor.put("sortValue", sortValue);
                    lastIdCache.add(cursor);
                    // The id comes back as a Double and is cut to a whole number, so 1234.0
                    // becomes "1234" for the next request.
                    lastId = String.valueOf((int) ((double) (pagedData.get(pagedData.size() - 1).get("id"))));
                    sortValue = pagedData.get(pagedData.size() - 1).get("sortValue").toString();
                    // Map mode shows one page at a time, so the earlier page is dropped before
                    // this one is added.
                    if (isMap) {
                        resultList.clear();
                        displayList.clear();
                        mapFns.clear();
                    }
                    resultList.addAll(pagedData);
                    displayList.addAll(pagedData);
                    if (viewMode == 2) {
                        gridHelper.setItems(pagedData);
                    }
                    // Every result goes into fns; only those with a non-empty positionDescription
                    // also go into mapFns, which feeds the map list.
                    for (int i2 = 0; i2 < pagedData.size(); i2++) {
                        String fn = pagedData.get(i2).get("fileName").toString();
                        fns.add(fn);
                        if (!TextUtils.isEmpty(pagedData.get(i2).get("positionDescription").toString()))
                            mapFns.add(fn);
                    }
                    handler.sendEmptyMessage(handler.msgResults);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                super.onFailure(i, headers, bytes, throwable);
                if (count != searchCount) return;
                isSearching = false;
                Log.e("isSearch", String.valueOf(isSearching));
                loadingDialog.dismiss();
                // A failure is shown both as an empty result and as a network error.
                handler.sendEmptyMessage(handler.msgEmpty);
                handler.sendMessage(Message.obtain(handler, handler.msgError, i, 0, throwable));
            }
        });
    }

    /**
     * The first call creates the grid and its adapter. Later calls refresh separators in mode 2
     * and set the footer: 3 when fewer than 50 results are held in all, otherwise 2.
     */
    private void updateResultView() {
        hisCoordinatorLayout.setVisibility(View.GONE);
        if (resultAdapter == null) {
            resultAdapter = new ImageListAdapter(this, displayList);
            gridLayoutManager = new MyGridLayoutManager(this, 3);
            resultRecyclerView.setLayoutManager(gridLayoutManager);
            resultRecyclerView.setAdapter(resultAdapter);
            setupResultGrid();
        } else {
            // Mode 2 needs its separator rows rebuilt after new items are added to displayList.
            if (viewMode == 2) {
                gridHelper.insertDateSeparators(displayList, resultAdapter);
            }
            // Counts every result held, not just this page, so after two full pages (100) the
            // footer stays at 2.
            if (resultList.size() < 50) {
                resultAdapter.setLoadState(3);
            } else {
                resultAdapter.setLoadState(2);
            }
        }
        // msgResults handles map mode on its own, so this branch runs for replies that came
        // through msgEmpty.
        if (isMap) {
            resultRecyclerView.setVisibility(View.GONE);
            loadMoreLayout.setVisibility(View.VISIBLE);
            if (!isPosition) {
                //把地图中心设置到查询到的照片集里经纬度的中心
                //把地图缩放定义到查询到的照片最大半径处
                computeMapCenter(resultList);
            }
            showMapView();
        } else {
            resultRecyclerView.setVisibility(View.VISIBLE);
            showListView();
        }
    }

    /**
     * Hides all map controls and resets the map list toggle, so the next showMapRecycleView call
     * opens the list.
     */
    private void showListView() {
        mapView.setVisibility(View.INVISIBLE);
        mapTypeGroup.setVisibility(View.GONE);
        radiusRootLine.setVisibility(View.GONE);
        radiusAdjustLine.setVisibility(View.GONE);
        radiusIv.setImageResource(R.drawable.map_add_circle);
        setMyLocView.setVisibility(View.GONE);
        loadMoreLayout.setVisibility(View.GONE);
        mapRecycleView.setVisibility(View.GONE);
        loadMoreTv.setText(R.string.show_list);
        loadMoreIv.setImageResource(R.drawable.map_list_up);
        isMapListShow = false;
        resetLocCenterIv.setVisibility(View.GONE);
        if (bounceAnimator != null)
            bounceAnimator.cancel();
        centerWhiteView.setVisibility(View.GONE);
        sureResetLocTv.setVisibility(View.GONE);
    }

    /**
     * Jumps to zoom 4, clears overlays, the status listener and centerMarker, then aims at the
     * search centre and posts msgShowMap so the markers are built after this setup.
     */
    private void showMapView() {
        mapView.setVisibility(View.VISIBLE);
        mapTypeGroup.setVisibility(View.VISIBLE);
        mapStatus = new MapStatus.Builder().zoom(4f).build();
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
        // Clearing the map removes any pick marker, so centerMarker is dropped as well.
        baiduMap.clear();
        baiduMap.setOnMapStatusChangeListener(null);
        centerMarker = null;
        LatLng mapPosition = new LatLng(latitude, longitude);
        // The search centre is converted with toBaiduCoord before it becomes the camera target.
        if ("gcj02".equals("gcj02")) {
            // 转为百度坐标系
            mapPosition = toBaiduCoord(latitude, longitude);
        }
        if (isPosition) {
            // The zoom is eased out by 0.1 so the radius edge fits; 15.5 becomes 15.4.
            mapStatus = new MapStatus.Builder().target(mapPosition).zoom(zoomForRadius(mapView, radiusMeters) - 0.1f).build();
        } else {
            mapStatus = new MapStatus.Builder().target(mapPosition).zoom(zoomForRadius(mapView, maxDistance) - 0.1f).build();
        }
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
        // Posting rather than calling directly lets the camera animations above start before the
        // markers are built.
        handler.sendMessage(Message.obtain(handler, handler.msgShowMap, resultList));
    }

    //把常用坐标转换为百度坐标
    public static LatLng toBaiduCoord(double lat, double lng) {
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.COMMON);
        converter.coord(new LatLng(lat, lng));
        LatLng convertLatLng = converter.convert();
        return convertLatLng;
    }

    /**
     * Sets up the map controls for the current filter, aims the camera, and puts every located
     * result into a new cluster manager.
     */
    private void updateMapMarkers(List<Map> pagedData) {
        LatLng mapPosition = new LatLng(latitude, longitude);
        if ("gcj02".equals("gcj02")) {
            // 转为百度坐标系
            mapPosition = toBaiduCoord(latitude, longitude);
        }
        // Without a position filter there is no radius ring or my-location layer; the bottom
        // padding follows whether the map list is open.
        if (!isPosition) {
            if (isMap) {
                setMyLocView.setVisibility(View.VISIBLE);
            } else {
                setMyLocView.setVisibility(View.GONE);
            }
            radiusRootLine.setVisibility(View.GONE);
            baiduMap.setMyLocationEnabled(false);
            loadMoreLayout.setVisibility(View.VISIBLE);
            if (isMapListShow) {
                mapView.setPadding(0, 0, 0, (int) (MyApplication.density * 118));
            } else {
                mapView.setPadding(0, 0, 0, (int) (MyApplication.density * 38));
            }
        } else {
            radiusRootLine.setVisibility(View.VISIBLE);
            setMyLocView.setVisibility(View.VISIBLE);
            // An empty radius search shows the hint instead of the load-more bar, with the map
            // padding taken away.
            if (pagedData.size() == 0) {
                //添加图标，修改大小
                String text = "该半径范围暂无内容\n请点[" + "圆圈]" + "更换搜索位置，或用[半径尺]调整半径范围";
                SpannableString spannableString = new SpannableString(text);
                //圆圈
                int iconSize = (int) (locationTv.getTextSize() * 1.2);
                Drawable drawable = getDrawable(R.drawable.map_locate_done);
                drawable.setBounds(0, 0, iconSize, iconSize);
                // Each span replaces a bracket marker with an icon; +4 and +5 are the lengths of
                // "[圆圈]" and "[半径尺]".
                spannableString.setSpan(new ImageSpan(drawable), text.indexOf("[圆圈]"), text.indexOf("[圆圈]") + 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                //半径尺
                Drawable radiusIcon = getDrawable(R.drawable.map_add_circle);
                radiusIcon.setBounds(0, 0, iconSize, iconSize);
                spannableString.setSpan(new ImageSpan(radiusIcon), text.indexOf("[半径尺]"), text.indexOf("[半径尺]") + 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                sureResetLocTv.setText(spannableString);
                adjustCenterMarkerMargin();
                sureResetLocTv.setVisibility(View.VISIBLE);
                // Clearing the click listener stops the hint from acting as a confirm button left
                // over from picking.
                sureResetLocTv.setOnClickListener(null);
                loadMoreLayout.setVisibility(View.GONE);
                mapView.setPadding(0, 0, 0, 0);
            } else {
                //带图标的提示文字隐藏，按钮显示
                sureResetLocTv.setVisibility(View.GONE);
                loadMoreLayout.setVisibility(View.VISIBLE);
                mapView.setPadding(0, 0, 0, (int) (MyApplication.density * 38f));
            }
            // The my-location layer is placed at the search centre with accuracy set to
            // radiusMeters, so its circle draws the search radius.
            baiduMap.setMyLocationEnabled(true);
            baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, userLocationIcon));
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(radiusMeters)
                    .direction(0)
                    .latitude(mapPosition.latitude)
                    .longitude(mapPosition.longitude)
                    .build();
            baiduMap.setMyLocationData(locData);
            resetLocCenterIv.setBackgroundResource(R.drawable.l_elevation_shadow);
            resetLocCenterIv.setTranslationX(0f);
            resetLocCenterIv.setTranslationY(0f);
            resetLocCenterIv.setVisibility(View.VISIBLE);
        }
        // A computed spread wins over the radius when choosing the zoom, and the result is kept in
        // zoomLevel for later recentring.
        if (maxDistance != 0) {
            zoomLevel = zoomForRadius(mapView, maxDistance);
        } else {
            zoomLevel = zoomForRadius(mapView, radiusMeters);
        }
        mapStatus = new MapStatus.Builder().target(mapPosition).zoom(zoomLevel).build();
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
        // Items are made only for results with a non-empty positionDescription, converted from
        // CoordType.COMMON.
        clusterManager = new ClusterManager<>(this, baiduMap, null);
        List<ClusterMarkerItem> clusterMarkerItems = new ArrayList<>();
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.COMMON);
        for (int i = 0; i < pagedData.size(); i++) {
            if (!TextUtils.isEmpty(pagedData.get(i).get("positionDescription").toString())) {
                double latitude = MapUtil.getDouble(pagedData.get(i), "latitude", 0.0);
                double longitude = MapUtil.getDouble(pagedData.get(i), "longitude", 0.0);
                converter.coord(new LatLng(latitude, longitude));
                clusterMarkerItems.add(new ClusterMarkerItem(this, converter.convert(), pagedData.get(i).get("fileName").toString(), ""));
            }
        }
        clusterManager.addItems(clusterMarkerItems);
        baiduMap.setOnMapStatusChangeListener(clusterManager);
        baiduMap.setOnMarkerClickListener(clusterManager);
        // Shows the item count, moves this cluster's files to the front of mapFns with the rest
        // kept in order, and opens the list or refreshes it. Returning false lets the map go on
        // handling the tap.
        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<ClusterMarkerItem>() {
            @Override
            public boolean onClusterClick(Cluster<ClusterMarkerItem> cluster) {
                Toast.makeText(LSearchActivity.this, "有" + cluster.getSize() + "个文件", Toast.LENGTH_SHORT).show();
                List<String> newMapFns = new ArrayList<>();
                for (ClusterMarkerItem item : cluster.getItems()) {
                    newMapFns.add(item.thumbnailUrl);
                }
                // 点击聚合点触发的事件：把聚合点内的文件排到列表前面
                List<String> tempMapFns = new ArrayList<>();
                // Removing the cluster's names first keeps them from appearing twice after they
                // are placed in front.
                mapFns.removeAll(newMapFns);
                tempMapFns.addAll(mapFns);
                mapFns.clear();
                mapFns.addAll(newMapFns);
                mapFns.addAll(tempMapFns);
                // Performing a click on the load-more row opens the list through its normal
                // handler.
                if (mapRecycleView.getVisibility() == View.GONE) {
                    LinearLayout loadMoreLine = findViewById(R.id.load_more_line);
                    loadMoreLine.performClick();
                } else if (mapAdapter != null) {
                    mapAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });
        //点击聚合点之外的marker触发的事件
        clusterManager.setOnClusterItemClickListener(item -> onClusterItemClicked(pagedData, item));
        // After each clustering pass, the map list is reordered so files on screen come first.
        clusterManager.setOnClusterCallback(() -> sortPointsByVisibility(pagedData, converter));
    }

    //点击聚合点之外的marker触发的事件
    private boolean onClusterItemClicked(List<Map> pagedData, ClusterMarkerItem item) {
        if (isBackground)
            return false;
        List<String> pageFileNames = new ArrayList<>();
        for (int j = 0; j < pagedData.size(); j++) {
            String fileName = pagedData.get(j).get("fileName").toString();
            pageFileNames.add(fileName);
        }
        Intent intent = new Intent(this, LImageShowActivity.class);
        intent.putExtra("ImageShowType", "Search");
        // Over 2000 names, the list goes through AppPrefs instead of the intent, and the viewer
        // gets no dataList extra.
        if (pageFileNames.size() > 2000) {
            //集合太大时存入sp里
            AppPrefs.saveCloudFilePast(this, pageFileNames);
        } else
            intent.putStringArrayListExtra("dataList", (ArrayList<String>) pageFileNames);
        // The tapped item is looked up by thumbnailUrl among file names; a miss gives position -1.
        intent.putExtra("position", pageFileNames.indexOf(item.thumbnailUrl));
        intent.putExtra("startPos", 0);
        intent.putExtra("endPos", 0);
        intent.putExtra("showPublicEnable", true);
        startActivity(intent);
        overridePendingTransition(0, 0);
        return false;
    }

    /**
     * Splits results into those inside the visible map bounds and those outside, keeping their
     * order, then puts the visible ones first in mapFns.
     */
    private void sortPointsByVisibility(List<Map> pagedData, CoordinateConverter converter) {
        if (pagedData.size() == 0)
            return;
        LatLngBounds boundMost = baiduMap.getMapStatus().bound;
        List<String> onScreen = new ArrayList<>();
        List<String> offScreen = new ArrayList<>();
        for (int j = 0; j < pagedData.size(); j++) {
            // One result without a latitude ends the pass with mapFns unchanged.
            if (pagedData.get(j).get("latitude") == null)
                return;
            double lat = (Double) pagedData.get(j).get("latitude");
            double lng = (Double) pagedData.get(j).get("longitude");
            converter.coord(new LatLng(lat, lng));
            LatLng screenLatLng = new LatLng(converter.convert().latitude, converter.convert().longitude);
            if (boundMost.contains(screenLatLng))
                onScreen.add(pagedData.get(j).get("fileName").toString());
            else
                offScreen.add(pagedData.get(j).get("fileName").toString());
        }
        // For example, with A off screen and B, C on screen, mapFns becomes B, C, A.
        onScreen.addAll(offScreen);
        mapFns.clear();
        mapFns.addAll(onScreen);
        if (mapAdapter != null) {
            mapAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps a ground distance in metres to a zoom level between 4 and 21. A distance of 0 gives 4.
     */
    public static float zoomForRadius(MapView mapView, int distance) {
        if (distance == 0)
            return 4;
        int progressBar_borderShadow = mapView.getScaleControlViewWidth() * 2;
        // S scales the distance by the scale bar's doubled width over half the screen width. With
        // a screen 1080 wide and a scale bar 100 wide, 1000 m gives S = 370, then (500−370)/300+15
        // ≈ 15.43.
        int S = (int) ((float) distance / (MyApplication.screenWidth / 2f) * progressBar_borderShadow);
        // A larger S means a farther view. Each band interpolates linearly between whole zoom
        // levels, and S of 5 or less gives 21.
        if (S > 1000000) {
            return 4;
        } else if (S > 500000) {
            return 4 + (1000000 - S) / 500000f;
        } else if (S > 200000) {
            return (500000 - S) / 200000f + 5;
        } else if (S > 100000) {
            return (200000 - S) / 100000f + 6;
        } else if (S > 50000) {
            return (100000 - S) / 50000f + 7;
        } else if (S > 25000) {
            return (50000 - S) / 25000f + 8;
        } else if (S > 20000) {
            return (25000 - S) / 50000f + 9;
        } else if (S > 10000) {
            return (20000 - S) / 10000f + 10;
        } else if (S > 5000) {
            return (10000 - S) / 5000f + 11;
        } else if (S > 2000) {
            return (5000 - S) / 3000f + 12;
        } else if (S > 1000) {
            return (2000 - S) / 1000f + 13;
        } else if (S > 500) {
            return (1000 - S) / 500f + 14;
        } else if (S > 200) {
            return (500 - S) / 300f + 15;
        } else if (S > 100) {
            return (200 - S) / 100f + 16;
        } else if (S > 50) {
            return (100 - S) / 50f + 17;
        } else if (S > 20) {
            return (50 - S) / 30f + 18;
        } else if (S > 10) {
            return (20 - S) / 10f + 19;
        } else if (S > 5) {
            return (10 - S) / 5f + 20;
        } else {
            return 21;
        }
    }

    /**
     * Removing the decoration before adding it keeps a second call from stacking offsets.
     */
    private void setupResultGrid() {
        gridLayoutManager.setSpanSizeLookup(new ResultSpanSizeLookup(viewMode));
        resultRecyclerView.removeItemDecoration(gridItemDecoration);
        resultRecyclerView.addItemDecoration(gridItemDecoration);
        GroupItemAnimator itemAnimator = new GroupItemAnimator();
        itemAnimator.setAddDuration(300L);
        itemAnimator.setRemoveDuration(300L);
        itemAnimator.setChangeDuration(0L);
        resultRecyclerView.setItemAnimator(itemAnimator);
        // Loads the next page when scrolling stops with the last item fully visible, the last
        // scroll went down, and no load is already running (state 1).
        resultRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                GridLayoutManager mManager = (GridLayoutManager) recyclerView.getLayoutManager();
                // LoadAllow reflects only the latest onScrolled delta, so a fling that ends upward
                // does not load.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mManager.findLastCompletelyVisibleItemPosition() == mManager.getItemCount() - 1 && LoadAllow) {
                    if (resultAdapter.getLoadState() == 1) {
                        return;
                    }
                    resultAdapter.setLoadState(1);
                    searchKeyword();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A downward delta enables loading; any upward or zero delta disables it.
                if (dy > 0) {
                    LoadAllow = true;
                } else {
                    LoadAllow = false;
                }
            }
        });
        // Opens the viewer at the tapped file, passing screen rects of the visible file cells so
        // it can animate from them. startPos and endPos mark the first and last visible file in
        // fns.
        resultAdapter.setOnItemClickListener(new ImageListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int i) {
                List<String> viewRectList = new ArrayList<>();
                //打开动画的viewRect集合
                int firstVisiblePosition = gridLayoutManager.findFirstVisibleItemPosition();
                int lastVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();
                View view = null;
                String fileName = "";
                String firstFileName = "";
                // The last visible position is capped at fns.size()−1 so the footer row is never
                // read from displayList.
                int min = lastVisiblePosition;
                if (min >= fns.size()) {
                    min = fns.size() - 1;
                }
                for (int j = firstVisiblePosition; j <= min; j++) {
                    // Separator rows are skipped; only file rows add a rect and a file name.
                    if (MapUtil.getString(displayList.get(j), at.obvenor.Limagegroup.cloud.ImageGroupAdapter.TYPE_KEY, at.obvenor.Limagegroup.cloud.ImageGroupAdapter.TYPE_FILE).equals(at.obvenor.Limagegroup.cloud.ImageGroupAdapter.TYPE_FILE)) {
                        if (viewMode == modeAll) {
                            view = gridLayoutManager.findViewByPosition(j).findViewById(R.id.image_siv);
                        } else {
                            view = gridLayoutManager.findViewByPosition(j);
                        }
                        Rect viewRect = LImageShowActivity.getViewRect(view);
                        viewRectList.add(new Gson().toJson(viewRect));
                        fileName = MapUtil.getString(displayList.get(j), "fileName", "");
                        if (TextUtils.isEmpty(firstFileName)) {
                            firstFileName = fileName;
                        }
                    }
                }
                // These indices let the viewer tell which of its items matched a passed rect.
                int startPos = fns.indexOf(firstFileName);
                int endPos = fns.indexOf(fileName);
                Intent intent = new Intent(LSearchActivity.this, LImageShowActivity.class);
                intent.putExtra("ImageShowType", "Search");
                // Over 2000 names, the list goes through AppPrefs instead of an intent extra.
                if (fns.size() > 2000) {
                    //集合太大时存入sp里
                    AppPrefs.saveCloudFilePast(LSearchActivity.this, fns);
                } else
                    intent.putStringArrayListExtra("dataList", (ArrayList<String>) fns);
                String clickedFileName = MapUtil.getString(displayList.get(i), "fileName", "");
                intent.putExtra("position", fns.indexOf(clickedFileName));
                intent.putStringArrayListExtra("viewRectList", (ArrayList<String>) viewRectList);
                intent.putExtra("startPos", startPos);
                intent.putExtra("endPos", endPos);
                intent.putExtra("showPublicEnable", true);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
        // Zooming in moves to a higher view mode, zooming out to a lower one.
        resultRecyclerView.setZoomChangeListener(isZoomIn -> changeViewMode(isZoomIn));
    }

    /**
     * Moves one step per gesture within 0..2; no change at the ends. The span lookup is replaced
     * before the adapter is notified so rows are laid out with the new widths.
     */
    private void changeViewMode(boolean isZoomIn) {
        boolean change = false;
        if (isZoomIn && viewMode < 2) {
            viewMode++;
            change = true;
        } else if (!isZoomIn && viewMode > modeAll) {
            viewMode--;
            change = true;
        }
        if (!change) {
            return;
        }
        resultAdapter.setMode(viewMode);
        gridLayoutManager.setSpanSizeLookup(new ResultSpanSizeLookup(viewMode));
        // Mode 0 gives each file a full row. Mode 1 strips separator rows. Mode 2 rebuilds them
        // from resultList.
        switch (viewMode) {
            case modeAll:
                resultRecyclerView.removeItemDecoration(gridItemDecoration);
                resultRecyclerView.addItemDecoration(mapItemDecoration);
                resultAdapter.notifyItemRangeChanged(0, displayList.size());
                break;
            case modeNearby:
                resultRecyclerView.removeItemDecoration(mapItemDecoration);
                resultRecyclerView.removeItemDecoration(gridItemDecoration);
                resultRecyclerView.addItemDecoration(gridItemDecoration);
                // position counts only kept rows, so each removal is reported at the index it had
                // at that moment. [T, F, T, F] reports removals at 0 and then 1.
                Iterator<Map> iterator = displayList.iterator();
                int position = 0;
                while (iterator.hasNext()) {
                    Map next = iterator.next();
                    if (MapUtil.getString(next, at.obvenor.Limagegroup.cloud.ImageGroupAdapter.TYPE_KEY, "").equals(at.obvenor.Limagegroup.cloud.ImageGroupAdapter.TYPE_TIME)) {
                        iterator.remove();
                        resultAdapter.notifyItemRemoved(position);
                    } else {
                        position++;
                    }
                }
                resultAdapter.notifyItemRangeChanged(0, displayList.size());
                break;
            // The full refresh waits 300 ms so the 300 ms add animation of the separators can
            // finish.
            case 2:
                gridHelper.setItems(resultList);
                gridHelper.insertDateSeparators(displayList, resultAdapter);
                resultRecyclerView.postDelayed(this::notifyAdapterChanged, 300);
                break;
            default:
                break;
        }
    }

    /**
     * Fixes with no city are skipped. The first usable fix becomes the search centre, switches to
     * map mode, starts a search and is saved to history with the current radius.
     */
    public class LocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null) {
                return;
            }
            if (TextUtils.isEmpty(location.getCity()))
                return;
            // The history entry uses the location description as its name and the radius in force
            // at that moment.
            if (!locating) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                locationName = location.getLocationDescribe();
                isPosition = true;
                isMap = true;
                showModeIv.setImageResource(R.drawable.homepage_maps_switch);
                locCurTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD_RED));
                locCurTv.setText(getString(R.string.current_position) + ":" + locationName);
                locationTv.setText(R.string.current_position);
                hideFilterPanels(true);
                startSearch(false);
                AppPrefs.addSearchHistory(LSearchActivity.this, "location", locationName, latitude, longitude, radiusMeters);
                locating = true;
            } else {
                // Second callback after an applied fix: updates stop until the user asks again.
                locationService.unregisterListener(locationListener);
                locationService.stop();
                locating = false;
            }
        }
    }

    /**
     * Index 0 is the start time; any other index is the end time.
     */
    class TimeSelectListener implements DateTimePicker.OnDateSetListener {
        @Override
        public void onDateSelected(String dateTime, int index) {
            if (index == 0) {
                startTime = dateTime;
                startTimeTv.setText(startTime);
            } else {
                endTime = dateTime;
                endTimeTv.setText(endTime);
            }
        }
    }

    /**
     * The grid has 3 columns. File rows (type 1) take 3 spans in mode 0 and 1 otherwise; types 2
     * and 3 always take the full width.
     */
    class ResultSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        private int spanCount = 1;

        ResultSpanSizeLookup(int viewMode) {
            if (viewMode == modeAll) {
                spanCount = 3;
            }
        }

        @Override
        public int getSpanSize(int position) {
            // Reads the type from the adapter currently set, so the lookup follows whatever rows
            // the adapter reports at layout time.
            int type = resultRecyclerView.getAdapter().getItemViewType(position);
            if (type == 1) {
                return spanCount;
            } else if (type == 2) {
                return gridLayoutManager.getSpanCount();
            } else if (type == 3) {
                return gridLayoutManager.getSpanCount();
            } else {
                return 0;
            }
        }
    }

    /**
     * After confirmation, all saved history is removed and the panel is emptied without being read
     * back from prefs.
     */
    public void clearHistory(View v) {
        MessageDialog dialog = new MessageDialog(this, R.style.AppDialog, getString(R.string.delete_all_history), new MessageDialog.OnDialogClickListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    AppPrefs.clearSearchHistory(LSearchActivity.this);
                    historyLayout.setDataList(new ArrayList<>());
                    dialog.dismiss();
                }
            }
        }, R.layout.dialog_small);
        dialog.show();
    }

    /**
     * Clearing the text triggers SearchTextWatcher, which returns to the history view.
     */
    public void clearSearchTitle(View v) {
        searchEditText.setText("");
    }

    //筛选向导页中，“全部”条目
    public void onClickAll(View v) {
        // Unlike resetFilter, this also clears the location filter and stops location updates,
        // then starts a search.
        resetLocationTextColors();
        locDefaultTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD_RED));
        locationTv.setText(R.string.all);
        locCurTv.setText(getString(R.string.current_position));
        locSelectTv.setText(getString(R.string.nearby));
        longitude = latitude = 0;
        isPosition = false;
        if (locationService != null) {
            locating = false;
            locationService.stop();
            locationService.unregisterListener(locationListener);
        }
        startTimeTv.setText(R.string.please_start_time);
        endTimeTv.setText(R.string.please_end_time);
        startTime = "";
        endTime = "";
        resetFileTypeColors();
        allFileTv.setTextColor(Color.WHITE);
        allFileTv.setBackgroundResource(R.drawable.l_bg_edittext_normal_red);
        fileType = -1;
        startSearch(true);
    }

    /**
     * Opens the location panel or closes it if already open. Other panels close with the mask
     * kept, and the mask fades in if hidden.
     */
    public void onClickLocation(View v) {
        if (locationLine.getVisibility() == View.GONE) {
            // Passing false closes the other panels but leaves the mask for this one.
            hideFilterPanels(false);
            locationLine.setVisibility(View.VISIBLE);
            locationTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD_RED));
            locationIv.setImageResource(R.drawable.l_search_up);
            setMaskVisible(maskTv);
        } else {
            hideFilterPanels(true);
        }
    }

    //筛选向导页中相关隐藏按钮，icon，textColor
    private void hideFilterPanels(boolean setGone) {
        // Only panels that are open are touched; setGone also animates the mask away.
        if (allLine.getVisibility() == View.VISIBLE) {
            allLine.setVisibility(View.GONE);
            int colorDark = getResources().getColor(R.color.TEXT_THIRD);
            allTv.setTextColor(colorDark);
            allIv.setImageResource(R.drawable.l_search_down);
        }
        if (locationLine.getVisibility() == View.VISIBLE) {
            locationLine.setVisibility(View.GONE);
            locationTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD));
            locationIv.setImageResource(R.drawable.l_search_down);
        }
        if (filterLayout.getVisibility() == View.VISIBLE) {
            filterLayout.setVisibility(View.GONE);
            filterTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD));
            filterIv.setImageResource(R.mipmap.cloud_filter_icon_normal);
        }
        if (setGone)
            setMaskGone(maskTv);
    }

    /**
     * Same open-or-close toggle as onClickLocation, for the time and type panel.
     */
    public void onClickFilter(View v) {
        if (filterLayout.getVisibility() == View.GONE) {
            hideFilterPanels(false);
            filterLayout.setVisibility(View.VISIBLE);
            filterTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD_RED));
            filterIv.setImageResource(R.drawable.l_search_up_red);
            setMaskVisible(maskTv);
        } else {
            hideFilterPanels(true);
        }
    }

    /**
     * Shrinks the view from its top edge to zero height over 300 ms and hides it when done. An
     * already hidden view is left alone.
     */
    public void setMaskGone(final View view) {
        if (view.getVisibility() == View.GONE)
            return;
        view.clearAnimation();
        ObjectAnimator colorAnim = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0f).setDuration(300);
        colorAnim.setInterpolator(new DecelerateInterpolator());
        view.setPivotY(0f);
        // The end listener is added after start; the animation runs on later frames, so the
        // listener is in place before it ends.
        colorAnim.start();
        //动画结束后再隐藏view
        colorAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the view, then grows it down from its top edge over 300 ms. An already visible view is
     * left alone.
     */
    public void setMaskVisible(final View view) {
        if (view.getVisibility() == View.VISIBLE)
            return;
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
        ObjectAnimator colorAnim = ObjectAnimator.ofFloat(view, "scaleY", 0f, 1f).setDuration(300);
        colorAnim.setInterpolator(new DecelerateInterpolator());
        view.setPivotY(0f);
        colorAnim.start();
    }

    /**
     * When the map finishes loading, the camera moves to zoomLevel, which is 18 until markers have
     * set it.
     */
    @Override
    public void onMapLoaded() {
        mapStatus = new MapStatus.Builder().zoom(zoomLevel).build();
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
    }

    /**
     * Switches between grid and map and runs a new search, because map mode adds hasLocation and
     * pages differently.
     */
    public void changeShowMode(View v) {
        isMap = !isMap;
        if (isMap) {
            showModeIv.setImageResource(R.drawable.homepage_maps_switch);
        } else {
            showModeIv.setImageResource(R.drawable.photoalbum_icon_maps);
        }
        if (bounceAnimator != null)
            bounceAnimator.cancel();
        if (centerMarker != null)
            centerMarker.cancelAnimation();
        // Dropping the queued bounce keeps it from starting on a pick marker the new search will
        // clear.
        handler.removeMessages(handler.msgBounce);
        startSearch(true);
    }

    //计算地图中心和覆盖所有点的半径
    private void computeMapCenter(List<Map> pagedData) {
        // Sets the search centre to the centroid of the located results and maxDistance to the
        // farthest one from it. An empty list leaves both unchanged.
        if (pagedData.size() == 0)
            return;
        //计算圆心经纬度
        List<LatLng> points = new ArrayList<>();
        // Only results with a non-empty positionDescription and a latitude count as points.
        for (int j = 0; j < pagedData.size(); j++) {
            if (!TextUtils.isEmpty(pagedData.get(j).get("positionDescription").toString())) {
                if (pagedData.get(j).get("latitude") != null) {
                    points.add(new LatLng(((Double) pagedData.get(j).get("latitude")), ((Double) pagedData.get(j).get("longitude"))));
                }
            }
        }
        // The centre is written to latitude and longitude even without a position filter;
        // showMapView uses it as the camera target.
        LatLng centerPoint = GeoUtils.computeCentroid(points);
        latitude = centerPoint.latitude;
        longitude = centerPoint.longitude;
        //计算圆半径
        maxDistance = 0;
        // With no located results, a fixed centre and 1000000 m are used, which zoomForRadius
        // turns into zoom 4.
        if (points.size() == 0) {
            latitude = 30.6;
            longitude = 114.3;
            maxDistance = 1000000;
        }
        // For points 800 m and 1200 m from the centroid, maxDistance ends as 1200 (truncated to
        // int).
        for (int j = 0; j < points.size(); j++) {
            double distance = GeoUtils.distanceMeters(points.get(j).latitude, points.get(j).longitude, latitude, longitude);
            if (distance > maxDistance)
                maxDistance = (int) distance;
        }

    }

    /**
     * Shows or hides the radius seek bar row on each tap.
     */
    public void adjustRadius(View v) {
        ImageView ivAddCircle = (ImageView) v;
        if (!radiusIsVisible) {
            radiusAdjustLine.setVisibility(View.VISIBLE);
        } else {
            radiusAdjustLine.setVisibility(View.GONE);
        }
        radiusIsVisible = !radiusIsVisible;
    }

    /**
     * Moves the camera back to the search centre at the last computed zoom without searching.
     */
    public void resetLocation(View v) {
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.COMMON);
        converter.coord(new LatLng(latitude, longitude));
        LatLng convertLatLng = converter.convert();
        mapStatus = new MapStatus.Builder().target(convertLatLng).zoom(zoomLevel).build();
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
    }

    /**
     * Each opening builds a new layout manager and adapter over mapFns, so changes made while it
     * was closed show up.
     */
    public void showMapRecycleView(View view) {
        //如果当前不显示，此时点击，则显示，并变为箭头向下
        //如果已显示，此时点击，则隐藏，变为箭头向上
        if (!isMapListShow) {
            mapView.setPadding(0, 0, 0, (int) (MyApplication.density * 118));
            mapRecycleView.setVisibility(View.VISIBLE);
            loadMoreIv.setImageResource(R.drawable.l_search_map_recycler_down);
            loadMoreTv.setText(R.string.hide_list);
            // The list scrolls sideways under the map.
            LinearLayoutManager manager = new LinearLayoutManager(this);
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mapRecycleView.setLayoutManager(manager);
            mapAdapter = new ImageGridAdapter(this, mapRecycleView, mapFns, false);
            mapRecycleView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
            mapRecycleView.setAdapter(mapAdapter);
            // A long press animates the matching marker, but only for a file that is still in
            // resultList.
            mapAdapter.setItemLongClickListener(position -> {
                String fileName = mapFns.get(position);
                for (int i = 0; i < resultList.size(); i++) {
                    if (fileName.equals(resultList.get(i).get("fileName").toString())) {
                        clusterManager.showItemAnimation(fileName, baiduMap);
                        break;
                    }
                }
            });
        } else {
            mapView.setPadding(0, 0, 0, (int) (MyApplication.density * 38));
            mapRecycleView.setVisibility(View.GONE);
            loadMoreTv.setText(R.string.show_list);
            loadMoreIv.setImageResource(R.drawable.map_list_up);
        }
        isMapListShow = !isMapListShow;
    }

    /**
     * The cursor list has one entry per loaded page; the last entry belongs to the page on screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // With pages 1–3 loaded, the list is [c1, c2, c3]. Going back removes c3, takes c2 and
            // removes it too, since the success path adds it again; the result is [c1, c2] showing
            // page 2.
            case R.id.last_page_tv:
                if (lastIdCache.size() <= 1)
                    return;
                // With fewer than two entries there is no earlier page.
                lastIdCache.remove(lastIdCache.size() - 1);
                Map last = lastIdCache.get(lastIdCache.size() - 1);
                lastId = (String) last.get("lastID");
                sortValue = (String) last.get("sortValue");
                lastIdCache.remove(lastIdCache.size() - 1);
                searchKeyword();
                break;
            // The next page continues from the current lastId.
            case R.id.next_page_tv:
                searchKeyword();
                break;
        }
    }

    /**
     * Starts picking a new centre: the camera goes back to the search centre, and the listener set
     * here runs the pick-marker flow on every camera move.
     */
    public void resetLocCenter(View view) {
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.COMMON);
        converter.coord(new LatLng(latitude, longitude));
        LatLng convertLatLng = converter.convert();
        mapStatus = new MapStatus.Builder().target(convertLatLng).zoom(zoomLevel).build();
        adjustCenterMarkerMargin();

        // The pick layout sits 40dp above the map's vertical middle, so its pin points at the
        // centre.
        int tranY = (int) (40 * MyApplication.density);
        RelativeLayout.LayoutParams markLayoutParams = (RelativeLayout.LayoutParams) centerMarkLayout.getLayoutParams();
        markLayoutParams.topMargin = (mapView.getHeight() / 2) - tranY;
        centerMarkLayout.setLayoutParams(markLayoutParams);
        // The first move end with no marker places the pick marker. Later moves swap its icon,
        // lift it and offer the search button.
        baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
                if (centerMarker != null) {
                    centerMarker.setIcon(centerMarkerIcon);
                    if (bounceAnimator != null) {
                        bounceAnimator.pause();
                        bounceAnimator.cancel();
                    }
                    centerWhiteView.clearAnimation();
                    sureResetLocTv.setVisibility(View.GONE);
                    centerMarkLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {

                // First settle: the button slides to the map centre, then the map is cleared and a
                // marker fixed to the screen centre is added.
                if (centerMarker == null) {
                    final int[] location1 = new int[2];
                    resetLocCenterIv.getLocationOnScreen(location1);
                    int height2 = resetLocCenterIv.getHeight();
                    final int[] location2 = new int[2];
                    mapView.getLocationOnScreen(location2);
                    int height1 = mapView.getHeight();
                    // The offsets slide the button from its resting place to the map centre: x is
                    // the horizontal gap, y the vertical one.
                    final int x = (int) (MyApplication.screenWidth / 2f - location1[0] - resetLocCenterIv.getWidth() / 2);
                    final int y = (int) (location1[1] - location2[1] - height1 / 2 + height2 - MyApplication.density * 2);
                    ObjectAnimator translationX = ObjectAnimator.ofFloat(resetLocCenterIv, "translationX", 0, x);
                    ObjectAnimator translationY = ObjectAnimator.ofFloat(resetLocCenterIv, "translationY", 0, -y);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(translationX, translationY);
                    animatorSet.setDuration(500);
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            baiduMap.clear();
                            baiduMap.setMyLocationEnabled(false);
                            radiusRootLine.setVisibility(View.GONE);
                            sureResetLocTv.setText(R.string.determine);
                            sureResetLocTv.setVisibility(View.VISIBLE);
                            resetLocCenterIv.setVisibility(View.GONE);
                            centerMarkLayout.setVisibility(View.VISIBLE);
                            loadMoreLayout.setVisibility(View.GONE);
                            mapView.setPadding(0, 0, 0, 0);
                            mapRecycleView.setVisibility(View.GONE);
                            LatLng latLng = baiduMap.getMapStatus().target;
                            centerPoint = baiduMap.getProjection().toScreenLocation(latLng);
                            // Fixed to a screen point, the marker stays put while the map moves
                            // under it.
                            MarkerOptions marker = new MarkerOptions().position(latLng).icon(centerMarkerIcon).perspective(true).fixedScreenPosition(centerPoint);
                            centerMarker = (Marker) baiduMap.addOverlay(marker);
                            // The bounce starts 800 ms after the marker appears.
                            handler.sendMessageDelayed(Message.obtain(handler, handler.msgBounce), 800);
                        }
                    });
                    resetLocCenterIv.setBackgroundColor(Color.TRANSPARENT);
                    animatorSet.start();
                } else {
                    // Each later settle lifts the marker and rewires the button to confirm through
                    // ResetLocClickListener.
                    centerMarker.setIcon(settledMarkerIcon);
                    Animation transformAnimation = createTransformAnimation();
                    transformAnimation.setAnimationListener(new MapAnimationListener());
                    centerMarker.setAnimation(transformAnimation);
                    centerMarker.startAnimation();

                    sureResetLocTv.setText(R.string.search);
                    sureResetLocTv.setVisibility(View.VISIBLE);
                    sureResetLocTv.setOnClickListener(new ResetLocClickListener());
                    centerMarkLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
        // The map list is emptied while picking because the results no longer match the view.
        if (mapAdapter != null) {
            mapFns.clear();
            mapAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Places the hint and confirm text 70dp above the map's middle. With a map 1600 px tall at
     * density 3, that is 800 − 210 = 590.
     */
    private void adjustCenterMarkerMargin() {
        if (centerMarkerIsaDJusted) {
            return;
        }
        RelativeLayout.LayoutParams markLayoutParams = (RelativeLayout.LayoutParams) sureResetLocTv.getLayoutParams();
        // Runs once; the map height read here must already be laid out.
        markLayoutParams.topMargin = (int) (mapView.getHeight() / 2 - 70 * MyApplication.density);
        sureResetLocTv.setLayoutParams(markLayoutParams);
        centerMarkerIsaDJusted = true;

    }

    /**
     * Lifts the marker 100 px and back over 500 ms from the recorded centre; returns null if none
     * was recorded.
     */
    private Animation createTransformAnimation() {
        if (centerPoint != null) {
            // Screen y grows downward, so subtracting 100 moves the point up.
            Point endPoint = new Point(centerPoint.x, centerPoint.y - 100);
            Transformation transformAnimation = new Transformation(centerPoint, endPoint, centerPoint);
            //设置动画时长 单位毫秒
            transformAnimation.setDuration(500);
            transformAnimation.setInterpolator(new DecelerateInterpolator());
            return transformAnimation;
        } else
            return null;
    }

    //中心标记下的白圈先放大，再循环缩放
    private void playMarkerBounce() {
        // Grows the white ring to 1.6× over 700 ms, then starts the looping bounce. It does
        // nothing during the lift or when no marker exists.
        if (markerAniming || centerMarker == null)
            return;
        centerWhiteView.setScaleX(1f);
        centerWhiteView.setScaleY(1f);
        centerWhiteView.setVisibility(View.VISIBLE);
        centerMarker.setIcon(bounceMarkerIcon);
        ObjectAnimator doubleTranX = ObjectAnimator.ofFloat(centerWhiteView, "scaleX", 1, 1.6f);
        ObjectAnimator doubleTranY = ObjectAnimator.ofFloat(centerWhiteView, "scaleY", 1, 1.6f);
        AnimatorSet doubleSet = new AnimatorSet();
        doubleSet.playTogether(doubleTranX, doubleTranY);
        doubleSet.setDuration(700);
        // Building the loop at the end of growth makes it start from 1.6×, where its first phase
        // expects.
        doubleSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                buildBounceAnimator();

                bounceAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        bounceAnimator.start();
                    }
                });
                bounceAnimator.start();
            }
        });
        doubleSet.start();
    }

    /**
     * One cycle: hold at 1.6× for ani2, shrink to 0.78× over 1000 ms, hold, grow back over 1000
     * ms, which makes 4 s with ani2 at 1000.
     */
    private void buildBounceAnimator() {
        if (bounceAnimator == null) {
            // Animating scaleX from 1.6 to 1.6 is a pause that holds the ring still for ani2 ms.
            ObjectAnimator doubleAni0 = ObjectAnimator.ofFloat(centerWhiteView, "scaleX", 1.6f, 1.6f).setDuration(ani2);
            ObjectAnimator tranDoubleAni1 = ObjectAnimator.ofFloat(centerWhiteView, "scaleX", 1.6f, 0.78f);
            ObjectAnimator tranDoubleAni2 = ObjectAnimator.ofFloat(centerWhiteView, "scaleY", 1.6f, 0.78f);
            AnimatorSet tranDoubleAni = new AnimatorSet();
            tranDoubleAni.playTogether(tranDoubleAni1, tranDoubleAni2);
            tranDoubleAni.setInterpolator(new DecelerateInterpolator());
            tranDoubleAni.setDuration(1000);
            ObjectAnimator backDoubleAni1 = ObjectAnimator.ofFloat(centerWhiteView, "scaleX", 0.78f, 0.78f).setDuration(ani2);
            ObjectAnimator backDoubleAni2 = ObjectAnimator.ofFloat(centerWhiteView, "scaleX", 0.78f, 1.6f);
            ObjectAnimator backDoubleAni3 = ObjectAnimator.ofFloat(centerWhiteView, "scaleY", 0.78f, 1.6f);
            AnimatorSet backDoubleAni = new AnimatorSet();
            backDoubleAni.playTogether(backDoubleAni2, backDoubleAni3);
            backDoubleAni.setInterpolator(new DecelerateInterpolator());
            backDoubleAni.setDuration(1000);
            bounceAnimator = new AnimatorSet();
            bounceAnimator.playSequentially(doubleAni0, tranDoubleAni, backDoubleAni1, backDoubleAni);
        } else {
            // An existing loop is cancelled so the next start begins from its first phase.
            bounceAnimator.cancel();
        }
    }

    /**
     * Turns the screen centre recorded at pick time into map coordinates and then through a BD09LL
     * conversion, stores them as the search centre, and slides the button back before searching.
     */
    public void sureResetLoc(View view) {

        handler.removeMessages(handler.msgBounce);
        // The stored centerPoint is used, not the current camera target; the marker is fixed at
        // that screen point.
        LatLng ll = baiduMap.getProjection().fromScreenLocation(centerPoint);
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.BD09LL);
        converter.coord(new LatLng(ll.latitude, ll.longitude));
        LatLng convertLatLng = converter.convert();
        latitude = convertLatLng.latitude;
        longitude = convertLatLng.longitude;

        centerMarker.setIcon(confirmedMarkerIcon);
        sureResetLocTv.setVisibility(View.GONE);
        centerMarkLayout.setVisibility(View.GONE);
        centerWhiteView.setVisibility(View.GONE);
        //定位按钮图标位置
        final int[] location1 = new int[2];
        setMyLocView.getLocationOnScreen(location1);
        // The slide starts 50dp above the my-location button so the button lands back in its
        // corner.
        location1[1] = (int) (location1[1] - MyApplication.density * 50);
        int height2 = resetLocCenterIv.getHeight();
        final int[] location2 = new int[2];
        mapView.getLocationOnScreen(location2);
        int height1 = mapView.getHeight();
        final int x = (int) (MyApplication.screenWidth / 2f - location1[0] - resetLocCenterIv.getWidth() / 2);
        final int y = (int) (location1[1] - location2[1] - height1 / 2 + height2 - MyApplication.density * 2);
        // The mirror of the slide in resetLocCenter, played from the centre back to the corner.
        ObjectAnimator translationX = ObjectAnimator.ofFloat(resetLocCenterIv, "translationX", x, 0);
        ObjectAnimator translationY = ObjectAnimator.ofFloat(resetLocCenterIv, "translationY", -y, 0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(translationX, translationY);
        animatorSet.setDuration(500);
        // When the slide ends, the map is cleared, the pick marker dropped, the labels set to the
        // nearby state, and a search started and saved with the current radius.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                resetLocCenterIv.setBackgroundResource(R.drawable.l_elevation_shadow);
                baiduMap.clear();
                baiduMap.setOnMapStatusChangeListener(null);
                centerMarker = null;
                locSelectTv.setText(getString(R.string.nearby) + ":" + getString(R.string.none_location));
                locationName = getString(R.string.nearby);
                locationTv.setText(locationName);
                locCurTv.setText(getString(R.string.current_position));
                resetLocationTextColors();
                locSelectTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD_RED));
                startSearch(true);
                AppPrefs.addSearchHistory(LSearchActivity.this, "location", locationName, latitude, longitude, radiusMeters);

            }
        });
        baiduMap.setMyLocationConfiguration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, userLocationIcon));
        resetLocCenterIv.setVisibility(View.VISIBLE);
        animatorSet.start();
    }

    /**
     * Ties the lift animation to the bounce: the ring hides while the marker lifts and the bounce
     * resumes 800 ms after it lands.
     */
    class MapAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart() {
            centerWhiteView.setVisibility(View.GONE);
            markerAniming = true;
            if (bounceAnimator != null) {
                bounceAnimator.pause();
                bounceAnimator.cancel();
            }

            centerWhiteView.clearAnimation();
        }

        @Override
        public void onAnimationEnd() {
            // Removing a queued bounce first keeps repeated lifts from queuing several bounces.
            markerAniming = false;
            handler.removeMessages(handler.msgBounce);
            handler.sendMessageDelayed(Message.obtain(handler, handler.msgBounce), 800);
            centerMarker.setIcon(centerMarkerIcon);
        }

        @Override
        public void onAnimationCancel() {

        }

        @Override
        public void onAnimationRepeat() {

        }
    }

    /**
     * Only the button that is now checked changes the map type.
     */
    public void setMapMode(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        switch (view.getId()) {
            case R.id.normal:
                if (checked) {
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                }

                break;
            case R.id.statellite:
                if (checked) {
                    baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                }
                break;
        }
    }

    /**
     * Back to the history panel, reloaded from prefs so new entries appear, with the map hidden
     * and suggestions closed.
     */
    private void resetSearchView() {
        clearSearchIv.setVisibility(View.GONE);
        hisCoordinatorLayout.setVisibility(View.VISIBLE);
        historyLayout.setDataList(AppPrefs.getSearchHistory(this));
        resultRecyclerView.setVisibility(View.GONE);
        showListView();
        suggestionLayout.setVisibility(View.GONE);
    }

    /**
     * Drives the search box: empty text returns to history; other text asks for suggestions and
     * restores the search label.
     */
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

            // Empty text, whether cleared by hand or by clearSearchTitle, brings history back.
            if (text.length() == 0) {
                resetSearchView();
            } else {
                clearSearchIv.setVisibility(View.VISIBLE);
                // Text set by code clears touchSearch first, so it does not trigger a suggestion
                // request.
                if (touchSearch) {
                    requestSuggestions(text);
                }
                if (searchTv.getText().equals(getString(R.string.reset))) {
                    searchTv.setText(R.string.search);
                }
            }
        }
    }

    /**
     * The keyboard's search action behaves like the search button.
     */
    class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onClickSearch(null);
                return true;
            }
            return false;
        }
    }

    /**
     * Runs the request on the worker thread; the reply goes to showSuggestions through
     * msgSuggestions.
     */
    private void requestSuggestions(String text) {
        executor.execute(() -> fetchSuggestions(text));
    }

    private void fetchSuggestions(String text) {
        String urlString = ApiUrls.getStaticUrl("es/pictures/suggest");
        AuthHttpClient httpClient = new AuthHttpClient();
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        // hasLocation follows the position filter so suggestions match the current search.
        params.put("hasLocation", String.valueOf(isPosition));
        params.put("titleSearch", text);
        httpClient.request(urlString, params, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                super.onSuccess(i, headers, bytes);
                String responseString = new String(bytes);
                handler.sendMessage(Message.obtain(handler, handler.msgSuggestions, responseString));
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                super.onFailure(i, headers, bytes, throwable);
                // A failed request hides the suggestion list.
                handler.sendEmptyMessage(handler.msgHideSuggest);
            }
        });
    }

    /** 处理热门搜索词和带位置的附加关键词
     * @param json
     */
    private void applyHotKeywords(String json) {
        // The reply holds "hotKeywordsAll" (strings) and "addKeywords" (maps with keyword and
        // radius, plus coordinates when the radius is set). The tag list becomes hotSearch first,
        // then hot words, then addKeywords.
        hotSearchJson = json;
        Map hotsAndHots = JsonParser.parseMap(json, new Gson());
        List<Map> hotsWithLocation = new ArrayList<>();
        // An empty reply leaves the list empty.
        if (hotsAndHots.size() != 0) {
            List<String> hot = (List<String>) hotsAndHots.get("hotKeywordsAll");//热门搜索词
            List<Map> suggestList = (List<Map>) hotsAndHots.get("addKeywords");
            // Removes the first addKeywords entry that matches hotSearch, so it appears only once.
            for (int i = 0; i < suggestList.size(); i++) {
                if (suggestList.get(i).get("keyword").equals(hotSearch)) {
                    suggestList.remove(i);
                    break;
                }
            }
            // Blank words are dropped; hotSearch is also removed from the hot words so it appears
            // only as the head entry.
            hot.remove("");
            if (!TextUtils.isEmpty(hotSearch)) {
                Map keywordMap = new HashMap();
                keywordMap.put("keyword", hotSearch);
                keywordMap.put("radius", 0d);
                hotsWithLocation.add(keywordMap);
                hot.remove(hotSearch);
            }
            // Plain words get radius 0, which onHotKeywordClick reads as a keyword search. With
            // hotSearch "x", hot [a, "", x] and add [x, y], the list is x, a, y.
            for (int i = 0; i < hot.size(); i++) {
                Map hotKeywordMap = new HashMap();
                hotKeywordMap.put("keyword", hot.get(i));
                hotKeywordMap.put("radius", 0d);
                hotsWithLocation.add(hotKeywordMap);
            }
            // addKeywords entries keep their own radius and coordinates and go last.
            hotsWithLocation.addAll(suggestList);
        }
        hotHistoryLayout.setHotSearchList(hotsWithLocation);
        hotHistoryLayout.setOnItemClickListener(map -> onHotKeywordClick(map));
    }

    /**
     * A non-zero radius makes this a location search around the entry's coordinates; otherwise the
     * word goes into the box. Both paths save history and fetch the first page.
     */
    private void onHotKeywordClick(Map clickedMap) {
        //如果该热门条目带有半径信息，要对半径控件和半径搜索进行相关设置
        String keyword = clickedMap.get("keyword").toString();
        // Gson gives numbers as Double, so radius and coordinates are cast from Double.
        double radius = (Double) clickedMap.get("radius");
        // The seek bar update can snap radiusMeters to a step value, and that value is saved to
        // history.
        if (radius != 0) {
            latitude = (Double) clickedMap.get("latitude");
            longitude = (Double) clickedMap.get("longitude");
            radiusMeters = (int) radius;
            isPosition = true;
            radiusSeekBar.setProgress(radiusToProgress(radiusMeters));
            locationTv.setText(R.string.nearby);
            locSelectTv.setText(getString(R.string.nearby) + ":" + keyword);
            isPosition = true;
            isMap = true;
            resetLocationTextColors();
            locSelectTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD_RED));
            AppPrefs.addSearchHistory(LSearchActivity.this, "location", keyword, latitude, longitude, radiusMeters);
        } else {
            // touchSearch is cleared around setText so it does not trigger suggestions; the cursor
            // is capped at 15 characters.
            touchSearch = false;
            searchEditText.setText(keyword);
            searchEditText.setSelection(keyword.length());
            if (keyword.length() > 15)
                searchEditText.setSelection(15);
            else
                searchEditText.setSelection(keyword.length());
            touchSearch = true;
            AppPrefs.addSearchHistory(LSearchActivity.this, "title", keyword, 0, 0, 0);
        }
        // Same reset-then-request order as startSearch, without closing panels.
        loadingDialog = new LoadingDialog2(this, getString(R.string.loading_later));
        loadingDialog.show();
        resetSearchResults();
        searchKeyword();
    }

    /**
     * Rebuilds the dropdown from a JSON list of strings. An empty or null reply leaves the current
     * list as it is.
     */
    private void showSuggestions(String responseString) {
        if (TextUtils.isEmpty(responseString))
            return;
        List<String> suggestionList = new Gson().fromJson(responseString, List.class);
        if (suggestionList == null)
            return;
        List<String> newSuggestionList = new ArrayList<>();
        newSuggestionList.addAll(suggestionList);
        // Old rows are removed before the new ones are added.
        suggestionLayout.removeAllViews();

        for (int i = 0; i < newSuggestionList.size(); i++) {
            View suggestItem = LayoutInflater.from(this).inflate(R.layout.item_suggest_text, null);
            TextView textView = suggestItem.findViewById(R.id.text_tv);
            String tv = newSuggestionList.get(i);
            textView.setText(tv);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    touchSearch = false;
                    searchEditText.setText(tv);
                    if (tv.length() > 15)
                        searchEditText.setSelection(15);
                    else
                        searchEditText.setSelection(tv.length());
                    touchSearch = true;
                    hideFilterPanels(true);
                    loadingDialog = new LoadingDialog2(LSearchActivity.this, getString(R.string.loading_later));
                    loadingDialog.show();
                    resetSearchResults();
                    searchKeyword();
                    AppPrefs.addSearchHistory(LSearchActivity.this, "title", tv, 0, 0, 0);
                }
            });
            // Corner shapes depend on place: a single row is rounded all round; otherwise the
            // first row gets top corners, the last bottom corners and middle rows none. Three rows
            // give top, plain, bottom.
            if (newSuggestionList.size() == 1) {
                textView.setBackgroundResource(R.drawable.item_selector_radius);
            } else if (newSuggestionList.size() > 1 && i == 0) {
                textView.setBackgroundResource(R.drawable.item_selector_top_radius);
            } else if (newSuggestionList.size() > 1 && i == newSuggestionList.size() - 1) {
                textView.setBackgroundResource(R.drawable.item_selector_bottom_radius);
            } else {
                textView.setBackgroundResource(R.drawable.item_selector);
            }
            suggestionLayout.addView(suggestItem);
        }
        // An empty reply list hides the dropdown.
        if (newSuggestionList.size() == 0)
            suggestionLayout.setVisibility(View.GONE);
        else
            suggestionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the strip of latest public pictures with a new adapter and layout manager on each
     * call.
     */
    private void showLastPublicImages(String responseString) {
        Gson gson = new Gson();
        List<Map<String, Object>> result = JsonParser.parseList(responseString, gson);
        dataList_Names.clear();
        dataList.clear();
        // dataList and dataList_Names stay index-aligned, so a tapped row position is also its
        // index in the names sent to the viewer.
        dataList.addAll(result);
        for (int i = 0; i < result.size(); i++) {
            String fn = result.get(i).get("fileName").toString();
            dataList_Names.add(fn);
        }
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        lastPublicRecycler.setLayoutManager(linearLayoutManager);
        // The adapter gets dataList itself, so clearing and refilling it above changes what is
        // shown.
        ImageGroupAdapter adapter = new ImageGroupAdapter(this, dataList);
        lastPublicRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = (int) (density * 4);
            }
        });
        lastPublicRecycler.setAdapter(adapter);
        // The visible range becomes startPos and endPos, with one screen rect per visible row for
        // the opening animation.
        adapter.setListener(position -> {
            int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
            int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
            List<String> viewRectList = new ArrayList<>();
            int minPos = lastVisiblePosition;
            if (minPos >= dataList_Names.size()) {
                minPos = dataList_Names.size() - 1;
            }
            // The last position is capped at the last name so only item rows are read.
            for (int posI = firstVisiblePosition; posI <= minPos; posI++) {
                View view = linearLayoutManager.findViewByPosition(posI).findViewById(R.id.image_siv);
                Rect viewRect = LImageShowActivity.getViewRect(view);
                viewRectList.add(new Gson().toJson(viewRect));
            }
            Intent intent = new Intent(LSearchActivity.this, LImageShowActivity.class);
            intent.putExtra("ImageShowType", "Search");
            // Over 2000 names, the list goes through AppPrefs instead of the intent.
            if (dataList_Names.size() > 2000) {
                //集合太大时存入sp里
                AppPrefs.saveCloudFilePast(LSearchActivity.this, dataList_Names);
            } else
                intent.putStringArrayListExtra("dataList", (ArrayList<String>) dataList_Names);
            intent.putExtra("position", position);
            intent.putStringArrayListExtra("viewRectList", (ArrayList<String>) viewRectList);
            intent.putExtra("startPos", firstVisiblePosition);
            intent.putExtra("endPos", minPos);
            intent.putExtra("showPublicEnable", true);
            // Request code 1; onActivityResult does nothing for it.
            startActivityForResult(intent, 1);
            overridePendingTransition(0, 0);
        });
    }

    public void onClickNothing(View view) {
    }

    /**
     * Runs every network reply and the delayed bounce on the main thread. The weak reference plus
     * clearActivityRef in onDestroy make late messages do nothing.
     */
    static class MessageHandler extends Handler {
        private final int msgError = 0;
        private final int msgResults = 1;
        private final int msgEmpty = 2;
        private final int msgNoMore = 3;
        private final int msgShowMap = 4;
        private final int msgHotKeywords = 5;
        private final int msgSuggestions = 6;
        private final int msgHideSuggest = 7;
        private final int msgBounce = 8;
        private final int msgLastPublic = 9;
        private final int msgScroll = 10;
        /**
         * Weak so a queued message does not keep a destroyed activity alive.
         */
        private WeakReference<LSearchActivity> mActivity;

        MessageHandler(LSearchActivity activity) {
            mActivity = new WeakReference<LSearchActivity>(activity);
        }

        private void clearActivityRef() {
            mActivity.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final LSearchActivity activity = mActivity.get();
            // After onDestroy or collection, every message is ignored.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case msgError:
                    ApiUrls.showNetworkError(activity, msg.arg1, (Throwable) msg.obj);
                    break;
                case msgResults:
                    // Map mode refreshes the map and its paging controls here instead of going
                    // through updateResultView.
                    if (activity.isMap) {
                        activity.hisCoordinatorLayout.setVisibility(View.GONE);
                        activity.resultRecyclerView.setVisibility(View.GONE);
                        activity.loadMoreLayout.setVisibility(View.VISIBLE);
                        // A size that did not grow means the previous page was replaced, so the
                        // list goes back to its start.
                        if (activity.lastCount >= activity.resultList.size()) {
                            activity.mapRecycleView.scrollToPosition(0);
                        }
                        // Fewer than 50 results means this is the last page: the footer ends and
                        // next is hidden.
                        if (activity.resultList.size() < 50) {
                            if (activity.mapAdapter != null) {
                                activity.mapAdapter.setFooterState(1);
                            }
                            activity.nextPageTv.setVisibility(View.GONE);
                        } else {
                            if (activity.mapAdapter != null) {
                                activity.mapAdapter.setFooterState(2);
                            }
                            activity.nextPageTv.setVisibility(View.VISIBLE);
                        }
                        // Back is offered only after a second page has been loaded.
                        if (activity.lastIdCache.size() > 1) {
                            activity.lastPageTv.setVisibility(View.VISIBLE);
                        } else {
                            activity.lastPageTv.setVisibility(View.GONE);
                        }
                        if (!activity.isPosition) {
                            //把地图中心设置到查询到的照片集里经纬度的中心
                            //把地图缩放定义到查询到的照片最大半径处
                            activity.computeMapCenter(activity.resultList);
                        }
                        activity.showMapView();
                    } else {
                        activity.updateResultView();
                    }
                    activity.lastCount = activity.resultList.size();
                    break;
                // The result view is refreshed first, so a new grid adapter exists before it is
                // given state 4.
                case msgEmpty:
                    activity.updateResultView();
                    if (activity.resultAdapter != null) {
                        activity.resultAdapter.setLoadState(4);
                    }
                    break;
                // The open map list shows the end in its footer; otherwise the grid footer does.
                case msgNoMore:
                    if (activity.isMapListShow) {
                        if (activity.mapAdapter != null) {
                            activity.mapAdapter.setFooterState(1);
                        }
                        activity.nextPageTv.setVisibility(View.GONE);
                    } else {
                        if (activity.resultAdapter != null) {
                            activity.resultAdapter.setLoadState(3);
                        }
                    }
                    break;
                // The loading dialog closes only now, after the camera is set, before the markers
                // are built.
                case msgShowMap:
                    if (activity.loadingDialog != null) {
                        activity.loadingDialog.dismiss();
                    }
                    activity.updateMapMarkers((List<Map>) msg.obj);
                    break;
                case msgHotKeywords:
                    activity.applyHotKeywords((String) msg.obj);
                    break;
                case msgSuggestions:
                    activity.showSuggestions((String) msg.obj);
                    break;
                case msgHideSuggest:
                    activity.suggestionLayout.setVisibility(View.GONE);
                    break;
                case msgBounce:
                    activity.playMarkerBounce();
                    break;
                case msgLastPublic:
                    activity.showLastPublicImages((String) msg.obj);
                    break;
                case msgScroll:
                    activity.resultRecyclerView.smoothScrollToPosition((int) msg.obj);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Posted with a delay from changeViewMode so the full refresh runs after the separator
     * animations.
     */
    private void notifyAdapterChanged() {
        resultAdapter.notifyDataSetChanged();
    }

    /**
     * Request code 0 returns the point picked in the select screen; it becomes a radius search
     * with the radius reset to 200 m.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == RESULT_OK && data != null) {
                longitude = data.getDoubleExtra("longitude", 0);
                latitude = data.getDoubleExtra("latitude", 0);
                String nickName = data.getStringExtra("name");
                // A missing name is replaced by the "no location" text in both the label and the
                // history entry.
                if (TextUtils.isEmpty(nickName))
                    nickName = getString(R.string.none_location);
                locationName = nickName;
                locSelectTv.setText(getString(R.string.nearby) + ":" + nickName);
                locationTv.setText(R.string.nearby);
                locCurTv.setText(getString(R.string.current_position));
                // Clearing maxDistance makes the zoom follow the reset radius of 200 m.
                maxDistance = 0;
                radiusMeters = 200;
                radiusSeekBar.setProgress(0);
                isPosition = true;
                isMap = true;
                showModeIv.setImageResource(R.drawable.homepage_maps_switch);
                resetLocationTextColors();
                locSelectTv.setTextColor(getResources().getColor(R.color.TEXT_THIRD_RED));
                hideFilterPanels(true);
                startSearch(false);
                AppPrefs.addSearchHistory(LSearchActivity.this, "location", locationName, latitude, longitude, radiusMeters);
            }
        }
    }
}
