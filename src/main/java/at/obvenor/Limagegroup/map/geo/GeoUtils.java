/*
 * Spherical geometry helpers for Baidu LatLng values. The centroid is found by averaging
 * unit-sphere vectors, and the distance uses the haversine formula on the WGS84 equatorial radius,
 * rounded to 0.1 mm.
 */
package at.obvenor.Limagegroup.map.geo;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

/**
 * 工具方法
 */

public class GeoUtils {


    /**
     * Returns the centroid point of latitude/longitude points.
     */
    public static LatLng computeCentroid(List<LatLng> latLngs) {
        // Computes spherical coordinates for each latitude/longitude.
        double[] latRad = new double[latLngs.size()];
        double[] lngRad = new double[latLngs.size()];
        double xSum = 0;
        double ySum = 0;
        double zSum = 0;

        // Each point becomes a unit vector: (0°,0°) gives (1,0,0) and (0°,90°E) gives (0,1,0).
        // Their mean (0.5,0.5,0) maps back to (0°,45°E). An empty list makes every average 0/0,
        // which is NaN.
        for (int i = 0; i < latLngs.size(); i++) {
            latRad[i] = latLngs.get(i).latitude * Math.PI / 180;
            lngRad[i] = latLngs.get(i).longitude * Math.PI / 180;
            // Converts lat/lng to x/y/z points on a unit sphere.
            double xi = Math.cos(latRad[i]) * Math.cos(lngRad[i]);
            double yi = Math.cos(latRad[i]) * Math.sin(lngRad[i]);
            double zi = Math.sin(latRad[i]);

            xSum += xi;
            ySum += yi;
            zSum += zi;
        }


        double centralLongitude = Math.atan2(ySum / latLngs.size(), xSum / latLngs.size());
        double centralSquareRoot = Math.sqrt((xSum / latLngs.size()) * (xSum / latLngs.size())
                + (ySum / latLngs.size()) * (ySum / latLngs.size()));
        double centralLatitude = Math.atan2(zSum / latLngs.size(), centralSquareRoot);
        return new LatLng(centralLatitude * 180 / Math.PI, centralLongitude * 180 / Math.PI);

    }


    /**
     * Longitude comes before latitude in both pairs. Two points one degree of latitude apart on
     * the same meridian give about 111319.4908 m.
     */
    public static double distanceMeters(double lon1, double lat1, double lon2, double lat2) {
        double radLat1 = toRadians(lat1);
        double radLat2 = toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = toRadians(lon1) - toRadians(lon2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * 6378137.0;// 取WGS84标准参考椭球中的地球长半径(单位:m)
        // Keeps four decimal places of a metre.
        s = Math.round(s * 10000) / 10000.0;
        return s;
    }

    private static double toRadians(double ds) {
        return ds * Math.PI / 180;
    }

}
