// Stand-in for the Baidu map SDK's com.baidu.mapapi.animation.Transformation (not served; see README "Stand-ins").
package com.baidu.mapapi.animation;

import android.graphics.Point;

/** Moves a marker through the given view pixels in turn, in equal parts of the duration. */
public class Transformation extends Animation {
    private final Point[] points;

    public Transformation(Point... points) {
        this.points = points == null ? new Point[0] : points.clone();
    }

    @Override
    Point pointAt(float fraction) {
        if (points.length == 0) {
            return null;
        }
        if (points.length == 1 || fraction <= 0f) {
            return new Point(points[0]);
        }
        if (fraction >= 1f) {
            return new Point(points[points.length - 1]);
        }
        float position = fraction * (points.length - 1);
        int index = (int) position;
        float part = position - index;
        Point from = points[index];
        Point to = points[index + 1];
        return new Point(Math.round(from.x + (to.x - from.x) * part), Math.round(from.y + (to.y - from.y) * part));
    }
}
