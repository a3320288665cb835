// Stand-in for com.baidu.mapapi.clusterutil.clustering.ClusterItem, from the clustering sample code
// that ships with the Baidu map SDK demos (in no artifact). Written from the app's calls; see README "Stand-ins".
package com.baidu.mapapi.clusterutil.clustering;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.model.LatLng;

/** Something the ClusterManager places on the map. */
public interface ClusterItem {
    LatLng getPosition();

    /** The icon the item shows when it stands alone. */
    BitmapDescriptor getBitmapDescriptor();
}
