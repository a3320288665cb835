// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.UiSettings (not served; see README "Stand-ins").
package com.baidu.mapapi.map;

/** Which gestures the map view answers. The stand-in view pans by dragging when scrolling is on. */
public final class UiSettings {
    boolean scrollEnabled = true;
    boolean zoomEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollEnabled = enabled;
        zoomEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }
}
