// Part of the Baidu location and search stand-ins (see README "Stand-ins"): reads the setting file
// stubs/location.properties (or the file named by -Dbaidu.location.file) that says where the device
// is and which places are around.
package standin.baidu;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The fix and the places of the setting file, read afresh on each load. */
public final class LocationSettings {
    public static final String FILE_PROPERTY = "baidu.location.file";
    public static final String DEFAULT_FILE = "stubs/location.properties";

    /** A named place, in GCJ-02. */
    public static final class Place {
        public final String name;
        public final String address;
        public final String city;
        public final double latitude;
        public final double longitude;

        Place(String name, String address, String city, double latitude, double longitude) {
            this.name = name;
            this.address = address;
            this.city = city;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private final Properties properties;
    public final boolean hasFix;
    public final double latitude;
    public final double longitude;
    public final List<Place> places;

    private LocationSettings(Properties properties) {
        this.properties = properties;
        String lat = get("latitude");
        String lng = get("longitude");
        double parsedLat = 0;
        double parsedLng = 0;
        boolean ok = false;
        if (lat != null && lng != null) {
            try {
                parsedLat = Double.parseDouble(lat);
                parsedLng = Double.parseDouble(lng);
                ok = true;
            } catch (NumberFormatException e) {
                ok = false;
            }
        }
        hasFix = ok;
        latitude = parsedLat;
        longitude = parsedLng;
        places = readPlaces(properties);
    }

    /** The setting file now; an empty setting (no fix, no places) when it can't be read. */
    public static LocationSettings load() {
        Properties properties = new Properties();
        File file = new File(System.getProperty(FILE_PROPERTY, DEFAULT_FILE));
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            properties.clear();
        }
        return new LocationSettings(properties);
    }

    /** A value of the file, trimmed; null when absent or empty. */
    public String get(String key) {
        String value = properties.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim();
    }

    private static List<Place> readPlaces(Properties properties) {
        List<Place> result = new ArrayList<>();
        for (int i = 1; properties.getProperty("place." + i) != null; i++) {
            String[] parts = properties.getProperty("place." + i).split("\\|");
            if (parts.length < 5) {
                continue;
            }
            try {
                result.add(new Place(parts[0].trim(), parts[1].trim(), parts[2].trim(),
                        Double.parseDouble(parts[3].trim()), Double.parseDouble(parts[4].trim())));
            } catch (NumberFormatException e) {
                // a place with unreadable coordinates is left out
            }
        }
        return result;
    }

    /** Great-circle distance in metres. */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = Math.toRadians(lng1) - Math.toRadians(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        return s * 6378137.0;
    }

    /** Distance from the fix, or 0 for every place when there is no fix (keeps file order). */
    public double distanceFromFix(Place place) {
        return hasFix ? distanceMeters(latitude, longitude, place.latitude, place.longitude) : 0;
    }
}
