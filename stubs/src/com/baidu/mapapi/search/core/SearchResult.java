// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.core.SearchResult (not served; see README "Stand-ins").
package com.baidu.mapapi.search.core;

/** Base of every search result: how the search went. */
public class SearchResult {
    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND,
        /** Nothing in the city asked for, but results in the cities of getSuggestCityList. */
        AMBIGUOUS_KEYWORD
    }

    public ERRORNO error = ERRORNO.NO_ERROR;
}
