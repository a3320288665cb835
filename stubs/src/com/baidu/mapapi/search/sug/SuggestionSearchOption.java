// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.sug.SuggestionSearchOption (not served;
// see README "Stand-ins").
package com.baidu.mapapi.search.sug;

public class SuggestionSearchOption {
    String keyword;
    String city;
    boolean cityLimit;

    public SuggestionSearchOption keyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    public SuggestionSearchOption city(String city) {
        this.city = city;
        return this;
    }

    /** With true only places of the city are suggested; with false the city only ranks them first. */
    public SuggestionSearchOption citylimit(boolean cityLimit) {
        this.cityLimit = cityLimit;
        return this;
    }
}
