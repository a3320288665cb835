// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapView (not served; the real one renders
// with native code). See README "Stand-ins".
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A plain view that draws its BaiduMap: a tile grid, the markers and the user's place. Dragging pans
 * the map (when scrolling is enabled), a double tap zooms in (when zooming is), a tap on a marker goes
 * to the marker click listener. onMapLoaded is called after the first layout.
 */
public class MapView extends FrameLayout {
    private static final int[] NICE_STEPS = {1, 2, 5};

    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GestureDetector gestures;
    private boolean loaded;
    private boolean dragging;
    private Point zoomControlsPosition;

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);
        setClickable(true);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return map.tap(e.getX(), e.getY(), getContext());
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!map.getUiSettings().zoomEnabled) {
                    return false;
                }
                map.zoomBy(1f);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!map.getUiSettings().scrollEnabled) {
                    return false;
                }
                map.pan(distanceX, distanceY, !dragging);
                dragging = true;
                return true;
            }
        });
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** Ends marker animations and takes every overlay off the map. */
    public void onDestroy() {
        map.clear();
    }

    /** Where the zoom controls sit; the stand-in draws none, so it is only kept. */
    public void setZoomControlsPosition(Point point) {
        zoomControlsPosition = point == null ? null : new Point(point);
    }

    /**
     * Width in pixels of the scale bar: the longest round distance (1, 2 or 5 times a power of ten
     * metres) that fits in 64dp at the map's centre and zoom.
     */
    public int getScaleControlViewWidth() {
        MapStatus status = map.getMapStatus();
        double metersPerPixel = Projection.metersPerPixel(status.target.latitude, status.zoom);
        double maxPixels = 64 * getResources().getDisplayMetrics().density;
        double best = 1;
        for (double power = 1; power <= 1e7; power *= 10) {
            for (int step : NICE_STEPS) {
                if (step * power / metersPerPixel <= maxPixels) {
                    best = step * power;
                }
            }
        }
        return (int) Math.round(best / metersPerPixel);
    }

    /** The map's size in pixels; before layout, the screen's. */
    int mapWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int mapHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!loaded) {
            loaded = true;
            post(map::mapLoaded);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            map.gestureEnded();
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean satellite = map.getMapType() == BaiduMap.MAP_TYPE_SATELLITE;
        canvas.drawColor(satellite ? Color.rgb(60, 78, 60) : Color.rgb(242, 239, 233));
        drawGrid(canvas, satellite);
        map.drawOverlays(canvas, getContext());
        drawMyLocation(canvas);
    }

    /** Tile edges, so a pan shows on screen. */
    private void drawGrid(Canvas canvas, boolean satellite) {
        MapStatus status = map.getMapStatus();
        double originX = Projection.worldX(status.target.longitude, status.zoom) - mapWidth() / 2.0;
        double originY = Projection.worldY(status.target.latitude, status.zoom) - mapHeight() / 2.0;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(satellite ? Color.rgb(80, 100, 80) : Color.rgb(220, 215, 205));
        for (double x = -(originX % 256); x < getWidth(); x += 256) {
            canvas.drawLine((float) x, 0, (float) x, getHeight(), paint);
        }
        for (double y = -(originY % 256); y < getHeight(); y += 256) {
            canvas.drawLine(0, (float) y, getWidth(), (float) y, paint);
        }
    }

    /** The accuracy circle and the place: the configured icon, or a blue dot. */
    private void drawMyLocation(Canvas canvas) {
        MyLocationData data = map.myLocationShown();
        if (data == null) {
            return;
        }
        Point point = map.getProjection().toScreenLocation(new com.baidu.mapapi.model.LatLng(data.latitude, data.longitude));
        MapStatus status = map.getMapStatus();
        float radius = (float) (data.accuracy / Projection.metersPerPixel(data.latitude, status.zoom));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(50, 30, 120, 230));
        canvas.drawCircle(point.x, point.y, radius, paint);
        MyLocationConfiguration configuration = map.myLocationConfiguration();
        Bitmap icon = configuration == null || configuration.customMarker == null
                ? null : configuration.customMarker.getBitmap(getContext());
        if (icon != null) {
            canvas.drawBitmap(icon, point.x - icon.getWidth() / 2f, point.y - icon.getHeight() / 2f, null);
        } else {
            float dot = 6 * getResources().getDisplayMetrics().density;
            paint.setColor(Color.WHITE);
            canvas.drawCircle(point.x, point.y, dot + 2, paint);
            paint.setColor(Color.rgb(30, 120, 230));
            canvas.drawCircle(point.x, point.y, dot, paint);
        }
    }
}
