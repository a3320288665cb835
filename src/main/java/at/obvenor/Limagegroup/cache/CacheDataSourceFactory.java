/*
 * Builds ExoPlayer data sources that read media through one disk cache shared by every instance
 * and fetch misses over HTTP with the app's user agent. The constructor prepares the network
 * factory. Each createDataSource call makes sure the videoMP4 cache directory exists, creates the
 * static SimpleCache on first use and wraps it around a fresh upstream source.
 */
package at.obvenor.Limagegroup.cache;

import android.content.Context;

import at.obvenor.LCustomClass.AppPrefs;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

public class CacheDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final long maxCacheSize;
    private final long maxFileSize;

    private final DefaultDataSourceFactory upstreamFactory;
    /**
     * Created once under the class lock, so the directory and size limit of whichever instance
     * gets there first apply to all later sources.
     */
    private static SimpleCache sharedCache;

    public CacheDataSourceFactory(Context context, long maxCacheSize, long maxFileSize) {
        super();
        this.context = context;
        this.maxCacheSize = maxCacheSize;
        this.maxFileSize = maxFileSize;

        String userAgent = Util.getUserAgent(context, "atimespace");
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        upstreamFactory = new DefaultDataSourceFactory(this.context,bandwidthMeter, new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));
    }

    @Override
    public DataSource createDataSource() {
        com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor cacheEvictor
                = new com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor(maxCacheSize);
        File file = AppPrefs.getCacheFile(context, "videoMP4");
        if(!file.exists()){
            file.mkdirs();
        }

        // one cache instance is shared by all factories
        synchronized (CacheDataSourceFactory.class) {
            if(sharedCache==null){
                sharedCache = new SimpleCache(file,cacheEvictor);
            }
        }
        // Cached data is read through FileDataSource and misses go to the network source; fetched
        // data is written back through a sink that splits cache files at maxFileSize. No event
        // listener is attached.
        return new CacheDataSource(sharedCache,upstreamFactory.createDataSource(),new FileDataSource(),new CacheDataSink(sharedCache,maxFileSize),2,null);

    }
}
