// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatusUpdate (not served; see README "Stand-ins").
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

/** A change of map status: either new status fields, or a rectangle to fit in the view. */
public final class MapStatusUpdate {
    private final MapStatus status;
    private final LatLngBounds fitBounds;

    MapStatusUpdate(MapStatus status, LatLngBounds fitBounds) {
        this.status = status;
        this.fitBounds = fitBounds;
    }

    /** The status after this update, for a map at {@code current} that is width x height pixels. */
    MapStatus applyTo(MapStatus current, int width, int height) {
        if (status != null) {
            return current.merge(status);
        }
        if (fitBounds == null) {
            return current;
        }
        double west = Projection.worldX(fitBounds.southwest.longitude, 0);
        double east = Projection.worldX(fitBounds.northeast.longitude, 0);
        double north = Projection.worldY(fitBounds.northeast.latitude, 0);
        double south = Projection.worldY(fitBounds.southwest.latitude, 0);
        float zoom = current.zoom;
        double spanX = east - west;
        double spanY = south - north;
        if (spanX > 0 || spanY > 0) {
            double scaleX = spanX > 0 ? width / spanX : Double.MAX_VALUE;
            double scaleY = spanY > 0 ? height / spanY : Double.MAX_VALUE;
            zoom = (float) (Math.log(Math.min(scaleX, scaleY)) / Math.log(2));
        }
        MapStatus fitted = new MapStatus.Builder()
                .target(Projection.fromWorld((west + east) / 2, (north + south) / 2, 0))
                .zoom(Projection.clampZoom(zoom))
                .build();
        return current.merge(fitted);
    }
}
