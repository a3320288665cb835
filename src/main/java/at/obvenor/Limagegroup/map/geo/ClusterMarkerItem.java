/*
 * Supplies one clustered Baidu map marker. It holds a fixed position and two image URLs, and on
 * request builds the marker icon by inflating a layout and filling its image view from a disk
 * bitmap cache that all instances share. The first constructor call creates the cache lazily, and
 * this class only reads from it, so an icon shows a cached image only if it was stored there
 * beforehand.
 */
package at.obvenor.Limagegroup.map.geo;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.R;
import at.obvenor.util.CacheKeys;
import at.obvenor.util.DiskBitmapCache;

import com.baidu.mapapi.clusterutil.clustering.ClusterItem;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.model.LatLng;

import java.io.File;

/**
 * 百度马克点聚合列表项
 */
public class  ClusterMarkerItem implements ClusterItem {
    private final LatLng position;
    public String thumbnailUrl = "";
    public String fallbackUrl = "";
    private Context context;

    /**
     * Static, so every item uses one cache; it stays null until the first constructor runs, and
     * getBitmapDescriptor relies on that having happened.
     */
    private static DiskBitmapCache sharedImageCache;

    public ClusterMarkerItem(Context context,LatLng position, String imageurl, String fallbackurl) {

        this.position = position;
        thumbnailUrl = imageurl;
        this.context = context;
        this.fallbackUrl = fallbackurl;

        //缓存文件夹的生成， 和使用同一个
        if(sharedImageCache == null){
            File cache = AppPrefs.getCacheFile(context, "thumbnails");
            if(!cache.exists()){
                cache.mkdirs();
            }
            sharedImageCache = DiskBitmapCache.create(context, cache, 524288000L);
        }
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public BitmapDescriptor getBitmapDescriptor() {
        Bitmap bitmap=null;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.map_cluster_marker, null);
        ImageView imageView = (ImageView)view.findViewById(R.id.c_image_view);

        // The thumbnail URL wins. The fallback URL is looked up only when the thumbnail URL is
        // null or empty, not when its cache lookup misses. Both keys append the same suffix to the
        // URL before passing it through CacheKeys.keyFor.
        if (!TextUtils.isEmpty(thumbnailUrl)) {
            bitmap=sharedImageCache.get(CacheKeys.keyFor(thumbnailUrl + "200200"));
        } else if(!TextUtils.isEmpty(fallbackUrl)){
            bitmap = sharedImageCache.get(CacheKeys.keyFor(fallbackUrl+"200200"));
        }

        // On a cache miss the image view keeps whatever the inflated layout gives it.
        if(bitmap != null){
            imageView.setImageBitmap(bitmap);
        }

        return BitmapDescriptorFactory.fromView(view);
    }
}
