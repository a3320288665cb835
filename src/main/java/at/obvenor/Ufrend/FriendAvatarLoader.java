/*
 * Loads a friend's avatar off the main thread and hands it back to the thread that built the
 * loader. load and loadBigHead queue a task on a shared three-thread pool, and the task decodes
 * the cached file under the app's friendHead cache folder. It calls fetchHead when the file is
 * missing, undecodable or forceRefresh is set, and fetchHead downloads from the small or big
 * avatar URL, falls back to the bundled default avatar and writes the cache files. The result
 * travels as a Message to LoadHandler, which puts it into the ImageView or the zoomable view and
 * notifies the optional DownloadListener.
 */
package at.obvenor.Ufrend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import at.obvenor.R;
import at.obvenor.http.TokenHelper;
import at.obvenor.display.DensityUtil;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.davemorrissey.labs.subscaleview.ImageSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * 加载好友头像：先读本地缓存，没有缓存或需要刷新时从服务器获取并缓存
 */

public class FriendAvatarLoader {

    private String userName;
    private Context context;
    private ImageView imageView;
    /**
     * When true, a cached file that decodes is still replaced by a fresh download.
     */
    private boolean forceRefresh = false;
    private SubsamplingScaleImageView scaleImageView;
    /**
     * Picks the big avatar URL in fetchHead, skips the 70dp scaling in showHead and adds the
     * bigHead cache copy.
     */
    private boolean bigHead = false;
    private ProgressBar progressBar;
    /**
     * Static, so every loader shares one pool of three threads, created by the first init.
     */
    private static ExecutorService executor;
    private LoadHandler handler;
    private DownloadListener listener;

    public FriendAvatarLoader(Context context, ImageView imageView, String userName) {
        WeakReference<ImageView> weakReference = new WeakReference<>(imageView);
        // Keeps the application context rather than the one passed in; the other constructors keep
        // the caller's context.
        this.context = context.getApplicationContext();
        this.imageView = weakReference.get();
        this.userName = userName;
        init();
    }

    public FriendAvatarLoader(Context context, ImageView imageView, String userName, boolean forceRefresh) {
        this.context = context;
        this.imageView = imageView;
        this.userName = userName;
        this.forceRefresh = forceRefresh;
        init();
    }

    /**
     * The only constructor that sets scaleImageView, which showBigHead dereferences whenever its
     * bitmap is non-null, so loadBigHead needs a loader built here.
     */
    public FriendAvatarLoader(Context context, SubsamplingScaleImageView scaleImageView,
                              ProgressBar progressBar, String userName, boolean forceRefresh, boolean bigHead) {
        this.context = context;
        this.scaleImageView = scaleImageView;
        this.userName = userName;
        this.forceRefresh = forceRefresh;
        this.bigHead = bigHead;
        this.progressBar = progressBar;
        init();
    }

    private void init() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(3);
        }
        if (imageView != null) {
            // Tags the view with the user name; showHead compares the tag later so a view reused
            // for another friend does not receive this friend's avatar.
            imageView.setTag(userName);
        }
        // The no-argument Handler binds to the Looper of the constructing thread, so the loader
        // must be built on a thread with a Looper, normally the main thread, where handleMessage
        // then runs.
        handler = new LoadHandler();
    }

    public void load() {
        HeadTask headTask = new HeadTask(userName);
        executor.execute(headTask);
    }

    void loadBigHead() {
        BigHeadTask bigHeadTask = new BigHeadTask(userName);
        executor.execute(bigHeadTask);
    }

    class HeadTask implements Runnable {
        private String userName = "";

        HeadTask(String userName) {
            this.userName = userName;
        }

        @Override
        public void run() {
            // The file path uses the loader's userName while fetchHead gets the task's copy; load
            // passes the same value to both.
            String headPath = "/storage/emulated/0/Android/data/at.obvenor/cache/friendHead/head_"
                    + FriendAvatarLoader.this.userName;
            Bitmap bitmap;
            if (new File(headPath).exists()) {
                try {
                    bitmap = BitmapFactory.decodeFile(headPath);
                    // A file that exists but decodes to null, or a forced refresh, still goes to
                    // the network.
                    if (bitmap == null || forceRefresh) {
                        bitmap = fetchHead(userName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(this.getClass().toString(), "好友头像加载异常：" + e.toString());
                    bitmap = fetchHead(userName);
                }
            } else {
                bitmap = fetchHead(userName);
            }
            // The bitmap may be null when both cache and download fail; showHead then shows the
            // default avatar.
            handler.sendMessage(Message.obtain(handler, 1, bitmap));
        }
    }

    class BigHeadTask implements Runnable {
        private String userName = "";

        BigHeadTask(String userName) {
            this.userName = userName;
        }

        @Override
        public void run() {
            String headPath = "/storage/emulated/0/Android/data/at.obvenor/cache/friendHead/bigHead/head_"
                    + FriendAvatarLoader.this.userName;
            Bitmap bitmap;
            if (new File(headPath).exists()) {
                try {
                    bitmap = BitmapFactory.decodeFile(headPath);
                    // Code 3 shows the cached big avatar at once, before any refresh download
                    // runs; the code 2 message sent afterwards replaces it with the final bitmap.
                    if (scaleImageView != null) {
                        handler.sendMessage(Message.obtain(handler, 3, bitmap));
                    }
                    if (bitmap == null || forceRefresh) {
                        bitmap = fetchHead(userName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(this.getClass().toString(), "好友头像加载异常：" + e.toString());
                    bitmap = fetchHead(userName);
                }
            } else {
                bitmap = fetchHead(userName);
            }
            handler.sendMessage(Message.obtain(handler, 2, bitmap));
        }
    }

    @SuppressLint("HandlerLeak")
    class LoadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes: 1 is a small avatar for the ImageView, 2 the final big avatar, 3 the cached
            // big avatar shown as a preview.
            switch (msg.what) {
                case 1:
                    showHead((Bitmap) msg.obj);
                    break;
                case 2:
                    showBigHead((Bitmap) msg.obj);
                    break;
                case 3:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    if (bitmap != null && scaleImageView != null) {
                        // Float division, so the result is not truncated. For example, 1920 / 500
                        // gives a max scale of 3.84.
                        scaleImageView.setMaxScale((float) UiTool.screenHeight(context) / bitmap.getHeight());
                        scaleImageView.setImage(ImageSource.bitmap(bitmap));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private Bitmap fetchHead(String userName) {
        Bitmap bitmap = null;
        HttpsURLConnection conn = null;
        try {
            // bigHead decides the endpoint; Uri.encode percent-escapes the name, so a user name
            // with spaces or '&' stays one query value.
            String url = (bigHead ? ApiUrls.bigHeadPortraitUrl : ApiUrls.smallHeadPortraitUrl)
                    + "?" + "userName=" + Uri.encode(userName);
            URL serverUrl = new URL(url);
            conn = (HttpsURLConnection) serverUrl.openConnection();
            // The connect and read timeouts are both set.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(false);
            //设置请求头参数：每次访问存在服务器的需要验证的数据
            conn.setRequestProperty("Authorization", TokenHelper.loadToken());

            // getInputStream throws an IOException for an error status, which the catch below
            // turns into a null result.
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();

            if (bitmap == null) {
                // A response that is not an image still yields the bundled default avatar, and
                // that default is cached too, so later cache reads find it.
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pic_avatar_square);
            }
            String path = "/storage/emulated/0/Android/data/at.obvenor/cache/friendHead";
            String name = "head_" + userName;
            // Every download writes the small copy; the bigHead copy comes second, so the
            // friendHead parent folder already exists when saveBigHead calls mkdir.
            saveHead(bitmap, path, name);
            if (bigHead) {
                path = "/storage/emulated/0/Android/data/at.obvenor/cache/friendHead/bigHead";
                name = "head_" + userName;
                saveBigHead(bitmap, path, name);
            }
        } catch (Exception e) {
            // A failure before decoding returns null; a failure while saving still returns the
            // decoded bitmap, since bitmap is assigned first.
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }

    private void saveHead(Bitmap bitmap, String path, String name) throws IOException {
        File fileFolder = new File(path);
        if (!fileFolder.exists() && fileFolder.mkdirs()) {
            fileFolder.mkdirs();
        }

        File headFile = new File(path, name);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(headFile));
        // The cached small file holds a copy scaled by BitmapScaler, while the bitmap returned to
        // the caller keeps its downloaded size.
        Bitmap smaller = BitmapScaler.scaleDownToDpSize(context, bitmap);
        // PNG is lossless, so the quality value 100 has no effect here.
        smaller.compress(Bitmap.CompressFormat.PNG, 100, bos);
        bos.flush();
        bos.close();
    }

    private void saveBigHead(Bitmap bitmap, String path, String name) throws IOException {
        File fileFolder = new File(path);
        if (!fileFolder.exists()) {
            // mkdir creates only the last folder, so this relies on the friendHead parent made by
            // saveHead.
            if (new File(path).mkdir()) {
                fileFolder.mkdir();
            }
        }
        File headFile = new File(path, name);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(headFile));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        bos.flush();
        bos.close();
    }

    private void showHead(Bitmap bitmap) {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (imageView == null) {
            return;
        }
        boolean success = false;
        // A null result shows the default avatar if the tag still matches, and success stays false.
        if (bitmap == null) {
            if (imageView.getTag() == null || imageView.getTag().equals(userName)) {
                imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.pic_avatar_square));
            }
        } else if (imageView.getTag() != null) {
            if (imageView.getTag().equals(userName)) {
                if (!bigHead) {
                    // Stretches to a square of 70dp in pixels regardless of the source aspect
                    // ratio; the false flag turns off filtering.
                    bitmap = Bitmap.createScaledBitmap(bitmap, DensityUtil.dp2px(context, 70),
                            DensityUtil.dp2px(context, 70), false);
                }
                imageView.setImageBitmap(bitmap);
                success = true;
            }
        } else {
            if (!bigHead) {
                bitmap = Bitmap.createScaledBitmap(bitmap, DensityUtil.dp2px(context, 70),
                        DensityUtil.dp2px(context, 70), false);
            }
            imageView.setImageBitmap(bitmap);
            success = true;
        }
        if (listener != null) {
            // The flag is true whenever a bitmap arrived, even when a tag naming another friend
            // kept it off the view.
            listener.downloadEnd(success || bitmap != null);
        }
    }

    private void showBigHead(Bitmap bitmap) {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (bitmap != null) {
            // Lets the user zoom until the image is as tall as the screen; a 2400-pixel screen and
            // a 600-pixel bitmap give a maximum scale of 4.0.
            scaleImageView.setMaxScale((float) UiTool.screenHeight(context) / bitmap.getHeight());
            scaleImageView.setImage(ImageSource.bitmap(bitmap));
        }
    }

    /**
     * Called only from showHead, on the handler thread; showBigHead does not call it.
     */
    public interface DownloadListener {
        void downloadEnd(boolean success);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }
}
