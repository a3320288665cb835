// Stand-in for the Baidu map SDK's com.baidu.mapapi.SDKInitializer (not served; the real one loads
// native libraries and checks the API key). See README "Stand-ins".
package com.baidu.mapapi;

import android.content.Context;

/** The stand-in map needs no native library and no key, so there is nothing to set up. */
public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
