// Stand-in for com.baidu.mapapi.clusterutil.clustering.ClusterManager, from the clustering sample code
// that ships with the Baidu map SDK demos (in no artifact), with the members the app added to it
// (setOnClusterCallback, showItemAnimation, the batch listener). Written from the app's calls; see
// README "Stand-ins".
package com.baidu.mapapi.clusterutil.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.mapapi.animation.Transformation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups its items by distance on screen at the map's current zoom and shows each group as one
 * marker: a lone item with its own icon, a group as a disc with its size. It listens to the map
 * (set it as the map's status change and marker click listener): when the map stops moving it first
 * calls the cluster callback (which may replace the items) and then groups the items again.
 * At most BATCH_SIZE items are shown at a time; with more, cluster() shows the next batch. The batch
 * listener hears after each pass whether there are more batches and which items are shown.
 */
public class ClusterManager<T extends ClusterItem> implements BaiduMap.OnMapStatusChangeListener, BaiduMap.OnMarkerClickListener {
    static final int BATCH_SIZE = 100;
    /** Items closer than this on screen join one cluster. */
    private static final float CLUSTER_DISTANCE_DP = 50;
    private static final float BUBBLE_DP = 40;
    private static final float BOUNCE_DP = 30;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /** Called when the map has stopped moving, before the items are grouped again. */
    public interface OnClusterCallback {
        void beforeCluster();
    }

    /** Hears after each pass whether more items wait in other batches, and the items shown. */
    public interface OnBatchShownListener<T extends ClusterItem> {
        void onBatchShown(boolean moreBatches, Collection<T> shownItems);
    }

    private final Context context;
    private final BaiduMap map;
    private final OnBatchShownListener<T> batchListener;
    private final List<T> items = new ArrayList<>();
    private final Map<Marker, StaticCluster<T>> markers = new LinkedHashMap<>();
    private int batchStart;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    private OnClusterCallback clusterCallback;

    public ClusterManager(Context context, BaiduMap map, OnBatchShownListener<T> batchListener) {
        this.context = context;
        this.map = map;
        this.batchListener = batchListener;
    }

    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    public void clearItems() {
        items.clear();
        batchStart = 0;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setOnClusterCallback(OnClusterCallback callback) {
        clusterCallback = callback;
    }

    /** Groups and shows the items again: the next batch when there is more than one, else the same. */
    public void cluster() {
        batchStart += BATCH_SIZE;
        if (batchStart >= items.size()) {
            batchStart = 0;
        }
        show();
    }

    /**
     * Bounces the marker that shows the item named {@code key}: an item is named by any of its public
     * text fields (the app's items carry their file name or url there).
     */
    public void showItemAnimation(String key, BaiduMap baiduMap) {
        for (Map.Entry<Marker, StaticCluster<T>> entry : markers.entrySet()) {
            for (T item : entry.getValue().items) {
                if (names(item, key)) {
                    Marker marker = entry.getKey();
                    Point point = baiduMap.getProjection().toScreenLocation(marker.getPosition());
                    int lift = Math.round(BOUNCE_DP * context.getResources().getDisplayMetrics().density);
                    Transformation bounce = new Transformation(point, new Point(point.x, point.y - lift), point);
                    bounce.setDuration(500);
                    marker.setAnimation(bounce);
                    marker.startAnimation();
                    return;
                }
            }
        }
    }

    private static boolean names(Object item, String key) {
        if (key == null) {
            return false;
        }
        for (Field field : item.getClass().getFields()) {
            try {
                if (field.getType() == String.class && key.equals(field.get(item))) {
                    return true;
                }
            } catch (IllegalAccessException e) {
                // not readable: does not name the item
            }
        }
        return false;
    }

    private void show() {
        for (Marker marker : markers.keySet()) {
            marker.remove();
        }
        markers.clear();
        List<T> batch = new ArrayList<>(items.subList(batchStart, Math.min(items.size(), batchStart + BATCH_SIZE)));
        for (StaticCluster<T> cluster : group(batch)) {
            BitmapDescriptor icon = cluster.getSize() == 1
                    ? cluster.items.get(0).getBitmapDescriptor()
                    : bubble(cluster.getSize());
            Marker marker = (Marker) map.addOverlay(new MarkerOptions().position(cluster.position).icon(icon)
                    .anchor(0.5f, cluster.getSize() == 1 ? 1f : 0.5f));
            markers.put(marker, cluster);
        }
        if (batchListener != null) {
            batchListener.onBatchShown(items.size() > BATCH_SIZE, Collections.unmodifiableList(batch));
        }
    }

    /** Each item not yet taken starts a cluster and takes every free item within the distance. */
    private List<StaticCluster<T>> group(List<T> batch) {
        Projection projection = map.getProjection();
        float limit = CLUSTER_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
        List<Point> points = new ArrayList<>();
        for (T item : batch) {
            points.add(projection.toScreenLocation(item.getPosition()));
        }
        boolean[] taken = new boolean[batch.size()];
        List<StaticCluster<T>> clusters = new ArrayList<>();
        for (int i = 0; i < batch.size(); i++) {
            if (taken[i]) {
                continue;
            }
            List<T> members = new ArrayList<>();
            for (int j = i; j < batch.size(); j++) {
                if (!taken[j] && Math.hypot(points.get(i).x - points.get(j).x, points.get(i).y - points.get(j).y) <= limit) {
                    taken[j] = true;
                    members.add(batch.get(j));
                }
            }
            clusters.add(new StaticCluster<>(members));
        }
        return clusters;
    }

    /** A disc with the cluster's size: blue under 10, orange under 100, red from 100. */
    private BitmapDescriptor bubble(int size) {
        float density = context.getResources().getDisplayMetrics().density;
        int diameter = Math.round(BUBBLE_DP * density);
        Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint);
        paint.setColor(size < 10 ? Color.rgb(30, 120, 230) : size < 100 ? Color.rgb(240, 140, 20) : Color.rgb(210, 40, 40));
        canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f - 2 * density, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * density);
        paint.setFakeBoldText(true);
        canvas.drawText(String.valueOf(size), diameter / 2f, diameter / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        StaticCluster<T> cluster = markers.get(marker);
        if (cluster == null) {
            return false;
        }
        if (cluster.getSize() == 1) {
            return itemClickListener != null && itemClickListener.onClusterItemClick(cluster.items.get(0));
        }
        return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
    }

    @Override
    public void onMapStatusChangeStart(MapStatus status) {
    }

    @Override
    public void onMapStatusChangeStart(MapStatus status, int reason) {
    }

    @Override
    public void onMapStatusChange(MapStatus status) {
    }

    @Override
    public void onMapStatusChangeFinish(MapStatus status) {
        if (clusterCallback != null) {
            clusterCallback.beforeCluster();
        }
        batchStart = 0;
        show();
    }

    private static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        final List<T> items;
        final LatLng position;

        StaticCluster(List<T> items) {
            this.items = items;
            double latitude = 0;
            double longitude = 0;
            for (T item : items) {
                latitude += item.getPosition().latitude;
                longitude += item.getPosition().longitude;
            }
            position = new LatLng(latitude / items.size(), longitude / items.size());
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return Collections.unmodifiableList(items);
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
