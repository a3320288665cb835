// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.core.PoiInfo (not served; see README "Stand-ins").
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

/** A place found by a search; its location is in the map's coordinates (BD-09). */
public class PoiInfo {
    public String name;
    public String address;
    public String city;
    public LatLng location;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLocation() {
        return location;
    }
}
