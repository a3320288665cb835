// Stand-in for the Baidu map SDK's com.baidu.mapapi.model.LatLngBounds (not served; see README "Stand-ins").
package com.baidu.mapapi.model;

/** A latitude/longitude rectangle, given by its south-west and north-east corners. */
public class LatLngBounds {
    public final LatLng northeast;
    public final LatLng southwest;

    LatLngBounds(LatLng northeast, LatLng southwest) {
        this.northeast = northeast;
        this.southwest = southwest;
    }

    public boolean contains(LatLng point) {
        if (point == null) {
            return false;
        }
        return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
                && point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
    }

    /** Grows a rectangle around the points it is given. */
    public static final class Builder {
        private double north = -Double.MAX_VALUE;
        private double south = Double.MAX_VALUE;
        private double east = -Double.MAX_VALUE;
        private double west = Double.MAX_VALUE;
        private boolean empty = true;

        public Builder include(LatLng point) {
            if (point == null) {
                return this;
            }
            north = Math.max(north, point.latitude);
            south = Math.min(south, point.latitude);
            east = Math.max(east, point.longitude);
            west = Math.min(west, point.longitude);
            empty = false;
            return this;
        }

        public LatLngBounds build() {
            if (empty) {
                return null;
            }
            return new LatLngBounds(new LatLng(north, east), new LatLng(south, west));
        }
    }
}
