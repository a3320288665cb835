// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.sug.SuggestionResult (not served; see
// README "Stand-ins").
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class SuggestionResult extends SearchResult {
    List<SuggestionInfo> allSuggestions;

    /** The suggestions, or null when there are none. */
    public List<SuggestionInfo> getAllSuggestions() {
        return allSuggestions;
    }

    public static class SuggestionInfo {
        public String key;
        public String city;
        public String address;
        public LatLng pt;
    }
}
