// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.sug.SuggestionSearch (not served; see
// README "Stand-ins"). It suggests the places of the setting file (standin.baidu.LocationSettings).
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import standin.baidu.LocationSettings;

/**
 * Suggests the setting file's places whose name holds the keyword: the city's own first, then the
 * nearest to the current fix; at most 10, handed to the listener on the main thread.
 */
public class SuggestionSearch {
    private static final int MAX_SUGGESTIONS = 10;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetSuggestionResultListener listener;
    private boolean destroyed;

    private SuggestionSearch() {
    }

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    /** Starts the search; false when the option has no keyword or the search was destroyed. */
    public boolean requestSuggestion(SuggestionSearchOption option) {
        if (destroyed || option == null || option.keyword == null || option.keyword.trim().isEmpty()) {
            return false;
        }
        final SuggestionResult result = suggest(option);
        handler.post(() -> {
            if (!destroyed && listener != null) {
                listener.onGetSuggestionResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    private static boolean inCity(LocationSettings.Place place, String city) {
        return city != null && (place.city.startsWith(city) || city.startsWith(place.city));
    }

    private static SuggestionResult suggest(SuggestionSearchOption option) {
        LocationSettings settings = LocationSettings.load();
        String key = option.keyword.trim().toLowerCase(Locale.ROOT);
        List<LocationSettings.Place> found = new ArrayList<>();
        for (LocationSettings.Place place : settings.places) {
            if (place.name.toLowerCase(Locale.ROOT).contains(key)
                    && (!option.cityLimit || inCity(place, option.city))) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparing((LocationSettings.Place place) -> !inCity(place, option.city))
                .thenComparingDouble(settings::distanceFromFix));
        SuggestionResult result = new SuggestionResult();
        if (found.isEmpty()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
            return result;
        }
        result.allSuggestions = new ArrayList<>();
        CoordinateConverter converter = new CoordinateConverter().from(CoordinateConverter.CoordType.COMMON);
        for (LocationSettings.Place place : found.subList(0, Math.min(found.size(), MAX_SUGGESTIONS))) {
            SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
            info.key = place.name;
            info.city = place.city;
            info.address = place.address;
            info.pt = converter.coord(new LatLng(place.latitude, place.longitude)).convert();
            result.allSuggestions.add(info);
        }
        return result;
    }
}
