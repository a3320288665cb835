// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Overlay (not served; see README "Stand-ins").
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;

/** Something drawn on the map. It stays on its map until removed or the map is cleared. */
public abstract class Overlay {
    BaiduMap map;

    /** Takes this overlay off its map. */
    public void remove() {
        if (map != null) {
            BaiduMap owner = map;
            map = null;
            onRemoved();
            owner.removeOverlay(this);
        }
    }

    void onRemoved() {
    }

    abstract void draw(Canvas canvas, Projection projection, Context context);
}
