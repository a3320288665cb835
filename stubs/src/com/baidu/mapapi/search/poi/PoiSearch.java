// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.poi.PoiSearch (not served; see README
// "Stand-ins"). It searches the places of the setting file (standin.baidu.LocationSettings).
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.baidu.LocationSettings;

/**
 * Finds the setting file's places whose name or address holds the keyword, nearest to the current
 * fix first, and hands the page asked for to the listener on the main thread.
 */
public class PoiSearch {
    /**
     * Fixed here; the SDK's PoiCitySearchOption also takes a page capacity, which defaults to 10.
     */
    static final int PAGE_SIZE = 10;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;
    private boolean destroyed;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /** Starts the search; false when the option has no keyword or the search was destroyed. */
    public boolean searchInCity(PoiCitySearchOption option) {
        if (destroyed || option == null || option.keyword == null || option.keyword.trim().isEmpty()) {
            return false;
        }
        // The search runs at once on the caller's thread, reading the setting file, and only its
        // delivery is posted; the SDK searches over the network and does not block the caller.
        final PoiResult result = search(option);
        handler.post(() -> {
            if (!destroyed && listener != null) {
                listener.onGetPoiResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    /** Whether {@code placeCity} is the city asked for ("武汉" and "武汉市" are the same city). */
    static boolean sameCity(String placeCity, String city) {
        return city == null || placeCity.startsWith(city) || city.startsWith(placeCity);
    }

    static boolean matches(LocationSettings.Place place, String keyword) {
        String key = keyword.trim().toLowerCase(Locale.ROOT);
        return place.name.toLowerCase(Locale.ROOT).contains(key) || place.address.toLowerCase(Locale.ROOT).contains(key);
    }

    /**
     * The option's scope is never read here, so a request for details still gets only the basic
     * fields.
     */
    private static PoiResult search(PoiCitySearchOption option) {
        LocationSettings settings = LocationSettings.load();
        List<LocationSettings.Place> found = new ArrayList<>();
        Map<String, Integer> otherCities = new LinkedHashMap<>();
        for (LocationSettings.Place place : settings.places) {
            if (!matches(place, option.keyword)) {
                continue;
            }
            if (!option.cityLimit || sameCity(place.city, option.city)) {
                found.add(place);
            } else {
                otherCities.merge(place.city, 1, Integer::sum);
            }
        }
        found.sort(Comparator.comparingDouble(settings::distanceFromFix));

        PoiResult result = new PoiResult();
        if (found.isEmpty()) {
            if (otherCities.isEmpty()) {
                result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
                return result;
            }
            result.error = SearchResult.ERRORNO.AMBIGUOUS_KEYWORD;
            result.suggestCityList = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : otherCities.entrySet()) {
                CityInfo info = new CityInfo();
                info.city = entry.getKey();
                info.num = entry.getValue();
                result.suggestCityList.add(info);
            }
            return result;
        }
        int from = Math.max(0, option.pageNum) * PAGE_SIZE;
        if (from >= found.size()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
            return result;
        }
        result.allPoi = new ArrayList<>();
        CoordinateConverter converter = new CoordinateConverter().from(CoordinateConverter.CoordType.COMMON);
        for (LocationSettings.Place place : found.subList(from, Math.min(found.size(), from + PAGE_SIZE))) {
            PoiInfo info = new PoiInfo();
            info.name = place.name;
            info.address = place.address;
            info.city = place.city;
            info.location = converter.coord(new LatLng(place.latitude, place.longitude)).convert();
            result.allPoi.add(info);
        }
        return result;
    }
}
