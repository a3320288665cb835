/*
 * Shows the user's locally stored pictures, either as a grid under date headers or as clustered
 * markers on a map. reloadData shows a loading dialog and runs queryImages on a single-thread
 * executor. The rows come back to the main thread through MessageHandler, where buildGrid turns
 * them into gridItems, a flat list of header maps and file maps that ImageGroupAdapter reads
 * directly, together with pathList and the located subsets. refreshList then shows either the grid
 * or the map. In map mode, showMapView moves the camera and posts message 8, whose showMarkers
 * builds a new ClusterManager. setFilter, setLocation, resetSearch and the radius slider all
 * finish by calling reloadData, and pinch gestures passed to onTouchZoom switch the grid between
 * 3, 6 and 8 columns.
 */
package at.obvenor.Limagegroup.local;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.FileUploader;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.CountProgressDialog;
import at.obvenor.LCustomClass.dialog.LoadingDialog2;
import at.obvenor.LCustomClass.dialog.ShareDialog;
import at.obvenor.LCustomClass.dialog.UploadDialog;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.LFragment.LBaseFragment;
import at.obvenor.LMyViewClass.FastScrollerViews;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.LMyViewClass.fastscroller.FastScroller;
import at.obvenor.Limagegroup.LLocalActivity;
import at.obvenor.Limagegroup.LLocalImageShowActivity;
import at.obvenor.Limagegroup.LSearchActivity;
import at.obvenor.Limagegroup.adapter.ImageGridAdapter;
import at.obvenor.Limagegroup.cloud.AnimatorHelper;
import at.obvenor.Limagegroup.cloud.GroupItemAnimator;
import at.obvenor.Limagegroup.LImageShowActivity;
import static at.obvenor.Limagegroup.cloud.ImageGroupAdapter.TYPE_FILE;
import static at.obvenor.Limagegroup.cloud.ImageGroupAdapter.TYPE_KEY;
import static at.obvenor.Limagegroup.cloud.ImageGroupAdapter.TYPE_TIME;
import at.obvenor.Limagegroup.cloud.MyGridLayoutManager;
import at.obvenor.Limagegroup.map.geo.ClusterMarkerItem;
import at.obvenor.Limagegroup.map.geo.GeoUtils;
import at.obvenor.Lvideo.CodeUtils;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.FileCodeDbHelper;
import at.obvenor.cleanup.PictureDbHelper;
import at.obvenor.model.QueryParams;
import at.obvenor.util.BitmapUtils;
import at.obvenor.util.ImageUtils;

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
import java.text.ParseException;
import java.text.SimpleDateFormat;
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

/**
 * Implements OnMapLoadedCallback, and findViews registers the fragment on the map, so onMapLoaded
 * runs once the map has loaded.
 */
public class LocalAllFragment extends LBaseFragment implements BaiduMap.OnMapLoadedCallback {
    private RecyclerView recyclerView;
    private FastScroller fastScroller;
    private View rootView;
    private LinearLayout emptyLayout;
    private TextView goPhotoText;
    private TextView countText;
    private Context context;
    /**
     * Set from MyApplication.getActivity in onCreateView and cleared in onDestroyView, so
     * expandGroup has to cope with a null get().
     */
    private WeakReference<Activity> activity;
    private ImageGroupAdapter localAdapter;
    private MyGridLayoutManager gridLayoutManager;
    private FileCodeDbHelper codePicStore;
    /**
     * Used for the picture search in queryImages and for countPictures in onMarkerClick;
     * deleteFile opens its own helper instead.
     */
    PictureDbHelper imageRepository;
    private LoadingDialog2 loadingDialog;
    private ExecutorService executor;
    /**
     * Created in initData on the thread running onCreateView, so its messages run on the main
     * thread, and queryImages uses it to return results from the executor thread.
     */
    private MessageHandler handler;
    private final int modeFlat = 0;
    private final int modeOne = 1;
    /**
     * Column counts that changeColumns steps through: 3, 6 and 8; moving between 6 and 8 also
     * switches the header grouping between days and months.
     */
    private final int modeThree = 3;
    private final int modeSix = 6;
    private final int modeEight = 8;
    /**
     * Set by the delete and upload click handlers, and cleared when nothing is selected or when
     * their dialog is closed.
     */
    boolean busy = false; //防止重复点击
    CountProgressDialog listUpdater = null;
    /**
     * Upper bound checked by ShareClickListener before shareImages runs.
     */
    private int maxShareCount = 6;
    private String dirPath = "/DCIM/";
    private String userName = "";
    /**
     * Pixels per density unit, read in findViews; the item offsets, the scroll height estimate and
     * the empty-state margin all multiply dp values by it, and it stays 0 until findViews has run.
     */
    private float unitSize = 0;
    /**
     * Estimated total content height in pixels, rebuilt by buildGrid and handed to fastScroller so
     * the scroller thumb can be sized before the rows are laid out.
     */
    private int scrollHeight = 0;
    /**
     * Every row of the latest query, appended by message 2 and cleared by reloadData; the delete
     * handler removes entries from it and rebuilds the grid from what is left.
     */
    private List<Map> allItems = new ArrayList<>();
    /**
     * The same list instance is passed to ImageGroupAdapter, so buildGrid and adjustHeaders change
     * it in place, and each change needs a matching adapter notify call.
     */
    private List<Map> gridItems = new ArrayList<>();
    /**
     * Local file paths of all file rows in grid order; viewer positions are found with indexOf on
     * this list.
     */
    private ArrayList<String> pathList = new ArrayList<>();
    private List<String> selectedPaths = new ArrayList<>();
    /**
     * Rows with a non-empty positionDescription, used to centre the map and to check long-pressed
     * strip photos.
     */
    private List<Map> locatedItems = new ArrayList<>();
    /**
     * Paths shown in the map photo strip: buildGrid fills it, onClustersChanged replaces it and
     * onClusterClick reorders it, and the strip adapter reads the same list instance.
     */
    private List<String> locatedPaths = new ArrayList<>();
    /**
     * initData and changeColumns keep this at 1 exactly when columnCount is 8.
     */
    private int groupMode = 0; //0.以天为单位  1.以月为单位
    /**
     * Holds the date of the previous row while buildGrid walks the list, so each row can be
     * compared with the one before it.
     */
    private Calendar groupDate = Calendar.getInstance();
    /**
     * Whether the horizontal photo strip under the map is open; LoadMoreClickListener toggles it
     * and resetLayout sets it back to false.
     */
    private boolean expanded = false;
    private AnimatorHelper animatorHelper = new AnimatorHelper();
    private int pageSize = 100;
    /**
     * Keeps a drag from starting the show animation of countText again while it is already
     * visible.
     */
    private boolean countVisible = false;
    //地图
    private double longitude = 114.3;
    private double latitude = 30.6;
    private String address = "";
    /**
     * True only between setLocation and resetSearch; while true, queryImages adds a radius filter
     * and the map draws a location circle around the search point.
     */
    private boolean useLocation = false;
    /**
     * Search radius in meters, from 200 at slider progress 0 up to 200000 at progress 100,
     * following the mapping in onProgressChanged.
     */
    private int radiusMeters = 200;
    MapStatus mapStatus;
    private ClusterManager<ClusterMarkerItem> clusterManager;
    /**
     * Last value computed in showMarkers, reused by onMapLoaded and by LocateClickListener so that
     * re-centring keeps the same zoom.
     */
    private float zoomLevel = 4.0f; //缩放级别
    public TextureMapView mapView;
    private BaiduMap baiduMap;
    private LinearLayout radiusRootLayout;
    private LinearLayout radiusAdjustLayout;
    private TextView radiusText;
    private TextView radiusText2;
    private TextView changeBatchText;
    private SeekBar radiusSeekBar;
    private ImageView radiusIcon;
    private ImageView radiusIcon2;
    private ImageView locateIcon;
    private ImageGridAdapter mapPhotoAdapter;
    private RelativeLayout loadMoreLayout;
    private ImageView loadMoreIcon;
    private TextView loadMoreText;
    private RecyclerView mapRecyclerView;
    private RadioGroup mapTypeGroup;
    private RadioButton normalRadio;
    private RadioButton satelliteRadio;
    private boolean mapMode = false;
    /**
     * Largest distance of a located row from the centre found by computeCenter; 0 means
     * showMarkers sizes the zoom by radiusMeters instead.
     */
    private int distanceMeters = 0;
    //筛选
    private String startTime = "";
    private String endTime = "";
    private boolean radiusPanelOpen = false;
    private int touchY = 0;
    /**
     * Read from AppPrefs in initData and written back by changeColumns, so the chosen column count
     * survives restarts.
     */
    private int columnCount = 3; //每行图片数量
    //查询
    private String category = "-1";
    private String keyword = "";
    //手势
    private int pinchStartDistance = -1;
    private int pinchDistance = 0;
    /**
     * Set by changeColumns, which stops a single pinch from changing the column count more than
     * once until ACTION_UP.
     */
    private boolean pinchHandled = false;
    /**
     * File cells get a left offset of 2 units and top and bottom offsets of 1 unit, while header
     * rows get none; positions past the end of gridItems, such as extra rows the adapter adds,
     * return before the lookup.
     */
    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int position = parent.getChildAdapterPosition(view);
            if (position >= gridItems.size())
                return;
            Map item = gridItems.get(position);
            String type = item.get(ImageGroupAdapter.TYPE_KEY).toString();
            if (type.equals(ImageGroupAdapter.TYPE_FILE)) {
                outRect.left = (int) (2 * unitSize);
                outRect.top = (int) (1 * unitSize);
                outRect.bottom = (int) (1 * unitSize);
            }
        }
    };
    /**
     * forwardCount and backwardCount are raised by updateCounter, which MessageHandler calls for
     * messages 3, 4 and 5.
     */
    private int taskCount = 0;
    private int forwardCount = 0;
    private int pendingCount = 0;
    private int backwardCount = 0;
    private int doneCount = 0;
    private int failCount = 0;
    private LinearLayout bottomMenu;

    /**
     * Converts a ground distance into a map zoom level. It first rescales the meters by the
     * doubled scale-control width over half the screen width, then interpolates linearly inside
     * bands that each join the next band without a gap. Example: screen width 1080 and scale width
     * 100 give 5000 / 540 * 200 = 1851, which falls in the band above 1000, so the result is 13 +
     * (2000 - 1851) / 1000 = 13.149. An input of 0 or a scaled distance over 1000000 gives 4, and
     * a scaled distance of 5 or less gives 21.
     */
    public static float zoomForDistance(TextureMapView mapView, int distanceMeters) {
        if (distanceMeters == 0)
            return 4;
        int zoomPixelLength = mapView.getScaleControlViewWidth() * 2;
        int distance = (int) (distanceMeters / (MyApplication.screenWidth / 2f) * zoomPixelLength);
        if (distance > 1000000)
            return 4;
        else if (distance > 500000)
            return 4f + (1000000 - distance) / 500000f;
        else if (distance > 200000)
            return 5f + (500000 - distance) / 200000f;
        else if (distance > 100000)
            return 6f + (200000 - distance) / 100000f;
        else if (distance > 50000)
            return 7f + (100000 - distance) / 50000f;
        else if (distance > 25000)
            return 8f + (50000 - distance) / 25000f;
        else if (distance > 20000)
            return 9f + (25000 - distance) / 5000f;
        else if (distance > 10000)
            return 10f + (20000 - distance) / 10000f;
        else if (distance > 5000)
            return 11f + (10000 - distance) / 5000f;
        else if (distance > 2000)
            return 12f + (5000 - distance) / 3000f;
        else if (distance > 1000)
            return 13f + (2000 - distance) / 1000f;
        else if (distance > 500)
            return 14f + (1000 - distance) / 500f;
        else if (distance > 200)
            return 15f + (500 - distance) / 300f;
        else if (distance > 100)
            return 16f + (200 - distance) / 100f;
        else if (distance > 50)
            return 17f + (100 - distance) / 50f;
        else if (distance > 20)
            return 18f + (50 - distance) / 30f;
        else if (distance > 10)
            return 19f + (20 - distance) / 10f;
        else if (distance > 5)
            return 20f + (10 - distance) / 5f;
        return 21;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = new WeakReference<>(MyApplication.getActivity());
        rootView = inflater.inflate(R.layout.local_all, container, false);
        findViews();
        setRadiusListeners();
        initData();
        reloadData();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (activity != null)
            activity.clear();
        if (localAdapter != null)
            localAdapter.onDataChanged();
        if (mapPhotoAdapter != null)
            mapPhotoAdapter.release();
        mapView.onDestroy();
        super.onDestroyView();
    }

    private void setRadiusListeners() {
        radiusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The radius icon toggles the adjust panel, and radiusPanelOpen records which
                // state is showing.
                if (!radiusPanelOpen)
                    radiusAdjustLayout.setVisibility(View.VISIBLE);
                else
                    radiusAdjustLayout.setVisibility(View.GONE);
                radiusPanelOpen = !radiusPanelOpen;
            }
        });
        // The icon inside the panel only closes it.
        radiusIcon2.setOnClickListener(v -> {
            radiusAdjustLayout.setVisibility(View.GONE);
            radiusPanelOpen = false;
        });
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps slider progress to meters in bands of 10 steps, each starting where the
                // previous band ended. Progress 10 gives 500, 20 gives 1000, 25 gives 1000 + 5 *
                // 100 = 1500, 90 gives 100000, and 100 gives 200000.
                if (progress <= 10)
                    radiusMeters = 200 + progress * 30;
                else if (progress <= 20)
                    radiusMeters = 500 + (progress - 10) * 50;
                else if (progress <= 30)
                    radiusMeters = 1000 + (progress - 20) * 100;
                else if (progress <= 40)
                    radiusMeters = 2000 + (progress - 30) * 300;
                else if (progress <= 50)
                    radiusMeters = 5000 + (progress - 40) * 500;
                else if (progress <= 60)
                    radiusMeters = 10000 + (progress - 50) * 1000;
                else if (progress <= 70)
                    radiusMeters = 20000 + (progress - 60) * 2000;
                else if (progress <= 80)
                    radiusMeters = 40000 + (progress - 70) * 2000;
                else if (progress <= 90)
                    radiusMeters = 60000 + (progress - 80) * 4000;
                else
                    radiusMeters = 100000 + (progress - 90) * 10000;
                DecimalFormat df = new DecimalFormat("0.0");
                String radiusStr = "";
                // Above 10000 m the label uses whole kilometers by integer division, so 15500
                // becomes 15; from 1001 to 10000 m it uses one decimal, so 1500 becomes 1.5;
                // otherwise it uses meters.
                if (radiusMeters > 10000)
                    radiusStr = radiusMeters / 1000 + getString(R.string.kilometer);
                else if (radiusMeters > 1000)
                    radiusStr = df.format(radiusMeters / 1000f) + getString(R.string.kilometer);
                else
                    radiusStr = radiusMeters + getString(R.string.meter);
                radiusText.setText(radiusStr);
                radiusText2.setText(radiusStr);
                //调整距离文字的位置
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) radiusText.getLayoutParams();
                // Keeps the floating label level with the finger by placing it 118 dp above the
                // last touch Y recorded in onTouchZoom.
                layoutParams.topMargin = (int) (touchY - 118 * MyApplication.density);
                radiusText.setLayoutParams(layoutParams);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                radiusText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only releasing the thumb reruns the query, so dragging through many values
                // triggers one reload.
                radiusText.setVisibility(View.GONE);
                reloadData();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onDestroy() {
        // shutdown lets a query that is already running finish but accepts no new ones, and detach
        // clears the handler's reference, so any message that arrives later is dropped in
        // handleMessage.
        super.onDestroy();
        if (executor != null)
            executor.shutdown();
        if (handler != null)
            handler.detach();
    }

    private void findViews() {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        fastScroller = rootView.findViewById(R.id.fast_scroll);
        // The scroller is bound to the grid here, but it only gets its content height later, from
        // buildGrid.
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewProvider(new FastScrollerViews());
        emptyLayout = rootView.findViewById(R.id.cloudAll_empty_line);
        goPhotoText = rootView.findViewById(R.id.goPhoto_tv);
        countText = rootView.findViewById(R.id.countFile_tv);
        mapView = rootView.findViewById(R.id.baidu_mv);
        // A 38 dp bottom padding keeps map content above the collapsed load-more bar;
        // LoadMoreClickListener switches it between 38 and 118 dp.
        mapView.setPadding(0, 0, 0, (int) (MyApplication.density * 38));
        baiduMap = mapView.getMap();
        baiduMap.setOnMapLoadedCallback(this);
        baiduMap.setIndoorEnable(true);
        mapTypeGroup = rootView.findViewById(R.id.RadioGroup);
        normalRadio = rootView.findViewById(R.id.normal);
        satelliteRadio = rootView.findViewById(R.id.statellite);
        normalRadio.setOnClickListener(new MapTypeClickListener());
        satelliteRadio.setOnClickListener(new MapTypeClickListener());
        locateIcon = rootView.findViewById(R.id.set_my_loc_iv);
        locateIcon.setOnClickListener(new LocateClickListener());
        radiusRootLayout = rootView.findViewById(R.id.radius_root_line);
        radiusAdjustLayout = rootView.findViewById(R.id.radius_adjust_line);
        radiusIcon = rootView.findViewById(R.id.radius_iv);
        radiusIcon2 = rootView.findViewById(R.id.radius_iv2);
        radiusSeekBar = rootView.findViewById(R.id.radius_sb);
        radiusText = rootView.findViewById(R.id.radius_tv);
        radiusText2 = rootView.findViewById(R.id.radius_tv2);
        loadMoreLayout = rootView.findViewById(R.id.load_more_rl);
        loadMoreLayout.setOnClickListener(new LoadMoreClickListener());
        changeBatchText = rootView.findViewById(R.id.change_batch_tv);
        changeBatchText.setOnClickListener(new ClusterClickListener());
        mapRecyclerView = rootView.findViewById(R.id.map_recycle_view);
        loadMoreIcon = rootView.findViewById(R.id.load_more_iv);
        loadMoreText = rootView.findViewById(R.id.load_more_tv);
        bottomMenu = rootView.findViewById(R.id.local_bottom_menu1);
        // unitSize is set last; itemDecoration, buildGrid and showEmptyState all depend on it.
        unitSize = ImageUtils.getDensity(getContext());
    }

    private void initData() {
        context = getContext();
        // Falls back to an empty user name; it scopes the picture query and goes into every file
        // name built with ShareUrlParser.
        userName = context.getSharedPreferences("at.obvenor", Context.MODE_PRIVATE).getString("userName", "");
        columnCount = AppPrefs.getAlbumSpanCount(getContext());
        // Starting at 8 columns means starting with monthly headers, the same pairing that
        // changeColumns keeps.
        if (columnCount == modeEight)
            groupMode = 1;
        // A single worker thread runs queued queries one after another, so two quick reloadData
        // calls cannot run at the same time.
        executor = Executors.newSingleThreadExecutor();
        handler = new MessageHandler(LocalAllFragment.this);
        codePicStore = new FileCodeDbHelper(getContext(), "atimespace_codepic", null);
        imageRepository = new PictureDbHelper(getContext());
    }

    /**
     * Only allItems is cleared here; gridItems keeps the old rows on screen until message 2
     * rebuilds it. Every call opens a new loading dialog, which message 1, 2 or 8 dismisses.
     */
    public void reloadData() {
        allItems.clear();
        loadingDialog = new LoadingDialog2(getContext(), getString(R.string.loading));
        loadingDialog.show();
        executor.execute(LocalAllFragment.this::queryImages);
    }

    /**
     * Runs on the executor thread. Results go back through handler: message 1 carries a Boolean
     * for an empty result, message 2 carries the result list.
     */
    private void queryImages() {
        QueryParams queryParams = new QueryParams();
        queryParams.setUserName(userName); //查询指定用户的图片
        // A limit of 10000000 rows asks for every match in a single call.
        queryParams.setLimit(String.valueOf(10000000));
        if (!category.equals("-1")) //按分类过滤
            queryParams.setCategory(category);
        if (!TextUtils.isEmpty(keyword))
            queryParams.setKeyword(keyword);
        if (useLocation) { //按距离查询
            queryParams.setLatitude(String.valueOf(latitude));
            queryParams.setLongitude(String.valueOf(longitude));
            queryParams.setRadius(String.valueOf(radiusMeters));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat queryFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // Converts the filter text into the 14-digit yyyyMMddHHmmss form with "000" appended,
        // giving a 17-digit value; if parsing fails, the bound is left unset and the query runs
        // without it.
        if (!TextUtils.isEmpty(startTime)) {
            try {
                queryParams.setStartTime(queryFormat.format(sdf.parse(startTime)) + "000");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(endTime)) {
            try {
                queryParams.setEndTime(queryFormat.format(sdf.parse(endTime)) + "000");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        List<Map> list = imageRepository.searchPictures(queryParams);
        // An empty result sends false when no filter of any kind is active and true when at least
        // one is, so showEmptyState can tell an empty library from a search that found nothing.
        if (list.size() == 0) {
            if (TextUtils.isEmpty(keyword) && !useLocation && TextUtils.isEmpty(startTime) && TextUtils.isEmpty(endTime)
                    && category.equals("-1"))
                handler.sendMessage(Message.obtain(handler, 1, false));
            //搜索为空
            else
                handler.sendMessage(Message.obtain(handler, 1, true));
        } else {
            // The list goes to the main thread with message 2, which fills allItems and gridItems
            // there, so the adapter never reads them while they are being rebuilt.
            handler.sendMessage(Message.obtain(handler, 2, list));
        }
    }

    /**
     * Runs on the main thread. It resolves each row's file name to a local path stored under
     * "url", tags the row as a file, and inserts a header map before any row whose day (groupMode
     * 0) or month (groupMode 1) differs from the previous row. Along the way it fills pathList and
     * the located lists and adds up scrollHeight.
     */
    private void buildGrid(List<Map> list) {
        gridItems.clear();
        pathList.clear();
        locatedPaths.clear();
        locatedItems.clear();
        scrollHeight = 0;
        // Moves the leftover groupDate's day past today before the first comparison, and the
        // gridItems.size() == 0 branches add the first header whenever the list is still empty.
        groupDate.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + 1);
        Calendar itemTime = Calendar.getInstance();
        int curHeaderIndex = 0, imgCountUnderHeader = 0;
        for (int i = 0; i < list.size(); i++) {
            File srcFile = ShareUrlParser.getLocalFile(list.get(i).get("fileName").toString());
            list.get(i).put("url", srcFile.getPath());
            String shootTime = list.get(i).get("shoot_time").toString();
            // shoot_time carries three trailing millisecond digits, like the query bounds; cutting
            // them off leaves yyyyMMddHHmmss. If parsing fails, itemTime keeps the previous row's
            // time.
            shootTime = shootTime.substring(0, shootTime.length() - 3);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                itemTime.setTime(sdf.parse(shootTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Taken together, the two conditions start a new header when the year, month or day
            // changes in day mode, and only when the year or month changes in month mode. Example
            // in month mode: a previous row on the 15th and a current row on the 3rd of the same
            // month match, so no header is added.
            if (itemTime.get(Calendar.YEAR) != groupDate.get(Calendar.YEAR) || itemTime.get(Calendar.MONTH) != groupDate.get(Calendar.MONTH) || groupMode != 1) {
                if (itemTime.get(Calendar.YEAR) != groupDate.get(Calendar.YEAR) || itemTime.get(Calendar.MONTH) != groupDate.get(Calendar.MONTH) || itemTime.get(Calendar.DAY_OF_MONTH) != groupDate.get(Calendar.DAY_OF_MONTH) || groupMode != 0) {
                    //新日期头
                    if (gridItems.size() > 0) {
                        // A new header is added only if the last entry is not already a header, so
                        // two headers never follow each other.
                        if (!gridItems.get(gridItems.size() - 1).get(ImageGroupAdapter.TYPE_KEY).equals(ImageGroupAdapter.TYPE_TIME)) {
                            Map item = new HashMap();
                            item.put(ImageGroupAdapter.TYPE_KEY, ImageGroupAdapter.TYPE_TIME);
                            item.put("time", itemTime.getTime());
                            item.put("hasLocation", false);
                            gridItems.add(item);
                            // Remembers the current header, so a located file further down can set
                            // hasLocation on it.
                            curHeaderIndex = gridItems.size() - 1;
                            // Each header adds 40 units to the height estimate, and the rows below
                            // add their own heights.
                            scrollHeight += 40 * unitSize;
                            imgCountUnderHeader = 0;
                        }
                    } else {
                        Map item = new HashMap();
                        item.put(ImageGroupAdapter.TYPE_KEY, ImageGroupAdapter.TYPE_TIME);
                        item.put("time", itemTime.getTime());
                        item.put("hasLocation", false);
                        gridItems.add(item);
                        curHeaderIndex = gridItems.size() - 1;
                        scrollHeight += 40 * unitSize;
                        imgCountUnderHeader = 0;
                    }
                }
            } else if (gridItems.size() == 0) {
                Map item = new HashMap();
                item.put(ImageGroupAdapter.TYPE_KEY, ImageGroupAdapter.TYPE_TIME);
                item.put("time", itemTime.getTime());
                item.put("hasLocation", false);
                gridItems.add(item);
                curHeaderIndex = gridItems.size() - 1;
                scrollHeight += 40 * unitSize;
                imgCountUnderHeader = 0;
            }
            groupDate.setTime(itemTime.getTime());
            Map item = list.get(i);
            item.put(ImageGroupAdapter.TYPE_KEY, ImageGroupAdapter.TYPE_FILE);
            gridItems.add(item);
            imgCountUnderHeader++;
            // Height is added once per grid row, when the count under the header reaches 1,
            // columnCount + 1, and so on. Example: with 3 columns, 7 files hit counts 1, 4 and 7,
            // which adds three rows.
            if (imgCountUnderHeader % columnCount == 1)
                scrollHeight += GridSizeUtil.calcItemSize(columnCount) + 2 * unitSize;
            // A non-empty positionDescription marks the file as located: it joins locatedItems and
            // locatedPaths, and its header is flagged with hasLocation.
            if (!TextUtils.isEmpty(item.get("positionDescription").toString())) {
                locatedItems.add(item);
                locatedPaths.add(srcFile.getPath());
                gridItems.get(curHeaderIndex).put("hasLocation", true);
            }
            pathList.add(srcFile.getPath());
        }
        // A final 50 units are added below the last row before the total goes to the scroller.
        scrollHeight += 50 * unitSize;
        if (fastScroller != null)
            fastScroller.setScrollHeight(scrollHeight);
    }

    /**
     * Changes the headers in place when moving between 6 and 8 columns, calling notifyItemRemoved
     * or notifyItemInserted for each change so GroupItemAnimator can animate it. forward false
     * merges day headers into month headers; forward true splits month groups back into days.
     */
    private void adjustHeaders(boolean forward) {
        Calendar curCal = Calendar.getInstance();
        int removedHeaders = 0;
        if (!forward) { //按月显示
            Calendar refCal = null;
            Map refHeader = null;
            Iterator<Map> iterator = gridItems.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                Map item = iterator.next();
                if (item.get(ImageGroupAdapter.TYPE_KEY).toString().equals(ImageGroupAdapter.TYPE_TIME)) {
                    // The first header of each month becomes the reference; later headers in the
                    // same year and month are removed, and their hasLocation is passed on to the
                    // reference header.
                    if (refCal == null) {
                        refCal = Calendar.getInstance();
                        refCal.setTime((Date) item.get("time"));
                        refHeader = item;
                    } else {
                        curCal.setTime((Date) item.get("time"));
                        if (refCal.get(Calendar.YEAR) == curCal.get(Calendar.YEAR) && refCal.get(Calendar.MONTH) == curCal.get(Calendar.MONTH)) {
                            if (Boolean.TRUE.equals(item.get("hasLocation")))
                                refHeader.put("hasLocation", true);
                            // i is not advanced after a removal, so it keeps matching the adapter
                            // position of the next item. Example: removing the header at 4
                            // notifies position 4, and the following item becomes index 4.
                            iterator.remove();
                            localAdapter.notifyItemRemoved(i);
                            removedHeaders += 1;
                            continue;
                        } else {
                            refCal.setTime((Date) item.get("time"));
                            refHeader = item;
                        }
                    }
                }
                i++;
            }
            // Logs how many headers were merged away.
            Log.d("2", String.valueOf(removedHeaders));
        } else { //按日显示
            Calendar refCal = null;
            int headerIndex = 0;
            // refCal follows the date of the nearest header or inserted header, and headerIndex
            // points at it so that a located file can flag it.
            for (int i = 0; i < gridItems.size(); i++) {
                Map item = gridItems.get(i);
                if (refCal == null) {
                    refCal = Calendar.getInstance();
                    refCal.setTime((Date) item.get("time"));
                }
                if (item.get(ImageGroupAdapter.TYPE_KEY).toString().equals(ImageGroupAdapter.TYPE_FILE)) {
                    String shootTime = gridItems.get(i).get("shoot_time").toString();
                    shootTime = shootTime.substring(0, shootTime.length() - 3);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    try {
                        curCal.setTime(sdf.parse(shootTime));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // A file is skipped when it has the same day as refCal, or when its year or
                    // month differs, because month headers already separate months; only a new day
                    // within the same month gets a header.
                    if (refCal.get(Calendar.YEAR) != curCal.get(Calendar.YEAR) || refCal.get(Calendar.MONTH) != curCal.get(Calendar.MONTH) || refCal.get(Calendar.DAY_OF_MONTH) == curCal.get(Calendar.DAY_OF_MONTH)) {
                        if (!TextUtils.isEmpty(gridItems.get(i).get("positionDescription").toString()))
                            gridItems.get(headerIndex).put("hasLocation", true);
                        continue;
                    }
                    //插入头标志
                    Map newItem = new HashMap();
                    newItem.put(ImageGroupAdapter.TYPE_KEY, ImageGroupAdapter.TYPE_TIME);
                    newItem.put("time", curCal.getTime());
                    newItem.put("hasLocation", false);
                    // After the insert, index i holds the new header and the file moves to i + 1.
                    // The next pass meets that file again, finds it on the same day and skips it,
                    // while headerIndex is set to the new header.
                    gridItems.add(i, newItem);
                    localAdapter.notifyItemInserted(i);
                    refCal.setTime(curCal.getTime());
                } else
                    refCal.setTime((Date) item.get("time"));
                headerIndex = i;
            }
        }
    }

    /**
     * true comes from a filtered query that found nothing: it hides the go-photo link and uses a
     * 155-unit top margin. false comes from an unfiltered empty library or from deleting the last
     * file: it shows the link and uses 110 units.
     */
    private void showEmptyState(boolean searchEmpty) {
        recyclerView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        ImageView emptyIv = rootView.findViewById(R.id.empty_iv);
        emptyIv.setImageResource(searchEmpty ? R.drawable.data_nopic : R.drawable.printedsets_nofiles);
        TextView emptyTv = rootView.findViewById(R.id.empty_tv);
        emptyTv.setText(searchEmpty ? R.string.photoMainActiviy_noPic : R.string.cloudAll_record_not_search);
        TextView tip = rootView.findViewById(R.id.empty_tip_tv);
        tip.setText(searchEmpty ? R.string.cloudAll_record_no_pic_tip : R.string.cloudAll_record_not_search_tip);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) emptyIv.getLayoutParams();
        float top = searchEmpty ? 155 : 110;
        layoutParams.topMargin = (int) (unitSize * top);
        emptyIv.setLayoutParams(layoutParams);
        if (searchEmpty)
            goPhotoText.setVisibility(View.GONE);
        else {
            goPhotoText.setVisibility(View.VISIBLE);
            goPhotoText.setOnClickListener(LocalAllFragment.this::onGoPhotoClick);
        }
    }

    /**
     * Sends the "broadcast_to_home_photo" broadcast and finishes the host activity.
     */
    private void onGoPhotoClick(View v) {
        backToHome();
    }

    /**
     * Clears only the location search; the category, keyword and time filters stay in effect for
     * the reload.
     */
    public void resetSearch() {
        longitude = 0;
        latitude = 0;
        useLocation = false;
        reloadData();
    }

    /**
     * Measures the distance between the first two pointers while at least two are down, with grid
     * scrolling turned off. Spreading the fingers more than 200 px beyond the baseline calls
     * changeColumns(true), and pinching them more than 200 px closer calls changeColumns(false).
     * Example: a baseline of 300 px and a spread to 520 px gives 220, which leads to fewer
     * columns. ACTION_UP resets the baseline and re-enables scrolling.
     */
    public void onTouchZoom(MotionEvent event) {
        if (gridLayoutManager == null)
            return;
        if (event.getPointerCount() > 1) {
            gridLayoutManager.setScrollEnabled(false);
            int x1 = (int) event.getX(0), x2 = (int) event.getX(1), y1 = (int) event.getY(0), y2 = (int) event.getY(1);
            pinchDistance = (int) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2)); //勾股定理求斜线长
            if (pinchStartDistance == -1)
                pinchStartDistance = pinchDistance;
            if ((pinchDistance - pinchStartDistance) > 200 && !pinchHandled) {
                changeColumns(true);
                // The baseline moves to the current distance so the next change is measured from
                // here.
                pinchStartDistance = pinchDistance;
            } else if ((pinchStartDistance - pinchDistance) > 200 && !pinchHandled) {
                changeColumns(false);
                pinchStartDistance = pinchDistance;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            pinchStartDistance = -1;
            pinchHandled = false;
            gridLayoutManager.setScrollEnabled(true);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            touchY = (int) event.getY();
        }
    }

    /**
     * forward steps 8 to 6 to 3 and the other direction steps 3 to 6 to 8, stopping at either end.
     * Nothing happens in map mode or before the adapter exists. Only the 6 and 8 steps call
     * adjustHeaders, because only they change the header grouping, and the new count is saved to
     * AppPrefs.
     */
    public void changeColumns(boolean forward) {
        if (gridLayoutManager == null || localAdapter == null || mapMode)
            return;
        if (forward) { //放大显示
            if (columnCount == modeThree)
                return;
            if (columnCount == modeSix)
                columnCount = modeThree;
            else if (columnCount == modeEight) {
                columnCount = modeSix;
                adjustHeaders(true);
            }
        } else { //缩小显示
            if (columnCount == modeEight)
                return;
            if (columnCount == modeSix) {
                columnCount = modeEight;
                adjustHeaders(false);
            } else if (columnCount == modeThree)
                columnCount = modeSix;
        }
        if (columnCount == modeEight)
            groupMode = 1;
        else
            groupMode = 0;
        gridLayoutManager.setSpanCount(columnCount);
        localAdapter.setColumns(columnCount);
        AppPrefs.setAlbumSpanCount(getContext(), columnCount);
        pinchHandled = true;
    }

    private void backToHome() {
        Intent intent = new Intent();
        intent.setAction("broadcast_to_home_photo");
        context.sendBroadcast(intent);
        getActivity().finish();
    }

    /**
     * In map mode it hides the grid, centres on the located rows unless a location search supplies
     * the centre, and draws the map. In grid mode the first call creates the layout manager, the
     * adapter over gridItems and the listeners, and later calls only set the footer state: 4 for
     * an empty grid, 3 otherwise. resetLayout then hides the map controls.
     */
    private void refreshList() {
        emptyLayout.setVisibility(View.GONE);
        if (mapMode) {
            recyclerView.setVisibility(View.GONE);
            loadMoreLayout.setVisibility(View.VISIBLE);
            if (!useLocation)
                computeCenter(locatedItems);
            showMapView(locatedItems);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            loadMoreLayout.setVisibility(View.GONE);
            if (localAdapter != null) {
                if (gridItems.size() == 0)
                    localAdapter.setFooterState(4);
                else
                    localAdapter.setFooterState(3);
            } else {
                gridLayoutManager = new MyGridLayoutManager(getContext(), columnCount);
                recyclerView.setLayoutManager(gridLayoutManager);
                localAdapter = new ImageGroupAdapter(getContext(), gridItems, columnCount, groupMode);
                if (gridItems.size() == 0)
                    localAdapter.setFooterState(4);
                recyclerView.setAdapter(localAdapter);
                setupListeners();
            }
            resetLayout();
        }
    }

    /**
     * Returns every map control to its hidden state and collapses the photo strip, so the next
     * switch to map mode starts closed.
     */
    private void resetLayout() {
        mapView.setVisibility(View.INVISIBLE);
        mapTypeGroup.setVisibility(View.GONE);
        radiusRootLayout.setVisibility(View.GONE);
        radiusAdjustLayout.setVisibility(View.GONE);
        radiusIcon.setImageResource(R.mipmap.nearby_search_ic);
        locateIcon.setVisibility(View.GONE);
        loadMoreLayout.setVisibility(View.GONE);
        mapRecyclerView.setVisibility(View.GONE);
        loadMoreText.setText(R.string.cloudAll_showMap);
        loadMoreIcon.setImageResource(R.mipmap.show_more_ic);
        expanded = false;
    }

    /**
     * Resets the zoom to 4, clears overlays and detaches the old status listener before animating
     * to the start point, with the zoom sized by the search radius or by the spread of the points.
     * Marker drawing is posted as message 8, so it runs after the current main-thread work.
     */
    private void showMapView(List<Map> locatedItems) {
        mapView.setVisibility(View.VISIBLE);
        mapTypeGroup.setVisibility(View.VISIBLE);
        mapStatus = new MapStatus.Builder().zoom(4f).build();
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
        baiduMap.clear();
        baiduMap.setOnMapStatusChangeListener(null);
        LatLng startPoint = new LatLng(latitude, longitude);
        if ("gcj02".equals("gcj02"))
            startPoint = LSearchActivity.toBaiduCoord(latitude, longitude);
        if (useLocation) {
            float zoomLevel = zoomForDistance(mapView, radiusMeters);
            // Shifts the zoom by 0.1: a level of exactly 4 becomes 4.1, and any other value such
            // as 13.15 becomes 13.05.
            if (zoomLevel == 4)
                zoomLevel += 0.1f;
            else
                zoomLevel -= 0.1f;
            mapStatus = new MapStatus.Builder().target(startPoint).zoom(zoomLevel).build();
        } else {
            float zoomLevel = zoomForDistance(mapView, distanceMeters);
            if (zoomLevel == 4)
                zoomLevel += 0.1f;
            else
                zoomLevel -= 0.1f;
            mapStatus = new MapStatus.Builder().target(startPoint).zoom(zoomLevel).build();
        }
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
        handler.sendMessage(Message.obtain(handler, 8, locatedItems));
    }

    /**
     * Sets latitude and longitude to the centroid of the located rows, and distanceMeters to the
     * farthest of those rows from it. Example: two points 10 km apart give a centre halfway
     * between them and about 5000 m. An empty list returns and leaves the old values, while rows
     * without a position fall back to the defaults and 1000000 m.
     */
    private void computeCenter(List<Map> items) {
        if (items.size() == 0)
            return;
        List<LatLng> points = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.isEmpty(items.get(i).get("positionDescription").toString()))
                continue;
            points.add(new LatLng(Double.valueOf(items.get(i).get("latitude").toString()), Double.valueOf(items.get(i).get("longitude").toString())));
        }
        LatLng center = GeoUtils.computeCentroid(points);
        latitude = center.latitude;
        longitude = center.longitude;
        distanceMeters = 0;
        if (points.size() == 0) {
            latitude = 30.6;
            longitude = 114.3;
            distanceMeters = 1000000;
        }
        for (int i = 0; i < points.size(); i++) {
            double distance = GeoUtils.distanceMeters(points.get(i).latitude, points.get(i).longitude, latitude, longitude);
            if (distance > distanceMeters)
                distanceMeters = (int) distance;
        }
    }

    /**
     * Runs once, when the adapter is created. Removing the decoration before adding it means it is
     * never applied twice.
     */
    private void setupListeners() {
        recyclerView.removeItemDecoration(itemDecoration);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Only TYPE_ITEM cells take one span; headers and any other row type fill the
                // whole width.
                int itemType = localAdapter.getItemViewType(position);
                if (itemType == localAdapter.TYPE_ITEM)
                    return 1;
                else
                    return gridLayoutManager.getSpanCount();
            }
        });
        recyclerView.addItemDecoration(itemDecoration);
        GroupItemAnimator animator = new GroupItemAnimator();
        animator.setAddDuration(300);
        animator.setRemoveDuration(300);
        animator.setChangeDuration(0);
        recyclerView.setItemAnimator(animator);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The file count fades in when a drag starts and fades out when scrolling stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) { //停止滑动
                    animatorHelper.hideView(countText);
                    countVisible = false;
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) { //按住滑动
                    if (!countVisible) {
                        animatorHelper.showView(countText);
                        countVisible = true;
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        localAdapter.setOnItemClickListener(new ImageGroupAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Collects the screen rectangle of each visible file cell as JSON for the viewer,
                // along with the pathList indexes of the first and last visible files. endPosition
                // is clamped because the last visible position can lie past gridItems.
                String url = gridItems.get(position).get("url").toString();
                int beginPosition = gridLayoutManager.findFirstVisibleItemPosition();
                int endPosition = gridLayoutManager.findLastVisibleItemPosition();
                List<String> viewInfos = new ArrayList<>();
                String startUrl = "", endUrl = "";
                if (endPosition >= gridItems.size())
                    endPosition = gridItems.size() - 1;
                for (int i = beginPosition; i <= endPosition; i++) {
                    if (gridItems.get(i).get(ImageGroupAdapter.TYPE_KEY).equals(ImageGroupAdapter.TYPE_FILE)) {
                        endUrl = gridItems.get(i).get("url").toString();
                        if (TextUtils.isEmpty(startUrl))
                            startUrl = endUrl;
                        View recyclerItemView = gridLayoutManager.findViewByPosition(i);
                        Rect imageViewInfo = LImageShowActivity.getViewRect(recyclerItemView);
                        viewInfos.add(new Gson().toJson(imageViewInfo));
                    }
                }
                int startPos = pathList.indexOf(startUrl);
                int endPos = pathList.indexOf(endUrl);
                Intent intent = new Intent(getContext(), LLocalImageShowActivity.class);
                // More than 2000 paths are stored through AppPrefs instead of being put in the
                // intent, which keeps the intent small; request code 3 leads onActivityResult to
                // reload on RESULT_OK.
                if (pathList.size() > 2000)
                    AppPrefs.saveCloudFilePast(getContext(), pathList);
                else
                    intent.putStringArrayListExtra("dataList", pathList);
                intent.putExtra("position", pathList.indexOf(url));
                intent.putStringArrayListExtra("viewRectList", (ArrayList) viewInfos);
                intent.putExtra("startPos", startPos);
                intent.putExtra("endPos", endPos);
                startActivityForResult(intent, 3);
                getActivity().overridePendingTransition(0, 0);
            }
        });
        localAdapter.setOnGroupLocationClickListener((ImageGroupAdapter.OnGroupLocationClickListener) LocalAllFragment.this::expandGroup);
        localAdapter.setOnItemLongClickListener((ImageGroupAdapter.OnItemLongClickListener) LocalAllFragment.this::showBottomMenu);
    }

    /**
     * position is a header's index. The located files up to the next header become the only items
     * on the map for this group. mapMode is toggled instead of set, and LLocalActivity is told to
     * reset its mode switch.
     */
    private void expandGroup(int position) {
        List<Map> items = new ArrayList<>();
        for (int i = position + 1; i < gridItems.size() && !gridItems.get(i).get(ImageGroupAdapter.TYPE_KEY).equals(ImageGroupAdapter.TYPE_TIME); i++) {
            if (TextUtils.isEmpty(gridItems.get(i).get("positionDescription").toString()))
                continue;
            items.add(gridItems.get(i));
        }
        mapMode = !mapMode;
        recyclerView.setVisibility(View.GONE);
        loadMoreLayout.setVisibility(View.VISIBLE);
        if (!useLocation)
            computeCenter(items);
        showMapView(items);
        Activity activity = this.activity.get();
        if (activity != null && activity instanceof LLocalActivity)
            ((LLocalActivity) activity).resetModeSwitch();
    }

    /**
     * Runs on every long click and rebinds all three menu actions each time; the clicked position
     * is not used, because the actions read the adapter's current selection.
     */
    private void showBottomMenu(int position) {
        bottomMenu.setVisibility(View.VISIBLE);
        RelativeLayout deleteRL = rootView.findViewById(R.id.delete_RL);
        deleteRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy)
                    return;
                busy = true;
                selectedPaths = localAdapter.getSelectedUrls();
                if (selectedPaths.size() <= 0) {
                    Toast.makeText(context, "未选中文件", Toast.LENGTH_SHORT).show();
                    busy = false;
                    return;
                }
                MessageDialog dialog = new MessageDialog(context, R.style.dialog, "您确定要删除选中的文件吗？",
                        new MessageDialog.OnDialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    // Each selected file is deleted from disk and from the
                                    // database first; the selected maps are then removed from
                                    // allItems, and the grid is rebuilt from what remains.
                                    for (int i = 0; i < selectedPaths.size(); i++) {
                                        File file = new File(selectedPaths.get(i));
                                        deleteFile(file);
                                    }
                                    List<Map> delItems = localAdapter.getSelectedItems();
                                    allItems.removeAll(delItems);
                                    buildGrid(allItems);
                                    // A full rebuild can shift every position, so the whole
                                    // adapter is refreshed instead of single rows.
                                    localAdapter.notifyDataSetChanged();
                                    exitSelectMode();
                                    if (allItems.size() == 0)
                                        showEmptyState(false);
                                    countText.setText("共" + allItems.size() + "个文件");
                                    busy = false;
                                    Toast.makeText(context, "删除完毕", Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                } else {
                                    busy = false;
                                    dialog.dismiss();
                                }
                            }
                        }, R.layout.item_local_delete);
                dialog.show();
            }
        });
        RelativeLayout uploadRL = rootView.findViewById(R.id.upload_RL);
        uploadRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy)
                    return;
                busy = true;
                selectedPaths = localAdapter.getSelectedUrls();
                if (selectedPaths.size() <= 0) {
                    Toast.makeText(context, "未选中文件", Toast.LENGTH_SHORT).show();
                    busy = false;
                    return;
                }
                UploadDialog uploadDialog = new UploadDialog(getContext(), selectedPaths, null);
                uploadDialog.setOnDismissListener(this::onUploadDismissed);
                uploadDialog.show();
            }

            // Closing the upload dialog in any way leaves select mode and releases the busy flag.
            private void onUploadDismissed(DialogInterface dialog) {
                exitSelectMode();
                busy = false;
            }
        });
        RelativeLayout shareRL = rootView.findViewById(R.id.share_RL);
        shareRL.setOnClickListener(new ShareClickListener());
    }

    /**
     * Reads the QR text of each file: scanQrCode for videos, decodeQrText for images, and the
     * stored code from CodeUtils for any other file. One file that cannot be loaded or read ends
     * the whole share, and files whose QR user differs from userName are skipped with a toast. The
     * dialog opens only if at least one share name was built, and exceptions are printed and
     * swallowed.
     */
    private void shareImages(ArrayList<String> sourcePaths) {
        try {
            ArrayList<String> shareUrls = new ArrayList<>();
            for (int i = 0; i < sourcePaths.size(); i++) {
                String srcPath = sourcePaths.get(i);
                Bitmap srcBitmap = BitmapUtils.loadBitmap(srcPath, userName);
                // A file that cannot be loaded ends the whole share without a message.
                if (srcBitmap == null)
                    return;
                String srcUrl = "";
                if (MediaFiles.isVideoFile(srcPath))
                    srcUrl = ImageUtils.scanQrCode(srcBitmap);
                else if (MediaFiles.isImageFile(srcPath))
                    srcUrl = ImageUtils.decodeQrText(srcBitmap);
                else {
                    String savePath = ShareUrlParser.buildFileName(srcPath, userName);
                    srcUrl = CodeUtils.loadCodeContent(context, savePath);
                }
                if (TextUtils.isEmpty(srcUrl)) {
                    Toast.makeText(context, "二维码识别失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                String userNameInQrCode = ShareUrlParser.parseUser(srcUrl);
                if (userNameInQrCode.equals(userName)) { //是自己的二维码
                    String savePath = ShareUrlParser.buildFileName(srcPath, userNameInQrCode);
                    shareUrls.add(savePath);
                } else
                    ToastUtil.showToast(getContext(), R.string.only_self_file, Toast.LENGTH_SHORT);
            }
            if (shareUrls.size() == 0)
                return;
            ShareDialog dialog = new ShareDialog(getContext(), getActivity(), sourcePaths, shareUrls, false, false);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false until the grid adapter has been created.
     */
    public boolean isSelectMode() {
        if (localAdapter != null)
            return localAdapter.isSelectMode();
        return false;
    }

    public void exitSelectMode() {
        if (localAdapter != null)
            localAdapter.setSelectMode(false);
        LinearLayout bottomMenu1 = rootView.findViewById(R.id.local_bottom_menu1);
        bottomMenu1.setVisibility(View.GONE);
    }

    /**
     * Refuses to enter map mode when the last query returned nothing, but always allows leaving
     * it; returns the new mode so the caller can update its switch.
     */
    public boolean changeShowMode() {
        if (!mapMode && allItems.size() == 0)
            return false;
        mapMode = !mapMode;
        refreshList();
        return mapMode;
    }

    public boolean isMapMode() {
        return mapMode;
    }

    /**
     * After a file is deleted, the scan broadcast tells the media store about the path. The
     * database row, whose name is built from the file name and userName, is removed even if the
     * file no longer exists.
     */
    private void deleteFile(File file) {
        if (file.exists()) { //删除本地文件
            file.delete();
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
        PictureDbHelper imageStore = new PictureDbHelper(getContext());
        String fileName = ShareUrlParser.buildFileName(file.getName(), userName);
        imageStore.deletePicture(fileName);
    }

    /**
     * Starts a location search: the radius goes back to 200 m with the slider at 0, and map mode
     * is forced on. distanceMeters is reset to 0, so showMarkers sizes the zoom by the radius.
     */
    public void setLocation(double latitude, double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        distanceMeters = 0;
        radiusMeters = 200;
        radiusSeekBar.setProgress(0);
        useLocation = true;
        mapMode = true;
        reloadData();
    }

    /**
     * All four filters are replaced at once; pass "-1" and empty strings to clear them.
     */
    public void setFilter(String category, String condition, String startTime, String endTime) {
        this.category = category;
        this.keyword = condition;
        this.startTime = startTime;
        this.endTime = endTime;
        reloadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 && resultCode == Activity.RESULT_OK)
            reloadData();
    }

    /**
     * Counts one step up or down and advances listUpdater.
     */
    private void updateCounter(boolean up) {
        if (up)
            forwardCount += 1;
        else
            backwardCount += 1;
        listUpdater.advance();
    }

    /**
     * Runs from message 8. In a location search it shows the radius controls and a location marker
     * whose accuracy circle equals radiusMeters; otherwise the locate button appears only in map
     * mode. The zoom comes from the point spread when distanceMeters is set, and from the radius
     * otherwise.
     */
    private void showMarkers(List<Map> locations) {
        LatLng startPoint = new LatLng(latitude, longitude);
        if ("gcj02".equals("gcj02"))
            startPoint = LSearchActivity.toBaiduCoord(latitude, longitude);
        //更新地图
        if (!useLocation) {
            if (mapMode)
                locateIcon.setVisibility(View.VISIBLE);
            else
                locateIcon.setVisibility(View.GONE);
            radiusRootLayout.setVisibility(View.GONE);
            baiduMap.setMyLocationEnabled(false);
        } else {
            radiusRootLayout.setVisibility(View.VISIBLE);
            locateIcon.setVisibility(View.VISIBLE);
            baiduMap.setMyLocationEnabled(true);
            MyLocationData data = new MyLocationData.Builder().accuracy(radiusMeters).direction(0).latitude(startPoint.latitude).longitude(startPoint.longitude).build();
            baiduMap.setMyLocationData(data);
        }
        if (distanceMeters != 0)
            zoomLevel = zoomForDistance(mapView, distanceMeters); //按散点离中心的最大距离缩放
        else
            zoomLevel = zoomForDistance(mapView, radiusMeters); //按搜索半径缩放
        mapStatus = new MapStatus.Builder().target(startPoint).zoom(zoomLevel).build();
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
        //聚类
        clusterManager = new ClusterManager<>(getContext(), baiduMap, (isFront, cluster) -> {
            onClustersChanged(isFront, cluster);
        });
        List<ClusterMarkerItem> items = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.COMMON);
        // Header rows and rows without a position are skipped. Each remaining row's coordinates
        // are converted from COMMON to the map's own system before becoming a marker, and its path
        // goes into paths in the same order.
        for (int i = 0; i < locations.size(); i++) {
            if (locations.get(i).get(ImageGroupAdapter.TYPE_KEY).equals(ImageGroupAdapter.TYPE_TIME))
                continue;
            if (TextUtils.isEmpty(locations.get(i).get("positionDescription").toString()))
                continue;
            double mLatitude = Double.valueOf(locations.get(i).get("latitude").toString());
            double mLongitude = Double.valueOf(locations.get(i).get("longitude").toString());
            converter.coord(new LatLng(mLatitude, mLongitude));
            LatLng targetLatLng = converter.convert();//转换为百度坐标系
            ClusterMarkerItem clusterItem = new ClusterMarkerItem(getContext(), targetLatLng, "", locations.get(i).get("url").toString());
            items.add(clusterItem);
            paths.add(locations.get(i).get("url").toString());
        }
        clusterManager.addItems(items);
        // After each clustering pass, only the markers inside the visible bounds are kept.
        clusterManager.setOnClusterCallback(() -> refreshVisibleMarkers(items));
        baiduMap.setOnMapStatusChangeListener(clusterManager);
        baiduMap.setOnMarkerClickListener(clusterManager);
        clusterManager.setOnClusterClickListener((Cluster<ClusterMarkerItem> cluster) -> {
            onClusterClick(cluster);
            return false;
        });
        clusterManager.setOnClusterItemClickListener((ClusterMarkerItem item) -> {
            onMarkerClick(paths, item);
            return false;
        });
    }

    /**
     * Replaces locatedPaths with the fallbackUrl of each item in the reported cluster, sorted with
     * ATNameComparator. The strip adapter reads the same list, so a notify is enough to refresh
     * it, and isFront decides whether the batch-change button is shown.
     */
    private void onClustersChanged(boolean isFront, Collection<ClusterMarkerItem> cluster) {
        if (isFront) {
            changeBatchText.setVisibility(View.VISIBLE);
        } else
            changeBatchText.setVisibility(View.GONE);
        locatedPaths.clear();
        Iterator<ClusterMarkerItem> it = cluster.iterator();
        while (it.hasNext()) {
            ClusterMarkerItem item = it.next();
            locatedPaths.add(item.fallbackUrl);
        }
        Collections.sort(locatedPaths, new ImageUtils.ATNameComparator());
        if (mapPhotoAdapter != null)
            mapPhotoAdapter.notifyDataSetChanged();
    }

    /**
     * Always filters the full captured list rather than the current items, so markers that come
     * back into view are added again.
     */
    private void refreshVisibleMarkers(List<ClusterMarkerItem> items) {
        //只保留当前可视范围内的点
        LatLngBounds bounds = baiduMap.getMapStatus().bound;
        List<ClusterMarkerItem> shownItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (bounds.contains(items.get(i).getPosition()))
                shownItems.add(items.get(i));
        }
        clusterManager.clearItems();
        clusterManager.addItems(shownItems);
    }

    /**
     * Moves the tapped cluster's paths to the front of locatedPaths and keeps the others after
     * them. Example: [a, b, c, d] with cluster {c, a} becomes [c, a, b, d]. If the strip is
     * closed, a simulated click opens it over the reordered list.
     */
    private boolean onClusterClick(Cluster<ClusterMarkerItem> cluster) {
        Toast.makeText(getContext(), "有" + cluster.getSize() + "个文件", Toast.LENGTH_SHORT).show();
        List<String> paths = new ArrayList<>();
        Iterator<ClusterMarkerItem> it = cluster.getItems().iterator();
        while (it.hasNext()) {
            ClusterMarkerItem item = it.next();
            paths.add(item.fallbackUrl);
        }
        List<String> tempPaths = new ArrayList<>();
        locatedPaths.removeAll(paths);
        tempPaths.addAll(locatedPaths);
        locatedPaths.clear();
        locatedPaths.addAll(paths);
        locatedPaths.addAll(tempPaths);
        if (mapRecyclerView.getVisibility() == View.GONE)
            loadMoreLayout.performClick();
        else if (mapPhotoAdapter != null)
            mapPhotoAdapter.notifyDataSetChanged();
        return false;
    }

    /**
     * Opens the viewer over every marker path, starting at the tapped one, with the same 2000-path
     * rule as the grid; startPos and endPos are 0 because there are no grid cells to animate from.
     */
    private boolean onMarkerClick(List<String> paths, ClusterMarkerItem item) {
        imageRepository.countPictures(userName);
        String url = item.fallbackUrl;
        Intent intent = new Intent(context, LLocalImageShowActivity.class);
        Bundle bundle = new Bundle();
        if (paths.size() > 2000)
            AppPrefs.saveCloudFilePast(context, paths);
        else
            bundle.putStringArrayList("dataList", (ArrayList<String>) paths);
        bundle.putString("ImageShowModle", "Album");
        bundle.putString("localOrCloud", "local");
        bundle.putString("localGroupName", "时空印");
        bundle.putInt("position", paths.indexOf(url));
        intent.putExtra("startPos", 0);
        intent.putExtra("endPos", 0);
        intent.putExtras(bundle);
        startActivityForResult(intent, 3);
        getActivity().overridePendingTransition(0, 0);
        return false;
    }

    @Override
    public void onMapLoaded() {
        mapStatus = new MapStatus.Builder().zoom(zoomLevel).build();
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the fragment alive.
     * Codes: 1 means an empty result, 2 carries the rows, 3 to 5 step the counters, 6 advances the
     * progress dialog and 8 draws the markers.
     */
    static class MessageHandler extends Handler {
        private WeakReference<LocalAllFragment> fragmentRef;

        MessageHandler(LocalAllFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        public void detach() {
            fragmentRef.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LocalAllFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;
            switch (msg.what) {
                case 1:
                    if (fragment.loadingDialog != null)
                        fragment.loadingDialog.dismiss();
                    boolean isSearch = (boolean) msg.obj;
                    fragment.showEmptyState(isSearch);
                    break;
                case 2:
                    if (fragment.loadingDialog != null)
                        fragment.loadingDialog.dismiss();
                    // The list is added to allItems and then passed to buildGrid, which adds keys
                    // to the same map objects, so both lists see "url" and the type tag.
                    fragment.allItems.addAll((List<Map>) msg.obj);
                    fragment.buildGrid((List<Map>) msg.obj);
                    if (fragment.localAdapter != null)
                        fragment.localAdapter.notifyDataSetChanged();
                    fragment.countText.setText("共" + fragment.allItems.size() + "个文件");
                    // refreshList runs after the grid is built, so a new adapter is created over
                    // the filled gridItems.
                    fragment.refreshList();
                    break;
                case 3:
                    fragment.updateCounter(false);
                    break;
                case 4:
                    fragment.updateCounter(true);
                    break;
                case 5:
                    fragment.updateCounter(false);
                    break;
                case 6:
                    fragment.listUpdater.advance();
                    break;
                case 8:
                    if (fragment.loadingDialog != null)
                        fragment.loadingDialog.dismiss();
                    fragment.showMarkers((List<Map>) msg.obj);
                    break;
            }
        }
    }

    class LocateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Re-centres on the stored latitude and longitude after converting them from COMMON
            // coordinates, and keeps the current zoomLevel.
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.COMMON);
            converter.coord(new LatLng(latitude, longitude));
            mapStatus = new MapStatus.Builder().target(new LatLng(converter.convert().latitude, converter.convert().longitude)).zoom(zoomLevel).build();
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
        }
    }

    /**
     * Runs the clustering again for the current markers.
     */
    class ClusterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (clusterManager != null)
                clusterManager.cluster();
        }
    }

    class LoadMoreClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opening raises the map padding from 38 to 118 dp and builds a new strip adapter over
            // locatedPaths. Because it shares that list, later sorting or reordering appears after
            // a notify. Closing only hides the strip.
            if (!expanded) {
                mapView.setPadding(0, 0, 0, (int) (MyApplication.density * 118));
                mapRecyclerView.setVisibility(View.VISIBLE);
                loadMoreIcon.setImageResource(R.mipmap.show_icon);
                loadMoreText.setText(R.string.cloudAll_collapse);
                //适配器
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                mapRecyclerView.setLayoutManager(layoutManager);
                mapPhotoAdapter = new ImageGridAdapter(getActivity(), mapRecyclerView, locatedPaths, true);
                mapRecyclerView.setAdapter(mapPhotoAdapter);
                mapPhotoAdapter.setItemLongClickListener(position -> onPhotoSelected(position));
            } else {
                mapView.setPadding(0, 0, 0, (int) (MyApplication.density * 38));
                mapRecyclerView.setVisibility(View.GONE);
                loadMoreText.setText(R.string.cloudAll_showMap);
                loadMoreIcon.setImageResource(R.mipmap.show_more_ic);
            }
            expanded = !expanded;
        }

        /**
         * A long press on a strip photo animates its marker, but only if the path belongs to a
         * located row.
         */
        private void onPhotoSelected(int position) {
            String url = locatedPaths.get(position);
            for (int i = 0; i < locatedItems.size(); i++) {
                if (url.equals(locatedItems.get(i).get("url").toString())) {
                    clusterManager.showItemAnimation(url, baiduMap);
                    break;
                }
            }
        }
    }

    class MapTypeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Only the button that ends up checked changes the map type.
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
    }

    class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Each selected file is checked with FileUploader.verifyFileSize: results 1 and 2
            // share one message, 3 and 4 each have their own, and any of them stops the share. The
            // count limit is checked after that.
            selectedPaths = localAdapter.getSelectedUrls();
            if (selectedPaths.size() <= 0) {
                Toast.makeText(context, "未选中文件", Toast.LENGTH_SHORT).show();
                busy = false;
                return;
            }
            for (int i = 0; i < selectedPaths.size(); i++) {
                String srcPath = selectedPaths.get(i);
                String savePath = ShareUrlParser.buildFileName(srcPath, userName);
                int valid = FileUploader.verifyFileSize(srcPath, CodeUtils.loadFileSize(getContext(), savePath), savePath);
                if (valid == 1 || valid == 2) {
                    ToastUtil.showToast(getContext(), R.string.created_mutiple_code, Toast.LENGTH_SHORT);
                    return;
                } else if (valid == 3) {
                    ToastUtil.showToast(getContext(), R.string.has_been_deleted, Toast.LENGTH_SHORT);
                    return;
                } else if (valid == 4) {
                    ToastUtil.showToast(getContext(), R.string.file_too_large, Toast.LENGTH_SHORT);
                    return;
                }
            }
            if (selectedPaths.size() > maxShareCount) {
                Toast.makeText(context, "最多只能分享6张照片", Toast.LENGTH_SHORT).show();
                return;
            }
            shareImages((ArrayList<String>) selectedPaths);
        }
    }
}
