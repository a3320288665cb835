// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.poi.PoiDetailSearchResult (not served;
// see README "Stand-ins"). The app requests no detail search, so none is ever made.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiDetailInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiDetailSearchResult extends SearchResult {
    private List<PoiDetailInfo> poiDetailInfoList;

    public List<PoiDetailInfo> getPoiDetailInfoList() {
        return poiDetailInfoList;
    }
}
