// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.core.PoiDetailInfo (not served; see
// README "Stand-ins"). The app requests no detail search, so none is ever made.
package com.baidu.mapapi.search.core;

public class PoiDetailInfo {
    private String name;
    private String address;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
