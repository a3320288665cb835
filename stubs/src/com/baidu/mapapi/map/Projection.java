// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Projection (not served; see README "Stand-ins").
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * Turns map points into view pixels and back, for the status the map had when it was made. The
 * stand-in map is a north-up Web Mercator view: at zoom z the world is 256 * 2^z pixels wide and the
 * status target sits at the view's centre.
 */
public class Projection {
    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 21f;
    private static final double MAX_LATITUDE = 85.05112878;

    private final LatLng target;
    private final float zoom;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng latLng) {
        if (latLng == null) {
            return null;
        }
        double x = worldX(latLng.longitude, zoom) - worldX(target.longitude, zoom) + width / 2.0;
        double y = worldY(latLng.latitude, zoom) - worldY(target.latitude, zoom) + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        if (point == null) {
            return null;
        }
        double x = worldX(target.longitude, zoom) + point.x - width / 2.0;
        double y = worldY(target.latitude, zoom) + point.y - height / 2.0;
        return fromWorld(x, y, zoom);
    }

    static double worldSize(float zoom) {
        return 256.0 * Math.pow(2, zoom);
    }

    static double worldX(double longitude, float zoom) {
        return (longitude + 180.0) / 360.0 * worldSize(zoom);
    }

    static double worldY(double latitude, float zoom) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        double merc = Math.log(Math.tan(lat) + 1 / Math.cos(lat));
        return (1 - merc / Math.PI) / 2 * worldSize(zoom);
    }

    static LatLng fromWorld(double x, double y, float zoom) {
        double size = worldSize(zoom);
        double longitude = x / size * 360.0 - 180.0;
        double n = Math.PI * (1 - 2 * y / size);
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Metres covered by one view pixel at {@code latitude}. */
    static double metersPerPixel(double latitude, float zoom) {
        return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * 6378137.0 / worldSize(zoom);
    }
}
