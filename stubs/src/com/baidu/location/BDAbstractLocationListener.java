// Stand-in for the Baidu location SDK's com.baidu.location.BDAbstractLocationListener (not served;
// see README "Stand-ins").
package com.baidu.location;

/** Receives the fixes of a LocationClient, on the main thread. */
public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
