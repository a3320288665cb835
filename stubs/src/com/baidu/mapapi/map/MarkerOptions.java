// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MarkerOptions (not served; see README "Stand-ins").
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

public final class MarkerOptions extends OverlayOptions {
    LatLng position;
    BitmapDescriptor icon;
    ArrayList<BitmapDescriptor> icons;
    float anchorX = 0.5f;
    float anchorY = 1f;
    int period = 20;
    boolean perspective;
    Point fixedScreenPosition;
    Bundle extraInfo;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** Frames meant to be shown in turn, each for {@code period} screen frames; the stand-in view draws the first. */
    public MarkerOptions icons(ArrayList<BitmapDescriptor> icons) {
        this.icons = icons == null ? null : new ArrayList<>(icons);
        return this;
    }

    /** Which point of the icon sits on the position: (0.5, 1) is the middle of its bottom edge. */
    public MarkerOptions anchor(float anchorX, float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        return this;
    }

    public MarkerOptions period(int period) {
        this.period = period;
        return this;
    }

    public MarkerOptions perspective(boolean perspective) {
        this.perspective = perspective;
        return this;
    }

    /** Keeps the marker at this view pixel while the map moves under it. */
    public MarkerOptions fixedScreenPosition(Point point) {
        this.fixedScreenPosition = point;
        return this;
    }

    public MarkerOptions extraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
        return this;
    }

    @Override
    Overlay newOverlay() {
        return new Marker(this);
    }
}
