// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMap (not served; the real one renders
// with native code). See README "Stand-ins".
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The map behind a MapView: it keeps the status, the overlays and the user's place it is given and
 * reports status changes to its listener on the main thread, after the call that made them.
 */
public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    /** Reason passed with onMapStatusChangeStart: 1 for a gesture on the view, 2 for a call. */
    static final int REASON_GESTURE = 1;
    static final int REASON_API = 2;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        boolean onPolylineClick(Polyline polyline);
    }

    public interface OnMapDrawFrameCallback {
        void onMapDrawFrame(GL10 gl, MapStatus status);

        void onMapDrawFrame(MapStatus status);
    }

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Overlay> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    /** Starts over Beijing, in the map's own (BD-09) coordinates. */
    private MapStatus status = new MapStatus.Builder()
            .target(new LatLng(39.915, 116.404)).zoom(12f).rotate(0f).overlook(0f).build();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private MyLocationConfiguration myLocationConfiguration;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMapStatusChangeListener statusChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapDrawFrameCallback drawFrameCallback;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public final Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        overlay.map = this;
        overlays.add(overlay);
        invalidate();
        return overlay;
    }

    /** Removes every overlay. */
    public final void clear() {
        for (Overlay overlay : new ArrayList<>(overlays)) {
            overlay.remove();
        }
        overlays.clear();
        invalidate();
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        invalidate();
    }

    List<Overlay> getOverlays() {
        return overlays;
    }

    public final void setMapStatus(MapStatusUpdate update) {
        changeStatus(update.applyTo(status, view.mapWidth(), view.mapHeight()), REASON_API);
    }

    /** The stand-in shows the end status at once; listeners hear start, change and finish. */
    public final void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    void changeStatus(MapStatus newStatus, final int reason) {
        status = new MapStatus(newStatus.target, Projection.clampZoom(newStatus.zoom), newStatus.rotate,
                newStatus.overlook, null, newStatus.fieldsSet);
        invalidate();
        mainHandler.post(() -> {
            OnMapStatusChangeListener listener = statusChangeListener;
            if (listener == null) {
                return;
            }
            MapStatus current = getMapStatus();
            listener.onMapStatusChangeStart(current);
            listener.onMapStatusChangeStart(current, reason);
            listener.onMapStatusChange(current);
            listener.onMapStatusChangeFinish(current);
        });
    }

    /** Moves the map by a gesture: listeners hear start and change now, finish from gestureEnded. */
    void pan(float dx, float dy, boolean first) {
        Projection projection = getProjection();
        Point centre = new Point(view.mapWidth() / 2 + Math.round(dx), view.mapHeight() / 2 + Math.round(dy));
        status = status.merge(new MapStatus.Builder().target(projection.fromScreenLocation(centre)).build());
        invalidate();
        OnMapStatusChangeListener listener = statusChangeListener;
        if (listener != null) {
            MapStatus current = getMapStatus();
            if (first) {
                listener.onMapStatusChangeStart(current);
                listener.onMapStatusChangeStart(current, REASON_GESTURE);
            }
            listener.onMapStatusChange(current);
        }
    }

    void gestureEnded() {
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChangeFinish(getMapStatus());
        }
    }

    void zoomBy(float amount) {
        changeStatus(status.merge(new MapStatus.Builder().zoom(status.zoom + amount).build()), REASON_GESTURE);
    }

    /** The status now, with the rectangle the view shows. */
    public final MapStatus getMapStatus() {
        Projection projection = getProjection();
        LatLng northWest = projection.fromScreenLocation(new Point(0, 0));
        LatLng southEast = projection.fromScreenLocation(new Point(view.mapWidth(), view.mapHeight()));
        LatLngBounds bound = new LatLngBounds.Builder().include(northWest).include(southEast).build();
        return new MapStatus(status.target, status.zoom, status.rotate, status.overlook, bound, status.fieldsSet);
    }

    public final Projection getProjection() {
        return new Projection(status.target, status.zoom, view.mapWidth(), view.mapHeight());
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setMapType(int mapType) {
        this.mapType = mapType;
        invalidate();
    }

    int getMapType() {
        return mapType;
    }

    /** The stand-in has no indoor maps, so this changes nothing that is shown. */
    public final void setIndoorEnable(boolean enabled) {
    }

    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        invalidate();
    }

    public final void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        invalidate();
    }

    public final void setMyLocationConfiguration(MyLocationConfiguration configuration) {
        myLocationConfiguration = configuration;
        invalidate();
    }

    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
    }

    public final void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusChangeListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnMapDrawFrameCallback(OnMapDrawFrameCallback callback) {
        drawFrameCallback = callback;
    }

    void mapLoaded() {
        if (mapLoadedCallback != null) {
            mapLoadedCallback.onMapLoaded();
        }
    }

    /** A tap on the view: the topmost marker under it goes to the click listener. */
    boolean tap(float x, float y, Context context) {
        Projection projection = getProjection();
        // A tap is hit-tested against Marker overlays only, so polylines and other overlays are
        // never hit here. Unlike the real map, which reports taps on polylines, nothing in this
        // stub ever calls an OnPolylineClickListener.
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Overlay overlay = overlays.get(i);
            if (overlay instanceof Marker) {
                android.graphics.Rect rect = ((Marker) overlay).bounds(projection, context);
                if (rect != null && rect.contains(Math.round(x), Math.round(y))) {
                    return markerClickListener != null && markerClickListener.onMarkerClick((Marker) overlay);
                }
            }
        }
        return false;
    }

    void drawOverlays(Canvas canvas, Context context) {
        Projection projection = getProjection();
        for (Overlay overlay : new ArrayList<>(overlays)) {
            overlay.draw(canvas, projection, context);
        }
        if (drawFrameCallback != null) {
            // Only the one-argument onMapDrawFrame is called, once for each Canvas draw of the
            // view. The GL10 variant is never called, because this stub draws no OpenGL frames,
            // unlike the real map, which renders with OpenGL.
            drawFrameCallback.onMapDrawFrame(getMapStatus());
        }
    }

    MyLocationData myLocationShown() {
        return myLocationEnabled ? myLocationData : null;
    }

    MyLocationConfiguration myLocationConfiguration() {
        return myLocationConfiguration;
    }

    void invalidate() {
        view.invalidate();
    }
}
