// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Polyline (not served; see README "Stand-ins").
// The app only names the type in a click callback and never draws a line, so it has no options class.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;

public final class Polyline extends Overlay {
    private Polyline() {
    }

    @Override
    void draw(Canvas canvas, Projection projection, Context context) {
    }
}
