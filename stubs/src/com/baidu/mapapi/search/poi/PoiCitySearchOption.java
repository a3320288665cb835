// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.poi.PoiCitySearchOption (not served;
// see README "Stand-ins").
package com.baidu.mapapi.search.poi;

/** A keyword search in a city; with cityLimit(false) other cities' places count too. */
public class PoiCitySearchOption {
    String city;
    boolean cityLimit = true;
    String keyword;
    int pageNum;
    int scope = 1;

    public PoiCitySearchOption city(String city) {
        this.city = city;
        return this;
    }

    public PoiCitySearchOption cityLimit(boolean cityLimit) {
        this.cityLimit = cityLimit;
        return this;
    }

    public PoiCitySearchOption keyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    /** The page wanted, from 0; a page holds 10 places. */
    public PoiCitySearchOption pageNum(int pageNum) {
        this.pageNum = pageNum;
        return this;
    }

    /** 1 for basic information (all the stand-in has), 2 for details. */
    public PoiCitySearchOption scope(int scope) {
        this.scope = scope;
        return this;
    }
}
