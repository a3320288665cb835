// Stand-in for the Baidu map SDK's com.baidu.mapapi.utils.CoordinateConverter (not served; see README
// "Stand-ins"). It uses the published GCJ-02 <-> BD-09 formulas.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

/**
 * Converts a point between coordinate systems: from COMMON (GCJ-02, the system the location client
 * is asked for) to BD-09 (the map's own), and from BD09LL back to GCJ-02.
 */
public class CoordinateConverter {
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    public enum CoordType {
        COMMON,
        BD09LL
    }

    private CoordType from = CoordType.COMMON;
    private LatLng point;

    public CoordinateConverter from(CoordType type) {
        this.from = type;
        return this;
    }

    public CoordinateConverter coord(LatLng latLng) {
        this.point = latLng;
        return this;
    }

    public LatLng convert() {
        if (point == null || from == null) {
            return null;
        }
        if (from == CoordType.BD09LL) {
            double x = point.longitude - 0.0065;
            double y = point.latitude - 0.006;
            double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
            double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
            return new LatLng(z * Math.sin(theta), z * Math.cos(theta));
        }
        double x = point.longitude;
        double y = point.latitude;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }
}
