// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient (not served; the real one
// reads the device's radios through native code). See README "Stand-ins".
package com.baidu.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import standin.baidu.LocationSettings;

/**
 * After start(), reports the fix named in the setting file (LocationSettings) to its listeners on
 * the main thread: once, or every scan span when that is 1000 ms or more, until stop(). Without a
 * location permission, or without a fix in the file, the fix it reports is a failed one.
 */
public final class LocationClient {
    /** POIs are the file's places within this distance of the fix, nearest first. */
    private static final double POI_RANGE_METERS = 1000;
    private static final int MAX_POIS = 10;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private final Runnable report = this::report;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    private void report() {
        if (!started) {
            return;
        }
        BDLocation location = locate();
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
        }
        if (started && option.scanSpan >= 1000) {
            handler.postDelayed(report, option.scanSpan);
        }
    }

    private boolean permitted() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private BDLocation locate() {
        BDLocation location = new BDLocation();
        final LocationSettings settings = LocationSettings.load();
        if (!permitted() || !settings.hasFix) {
            return location;
        }
        LatLng point = new LatLng(settings.latitude, settings.longitude);
        if ("bd09ll".equalsIgnoreCase(option.coorType)) {
            point = new CoordinateConverter().from(CoordinateConverter.CoordType.COMMON).coord(point).convert();
        }
        location.latitude = point.latitude;
        location.longitude = point.longitude;
        try {
            location.radius = settings.get("radius") == null ? 0f : Float.parseFloat(settings.get("radius"));
        } catch (NumberFormatException e) {
            location.radius = 0f;
        }
        location.country = settings.get("country");
        location.province = settings.get("province");
        location.city = settings.get("city");
        location.district = settings.get("district");
        location.street = settings.get("street");
        location.streetNumber = settings.get("streetNumber");
        location.address = settings.get("address");

        List<LocationSettings.Place> near = new ArrayList<>();
        for (LocationSettings.Place place : settings.places) {
            if (settings.distanceFromFix(place) <= POI_RANGE_METERS) {
                near.add(place);
            }
        }
        Collections.sort(near, Comparator.comparingDouble(settings::distanceFromFix));
        List<Poi> pois = new ArrayList<>();
        for (int i = 0; i < near.size() && i < MAX_POIS; i++) {
            LocationSettings.Place place = near.get(i);
            // Unlike the real SDK, whose Poi ids and ranks come from its service, this stub uses
            // the place's 1-based position in the setting file as the id. Its rank falls linearly
            // from 1 at the fix to 0 at POI_RANGE_METERS, so a place 250 m away ranks 1 - 250 /
            // 1000 = 0.75.
            pois.add(new Poi(String.valueOf(settings.places.indexOf(place) + 1), place.name,
                    1 - settings.distanceFromFix(place) / POI_RANGE_METERS));
        }
        location.poiList = pois;
        location.locationDescribe = settings.get("locationDescribe");
        if (location.locationDescribe == null && !near.isEmpty()) {
            location.locationDescribe = "在" + near.get(0).name + "附近";
        }
        return location;
    }
}
