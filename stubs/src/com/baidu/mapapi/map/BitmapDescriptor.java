// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BitmapDescriptor (not served; see README "Stand-ins").
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An icon for the map: a bitmap, or a drawable resource that is decoded the first time the map
 * draws it (descriptors are often made in field initialisers, before any context exists).
 */
public final class BitmapDescriptor {
    private Bitmap bitmap;
    private final int resourceId;
    private final boolean ownsBitmap;
    private boolean recycled;

    BitmapDescriptor(Bitmap bitmap, boolean ownsBitmap) {
        this.bitmap = bitmap;
        this.resourceId = 0;
        this.ownsBitmap = ownsBitmap;
    }

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
        this.ownsBitmap = true;
    }

    /** The icon's bitmap, or null once recycled or when the resource can't be decoded. */
    Bitmap getBitmap(Context context) {
        if (recycled) {
            return null;
        }
        if (bitmap == null && resourceId != 0 && context != null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        }
        return bitmap;
    }

    /** Frees the icon; a bitmap the app handed in is only let go, not recycled. */
    public void recycle() {
        if (bitmap != null && ownsBitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        recycled = true;
    }
}
