// Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption (not served; see
// README "Stand-ins").
package com.baidu.location;

/** How a LocationClient reports: coordinate system and interval. */
public class LocationClientOption {
    String coorType = "gcj02";
    int scanSpan;

    /** "gcj02" (the setting file's own system) or "bd09ll" (the map's); others report as gcj02. */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** Milliseconds between fixes; below 1000 the client reports once per start. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
