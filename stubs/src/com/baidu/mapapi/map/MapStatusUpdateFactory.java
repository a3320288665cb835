// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatusUpdateFactory (not served; see README "Stand-ins").
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdateFactory {
    private MapStatusUpdateFactory() {
    }

    /** Sets the fields that {@code status} was built with; the others stay as they are. */
    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status, null);
    }

    /** Centres the map on {@code bounds} at the highest zoom that shows all of it. */
    public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds) {
        return new MapStatusUpdate(null, bounds);
    }
}
