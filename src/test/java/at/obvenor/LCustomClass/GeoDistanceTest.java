/*
 * Checks the distance helper on a known span and on argument order.
 */
package at.obvenor.LCustomClass;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The distance filter of the albums: whole metres between two points, longitude first. */
public class GeoDistanceTest {
    @Test
    public void oneDegreeOfLatitudeIsAbout111Kilometres() {
        // Arguments go longitude, latitude, longitude, latitude; points one degree of latitude
        // apart must come out within 1 m of 111319.
        double d = GeoDistance.calculateDistance(116.0, 39.0, 116.0, 40.0);
        assertEquals(111319, d, 1);
    }

    @Test
    public void samePointIsZeroAndOrderDoesNotMatter() {
        assertEquals(0, GeoDistance.calculateDistance(116.4, 39.9, 116.4, 39.9), 0);
        assertEquals(GeoDistance.calculateDistance(116.4, 39.9, 121.5, 31.2),
                GeoDistance.calculateDistance(121.5, 31.2, 116.4, 39.9), 0);
    }
}
