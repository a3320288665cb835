// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.poi.PoiResult (not served; see README "Stand-ins").
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

/** One page of places, nearest to the current fix first. */
public class PoiResult extends SearchResult {
    List<PoiInfo> allPoi;
    List<CityInfo> suggestCityList;

    public List<PoiInfo> getAllPoi() {
        return allPoi;
    }

    public List<CityInfo> getSuggestCityList() {
        return suggestCityList;
    }
}
