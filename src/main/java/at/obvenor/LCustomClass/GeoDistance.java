/*
 * Returns the great-circle distance in metres between two points, using the haversine formula on a
 * sphere of radius 6378137 m; each point is passed longitude first, then latitude, in degrees.
 */
package at.obvenor.LCustomClass;

public class GeoDistance {

    public static double calculateDistance(double centerLng, double centerLat, double pointLng, double pointLat) {
        double EARTH_RADIUS = 6378137.0; // 地球半径（米）
        double radLat1 = toRadians(centerLat);
        double radLat2 = toRadians(pointLat);
        double a = radLat1 - radLat2;
        double b = toRadians(centerLng) - toRadians(pointLng);
        // One degree of latitude at equal longitude gives s = π/180, about 111319.49 m after
        // scaling.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Rounds to four decimal places, so 1234.56784 m gives 12345678 / 10000.0 = 1234.5678.
        double result = Math.round(s * 10000) / 10000.0;
        return result;
    }

    private static double toRadians(double d) {
        return d * Math.PI / 180;
    }
}
