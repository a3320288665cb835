// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.OverlayOptions (not served; see README "Stand-ins").
package com.baidu.mapapi.map;

/** The description of an overlay, turned into one by BaiduMap.addOverlay. */
public abstract class OverlayOptions {
    abstract Overlay newOverlay();
}
