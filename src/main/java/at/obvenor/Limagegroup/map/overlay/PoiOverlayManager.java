/*
 * Shows the result of a Baidu POI search as up to ten markers and routes taps on them to
 * onPoiClicked, with the POI's position in the result list. setPoiResult must come before the
 * inherited addOverlays, which calls getOverlayOptions to build the markers; subclasses override
 * onPoiClicked to react to taps.
 */
package at.obvenor.Limagegroup.map.overlay;

import at.obvenor.R;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Poi 覆盖物
 */
public class PoiOverlayManager extends OverlayManager{

    private PoiResult poiResult = null;


    /**
     * 构造函数
     *
     * @param map Poi Overlay所绑定的BaiduMap
     */
    public PoiOverlayManager(BaiduMap map) {
        super(map);
    }

    /**
     * 设置Poi数据
     *
     * @param result 搜索到的Poi数据
     */
    public void setPoiResult(PoiResult result) {
        poiResult = result;
    }

    @Override
    public final List<OverlayOptions> getOverlayOptions() {
        if (poiResult == null
                || poiResult.getAllPoi() == null) {
            return null;
        }
        List<OverlayOptions> markerList = new ArrayList<OverlayOptions>();
        int poiItem = 0;
        // Stops after ten placed markers. POIs without a location are skipped and do not count
        // toward the ten.
        for (int i = 0; i < poiResult.getAllPoi().size() && poiItem < 10; i++) {
            if (poiResult.getAllPoi().get(i).location == null) {
                continue;
            }
            poiItem++;
            Bundle b = new Bundle();
            // Stores the index into getAllPoi(), not the marker count, so skipped entries keep it
            // aligned: if POI 0 has no location, the first marker carries index 1.
            b.putInt("index", i);
            markerList.add(new MarkerOptions()
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.mipmap.map_poi_marker))
                    .extraInfo(b).position(poiResult.getAllPoi().get(i).location));
        }
        return markerList;
    }

    public PoiResult getPoiResult() {
        return poiResult;
    }

    @Override
    public final boolean onMarkerClick(Marker marker) {
        // Markers that this manager did not add return false and leave the click unconsumed.
        if (!overlays.contains(marker)) {
            return false;
        }

        if (marker.getExtraInfo() != null) {
            return onPoiClicked(marker.getExtraInfo().getInt("index"));
        }
        return false;
    }

    /**
     * 覆写此方法以改变默认点击行为
     * @param poiIndex 被点击的poi在 poi数据中的索引
     * @return 是否处理了该点击事件
     */
    public boolean onPoiClicked(int poiIndex) {
        return false;
    }

    @Override
    public boolean onPolylineClick(Polyline polyline) {
        return false;
    }

}
