// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.poi.PoiDetailResult (not served; see
// README "Stand-ins"). Only its type is named, in a listener method; no search yields one.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
