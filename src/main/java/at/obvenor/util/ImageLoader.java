/*
 * Shows remote profile images in ImageViews through three levels: an in-memory LRU cache, the
 * DiskBitmapCache, and a download on a background HandlerThread. display runs on the main thread;
 * on a miss it pushes a LoadRequest onto a stack, and processNext hands one request at a time to
 * WorkerHandler, gated by the idle flag. The worker downloads the image, fills both caches and
 * replies with message 2 to mainHandler. mainHandler sets the bitmap only if the view's tag still
 * names the same url, then marks the loader idle and dispatches the next request.
 */
package at.obvenor.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import androidx.collection.LruCache;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.ApiUrls;
import at.obvenor.http.TokenHelper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

public class ImageLoader {
    // 1.内存 硬盘 网络三级缓存
    // 2.平缓的加载 LinkedList
    private static ImageLoader instance;
    /**
     * Keyed by the url followed by the requested width and height, and sized in bytes through
     * sizeOf.
     */
    public LruCache<String, Bitmap> memoryCache;  // 内存缓存
    public DiskBitmapCache diskCache;    // 硬盘缓存
    private static MyApplication appContext;
    private static Context context;

    /**
     * Pending requests, popped last-in first-out so the most recently displayed views load first.
     */
    private Stack<LoadRequest> requestStack = new Stack<LoadRequest>();
    /**
     * Requests already handed to the worker, in dispatch order; mainHandler removes the head for
     * each reply.
     */
    private Queue<LoadRequest> requestQueue = new LinkedList<LoadRequest>();
    /**
     * processNext dispatches only while this is true, so at most one download runs at a time.
     */
    private boolean idle = true;
    private Handler workerHandler;  // 子线程中使用
    private boolean firstLoad = true;

    // 单例模式
    private ImageLoader(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = manager.getMemoryClass();
        // Capping memoryClass at 32 limits the memory cache to 1024*1024*32/8 = 4,194,304 bytes; a
        // memory class of 16 gives 2,097,152.
        if (memoryClass > 32) {
            memoryClass = 32;
        }
        int cacheSize = 1024 * 1024 * memoryClass / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Bytes per row times the number of rows: a 100x100 ARGB_8888 bitmap counts
                // 400*100 = 40,000 bytes.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
        File file = AppPrefs.getCacheFile(ctx,"friendHead");
        if (!file.exists())
            file.mkdirs();
        // 20 MiB disk limit; create returns null when the directory cannot be used, which is why
        // diskCache is null-checked wherever it is used.
        diskCache = DiskBitmapCache.create(ctx,file,1024*1024*20);
    }

    // 主线程中使用
    public static ImageLoader getInstance(Context ctx) {
        // The singleton must be created on the main thread, because mainHandler binds to the
        // Looper of the thread that constructs it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Cannot instantiate outside UI thread.");
        }
        if (appContext == null) {
            appContext = (MyApplication) ctx.getApplicationContext();
        }
        if (instance == null) {
            // The application context is used, so the singleton keeps no reference to the caller's
            // Activity.
            instance = new ImageLoader(appContext);
        }
        // The worker uses the application context for resources.
        context = appContext;
        return instance;
    }

    public void display(ImageView img, String currentUrl, int placeHolder, int reqWidth, int reqHeight) {
        if (img == null) {
            return;
        }

        // A negative placeHolder skips this step and leaves the view's current image in place
        // until a result arrives.
        if (placeHolder >= 0) {
            if (img.getBackground() == null) {
                img.setBackgroundResource(placeHolder);   //设置占位图,第一次默认占位
            }
            img.setImageDrawable(null);
        }

        // An empty url returns after the placeholder step without touching the tag or any cache.
        if (currentUrl == null || currentUrl.equals("")) {
            return;
        }

        // 更新currentUrl
        if (img.getTag() == null) {
            // The tag map's "url" entry holds the latest url requested for this view; mainHandler
            // compares against it to drop results for a url the view no longer shows.
            Map<String, String> tag = new HashMap<>();
            tag.put("url", currentUrl);
            img.setTag(tag);      // 把当前的图片Url，设置进去
        } else {
            Map<String, String> tag = (Map<String, String>) img.getTag();
            tag.put("url", currentUrl);
            img.setTag(tag);
        }
        // 到内存中看看有没有图片文件
        Bitmap bitmap = memoryCache.get(currentUrl + reqWidth + reqHeight);
        // The key is a plain concatenation, so url "alice" at 80x80 is looked up as "alice8080".
        if (bitmap != null) {
            setBitmap(img, bitmap, false);
            return;
        }
        // 到硬盘中看看有没有图片文件
        bitmap = diskCache != null ? diskCache.get(currentUrl + reqWidth + reqHeight) : null;

        if (bitmap != null) {
            // 硬盘中有，则显示
            setBitmap(img, bitmap, false);
            return;
        }
        // 内存和硬盘都没有，就到网络上下载
        String filePath = "/storage/emulated/0/Android/data/at.obvenor/cache/friendHead/head_" + currentUrl;
        // A miss in both caches queues a download; the method returns before the image arrives.
        enqueue(new LoadRequest(img, currentUrl, filePath, placeHolder, reqWidth, reqHeight));
    }

    // 图片加载执行队列
    public void enqueue(LoadRequest request) {
        // 如果请求栈中已经存在该请求了 先把它移除
        for (Iterator<LoadRequest> iterator = requestStack.iterator(); iterator.hasNext(); ) {
            LoadRequest r = iterator.next();
            // Only one pending request per ImageView is kept, so the view loads only its newest
            // url.
            if (r.target == request.target) {
                iterator.remove();      // 不能直接调用remove
            }
        }
        // Pushing onto the top makes this request the next one popped.
        requestStack.push(request);
        processNext();
    }


    // 为ImageLoader添加一个子线程，来处理加载图片任务
    private void processNext() {
        // The worker thread is started on the first request and reused afterwards.
        if (workerHandler == null) {
            HandlerThread handlerThread = new HandlerThread("image_loader");
            handlerThread.start();
            workerHandler = new WorkerHandler(handlerThread.getLooper());
        }
        if (idle && requestStack.size() > 0) {
            LoadRequest newRequest = requestStack.pop();
            // what 1 tells WorkerHandler to load, and the request travels as obj.
            Message message = workerHandler.obtainMessage(1, newRequest);
            workerHandler.sendMessage(message);
            idle = false;
            // Recorded so that the reply, which carries only the bitmap, can be matched back to
            // its request.
            requestQueue.add(newRequest);
        }
    }

    /**
     * Created on the thread that runs getInstance, the main thread, so replies and view updates
     * run there.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.what == 2) {
                // Only one request is in flight, so the head of the queue is the request this
                // reply belongs to.
                LoadRequest loadRequest = requestQueue.remove();
                if (loadRequest != null) {
                    Map<String, String> url = (Map<String, String>) loadRequest.target.getTag();
                    if (loadRequest.target != null && url.get("url") != null && loadRequest.url != null) {
                        Bitmap bitmap = null;
                        if (msg.obj instanceof Bitmap && msg.obj != null) {
                            bitmap = (Bitmap) msg.obj;
                            // The bitmap is shown only when the view's tag still names this
                            // request's url; otherwise the view was given a new url during the
                            // download, and the result stays only in the caches.
                            if (loadRequest.url != null && loadRequest.url.equals(url.get("url"))) {
                                setBitmap(loadRequest.target, bitmap, firstLoad);
                                firstLoad = false;
                            }
                        }
                    }
                }
            }
            // Runs for every message, including failures with a null bitmap, so the next pending
            // request is dispatched.
            idle = true;
            if (workerHandler != null) {
                processNext();
            }
        }
    };

    @SuppressLint("StaticFieldLeak")
    private Bitmap downloadBitmap(String userName) {
        HttpURLConnection conn = null;
        Bitmap bitmap = null;
        String urlByInterface = ApiUrls.smallHeadPortraitUrl;
        // Uri.encode escapes the name, so "a b" is sent as "a%20b".
        String url = urlByInterface + "?userName=" + Uri.encode(userName);
        try {
            URL getUrl = new URL(url);
            conn = (HttpURLConnection) getUrl.openConnection();
            conn.setConnectTimeout(6 * 1000);
            conn.setReadTimeout(6 * 1000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            String token = TokenHelper.loadToken();

            conn.setRequestProperty("Authorization", token);
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }

    class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            if (message == null) {
                return;
            }
            switch (message.what) {
                // 加载图片命令
                case 1:
                    if (message.obj != null && message.obj instanceof LoadRequest) {
                        LoadRequest request = (LoadRequest) message.obj;
                        String url = request.url;
                        if (url == null) { // 空的，不去加载
                            return;
                        }
                        Bitmap bitmap = null;
                        // Blocking network call; only one runs at a time because the main side
                        // waits for this reply before dispatching again.
                        bitmap = downloadBitmap(url); // 下载
                        if(bitmap != null){
                            // Both branches store under url+width+height, for example "alice00"
                            // when both sizes are 0, which is the key display looks up.
                            if (request.reqWidth!= 0 && request.reqHeight != 0)
                            {
                                // The memory entry is written only when absent, and the disk put
                                // itself ignores keys it already holds.
                                if (memoryCache.get(url + request.reqWidth + request.reqHeight) == null) {
                                    memoryCache.put(url + request.reqWidth + request.reqHeight, bitmap);
                                }
                                if (diskCache != null) {
                                    diskCache.put(url + request.reqWidth + request.reqHeight, bitmap);
                                }
                            }else {
                                if (memoryCache.get(url) == null) {
                                    memoryCache.put(url + request.reqWidth + request.reqHeight, bitmap);
                                }
                                if (diskCache != null) {
                                    diskCache.put(url + request.reqWidth + request.reqHeight, bitmap);
                                }
                            }
                            if (mainHandler != null) {
                                // The bitmap goes back as obj, and mainHandler decides whether the
                                // view still wants it.
                                Message msg = mainHandler.obtainMessage(2, bitmap);
                                mainHandler.sendMessage(msg);
                            }
                        }else {
                            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pic_avatar_square);
                            // 下载失败也要通知主线程，否则队列不会继续
                            if (mainHandler != null) {
                                Message temp = mainHandler.obtainMessage(2, null);
                                mainHandler.sendMessage(temp);
                            }
                        }
                    } else {
                        if (mainHandler != null) {
                            Message temp = mainHandler.obtainMessage(2, null);
                            mainHandler.sendMessage(temp);
                        }
                    }
                    break;
                // what 3 quits the worker's looper, then falls through to the default break.
                case 3:
                    // 停止工作线程
                    Looper.myLooper().quit();
                default:
                    break;
            }
        }
    }

    private void setBitmap(ImageView img, Bitmap bitmap, boolean firstResource) {
        if (firstResource) {
            img.setImageBitmap(bitmap);
        } else {
            img.setImageBitmap(bitmap);
        }
    }

    /**
     * Parameters of one display call; target identifies the view for de-duplication in enqueue and
     * for delivery in mainHandler.
     */
    class LoadRequest {
        ImageView target;
        String url;
        String filePath;
        int placeholderRes = 0;
        int reqWidth = 0;
        int reqHeight = 0;

        LoadRequest(ImageView target, String url, String filePath, int placeHolderRes, int reqWidth, int reqHeight) {
            this.target = target;
            this.url = url;
            this.filePath = filePath;
            placeholderRes = placeHolderRes;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
        }
    }
}
