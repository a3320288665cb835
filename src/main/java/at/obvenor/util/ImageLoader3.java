/*
 * Shows square-ish thumbnails of local videos, images and other media paths in ImageView widgets,
 * trying an in-memory LRU cache, then a disk cache keyed by path and size, before queuing work for
 * one background HandlerThread. The worker decodes a video frame, a sampled image, or a cover
 * built from stored code content, saves a copy at most maxThumbSize on its longest side to a
 * second disk cache keyed by path alone, then crops to the requested size and overlays a play icon
 * for video and audio. Tasks run one at a time, newest first, and the UI handler sets each result
 * only if the view's tag still holds that path. The static decodeBitmap and loadThumbnail methods
 * perform the same decoding synchronously without the queue.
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
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import androidx.collection.LruCache;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.LCustomClass.dialog.VoiceRecordDialog;
import at.obvenor.Lvideo.CodeUtils;
import at.obvenor.MyApplication;
import at.obvenor.R;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class ImageLoader3 {

	/**
	 * Longest side, in pixels, allowed for bitmaps written by saveThumbnail.
	 */
	public static int maxThumbSize = 200;
	
    private static MyApplication appContext;
    private static ImageLoader3 instance;

    public LruCache<String, Bitmap> memoryCache;
    public DiskBitmapCache diskCache;
    /**
     * Holds the downscaled full-frame copy keyed by the path alone, separate from the size-keyed
     * thumbnails in diskCache.
     */
    public DiskBitmapCache originalDiskCache;
    private Handler workerHandler;

    /**
     * A stack, so the latest requested thumbnail is decoded first.
     */
    private Stack<LoadTask> pendingTasks = new Stack<>();
    /**
     * FIFO of tasks handed to the worker; the UI handler removes the head for each result.
     */
    private Queue<LoadTask> inFlightTasks = new LinkedList<>();
    private boolean workerIdle = true;
    /**
     * Set to true by the worker after every decode and cleared after the UI shows a result, so
     * freshly decoded thumbnails fade in while cache hits do not.
     */
    private boolean fadeIn = true;
    /**
     * Read once in the constructor and used to build the file name for paths that are neither
     * video nor image.
     */
    private String userName = "";

    public static ImageLoader3 getInstance(final Context context) {
        // The uiHandler field uses the no-argument Handler constructor, so creating the instance
        // here ties result delivery to the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Cannot instantiate outside UI thread.");
        }
        if(appContext == null) {
            appContext = (MyApplication) context.getApplicationContext();
        }
        if (instance == null) {
            instance = new ImageLoader3(appContext);
        }
        return instance;
    }

    private ImageLoader3(Context context) {
        // Setup memory cache
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int available = manager.getMemoryClass();
        if (available > 32) {
            available = 32;
        }

        // Half of the capped memory class: with 32 MB this is 16,777,216 bytes, measured by sizeOf
        // in bitmap bytes.
        int cacheSize = available * 1024 * 1024 / 2; // Uses 1/2 of available memory.
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };

        // Setup disk cache
        File cacheDir = AppPrefs.getCacheFile(context, "thumbnails");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // 524,288,000 bytes, applied to each of the two disk caches.
        long maxSize = 1024 * 1024 * 500; // 500mb.
        diskCache = DiskBitmapCache.create(context, cacheDir, maxSize);

        File cacheDirOrigin = AppPrefs.getCacheFile(context, "thumbnailsOriginal");
        if (!cacheDirOrigin.exists()) {
            cacheDirOrigin.mkdirs();
        }
        originalDiskCache = DiskBitmapCache.create(context, cacheDirOrigin, maxSize); 
        SharedPreferences sharedP = context.getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        userName = sharedP.getString("userName", "");
        //存储改变后数据发生变化
        SharedPreferences settingsSp =  context.getSharedPreferences("updateCache", Context.MODE_PRIVATE);
		int version = settingsSp.getInt("thumbnailsCacheVersion", 0);
		// A stored version below 5 (including the default 0) empties both disk caches once; 5 is
		// then stored so later starts keep them.
		if(version <5 ){
			diskCache.clear();
			originalDiskCache.clear();
		}
         SharedPreferences.Editor editor = settingsSp.edit();
         editor.putInt("thumbnailsCacheVersion", 5);
         editor.apply();
    }

    /**
     * A negative clearFirst keeps the old drawable until the new one is ready; an empty path
     * clears the tag so a late result for an earlier path is not applied.
     */
    public void display(ImageView imageView, String path, int clearFirst, int width, int height) {
        
        if (imageView == null) return;

        // Clear imagview.
        if (clearFirst >= 0) {
            imageView.setImageDrawable(null);
        }

        if (path == null || path.equals("")) {
            imageView.setTag(null);
            return;
        }

        // The tag holds the requested path; the UI handler compares it with the finished task's
        // path.
        imageView.setTag(path);
        
        // Any width above 200 forces a 200 x 200 request regardless of the given height, e.g. 300
        // x 150 becomes 200 x 200, so requests share cache entries.
        if(width>200){
        	width = 200; 
        	height = 200;
        }

        // Firstly, look in memory cache
        long t1 = System.nanoTime();
        Bitmap bitmap = memoryCache.get(CacheKeys.hashKey(path + width + height));
        // Logs the memory lookup time in microseconds.
        Log.e("ImageManager", "memory:" + String.valueOf((System.nanoTime() - t1) / 1000));

        if (bitmap != null) {
            setBitmap(imageView, bitmap, false);
            return;
        }
        // Secondly, try to load from disk cache.
        bitmap = diskCache.get(CacheKeys.hashKey(path + width + height));
        if (bitmap != null) {
            setBitmap(imageView, bitmap, false);
            return;
        }

        // Otherwise insert into queue and load.
        enqueue(new LoadTask(imageView, path, clearFirst, width, height));

        return;
    }

    /**
     * Removes waiting tasks for the same ImageView by reference so a reused view loads only its
     * newest path.
     */
    public void enqueue(LoadTask loadTask) {
        Iterator<LoadTask> iter = pendingTasks.iterator();
        while (iter.hasNext()) {
            LoadTask task = iter.next();
            if (task.target == loadTask.target) {
                iter.remove();
            }
        }
        pendingTasks.push(loadTask);
        pumpQueue();
    }
    
    private void pumpQueue() {
        // The worker thread starts on the first enqueue and serves every later task.
        if (workerHandler == null) {
            HandlerThread thread = new HandlerThread("image_loader");
            thread.start();

            workerHandler = new LoadHandler(thread.getLooper());
        }

        // Only one task is with the worker at a time; the UI handler reopens the gate by setting
        // workerIdle.
        if (workerIdle) {
            if (pendingTasks.size() > 0) {
                LoadTask task = pendingTasks.pop();
                Message msg = workerHandler.obtainMessage(1, task);
                workerHandler.sendMessage(msg);
                workerIdle = false;

                inFlightTasks.add(task);
            }
        }
    }

    class LoadTask {
        ImageView target;
        String path;
        int width = 0;
        int height = 0;
        String cacheSuffix = "";
        
        int clearFirst;

        LoadTask(ImageView target, String path, int clearFirst, int twidth, int theight) {
            this.target = target;
            this.path = path;
            this.clearFirst = clearFirst;
            this.width = twidth;
            this.height = theight;
        }
    }

    /**
     * Worker-looper handler: what 1 decodes a task, 3 quits the looper, other codes do nothing.
     */
    class LoadHandler extends Handler {

        public LoadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) return;

            String threadName = Thread.currentThread().getName();
            switch (msg.what) {
                case 1: // load image
                    Bitmap bitmap = null;
                    if (msg.obj != null && msg.obj instanceof LoadTask) {
                        LoadTask task = (LoadTask)msg.obj;
                        String path = task.path;
                        if (path == null) {
                            return;
                        }
                        if (MediaFiles.isVideoFile(path)) {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(path);
                                // getFrameAtTime takes microseconds, so this asks for a frame at
                                // the very start of the video.
                                bitmap = retriever.getFrameAtTime(1);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
                            }
                        } else if (MediaFiles.isImageFile(path)) {
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inSampleSize = 1;
                            // First pass reads only the dimensions so the sample size can be
                            // chosen before allocating pixels.
                            opts.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(path, opts);

                            final int numPixels = opts.outHeight * opts.outWidth; // guess
                            final int bytesUsed  = numPixels * 4; // guess.
                            final int bytesMax = 4 * 1000 * 1000;
                            // Targets about 4,000,000 bytes at 4 bytes per pixel: a 4000 x 3000
                            // photo gives 48,000,000 / 4,000,000 = 12, while an 800 x 600 image
                            // gives 0, which the decoder treats as 1.
                            opts.inSampleSize  = bytesUsed / bytesMax;
                            opts.inJustDecodeBounds = false;
                            bitmap = BitmapFactory.decodeFile(path, opts);
                        } else {
                            // Paths that are neither video nor image are turned into a file name,
                            // whose stored code content is rendered as a cover bitmap.
                            String fileName = ShareUrlParser.buildFileName(path, userName);
                            String code = CodeUtils.loadCodeContent(MyApplication.getContext(), fileName);
                            bitmap = VoiceRecordDialog.createCoverBitmap(code, MyApplication.getContext());
                        }

                        //原始图片
                        if(bitmap != null){
							// Saves a copy of the full decoded frame before cropping, since the
							// crop below recycles the input.
							saveThumbnail(path, bitmap, originalDiskCache);
                        }
                        
                        // Crops and scales to the task size, recycling the source bitmap.
                        bitmap = ThumbnailUtils.extractThumbnail(bitmap, task.width, task.height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                        if (MediaFiles.isVideoFile(path) && bitmap != null) {
                            // Video thumbnails get the play icon, audio ones the audio icon;
                            // images are left as they are.
                            bitmap = addPlayIcon(bitmap, true);
                        } else if (MediaFiles.isAudioFile(path) && bitmap != null) {
                            bitmap = addPlayIcon(bitmap, false);
                        }

                        if (bitmap != null) {
                            // Cached under the same hashed path-plus-size key display looks up, on
                            // disk and then in memory.
                            diskCache.put(CacheKeys.hashKey(path + task.width + task.height), bitmap);
                        }
                        fadeIn = true;
                        if (bitmap != null) {
                            memoryCache.put(CacheKeys.hashKey(path + task.width + task.height), bitmap);
                        }
                    }

                    // Let UI thread know we're done, move on to next.
                    if (uiHandler != null) {
                        // A null bitmap is still posted so the UI side marks the worker idle and
                        // continues.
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

    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.what == 2) {
                // With only one task in flight, the head of this queue is the task the result
                // belongs to.
                LoadTask task = inFlightTasks.remove();
                if (task != null && task.target != null && task.target.getTag() != null && task.path != null) {
                    if (msg.obj != null && msg.obj instanceof Bitmap && msg.obj != null) {
                        Bitmap bitmap = (Bitmap)msg.obj;
                        String path = (String) (task.target.getTag());
                        // Drops the result when the view has since been given another path or a
                        // null tag.
                        if (task.path.equals(path)) {
                            setBitmap(task.target, bitmap, fadeIn);
                            fadeIn = false;
                        }
                    }
                }
            }

            // Reset for every message, including discarded results, so the queue always moves on.
            workerIdle = true;
            if (workerHandler != null) {
                pumpQueue();
            }
        }
    };

    /**
     * Synchronous full-size decode for a single path, with the same branches as the worker but no
     * cropping or caching; video and cover bitmaps get their icons.
     */
    public static Bitmap decodeBitmap(String path, String userName) {
        Bitmap bitmap = null;
        if (MediaFiles.isVideoFile(path)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                bitmap = retriever.getFrameAtTime(1);
                bitmap = addPlayIcon(bitmap, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        } else if (MediaFiles.isImageFile(path)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            final int numPixels = opts.outHeight * opts.outWidth; // guess
            final int bytesUsed  = numPixels * 4; // guess.
            final int bytesMax = 4 * 1000 * 1000;
            opts.inSampleSize  = bytesUsed / bytesMax;
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, opts);
        } else {
            String fileName = ShareUrlParser.buildFileName(path, userName);
            String code = CodeUtils.loadCodeContent(MyApplication.getContext(), fileName);
            bitmap = VoiceRecordDialog.createCoverBitmap(code, MyApplication.getContext());
            // addPlayIcon returns null when the cover bitmap is null, so this branch yields null
            // on a missing cover.
            bitmap = addPlayIcon(bitmap, false);
        }
        return bitmap;
    }

    /**
     * Synchronous variant returning a size x size centre-cropped thumbnail with icons added for
     * video and audio, and nothing cached.
     */
    public static Bitmap loadThumbnail(String path, String userName, int size) {
        Bitmap bitmap = null;
        if (MediaFiles.isVideoFile(path)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                bitmap = retriever.getFrameAtTime(1);
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                if (bitmap != null) {
                    bitmap = addPlayIcon(bitmap, true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        } else if (MediaFiles.isImageFile(path)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            final int numPixels = opts.outHeight * opts.outWidth; // guess
            final int bytesUsed  = numPixels * 4; // guess.
            final int bytesMax = 4 * 1000 * 1000;
            opts.inSampleSize  = bytesUsed / bytesMax;
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, opts);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } else {
            String fileName = ShareUrlParser.buildFileName(path, userName);
            String code = CodeUtils.loadCodeContent(MyApplication.getContext(), fileName);
            bitmap = VoiceRecordDialog.createCoverBitmap(code, MyApplication.getContext());
            if (bitmap != null) {
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                bitmap = addPlayIcon(bitmap, false);
            }
        }
        return bitmap;
    }
    
    /**
     * Scales the bitmap so its longest side is at most maxThumbSize while keeping the aspect
     * ratio, then stores it under the hash of the path alone.
     */
    public static void saveThumbnail(String path, Bitmap bitmap, DiskBitmapCache cache){
    	if(Math.max(bitmap.getWidth(), bitmap.getHeight())>maxThumbSize){
    		if(bitmap.getWidth()>bitmap.getHeight()){
    			// Landscape case, e.g. 800 x 400: height = 400 / 800 * 200 = 100, giving 200 x
    			// 100.
    			int hight = (int)(((float)bitmap.getHeight()/(float)bitmap.getWidth())*maxThumbSize);
    			bitmap = Bitmap.createScaledBitmap(bitmap, maxThumbSize, hight, false);
    		}else{
    			// Portrait or square case, e.g. 300 x 600: width = 300 / 600 * 200 = 100, giving
    			// 100 x 200.
    			int width = (int)(((float)bitmap.getWidth()/(float)bitmap.getHeight())*maxThumbSize);
    			bitmap = Bitmap.createScaledBitmap(bitmap,width, maxThumbSize, false);
    		}
    		cache.put(CacheKeys.hashKey(path), bitmap);	
    	}else{
    		cache.put(CacheKeys.hashKey(path), bitmap);
    	}
    	
    	if(Math.max(bitmap.getWidth(), bitmap.getHeight())>maxThumbSize){
    		Log.e("e", "e");
    	}
    }


    /**
     * Returns a mutable copy with the video or audio icon drawn in the centre, or null if the
     * input or the icon is missing or recycled.
     */
    private static Bitmap addPlayIcon(Bitmap bitmap, boolean isVideo) {
        Resources res = MyApplication.getContext().getResources();

        Bitmap playIconBitmap = null;
        if (isVideo) {
            playIconBitmap = BitmapFactory.decodeResource(res, R.drawable.play);
        } else {
            playIconBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_audioplay);
        }

        if (bitmap == null || bitmap.isRecycled() || playIconBitmap == null || playIconBitmap.isRecycled()) return null;

        // Copies to a mutable ARGB_8888 bitmap because Canvas needs a mutable target; the input is
        // left unchanged.
        Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(newBitmap);

        int val = 70;
        // The icon is square with a side of 35% of the bitmap width, e.g. 70 px on a 200 px wide
        // thumbnail.
        int playIconBitmapSize = bitmap.getWidth() * val / 200;
        Bitmap scalePlayIconBitmap = Bitmap.createScaledBitmap(playIconBitmap, playIconBitmapSize, playIconBitmapSize, true);

        // Offsets by half the icon size from the canvas centre so the icon sits centred.
        canvas.drawBitmap(scalePlayIconBitmap, canvas.getWidth()/2 - scalePlayIconBitmap.getWidth()/2, canvas.getHeight()/2 - scalePlayIconBitmap.getHeight()/2, null);
        return newBitmap;
    }

    private void setBitmap(final ImageView imageView, Bitmap bitmap, boolean fadeIn) {

        // Cross-fades from transparent to the bitmap over 300 ms when fadeIn is set; otherwise the
        // bitmap is set directly.
        if (fadeIn) {
            // Create transition drawable.
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(bitmap)
            });
            td.setCrossFadeEnabled(true);
            imageView.setImageDrawable(td);
            td.startTransition(300);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }
}
