/*
 * Base class that owns a set of overlays on one BaiduMap. Subclasses supply OverlayOptions,
 * addOverlays turns them into live overlays, removeOverlays takes them off again, and
 * zoomToFitOverlays frames the markers among them. The options list and the live overlay list are
 * always cleared together, so each add starts from an empty state for this manager.
 */
package at.obvenor.Limagegroup.map.overlay;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于管理BaiduMap中overlay的基类
 */
public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener, BaiduMap.OnPolylineClickListener {
    BaiduMap baiduMap = null;
    private List<OverlayOptions> overlayOptions = null;
    /**
     * Live overlays returned by the map, in the order they were added. Subclasses read this list
     * to tell their own markers from others.
     */
    List<Overlay> overlays = null;

    /**
     * 构造函数
     * @param map  该OverlayManager管理的 BaiduMap引用
     */
    public OverlayManager(BaiduMap map){
        baiduMap = map;
        if(overlayOptions==null){
            overlayOptions = new ArrayList<OverlayOptions>();
        }
        if(overlays == null){
            overlays = new ArrayList<Overlay>();
        }
    }

    /**
     * 设置overlay数据
     * 由子类实现
     * @return  overlay列表
     */
    public abstract List<OverlayOptions> getOverlayOptions();

    /**
     * 将所有Overlay 添加到地图上
     */
    public final void addOverlays(){

        // Does nothing without a map. Otherwise it clears this manager's overlays first, so
        // repeated calls replace them rather than add duplicates.
        if(baiduMap == null) return;
        // 先清楚图层
        removeOverlays();
        // getOverlayOptions is called twice here, so it must return the same content each time; a
        // null result adds nothing.
        if(getOverlayOptions()!=null){
            overlayOptions.addAll(getOverlayOptions());
        }

        for(OverlayOptions option : overlayOptions){
            overlays.add(baiduMap.addOverlay(option));
        }

    }

    /**
     * 将所有Overlay 从 地图上消除
     */
    public final void removeOverlays() {

        if (baiduMap == null) return;
        for (Overlay marker : overlays) {
            marker.remove();
        }
        overlayOptions.clear();
        overlays.clear();
    }

    /**
     * 缩放地图，使所有Overlay都在合适的视野内<br>
     * 注： 该方法只对Marker类型的overlay有效
     */
   public void zoomToFitOverlays() {

        if (baiduMap == null) return;
        if (overlays.size() > 0){
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            Marker marker;
            for(Overlay overlay:overlays){
                // polyline 中的点可能太多，只按照MAkrer 做缩放
                if(overlay instanceof Marker){
                    marker = (Marker) overlay;
                    builder.include(marker.getPosition());
                }

            }
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
        }

    }
}
