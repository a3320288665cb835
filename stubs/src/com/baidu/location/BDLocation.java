// Stand-in for the Baidu location SDK's com.baidu.location.BDLocation (not served; see README "Stand-ins").
package com.baidu.location;

import java.util.List;

/**
 * A fix. A failed one (no permission, no setting) has no country or address parts and the
 * coordinates 4.9E-324, as the app expects of a failed fix.
 */
public class BDLocation {
    double latitude = Double.MIN_VALUE;
    double longitude = Double.MIN_VALUE;
    float radius;
    String country;
    String province;
    String city;
    String district;
    String street;
    String streetNumber;
    String address;
    String locationDescribe;
    List<Poi> poiList;

    BDLocation() {
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    /** The full address: the file's "address", or country, province, city, district, street and number. */
    public String getAddrStr() {
        if (address != null || country == null) {
            return address;
        }
        StringBuilder text = new StringBuilder(country);
        for (String part : new String[]{province, city, district, street, streetNumber}) {
            if (part != null) {
                text.append(part);
            }
        }
        return text.toString();
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getLocationDescribe() {
        return locationDescribe;
    }

    public List<Poi> getPoiList() {
        return poiList;
    }
}
