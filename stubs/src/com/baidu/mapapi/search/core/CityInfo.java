// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.core.CityInfo (not served; see README "Stand-ins").
package com.baidu.mapapi.search.core;

/** A city with results, offered when the city searched in has none. */
public class CityInfo {
    public String city;
    public int num;
}
