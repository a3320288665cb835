/*
 * Lets the user pick a place on a Baidu map and returns it to the caller as longitude, latitude
 * and name extras. When the map loads, it zooms out and checks location permissions. Then the
 * location service starts with gcj02 coordinates and a one-second scan span. The first fix centres
 * the map; a later fix stops the service. When the map stops moving, a marker fixed at the fix's
 * screen point is added once and then bounces on each later move. The user can confirm the spot
 * under it through sureSelect, or search by keyword and tap a result marker to confirm it in a
 * dialog.
 */
package at.obvenor.Limagegroup.map;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Limagegroup.LSearchActivity;
import at.obvenor.Limagegroup.map.overlay.PoiOverlayManager;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.location.LocationService;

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
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiDetailInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择位置
 */

public class LSelectLocationActivity extends UBaseActivity implements OnGetPoiSearchResultListener, OnGetSuggestionResultListener {

    private MapView mapView = null;
    /**
     * Added once, with a fixed screen position at dCenterPoint, so it stays at the same screen
     * spot while the map pans under it.
     */
    private Marker centerMarker;
    private TextView sureResetLoc;

    private BaiduMap baiduMap = null;    //显示地图
    /**
     * Registered with the location service in startLocation and unregistered on the second fix or
     * in onDestroy.
     */
    public BDAbstractLocationListener locationReceiver = new LocationReceiver();//用于接收定位服务的定位结果
    private double latitude = 0;    //显示在地图上点的纬度信息
    private double longitude = 0;   //显示在地图上点的经度信息
    private int direction = 0;      //自己的方向
    /**
     * Set from each location fix after toBaiduCoord, and again after a POI search from the map
     * point under dCenterPoint.
     */
    private LatLng selectedLatLng;
    private Double zoom = 0.0;
    /**
     * Cleared by the first fix, so only that fix moves the camera; the next fix stops tracking.
     */
    boolean isFirstLoc = true;// 是否首次定位
    LocationService locationService;//定位服务声明
    private MyLocationData locData;
    private float radius;
    /**
     * Computed from selectedLatLng when the marker is first made. Later it is read back with
     * fromScreenLocation to get the coordinate under the marker.
     */
    private Point dCenterPoint;//我的位置的屏幕坐标
    private PoiSearch poiSearch = null;
    private AutoCompleteTextView address = null;
    private SuggestionSearch suggestionSearch = null;
    private ArrayAdapter<String> addressSugAdapter = null;
    private int poiPageIndex = 0;

    /**
     * Both descriptors are loaded once per activity and recycled in onDestroy after the map is
     * destroyed.
     */
    private BitmapDescriptor bdGround = BitmapDescriptorFactory.fromResource(at.obvenor.R.drawable.local_map); //正常显示的图标
    private BitmapDescriptor markGround = BitmapDescriptorFactory.fromResource(at.obvenor.R.drawable.local_map_mark); //地图移动结束时的图标
    private TextView centerMarkText;//地图中心的图标
    /**
     * While this is false, every move-finish event re-applies the zoom control and center text
     * layout.
     */
    private boolean isDisPlay = false;

    /**
     * Both permissions are checked and requested together under request code 100.
     */
    private String[] permissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(at.obvenor.R.layout.upload_selectlocation1);
        sureResetLoc = findViewById(at.obvenor.R.id.sure_reset_loc_tv);
        centerMarkText = findViewById(at.obvenor.R.id.center_mark_tv);
        mapView = findViewById(at.obvenor.R.id.bmapView);
        baiduMap = mapView.getMap();
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        baiduMap.setMyLocationEnabled(true);
        //设置显示室内图
        baiduMap.setIndoorEnable(true);
        //地图的加载监听回调
        baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                //地图缩放大小
                MapStatus ms = new MapStatus.Builder().zoom(4f).build();
                //地图要执行的更新状态
                MapStatusUpdate msUpdate = MapStatusUpdateFactory.newMapStatus(ms);
                baiduMap.animateMapStatus(msUpdate);
                //检查定位权限后开始定位
                checkPermissionsAndLocate();
            }
        });
        //初始化检索的模块
        initSearch();
        //设置地图的状态改变的监听，地图状态发生变化时调用
        baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            //地图状态开始改变
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {}
            //地图状态开始改变
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
                if (centerMarker != null) {
                    centerMarker.setIcon(bdGround); //还原正常显示的图标
                    sureResetLoc.setVisibility(View.GONE); //隐藏重置位置的文本框
                }
            }
            //地图状态结束改变
            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                if (!isDisPlay) {
                    //自定义缩放控件显示的位置
                    mapView.setZoomControlsPosition(new Point((int) (MyApplication.screenWidth - 60 * MyApplication.density),
                            (int) (MyApplication.screenHeight - 200 * MyApplication.density)));
                    //修改重置位置的文本框到中间屏幕上方
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sureResetLoc.getLayoutParams();
                    // Places the reset text 20dp above the map's vertical middle. With an
                    // 1800-pixel map at density 3, that is 900 - 60 = 840.
                    params.topMargin = (int) (mapView.getHeight() / 2 - 20 * MyApplication.density);
                    sureResetLoc.setLayoutParams(params); //修改TextView左上角的位置

                    //修改图标位置到地图中间
                    int markerwidth = (int) (40 * MyApplication.density);
                    RelativeLayout.LayoutParams markParams = (RelativeLayout.LayoutParams) centerMarkText.getLayoutParams();
                    // Places the icon so that a 40dp-tall icon ends on the map's center line. With
                    // an 1800-pixel map at density 3, that is 900 - 120 = 780.
                    markParams.topMargin = mapView.getHeight() / 2 - markerwidth;
                    centerMarkText.setLayoutParams(markParams); //修改图标的左上角位置
                }
                if (centerMarker != null) {
                    //换成地图移动结束时的图标
                    centerMarker.setIcon(markGround);
                    // The bounce is built from dCenterPoint, and the listener puts the plain icon
                    // back when the bounce ends.
                    Animation executor = createRiseAnimation();
                    centerMarker.setAnimation(executor);
                    executor.setAnimationListener(new AnimationCallback());
                    //传入动画后开始本次动画
                    centerMarker.startAnimation();
                    sureResetLoc.setVisibility(View.VISIBLE); //显示重置位置的文本框
                } else {
                    // No marker exists yet, so one is created as soon as a fix has set
                    // selectedLatLng. Moves before the first fix add nothing.
                    if (selectedLatLng != null) {
                        //获取定位点的屏幕位置
                        dCenterPoint = baiduMap.getProjection().toScreenLocation(selectedLatLng);
                        OverlayOptions option = new MarkerOptions().position(selectedLatLng).icon(bdGround).perspective(true).
                                fixedScreenPosition(dCenterPoint);
                        centerMarker = (Marker) baiduMap.addOverlay(option);
                        sureResetLoc.setVisibility(View.VISIBLE); //显示重置位置文本框
                        centerMarkText.setVisibility(View.VISIBLE); //显示图标文本框
                    }
                }
            }

            //地图状态改变中
            @Override
            public void onMapStatusChange(MapStatus mapStatus) {}
        });
    }

    /**
     * The listener is unregistered and the service stopped before registering again, so repeated
     * calls keep one registration and restart with the new options.
     */
    private void startLocation() {
        locationService = ((MyApplication) getApplication()).locationService;
        if (locationService == null) {
            return;
        }
        //注销之前的监听
        locationService.unregisterListener(locationReceiver);
        //把定位服务停止
        locationService.stop();
        //注册监听
        locationService.registerListener(locationReceiver);
        LocationClientOption mOption = locationService.getDefaultLocationClientOption();
        //设置定位经纬度的类型 gcj02
        mOption.setCoorType("gcj02");
        //设置发起定位请求的间隔
        mOption.setScanSpan(1000);
        //重新设置
        locationService.setLocationOption(mOption);
        //定位服务发起定位请求
        locationService.start();
    }

    /**
     * 检查定位权限，未授权时申请权限
     */
    private void checkPermissionsAndLocate() {

        // One missing permission is enough to request both. In that case location starts only from
        // onRequestPermissionsResult.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, 100);
                return;
            }
        }
        //进行用户定位
        startLocation();
    }

    //位置权限申请的回调方法
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission (-1) ends here, leaving the map zoomed out with no tracking.
        // requestCode is not checked. An empty grantResults (the request was dismissed) ends here too.
        if (grantResults.length == 0) {
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == -1) {
                return;
            }
        }
        startLocation();
    }

    /**
     * 想要图标颠簸，则需要改变图标的位置
     */
    private Animation createRiseAnimation() {
        // Moves the marker from its center point 100 pixels up and back over 500 ms. For example,
        // (540, 900) goes to (540, 800) and returns to (540, 900). The result is null when no
        // center point is known yet.
        if (dCenterPoint != null) {
            Point targetPoint = new Point(dCenterPoint.x, dCenterPoint.y - 100);
            Transformation transformation = new Transformation(dCenterPoint, targetPoint, dCenterPoint);
            transformation.setDuration(500);
            return transformation;
        }
        return null;
    }

    /**
     * 初始化检索有关的组件
     */
    private void initSearch() {
        //创建周边的检索
        poiSearch = PoiSearch.newInstance();
        //设置poi检索管理类的结果监听器
        poiSearch.setOnGetPoiSearchResultListener(this);

        //建议检索
        suggestionSearch = SuggestionSearch.newInstance();
        //设置建议查询结果监听者
        suggestionSearch.setOnGetSuggestionResultListener(this);

        //搜索的关键字编辑框
        address = (AutoCompleteTextView) findViewById(at.obvenor.R.id.searchkey);
        address.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Each non-empty edit sends a suggestion request for the typed text; clearing the
            // field sends nothing. Results arrive in onGetSuggestionResult.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() <= 0) {
                    return;
                }
                //使用建议搜索服务获取建议搜索的结果，参数:城市和搜索关键字
                SuggestionSearchOption option = new SuggestionSearchOption().
                        keyword(s.toString()).city("武汉").citylimit(false);
                //不限定城市
                suggestionSearch.requestSuggestion(option);
            }

            @Override public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        //当定位服务不为空的时候
        if (locationService != null) {
            //把定位服务以及监听停止
            locationService.stop();
            locationService.unregisterListener(locationReceiver);
        }
        //停止图层的定位
        baiduMap.setMyLocationEnabled(false);
        //释放mapView资源
        mapView.onDestroy();
        mapView = null;
        //释放poiSearch的资源
        poiSearch.destroy();
        //释放suggestionSearch的资源
        suggestionSearch.destroy();
        //释放bdGround的资源
        bdGround.recycle();
        //释放markGround的资源
        markGround.recycle();
        // The marker exists only if a fix or a search placed it, so the check is needed before
        // cancelling its bounce.
        if (centerMarker != null) {
            centerMarker.cancelAnimation();
        }
        super.onDestroy();
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    //点击按钮进行搜索
    public void searchLocation(View view) {
        // An empty keyword does not search. Instead it performs a click on sureResetLoc.
        String keyWord = address.getText().toString();
        if (TextUtils.isEmpty(keyWord)) {
            sureResetLoc.performClick();
            return;
        }
        //使用poi搜索功能进行搜索  参数; 城市名:武汉,搜索关键字: 位置信息
        poiSearch.searchInCity(
                new PoiCitySearchOption().city("武汉").cityLimit(false).keyword(keyWord).pageNum(poiPageIndex).scope(1));
    }

    @Override
    public void onGetPoiResult(PoiResult poiResult) {
        // A null result or "not found" shows a toast. Errors other than NO_ERROR and
        // AMBIGUOUS_KEYWORD end with no message.
        if (poiResult == null || poiResult.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
            Toast.makeText(LSelectLocationActivity.this, "未找到结果", Toast.LENGTH_LONG).show();
            return;
        }
        //如果poiResult的错误等于没有错误
        if (poiResult.error == SearchResult.ERRORNO.NO_ERROR) {
            // clear removes every overlay, including the old center marker. It is re-added below
            // at the same screen point, and centerMarker then points to the new one.
            baiduMap.clear();
            SearchPoiOverlay poiOverlay = new SearchPoiOverlay(baiduMap);
            baiduMap.setOnMarkerClickListener(poiOverlay);
            //设置搜索返回的信息
            poiOverlay.setPoiResult(poiResult);
            poiOverlay.addOverlays(); //添加图层
            poiOverlay.zoomToFitOverlays();

            // The center coordinate is read from the map after zoomToFitOverlays, so it reflects
            // the camera as of that call.
            selectedLatLng = baiduMap.getProjection().fromScreenLocation(dCenterPoint);
            if (selectedLatLng != null) {
                OverlayOptions option = new MarkerOptions().position(selectedLatLng).icon(bdGround).perspective(true).
                        fixedScreenPosition(dCenterPoint);
                centerMarker = (Marker) baiduMap.addOverlay(option);
            }
            return;
        }
        if (poiResult.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
            // Lists the suggested cities, each followed by a comma. For cities A and B the text is
            // "在A,B,找到结果".
            String strInfo = "在";
            for (CityInfo cityInfo : poiResult.getSuggestCityList()) {
                strInfo += cityInfo.city;
                strInfo += ",";
            }
            strInfo += "找到结果";
            Toast.makeText(this, strInfo, Toast.LENGTH_LONG).show();
        }
    }

    //Poi搜索结果的覆盖类
    private class SearchPoiOverlay extends PoiOverlayManager {

        SearchPoiOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }

        @Override
        public boolean onPoiClicked(int i) {
            super.onPoiClicked(i);
            //点击之后
            PoiInfo poiInfo = getPoiResult().getAllPoi().get(i); //获取点击的Poi
            String address = poiInfo.getAddress();
            String name = poiInfo.getName();
            String content;
            // With an address the text is "address:name" plus the prompt on a new line; without
            // one it is just the name plus the prompt.
            if (TextUtils.isEmpty(address)) {
                content = name + "\n" + getString(at.obvenor.R.string.want_select_current_point);
            } else {
                content = address + ":" + name + "\n" + getString(at.obvenor.R.string.want_select_current_point);
            }
            LatLng location = poiInfo.getLocation();
            // Note the order: longitude comes before latitude here, unlike LatLng.
            showConfirmDialog(location.longitude, location.latitude, name, content);
            return true;
        }
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailSearchResult poiDetailSearchResult) {
        if (poiDetailSearchResult.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(LSelectLocationActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT)
                    .show();
        } else {
            List<PoiDetailInfo> poiDetailInfoList = poiDetailSearchResult.getPoiDetailInfoList();
            if (null == poiDetailInfoList || poiDetailInfoList.isEmpty()) {
                Toast.makeText(LSelectLocationActivity.this, "抱歉，检索结果为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // Each non-null detail entry shows its own toast with name and address.
            for (int i = 0; i < poiDetailInfoList.size(); i++) {
                PoiDetailInfo poiDetailInfo = poiDetailInfoList.get(i);
                if (null != poiDetailInfo) {
                    Toast.makeText(LSelectLocationActivity.this, poiDetailInfo.getName() + ": " + poiDetailInfo.getAddress(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

    }

    @Override
    public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

    }

    @Override
    public void onGetSuggestionResult(SuggestionResult res) {
        // A missing result or a missing suggestion list leaves the current adapter in place.
        if (res == null || res.getAllSuggestions() == null) {
            return;
        }
        List<String> suggest = new ArrayList<>();
        for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
            // Suggestions without a key are skipped, so the dropdown holds only non-null strings.
            if (info.key != null) {
                suggest.add(info.key);
            }
        }
        // A new adapter and item listener are set for each result. Picking an item runs
        // searchLocation with a null view, which that method does not use.
        addressSugAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, suggest);
        address.setAdapter(addressSugAdapter);
        address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                searchLocation(null);
            }
        });
        addressSugAdapter.notifyDataSetChanged();
    }

    /**
     * 确定选择当前地点
     */
    public void sureSelect(View view) {
        // Nothing happens until the center marker's screen point is known. After that, the result
        // is whatever map point sits under that fixed screen spot, so panning changes it.
        if (dCenterPoint == null) {
            return;
        }
        LatLng center = baiduMap.getProjection().fromScreenLocation(dCenterPoint);
        if (center == null) {
            return;
        }
        // The coordinate is passed through CoordinateConverter with source type BD09LL before it
        // is returned, the same way showConfirmDialog converts a POI location.
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.BD09LL);
        converter.coord(new LatLng(center.latitude, center.longitude));
        LatLng marsLatLng = converter.convert();
        Intent intent = new Intent();
        intent.putExtra("longitude", marsLatLng.longitude);
        intent.putExtra("latitude", marsLatLng.latitude);
        // The name is always the fixed string resource, not a searched place name.
        intent.putExtra("name", getString(at.obvenor.R.string.current_pickup_location));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 用于接收定位服务的定位结果
     */
    public class LocationReceiver extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Fixes that arrive after onDestroy are ignored, because mapView is null by then.
            if (location != null && mapView != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                radius = location.getRadius();
                // The raw gcj02 fix is converted with LSearchActivity.toBaiduCoord before it is
                // drawn or stored.
                selectedLatLng = LSearchActivity.toBaiduCoord(latitude, longitude);
                locData = new MyLocationData.Builder().direction(direction)
                        .latitude(selectedLatLng.latitude)
                        .longitude(selectedLatLng.longitude)
                        .build();
                // The first fix centres the map at zoom 4.1. Any later fix unregisters the
                // receiver and stops the service, so at most two fixes are handled per start.
                if (isFirstLoc) {
                    isFirstLoc = false;
                    MapStatus.Builder builder = new MapStatus.Builder();
                    builder.target(selectedLatLng).zoom(4.1f);
                    baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                } else {
                    locationService.unregisterListener(locationReceiver);
                    locationService.stop();
                }
            }
        }
    }

    /**
     * The POI location is converted before the dialog is shown. Only a confirm sets the result and
     * finishes; any other answer leaves the activity open.
     */
    private void showConfirmDialog(final double longitude, final double latitude, final String name, String consult) {
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.BD09LL);
        converter.coord(new LatLng(latitude, longitude));
        final LatLng marsLatLng = converter.convert();
        MessageDialog dialog = new MessageDialog(this, at.obvenor.R.style.MyDialog, consult, (Dialog dialog1, boolean confirm) -> {
            if (confirm) {
                Intent intent = new Intent();
                intent.putExtra("longitude", marsLatLng.longitude);
                intent.putExtra("latitude", marsLatLng.latitude);
                intent.putExtra("name", name);
                setResult(RESULT_OK, intent);
                finish();
                dialog1.dismiss();
            }
        }, R.layout.dialog_message_common);
        dialog.setConfirmText(getString(R.string.the_city_position));
        dialog.show();
    }

    /**
     * Ends each bounce by restoring the plain icon, the same icon a new map move resets to.
     */
    class AnimationCallback implements Animation.AnimationListener {

        @Override public void onAnimationStart() {

        }

        @Override public void onAnimationEnd() {
            centerMarker.setIcon(bdGround);
        }

        @Override public void onAnimationRepeat() {

        }

        @Override public void onAnimationCancel() {

        }
    }
}
