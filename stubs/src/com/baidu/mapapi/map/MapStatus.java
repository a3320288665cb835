// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatus (not served; see README "Stand-ins").
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/**
 * What the map shows: centre, zoom level, rotation and tilt, and (for a status read from the map)
 * the rectangle in view. A status made by the Builder remembers which fields were set, so an update
 * built from it changes only those.
 */
public final class MapStatus {
    static final int SET_TARGET = 1;
    static final int SET_ZOOM = 2;
    static final int SET_ROTATE = 4;
    static final int SET_OVERLOOK = 8;

    public final LatLng target;
    public final float zoom;
    public final float rotate;
    public final float overlook;
    public final LatLngBounds bound;
    final int fieldsSet;

    MapStatus(LatLng target, float zoom, float rotate, float overlook, LatLngBounds bound, int fieldsSet) {
        this.target = target;
        this.zoom = zoom;
        this.rotate = rotate;
        this.overlook = overlook;
        this.bound = bound;
        this.fieldsSet = fieldsSet;
    }

    /** This status with the fields that {@code update} set taken from it. */
    MapStatus merge(MapStatus update) {
        return new MapStatus(
                (update.fieldsSet & SET_TARGET) != 0 ? update.target : target,
                (update.fieldsSet & SET_ZOOM) != 0 ? update.zoom : zoom,
                (update.fieldsSet & SET_ROTATE) != 0 ? update.rotate : rotate,
                (update.fieldsSet & SET_OVERLOOK) != 0 ? update.overlook : overlook,
                null, SET_TARGET | SET_ZOOM | SET_ROTATE | SET_OVERLOOK);
    }

    @Override
    public String toString() {
        return "MapStatus{target=" + target + ", zoom=" + zoom + ", rotate=" + rotate + ", overlook=" + overlook + "}";
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float rotate;
        private float overlook;
        private int fieldsSet;

        public Builder target(LatLng target) {
            this.target = target;
            fieldsSet |= SET_TARGET;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            fieldsSet |= SET_ZOOM;
            return this;
        }

        public Builder rotate(float rotate) {
            this.rotate = rotate;
            fieldsSet |= SET_ROTATE;
            return this;
        }

        public Builder overlook(float overlook) {
            this.overlook = overlook;
            fieldsSet |= SET_OVERLOOK;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom, rotate, overlook, null, fieldsSet);
        }
    }
}
