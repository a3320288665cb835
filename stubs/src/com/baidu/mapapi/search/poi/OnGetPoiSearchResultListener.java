// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener (not
// served; see README "Stand-ins").
package com.baidu.mapapi.search.poi;

public interface OnGetPoiSearchResultListener {
    void onGetPoiResult(PoiResult result);

    void onGetPoiDetailResult(PoiDetailSearchResult result);

    void onGetPoiDetailResult(PoiDetailResult result);

    void onGetPoiIndoorResult(PoiIndoorResult result);
}
