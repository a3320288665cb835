/*
 * Reports whether location services are on, meaning the GPS or network provider is enabled.
 */
package at.obvenor.util;

import android.content.Context;
import android.location.LocationManager;

public class LocationUtils {
    /**
     * 检测位置服务是否开启
     * @return true开启， false 未开启
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Only the provider on/off settings are read; no location is requested.
        return gpsEnabled || networkEnabled;
    }
}
