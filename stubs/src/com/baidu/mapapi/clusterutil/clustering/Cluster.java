// Stand-in for com.baidu.mapapi.clusterutil.clustering.Cluster, from the clustering sample code that
// ships with the Baidu map SDK demos (in no artifact). Written from the app's calls; see README "Stand-ins".
package com.baidu.mapapi.clusterutil.clustering;

import com.baidu.mapapi.model.LatLng;

import java.util.Collection;

/** Items close together on screen, shown as one marker. */
public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
