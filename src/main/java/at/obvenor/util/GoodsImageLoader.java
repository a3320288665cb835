/*
 * Shows goods pictures in ImageView widgets for a URL and product code, trying an in-memory LRU
 * cache first, then a disk cache, and otherwise queuing a task for a single background
 * HandlerThread. Depending on the product code type, the worker either encodes the URL as a QR
 * bitmap or downloads a barcode picture and crops it to the requested size, caching results under
 * a hash of URL, product code and size. Requests sit on a stack so the newest runs first, one at a
 * time. The UI handler pairs each result with the oldest in-flight task and shows it only if the
 * view's tagged URL still matches.
 */
package at.obvenor.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import androidx.collection.LruCache;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.Limagegroup.HttpHelper;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.usetting.ScanRecord;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

import org.apache.http.util.TextUtils;
import zxing.qrcode.QrCodeEncoder;

/**
 * Singleton created by getInstance; the worker thread writes both caches, while enqueue, pumpQueue
 * and the UI handler change the queue fields.
 */
public class GoodsImageLoader {

    private static MyApplication appContext;
    private static GoodsImageLoader instance;
    /**
     * Application context kept so the worker and setBitmap can reach resources without holding an
     * activity.
     */
    private static Context staticContext;

    /**
     * Bounded by bitmap bytes rather than entry count, because sizeOf below returns each bitmap's
     * byte size.
     */
    public LruCache<String, Bitmap> memoryCache;
    public DiskBitmapCache diskCache;
    private Handler workerHandler;
    Bitmap placeholder = null;
    /**
     * Compared with the stored "goodsThumbsVersion" in the constructor; a stored value lower than
     * this one wipes the disk cache.
     */
    private int version = 0;

    /**
     * A stack, so the most recently requested view is loaded first when several are waiting.
     */
    private Stack<GoodsLoadTask> pendingTasks = new Stack<>();
    /**
     * FIFO of tasks already sent to the worker; the UI handler removes the head when a result
     * arrives.
     */
    private Queue<GoodsLoadTask> inFlightTasks = new LinkedList<>();
    /**
     * True while no task is with the worker; pumpQueue sends work only when it is set.
     */
    private boolean workerIdle = true;
    /**
     * Only the first bitmap delivered by the worker fades in; later results and all cache hits are
     * shown directly.
     */
    private boolean firstLoad = true;

    private File cacheDir;
    private String cacheDirPath = Environment.getExternalStorageDirectory() + "/atimespace_cache/cacheThumb/";

    public static GoodsImageLoader getInstance(final Context context) {
        // The uiHandler field is built with the no-argument Handler constructor during
        // construction, so building here on the main thread binds result delivery to the main
        // looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Cannot instantiate outside UI thread.");
        }
        if(appContext == null) {
            appContext = (MyApplication) context.getApplicationContext();
        }
        if (instance == null) {
            instance = new GoodsImageLoader(appContext);
        }
        // Resources for placeholders and drawables come from the application context.
        staticContext = appContext;
        return instance;
    }

    private GoodsImageLoader(Context context) {
        // Setup memory cache
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Memory class is in megabytes; capping it at 32 keeps the cache from growing on devices
        // with large heaps.
        int available = manager.getMemoryClass();
        if (available > 32) {
            available = 32;
        }

        // With the 32 MB cap: 32 * 1024 * 1024 / 8 = 4,194,304 bytes for all cached bitmaps.
        int cacheSize = available * 1024 * 1024 / 8; // Uses 1/8 of available memory.
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };

        // Setup disk cache
        cacheDir = AppPrefs.getCacheFile(context, "thumbnailsGood");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // 209,715,200 bytes, small enough to be computed in int before widening to long.
        long maxSize = 1024 * 1024 * 200; // 200mb.
        diskCache = DiskBitmapCache.create(context, cacheDir, maxSize);

        SharedPreferences settings = context.getSharedPreferences("updateCache", Context.MODE_PRIVATE);
        int oldVersion = settings.getInt("goodsThumbsVersion", 0);
        // Clears only when the stored value is below the current version; the new version is then
        // written back, so the clear happens once per bump.
        if (oldVersion < version) {
            diskCache.clear();
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("goodsThumbsVersion", version);
        editor.apply();
    }

    /**
     * A negative clearFirst keeps the current drawable until the new bitmap arrives; width and
     * height are part of the cache key, so one URL can be cached at several sizes.
     */
    public void display(ImageView imageView, String url, String productCode, int clearFirst, int width, int height) {

        if (imageView == null) return;

        // Clear imagview.
        if (clearFirst >= 0) {
            imageView.setImageDrawable(null);
        }

        // Checked after clearing, so an empty URL or code leaves a cleared view and no task.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(productCode)) return;

        // The tag map's "url" entry records the latest request for this view; the UI handler
        // compares it with the finished task to drop stale results.
        if (imageView.getTag() == null) {
            Map<String, String> params = new HashMap<>();
            params.put("url", url);
            imageView.setTag(params);
        } else {
            Map<String, String> params = (Map<String, String>) imageView.getTag();
            params.put("url", url);
            imageView.setTag(params);
        }

        // Firstly, look in memory cache
        Bitmap bitmap = memoryCache.get(CacheKeys.hashKey(url+productCode + width + height));
        if (bitmap != null) {
            setBitmap(imageView, bitmap, false);
            return;
        }
        // Secondly, try to load from disk cache.
        bitmap = diskCache != null ? diskCache.get(CacheKeys.hashKey(url+productCode + width + height)) : null;
        if (bitmap != null) {
            setBitmap(imageView, bitmap, false);
            return;
        }

        // Otherwise insert into queue and load.
        enqueue(new GoodsLoadTask(imageView, url, productCode, clearFirst, width, height));

        return;
    }

    /**
     * Drops any waiting task for the same ImageView (matched by reference) so a reused view loads
     * only its latest request.
     */
    public void enqueue(GoodsLoadTask loadTask) {
        Iterator<GoodsLoadTask> iter = pendingTasks.iterator();
        while (iter.hasNext()) {
            GoodsLoadTask task = iter.next();
            if (task.target == loadTask.target) {
                iter.remove();
            }
        }
        pendingTasks.push(loadTask);
        pumpQueue();
    }

    private void pumpQueue() {
        // The worker thread is created lazily on the first enqueue and reused for all later tasks.
        if (workerHandler == null) {
            HandlerThread thread = new HandlerThread("image_loader");
            thread.start();

            workerHandler = new GoodsLoadHandler(thread.getLooper());
        }

        // Keeps exactly one task with the worker; the next one is sent when the UI handler sets
        // workerIdle again.
        if (workerIdle) {
            if (pendingTasks.size() > 0) {
                GoodsLoadTask task = pendingTasks.pop();
                Message msg = workerHandler.obtainMessage(1, task);
                workerHandler.sendMessage(msg);
                workerIdle = false;

                // Added in send order, which is the order the worker replies, so the UI handler
                // can match by removing the head.
                inFlightTasks.add(task);
            }
        }
    }


    class GoodsLoadTask {
        ImageView target;
        String url;
        String productCode;
        int width = 0;
        int height = 0;
        int clearFirst;

        GoodsLoadTask(ImageView target, String url, String productCode, int clearFirst, int twidth, int theight) {
            this.target = target;
            this.url = url;
            this.productCode = productCode;
            this.clearFirst = clearFirst;
            this.width = twidth;
            this.height = theight;
        }
    }

    /**
     * Runs on the worker looper: what 1 loads a task, 3 quits the looper, other codes are ignored.
     */
    class GoodsLoadHandler extends Handler {

        public GoodsLoadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) return;

            switch (msg.what) {
                case 1: // load image
                    Bitmap bitmap = null;
                    if (msg.obj != null && msg.obj instanceof GoodsLoadTask) {
                        GoodsLoadTask task = (GoodsLoadTask)msg.obj;
                        String url = task.url;
                        if (url == null) {
                            return;
                        }
                        bitmap = loadForTask(url, task.productCode, task);
                    }

                    // Let UI thread know we're done, move on to next.
                    if (uiHandler != null) {
                        // A null bitmap is still posted so the UI side frees the worker and moves
                        // to the next task.
                        Message message = uiHandler.obtainMessage(2, bitmap);
                        uiHandler.sendMessage(message);
                    }
                    break;
                case 2:
                    break;
                case 3:
                    Looper.myLooper().quit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Chooses how to produce the bitmap from the product code type; only the barcode download path
     * reaches the caching block at the end.
     */
    private Bitmap loadForTask(String url, String productCode, GoodsLoadTask task) {
        Bitmap bitmap = null;
        try {
            if (TextUtils.isEmpty(productCode)) {
                // No product code: the URL is turned into a QR bitmap and returned uncached.
                return QrCodeEncoder.encodeQrBitmap(url);
            } else if (ScanRecord.isQrCodeType(productCode)) {
                bitmap = QrCodeEncoder.encodeQrBitmap(url);
                // Cached under a key without the product code; cache failures are ignored.
                try {
                    memoryCache.put(CacheKeys.hashKey(url + task.width + task.height), bitmap);
                    diskCache.put(CacheKeys.hashKey(url + task.width + task.height), bitmap);
                } catch (Exception ex) {

                }
                return bitmap;
            } else if (ScanRecord.isBarcodeType(productCode)) {
                
                // The barcode value, passed in the url argument, is sent as the "barcode" query
                // parameter to the fallback endpoint.
                String getUrl = ApiUrls.getFallbackUrl("loganalysis/getGoodsPicture");
                final String updateParamNew = "?barcode=" + url;
                bitmap = HttpHelper.fetchBitmap(getUrl, updateParamNew);
                if (bitmap == null) {
                    // On download failure the default goods image is drawn onto a white ARGB_8888
                    // canvas so transparent areas show white; this result is not cached, so a
                    // later display retries the download.
                    bitmap = BitmapFactory.decodeResource(staticContext.getResources(), R.drawable.default_goodsimage);
                    Bitmap returnBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    returnBitmap.eraseColor(Color.WHITE);
                    Canvas canvas = new Canvas(returnBitmap);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    bitmap = returnBitmap;
                    return bitmap;
                } else {
                    // Crops and scales to the task size and recycles the downloaded bitmap.
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, task.width, task.height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                }
            } else {
                // Any other product code type also yields an uncached QR bitmap of the URL.
                return QrCodeEncoder.encodeQrBitmap(url);
            }
        } catch (Exception ex) {
            // Any exception returns whatever bitmap was produced so far, possibly null.
            return bitmap;
        }

        try{
            if (task.width == 0 || task.height == 0) {
                if (memoryCache.get(url+productCode + task.width + task.height) == null) {
                    // Stored under the same hashed key display uses, so the next request for this
                    // size is a cache hit; both branches store identically.
                    memoryCache.put(CacheKeys.hashKey(url+productCode + task.width + task.height), bitmap);
                }
                diskCache.put(CacheKeys.hashKey(url+productCode + task.width + task.height), bitmap);
            }else {
                if (memoryCache.get(url+productCode + task.width + task.height) == null) {
                    memoryCache.put(CacheKeys.hashKey(url+productCode + task.width + task.height), bitmap);
                }
                diskCache.put(CacheKeys.hashKey(url+productCode + task.width + task.height), bitmap);
            }
        } catch (Exception ex) {

        }
        return bitmap;
    }

    /**
     * Receives what 2 from the worker on the main looper and updates views there.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.what == 2) {
                // Because only one task is in flight at a time, the head of the queue is the task
                // this result belongs to.
                GoodsLoadTask task = inFlightTasks.remove();
                if (task != null) {
                    Map<String, String> params = (Map<String, String>) (task.target.getTag());
                    if (task.target != null && params.get("url") != null && task.url != null) {
                        if (msg.obj != null && msg.obj instanceof Bitmap && msg.obj != null) {
                            Bitmap bitmap = (Bitmap)msg.obj;
                            String url = params.get("url");
                            // Skips the bitmap when the view was since asked to show another URL.
                            if (task.url.equals(url)) {
                                setBitmap(task.target, bitmap, firstLoad);
                                firstLoad = false;
                            }
                        }
                    }
                }
            }

            // Reset even when the result is discarded, so one failed or stale load never stalls
            // the queue.
            workerIdle = true;
            if (workerHandler != null) {
                pumpQueue();
            }
        }
    };

    private void setBitmap(final ImageView imageView, Bitmap bitmap, boolean fadeIn) {

        // Cross-fades from transparent to the bitmap over 300 ms; otherwise the bitmap is set at
        // once.
        if (fadeIn) {
            // Create transition drawable.
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(staticContext.getResources(), bitmap)
            });
            td.setCrossFadeEnabled(true);
            imageView.setImageDrawable(td);
            td.startTransition(300);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }
}
