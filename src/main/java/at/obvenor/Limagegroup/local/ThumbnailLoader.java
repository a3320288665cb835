/*
 * Shows thumbnails in ImageView widgets through Glide. Local images and videos are decoded
 * straight from their files. Audio files get a generated cover bitmap, which is scaled down and
 * kept in a disk cache. For remote keys, images and videos load a server thumbnail URL sent with
 * an Authorization header. A remote audio cover is read from the cache if present; otherwise it is
 * generated on a single background thread and handed back to the UI through the Handler.
 * pendingKeys holds the last remote key asked for each view, so a cover that arrives after its
 * view was reused is dropped.
 */
package at.obvenor.Limagegroup.local;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.ToastUtil;
import at.obvenor.LCustomClass.dialog.VoiceRecordDialog;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.Lvideo.CodeUtils;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.http.TokenHelper;
import at.obvenor.util.CacheKeys;
import at.obvenor.util.DiskBitmapCache;
import at.obvenor.util.ImageLoader2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The constructor prepares two disk caches and reads the user name, so one instance can serve
 * every loadImage and loadRemoteImage call.
 */
public class ThumbnailLoader {

    private final int thumbnailQuality = 1;
    /**
     * 500 * 1024 * 1024 = 524,288,000 bytes, which still fits in an int; it is the cap given to
     * both disk caches.
     */
    private final int cacheSize = 500 * 1024 * 1024; //500MB

    public DiskBitmapCache originalCache;
    private File thumbnailDir;
    private DiskBitmapCache thumbnailCache;

    /**
     * Read once in the constructor and combined with local audio file names when building the name
     * whose content becomes the cover.
     */
    private String userName = "";
    private final int errorCount = 0;
    /**
     * A single worker thread, so remote audio covers are generated one at a time in the order they
     * were requested.
     */
    private ExecutorService executor;
    private final int maxConcurrency = 1;
    // Latest remote key requested for each view, so late covers for recycled views are dropped.
    private final Map<ImageView, String> pendingKeys = new WeakHashMap<>();

    private Context context;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the loader, so
     * messages from the worker run there. Message 0 carries a finished cover and message 1 carries
     * a toast text.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The map keys match the ones filled in by generateThumbnail.
                    Map<String, Object> data = (Map<String, Object>) msg.obj;
                    ImageView imageView = (ImageView) data.get("imageView");
                    String fileName = (String) data.get("url");
                    int displayW = (int) data.get("displayW");
                    String key = (String) data.get("key");
                    Object tag = imageView.getTag();
                    // The cover is bound only if its key is still the latest one recorded for that
                    // view. Example: a view asks for a.mp3, is reused and asks for b.mp3, and then
                    // a.mp3 finishes; the stored key is b.mp3, so a.mp3 is not shown.
                    if (imageView != null && key.equals(pendingKeys.get(imageView)))
                        Glide.with(context).load(fileName).override(displayW, displayW).into(imageView);
                    break;
                case 1:
                    ToastUtil.showToast(context, (String) msg.obj, Toast.LENGTH_SHORT);
                    break;

            }

        }
    };

    public ThumbnailLoader() {
        // The application context is used for Glide, the preferences, the caches and the handler's
        // toasts.
        context = MyApplication.getContext();
        //用户名，用于组合文件名
        SharedPreferences pref = context.getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        userName = pref.getString("userName", "");
        executor = Executors.newSingleThreadExecutor();

        //本地原始文件的缓存
        File originalDir = AppPrefs.getCacheFile(context, "thumbnailsOriginal");
        //原始文件缓存
        if (!originalDir.exists()) {
            originalDir.mkdirs();
        }
        // Both caches are created after their directories exist, because mkdirs runs just before
        // each create call.
        originalCache = DiskBitmapCache.create(context, originalDir, cacheSize);
        //本地原始文件缩略图的缓存
        thumbnailDir = AppPrefs.getCacheFile(context, "thumbnails");
        if (!thumbnailDir.exists()) {
            thumbnailDir.mkdirs();
        }
        thumbnailCache = DiskBitmapCache.create(context, thumbnailDir, cacheSize);
        //清除缩略图的缓存
        SharedPreferences preferences = context.getSharedPreferences("updateCache", Context.MODE_PRIVATE);
        // Runs only while the stored version is below 1. After it writes 1, later constructions
        // skip the clear, so the thumbnail cache is wiped at most once per stored preference file.
        if (preferences.getInt("loaderCacheVersion", 0) < 1) {
            if (thumbnailCache != null) {
                thumbnailCache.clear();
            }
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt("loaderCacheVersion", 1);
            edit.apply();
        }
    }


    /**
     * 加载缩略图
     *
     * @param image       用于显示图片的ImageView
     * @param fileName    文件名包括路径
     * @param displayW    显示图片的宽度
     * @param displayMode 显示图片的高度
     */
    public void loadImage(final ImageView image, String fileName, int displayW, int displayMode) {

        // A null view or an empty name returns at once and leaves pendingKeys unchanged.
        if (image == null || TextUtils.isEmpty(fileName)) {
            return;
        }
        // Removing the key makes the handler drop any remote cover still being generated for this
        // view, so a local load is not overwritten later.
        pendingKeys.remove(image);

        // If either side is zero, both sides are replaced with GridSizeUtil.calcItemSize(3).
        if (displayW == 0 || displayMode == 0) {
            displayW = GridSizeUtil.calcItemSize(3);
            displayMode = GridSizeUtil.calcItemSize(3);
        }
        if (MediaFiles.isImageFile(fileName)) {
            Glide.with(context).load(new File(fileName)).override(displayW, displayMode).into(image);
        } else if (MediaFiles.isVideoFile(fileName)) {
            RequestOptions options = RequestOptions.frameOf(1); //1毫秒时提取缩略图
            // Glide's frameOf takes microseconds, so the frame taken is the one nearest 1 µs from
            // the start. The frame is sized displayMode by displayMode, a square.
            Glide.with(context).load(new File(fileName)).apply(options).override(displayMode, displayMode).into(image);
        } else if (MediaFiles.isAudioFile(fileName)) {
            // The key includes both sizes. For example, "a.mp3" at 200 x 200 hashes "a.mp3200200",
            // so each display size has its own cache entry.
            Bitmap bitmap = thumbnailCache.get(CacheKeys.toKey(fileName + displayW + displayMode));
            //在缩略图缓存目录下没有找到对应的缩略图存在
            if (bitmap == null) {
                //组合文件名
                String watermarkUrl = ShareUrlParser.buildFileName(fileName, userName);
                //加载文件的内容
                String codeContent = CodeUtils.loadCodeContent(context, watermarkUrl);
                //生成封面bitmap
                Bitmap cover = VoiceRecordDialog.createCoverBitmap(codeContent, context);
                // Runs on the caller's thread. It center-crops to a displayW square, and
                // OPTIONS_RECYCLE_INPUT recycles the full cover afterwards.
                bitmap = ThumbnailUtils.extractThumbnail(cover, displayW, displayW, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                thumbnailCache.put(CacheKeys.toKey(fileName + displayW + displayMode), bitmap);
            }
            Glide.with(context).load(bitmap).override(displayW, displayMode).into(image);
        }
    }

    /**
     * 加载缩略图
     *
     * @param image  用于显示图片的ImageView
     * @param key    文件名（不包括路径）
     * @param size   显示图片的宽度
     * @param height 显示图片的高度
     */
    public void loadRemoteImage(final ImageView image, String key, final int size, int height) {

        String urlStr = "";
        // The key is recorded before any branch, so the handler can later tell whether a
        // background result still matches this view.
        pendingKeys.put(image, key);
        if (MediaFiles.isAudioFile(key)) {
            // On a cache hit the file is loaded by path. That path must match the "cache_" + key
            // form also built in generateThumbnail.
            if (thumbnailCache.contains(CacheKeys.toKey(key))) {
                //加载缓存的缩略图
                Glide.with(context).load(thumbnailDir + "/" + "cache_" + CacheKeys.toKey(key)).override(size, height).into(image);
            } else {
                final String finalKey = key;
                // Generation runs off the caller's thread and returns early. The view is filled
                // later by handler message 0.
                executor.execute(() -> {
                    //生成缩略图
                    generateThumbnail(finalKey, size, image);
                });
                return;
            }
        } else {
            if (MediaFiles.isVideoFile(key)) {
                //服务器上视频的缩略图
                urlStr = ApiUrls.getMainUrl("viewPicture") + "/" + "thumb_" + ImageLoader2.toJpgName(key);
            } else if (MediaFiles.isImageFile(key)) {
                //服务器上图片的缩略图
                urlStr = ApiUrls.getMainUrl("viewPicture") + "/" + "thumb_" + key;
            }
            //带上授权信息请求缩略图
            GlideUrl glideUrl = new GlideUrl(urlStr, new LazyHeaders.Builder()
                    .addHeader("Authorization", TokenHelper.loadToken())
                    .build());
            Glide.with(context).load(glideUrl).override(size, height).into(image);
        }
    }


    /**
     * 生成缩略图并放入缓存
     *
     * @param fileName 本地原始图片的文件名
     * @param size     缩略图尺寸大小
     * @param image    显示缩略图的控件
     */
    private void generateThumbnail(String fileName, int size, ImageView image) {
        // Runs on the executor thread. When no code content is found, the snapshot URL from
        // ImageLoader2.fetchSnapshotUrl is used to make the cover instead.
        String codeContent = CodeUtils.loadCodeContent(context, fileName);
        Bitmap bitmap = VoiceRecordDialog.createCoverBitmap(TextUtils.isEmpty(codeContent) ? ImageLoader2.fetchSnapshotUrl(fileName) : codeContent, context);
        // The result is a square of size by size, and the source bitmap is recycled by the option
        // flag.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        // A null thumbnail posts message 1, a failure toast, and nothing is cached or bound.
        if (thumbnail != null) {
            //放入thumbnailCache
            thumbnailCache.put(CacheKeys.toKey(fileName), thumbnail);
            Map<String, Object> data = new HashMap<>();
            data.put("imageView", image);
            data.put("displayW", size);
            data.put("key", fileName);
            data.put("url", thumbnailDir + "/" + "cache_" + CacheKeys.toKey(fileName));
            // Message.obtain sets this handler as the target, so handleMessage receives the data
            // on the handler's thread.
            Message msg = Message.obtain(handler, 0, data);
            handler.sendMessage(msg);
        } else {
            Message msgNew = Message.obtain(handler, 1, context.getString(R.string.error_load_file_failed));
            handler.sendMessage(msgNew);
        }
    }

}
