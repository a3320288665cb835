/*
 * Loads remote thumbnails for media items into ImageViews, checking a size-bounded memory LRU and
 * a disk thumbnail cache on the UI thread before queuing a background load. Requests go on a stack
 * so the newest is served first, and only one is in flight at a time: processNext hands it to a
 * HandlerThread, LoadHandler fetches and crops it and posts the result to resultHandler on the
 * main thread. resultHandler shows the bitmap only if the view still wants that URL, then sets
 * idle and dispatches the next task. The idle flag, animate flag and runningTasks queue are shared
 * between the two handlers, and getInstance must first be called on the main thread.
 */
package at.obvenor.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import androidx.collection.LruCache;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.HttpPoster;
import at.obvenor.LCustomClass.OrderedStringMap;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.LCustomClass.dialog.VoiceRecordDialog;
import at.obvenor.Limagegroup.HttpHelper;
import at.obvenor.Lvideo.CodeUtils;
import at.obvenor.MyApplication;
import at.obvenor.R;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

import org.apache.http.util.TextUtils;

public class ImageLoader2 {
    private Handler loaderHandler;
    private static MyApplication app;
    private static ImageLoader2 instance;
    private Stack<LoadTask> pendingTasks = new Stack<>();
    private Queue<LoadTask> runningTasks = new LinkedList<>();
    private static Context context;
    private boolean idle = true;
    private boolean animate = true;
    public LruCache<String, Bitmap> memoryCache;
    public DiskBitmapCache thumbnailCache;
    private File thumbnailDir;
    public DiskBitmapCache originalCache;
    private File originalDir;
    private ImageLoader2(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = activityManager.getMemoryClass();
        // The memory class is in megabytes and is capped at 32, so the LRU gets at most 16 MB; a
        // device reporting 24 gets 12 MB.
        int availableMemory = (memoryClass > 32 ? 32 : memoryClass) * 1024 * 1024;
        int i = availableMemory / 2;
        // The cache budget is in bytes, so entries are weighed by their pixel memory rather than
        // counted.
        memoryCache = new LruCache<String, Bitmap>(i) {
            protected int sizeOfBitmap(String key, Bitmap value) {
                // Bytes per row times rows, e.g. a 200x200 ARGB_8888 bitmap weighs 800 * 200 =
                // 160000 bytes.
                return value.getRowBytes() * value.getHeight();
            }
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeOfBitmap(key, value);
            }
        };
        // 500 MB for each disk cache still fits in an int (524288000).
        int size = 1024 * 1024 * 500;
        thumbnailDir = AppPrefs.getCacheFile(context, "thumbnails");
        if (!thumbnailDir.exists()) {
            thumbnailDir.mkdirs();
        }
        thumbnailCache = DiskBitmapCache.create(context, thumbnailDir, size);
        size = 1024 * 1024 * 500;
        originalDir = AppPrefs.getCacheFile(context, "thumbnailsOriginal");
        if (!originalDir.exists()) {
            originalDir.mkdirs();
        }
        originalCache = DiskBitmapCache.create(context, originalDir, size);


        // Caches written by an older format version are cleared once
        SharedPreferences prefs = context.getSharedPreferences("updateCache", Context.MODE_PRIVATE);
        int version = prefs.getInt("thumbnailsCacheVersion", 0);
        // Storing 5 right after the check means a stale cache is cleared only on the first start
        // after an upgrade.
        if (version < 5) {
            thumbnailCache.clear();
            originalCache.clear();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("thumbnailsCacheVersion", 5);
        editor.apply();

    }
    public static ImageLoader2 getInstance(Context context) {
        // resultHandler is built by the no-argument Handler constructor while the instance is
        // created, so it binds to the creating thread's looper; this check keeps that looper the
        // main one.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Cannot instantiate outside UI thread.");
        }
        if (app == null) {
            app = (MyApplication) context.getApplicationContext();
        }
        if (instance == null) {
            // The single instance keeps the application context. The static context below is
            // the application context too and is used later by the loader thread.
            instance = new ImageLoader2(app);
        }
        ImageLoader2.context = app;
        return instance;
    }
	/**
	 * The placeholder value is only tested for being non-negative, in which case the gray drawable
	 * is shown while loading.
	 */
	public void display(ImageView imageView, String url, int placeholder,
			int width, int height) {
        if (imageView == null) {
            return;
        }
        if (placeholder >= 0) {
            imageView.setImageResource(R.drawable.gray);
        }

        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The view's tag must be null or a Map; its "url" entry records the latest request so a
        // late result for an older URL can be recognised and dropped.
        if (imageView.getTag() == null) {
            Map map = new HashMap();
            map.put("url", url);
            imageView.setTag(map);
        } else {
            Map map = (Map) imageView.getTag();
            map.put("url", url);
            imageView.setTag(map);
        }
        System.nanoTime();
        // Only squares above 200 are clamped, e.g. 300x300 becomes 200x200 while 300x150 stays as
        // is, so large square requests share the 200x200 cache entries.
        if (width > 200 && width == height) {
            width = 200;
            height = 200;
        }
        // Keys join URL and size as text, e.g. "a.jpg" at 200x200 gives "a.jpg200200", so each
        // size of one URL is cached separately.
        Bitmap bitmap = memoryCache.get(CacheKeys.toKey(url + width + height));
        if (bitmap != null) {
            showBitmap(imageView, bitmap, false);
            return;
        }
        // A disk hit is shown directly and is not copied into the memory cache.
        Bitmap diskBitmap = thumbnailCache.get(CacheKeys.toKey(url + width + height));
        if (diskBitmap != null) {
            showBitmap(imageView, diskBitmap, false);
            return;
        }
        enqueue(new LoadTask(imageView, url, placeholder, width, height));
    }

    /**
     * Any pending request for the same view is dropped first, so a recycled list row loads only
     * its latest URL.
     */
    public void enqueue(LoadTask task) {
        Iterator<LoadTask> iterator = pendingTasks.iterator();
        while (iterator.hasNext()) {
            ImageLoader2.LoadTask pendingTask = iterator.next();
            if (pendingTask.view == task.view) {
                iterator.remove();
            }
        }
        // Pushing onto a stack makes the most recent request run next.
        pendingTasks.push(task);
        processNext();
    }
    /**
     * The loader thread is started lazily on the first request.
     */
    private void processNext() {
        if (loaderHandler == null) {
            HandlerThread thread = new HandlerThread("image_loader");
            thread.start();
            loaderHandler = new LoadHandler(thread.getLooper());
        }
        // Clearing idle keeps a single task in flight; the task is also queued in runningTasks so
        // the result handler can pair the reply with its view.
        if (idle && pendingTasks.size() > 0) {
            LoadTask task = pendingTasks.pop();
            Message message = loaderHandler.obtainMessage(1, task);
            loaderHandler.sendMessage(message);
            idle = false;
            runningTasks.add(task);
        }
    }
	/**
	 * One display request: the target view, the URL and the size the result is cropped to.
	 */
	class LoadTask {
        ImageView view;
        String url;
		int placeholder;
        int width = 0;
        int height = 0;
        LoadTask(ImageView view, String url, int placeholder, int width, int height) {
            this.view = view;
            this.url = url;
            this.placeholder = placeholder;
            this.width = width;
            this.height = height;

        }
    }	
	/**
	 * Runs on the image_loader thread; what 1 loads a task and what 3 stops the thread's looper.
	 */
	class LoadHandler extends Handler {
        LoadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if(msg==null){
                return;
            }
            switch (msg.what) {
                case 1:
				
                    Bitmap bitmap = null;
                    LoadTask task;
                    if (msg.obj != null && msg.obj instanceof LoadTask) {
                        task = (LoadTask) msg.obj;
                        String url = task.url;
                        if(url == null){
                            return;
                        }
                        // Blocking network or file work, which is why it runs here and not on the
                        // main thread.
                        Bitmap originalBitmap = ImageLoader2.loadThumbnail(context, url);
                        // Shared with the main thread: every freshly loaded result fades in, while
                        // cache hits in display do not.
                        animate = true;
                        if (originalBitmap != null) {
                            // This must come before extractThumbnail, which recycles its input
                            // because of OPTIONS_RECYCLE_INPUT; the original copy is stored under
                            // the URL-only key.
                            cacheScaled(url, originalBitmap);
                        }
                        // Scales and center-crops to exactly the requested size.
                        bitmap = ThumbnailUtils.extractThumbnail(originalBitmap, task.width, task.height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                        if (MediaFiles.isVideoFile(url)) {
                            bitmap = ImageLoader2.overlayPlayIcon(context, bitmap, true, 70);
                        } else if (MediaFiles.isAudioFile(url)) {
                            bitmap = overlayPlayIcon(context, bitmap, false, 70);
                        }
                        // Only results of the exact requested size reach the disk cache.
                        if (bitmap != null && bitmap.getWidth() == task.width && bitmap.getHeight() == task.height) {
                            thumbnailCache.put(CacheKeys.toKey(url + task.width + task.height), bitmap);
                        }
                        if (bitmap != null) {
                            memoryCache.put(CacheKeys.toKey(url + task.width + task.height), bitmap);
                        }
                    }
                    // A null bitmap is still posted so the main thread can reset idle and move on.
                    if (resultHandler != null) {
                        Message newMsg = resultHandler.obtainMessage(2, bitmap);
                        resultHandler.sendMessage(newMsg);
                    }

                    break;
                case 3:
                    Looper.myLooper().quit();
            }
        }
    }
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg != null) {
                switch (msg.what) {
                    case 2:

                        // With one task in flight, the head of runningTasks is the task this
                        // result belongs to.
                        LoadTask task = runningTasks.remove();
                        if (task == null) {
                            break;
                        }
                        Map map = (Map) task.view.getTag();
                        if (task.view == null) {
                            break;
                        }
                        if (map.get("url") == null) {
                            break;
                        }
                        if (task.url == null) {
                            break;
                        }
                        if (msg.obj instanceof Bitmap) {
                            if(msg.obj==null){
                                break;
                            }
                            Bitmap bitmap = (Bitmap) msg.obj;
                            // If the view has since been given another URL, the bitmap stays
                            // cached but is not shown.
                            if (task.url.equals(map.get("url"))) {
                                showBitmap(task.view, bitmap, animate);
                                animate = false;
                            }
                        }
                        break;
                }
            }
            // Runs for every message, so the next pending task is dispatched after each result.
            idle = true;
            if (loaderHandler != null) {
                processNext();
            }
        }
    };
    /**
     * Stores an aspect-preserving copy whose long side is at most 200, e.g. 800x600 becomes
     * 200x150 and 600x800 becomes 150x200; a 150x100 bitmap is stored unchanged.
     */
    private void cacheScaled(String key, Bitmap originalBitmap) {
        Bitmap scaledThumbnail;

        if (Math.max(originalBitmap.getWidth(), originalBitmap.getHeight()) > 200) {
            if (originalBitmap.getWidth() > originalBitmap.getHeight()) {
                float ratio = (float) originalBitmap.getHeight() / originalBitmap.getWidth();
                scaledThumbnail = Bitmap.createScaledBitmap(originalBitmap, 200, (int) (200 * ratio), false);
            } else {
                float ratio = (float) originalBitmap.getWidth() / originalBitmap.getHeight();
                scaledThumbnail = Bitmap.createScaledBitmap(originalBitmap, (int) (200 * ratio), 200, false);
            }
            originalCache.put(CacheKeys.toKey(key), scaledThumbnail);
        } else {
            originalCache.put(CacheKeys.toKey(key), originalBitmap);
        }
    }
	/**
	 * Draws a centered play icon (video) or audio-play icon onto a copy of src and returns null if
	 * src or the icon is missing or recycled.
	 */
	public static Bitmap overlayPlayIcon(Context context, Bitmap src, boolean isVideo, int size) {
        Bitmap playIcon;
        Bitmap scaledPlayIcon;
        Resources resources = context.getResources();
        if (isVideo) {
            playIcon = BitmapFactory.decodeResource(resources, R.drawable.play);
        } else {
            playIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_audioplay);
        }
        if (src != null && !src.isRecycled() && playIcon != null && !playIcon.isRecycled()) {
            // The copy is mutable ARGB_8888 because Canvas can only draw into a mutable bitmap;
            // src itself is left untouched.
            Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bitmap);
            if (size == 100) {
                if (bitmap.getWidth() <= bitmap.getHeight()) {
                    scaledPlayIcon = Bitmap.createScaledBitmap(playIcon, size, size, false);
                } else {
                    // For size 100 on landscape images the icon scales with width, e.g. a
                    // 1440-wide image gets a 1440 * 100 / 720 = 200 px icon.
                    scaledPlayIcon = Bitmap.createScaledBitmap(playIcon, bitmap.getWidth() * size / 720, bitmap.getWidth() * size / 720, false);
                }
            } else {
                scaledPlayIcon = Bitmap.createScaledBitmap(playIcon, size, size, false);
            }
            // On a 200x200 bitmap with a 70 px icon this gives x = y = 100 - 35 = 65.
            int x = (canvas.getWidth() / 2) - (scaledPlayIcon.getWidth() / 2);
            int y = (canvas.getHeight() / 2) - (scaledPlayIcon.getHeight() / 2);
            canvas.drawBitmap(scaledPlayIcon, x, y, null);
            return bitmap;
        } else {
            return null;
        }
    }
    private void showBitmap(ImageView imageView, Bitmap bitmap, boolean animate) {
        // The fade goes from transparent to the bitmap over 200 ms.
        if (animate) {
            Drawable empty = new ColorDrawable(Color.TRANSPARENT);
            Drawable[] layers = new Drawable[2];
            layers[0] = empty;
            layers[1] = new BitmapDrawable(context.getResources(), bitmap);
            TransitionDrawable td = new TransitionDrawable(layers);
            td.setCrossFadeEnabled(true);
            imageView.setImageDrawable(td);
            td.startTransition(200);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Tries the sized memory entry first, otherwise crops the URL-only original from disk to the
     * size; the result is not put back into any cache.
     */
    public Bitmap getCachedBitmap(String url,int width,int height){

        Bitmap bitmap = memoryCache.get(CacheKeys.toKey(url + width + height));
        if (bitmap != null) {
            return bitmap;
        }
        Bitmap original =  originalCache.get(CacheKeys.toKey(url));
        Bitmap disk = null;
        if (original != null) {
            disk = ThumbnailUtils.extractThumbnail(original, width, height,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }

        return disk;

    }

    /**
     * For video names the last four characters are replaced, e.g. "clip.mp4" becomes "clip.JPG";
     * any exception, such as a name shorter than four characters, yields an empty string.
     */
    public static String toJpgName(String vname) {
        try {
            String jname;
            if (MediaFiles.isVideoFile(vname)) {
                jname = vname.substring(0, vname.length() - 4) + ".JPG";
            } else {
                jname = vname;
            }
            return jname;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Asks the getSnapshot endpoint for the file and returns the value CodeUtils extracts from the
     * reply, or an empty string when the poster reports "networkError".
     */
    public static String fetchSnapshotUrl(String vname) {
        String url = ApiUrls.getMainUrl("getSnapshot");
        OrderedStringMap params = new OrderedStringMap();
        params.putEntry("fileName", vname);

        HttpPoster httpPoster = new HttpPoster();
        String httpResponse = httpPoster.post(url, params);
        String imgurl = "";
        if (!httpResponse.equals("networkError")) {
            imgurl = CodeUtils.extractErCode(httpResponse);
        }

        return imgurl;
    }
    /**
     * Videos fetch the server thumbnail of their JPG name, images their own "thumb_" file, and
     * anything else is drawn as a cover from its code content, taken locally or, if empty, from
     * the server.
     */
    public static Bitmap loadThumbnail(Context context, String key) {
        Bitmap bitmap = null;
        String urlHost = ApiUrls.getMainUrl("viewPicture");
        if (MediaFiles.isVideoFile(key)) {

            bitmap = HttpHelper.fetchBitmap(urlHost,
                    "/thumb_" + ImageLoader2.toJpgName(key));
        } else if (MediaFiles.isImageFile(key)) {

            bitmap = HttpHelper.fetchBitmap(urlHost,
                    "/thumb_" + key);
        } else {
            String code = CodeUtils.loadCodeContent(context, key);
            if (code.equals("")) {
                code = ImageLoader2.fetchSnapshotUrl(key);
            }

            bitmap = VoiceRecordDialog.createCoverBitmap(code, context);
        }
        return bitmap;
    }

    /**
     * Same sources as loadThumbnail, but the result is cropped to 200x200 with icons added here
     * and nothing is cached; every file that is neither video nor image gets the audio icon.
     */
    public static Bitmap createThumbnail(Context context,String vname) {
        Bitmap bitmap = null;
        String urlHost = ApiUrls.getMainUrl("viewPicture");
        if (MediaFiles.isVideoFile(vname)) {

            bitmap = HttpHelper.fetchBitmap(urlHost,
                    "/thumb_" + ImageLoader2.toJpgName(vname));
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 200, 200,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            bitmap = overlayPlayIcon(context,bitmap, true, 70);
        } else if (MediaFiles.isImageFile(vname)) {

            bitmap = HttpHelper.fetchBitmap(urlHost,
                    "/thumb_" + vname);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 200, 200,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } else {
            String code = CodeUtils.loadCodeContent(context, vname);
            if (code.equals("")) {
                code = ImageLoader2.fetchSnapshotUrl(vname);
            }

            bitmap = VoiceRecordDialog.createCoverBitmap(code, context);

            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 200, 200,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

            bitmap = overlayPlayIcon(context, bitmap, false, 70);
        }
        return bitmap;
    }

    /**
     * Builds a path inside the thumbnail directory from the same key display uses for a 200x200
     * request, prefixed with "cache_".
     */
    public String thumbnailPath(String key) {
        return thumbnailDir.getPath() + File.separator + "cache_" + CacheKeys.toKey(key+200+200);

    }

}
