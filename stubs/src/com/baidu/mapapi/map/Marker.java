// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Marker (not served; see README "Stand-ins").
package com.baidu.mapapi.map;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;

import com.baidu.mapapi.animation.Animation;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** An icon at a map point (or fixed at a view pixel), with the extra info it was given. */
public final class Marker extends Overlay {
    private final LatLng position;
    private BitmapDescriptor icon;
    private final List<BitmapDescriptor> icons;
    private final float anchorX;
    private final float anchorY;
    private final Point fixedScreenPosition;
    private final Bundle extraInfo;
    private Animation animation;
    private ValueAnimator running;
    private Point animatedPoint;

    Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
        icons = options.icons == null ? new ArrayList<>() : options.icons;
        anchorX = options.anchorX;
        anchorY = options.anchorY;
        fixedScreenPosition = options.fixedScreenPosition == null ? null : new Point(options.fixedScreenPosition);
        extraInfo = options.extraInfo;
    }

    public LatLng getPosition() {
        return position;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        icons.clear();
        invalidateMap();
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    /** Plays the animation set last; the marker is drawn where it says until it ends. */
    public void startAnimation() {
        if (animation == null) {
            return;
        }
        cancelAnimation();
        running = animation.play(point -> {
            animatedPoint = point;
            invalidateMap();
        });
    }

    public void cancelAnimation() {
        if (running != null) {
            ValueAnimator animator = running;
            running = null;
            animator.cancel();
        }
    }

    @Override
    void onRemoved() {
        cancelAnimation();
    }

    private void invalidateMap() {
        if (map != null) {
            map.invalidate();
        }
    }

    /** The icon shown now: the single icon, or the first frame of a frame list. */
    private BitmapDescriptor currentIcon() {
        if (icon != null) {
            return icon;
        }
        return icons.isEmpty() ? null : icons.get(0);
    }

    /** The view pixel the anchor sits on, or null when the marker has no place. */
    Point screenPoint(Projection projection) {
        if (animatedPoint != null) {
            return animatedPoint;
        }
        if (fixedScreenPosition != null) {
            return fixedScreenPosition;
        }
        return projection.toScreenLocation(position);
    }

    /** Where the icon is drawn in the view, or null when there is nothing to draw. */
    Rect bounds(Projection projection, Context context) {
        Point point = screenPoint(projection);
        BitmapDescriptor descriptor = currentIcon();
        Bitmap bitmap = descriptor == null ? null : descriptor.getBitmap(context);
        if (point == null || bitmap == null) {
            return null;
        }
        int left = Math.round(point.x - anchorX * bitmap.getWidth());
        int top = Math.round(point.y - anchorY * bitmap.getHeight());
        return new Rect(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
    }

    @Override
    void draw(Canvas canvas, Projection projection, Context context) {
        Rect rect = bounds(projection, context);
        if (rect != null) {
            canvas.drawBitmap(currentIcon().getBitmap(context), rect.left, rect.top, null);
        }
    }
}
