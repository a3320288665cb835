// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.sug.OnGetSuggestionResultListener (not
// served; see README "Stand-ins").
package com.baidu.mapapi.search.sug;

public interface OnGetSuggestionResultListener {
    void onGetSuggestionResult(SuggestionResult result);
}
