// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MyLocationConfiguration (not served; see README "Stand-ins").
package com.baidu.mapapi.map;

/** How the user's place is shown: the mode and the icon drawn at it (a dot when null). */
public class MyLocationConfiguration {
    /** NORMAL: the place is drawn and the map does not follow it. */
    public enum LocationMode {
        NORMAL
    }

    public final LocationMode locationMode;
    public final boolean enableDirection;
    public final BitmapDescriptor customMarker;

    public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
        this.locationMode = mode;
        this.enableDirection = enableDirection;
        this.customMarker = customMarker;
    }
}
