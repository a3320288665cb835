/*
 * Loads chat pictures and voice-recording thumbnails for display. Each load first looks for the
 * file in the chatImage cache directory and otherwise fetches it over HTTP. The work runs on a
 * fixed pool of three threads shared by all instances. In image-view mode (first constructor)
 * results go back as messages with codes 1, 2 or 3 to an ImageHandler, which sets the ImageView
 * and the ChatMessage2 callback. In broadcast mode (second constructor) there is no ImageView or
 * handler, and the tasks send the given intent when they finish. A static helper also builds QR
 * bitmaps.
 */
package at.obvenor.Ufrend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.LCustomClass.dialog.VoiceRecordDialog;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.usetting.ScanRecord;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.WriterException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import zxing.qrcode.QrCodeEncoder;

/**
 *
 * 图片获取类
 */

public class ImageDownloader{

    /**
     * Told the final bitmap and marked setDownloaded(false) once the picture is on screen.
     */
    private ChatMessage2 callback;  //当图片经过压缩加载完成后，调用
    private Context context;

    private ImageHandler handler;
    /**
     * Static, so one three-thread pool serves every instance; the first instance's setup creates
     * it.
     */
    private static ExecutorService executor;
    /**
     * Full download URL (compressedPictureUrl plus name), or the bare name for .m4a entries.
     */
    private String source;
    private ImageView imageView;    //图片显示到对应的imageView
    private Map<String, Object> params;
    /**
     * Set by a cache hit in loadImage and by saveBitmap to the path of the file just written.
     */
    private String filePath;

    /**
     * Non-null only through the second constructor; when set, each task sends it after finishing.
     */
    private Intent broadcastIntent;
    //用于正常的频道聊天图片加载
    ImageDownloader(Context context, ImageView imageView, String url, ChatMessage2 itemCallback) {
        this.imageView = imageView;
        this.context = context;
        // .m4a names stay bare because they go to the snapshot path, which uses the name itself as
        // the cache file name and the server query value.
        if(!url.contains(".m4a"))
            source = ApiUrls.compressedPictureUrl + url;
        else
            source = url;
        callback = itemCallback;

        setup();

    }

    //用于频道录音缩略图加载
    ImageDownloader(Context context, Intent broadcastIntent, String url) {
        this.broadcastIntent = broadcastIntent;
        this.context = context;
        // The prefix is always added here, so for an .m4a name the cache lookup and snapshot query
        // in load() use the whole prefixed string.
        source = ApiUrls.compressedPictureUrl + url;

        setup();
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so an image-view instance must
     * be built on a thread that has one, such as the main thread.
     */
    private void setup(){
        if (executor == null) {
            executor = Executors.newFixedThreadPool(3);
        }

        if(imageView != null)
            handler = new ImageHandler();
    }

    /**
     * For ".../get?fileName=a.jpg" this gives "a.jpg"; a path without the marker is returned
     * whole.
     */
    static String getFileName(String path) {
        int index = path.lastIndexOf("fileName=");
        String fileName = index != -1 ? path.substring(index + "fileName=".length()) : path;
        return fileName;
    }

    /**
     * 加载图片
     */
    void loadImage() {
        String fileName;
        // If "fileName=" is missing, lastIndexOf gives -1, so the substring starts at index 8 (-1
        // + 9).
        if(!source.contains(".m4a"))
            fileName = source.substring(source.lastIndexOf("fileName=") + "fileName=".length());
        else
            fileName = source;
        String path = "/storage/emulated/0/Android/data/at.obvenor/cache/chatImage/" + fileName;
        File file = new File(path);
        // A name such as "../x" resolves outside chatImage, so it never counts as cached. It goes
        // to the download path, where downloadBitmap rejects it as well.
        if (!file.exists() || !isInsideDir(new File("/storage/emulated/0/Android/data/at.obvenor/cache/chatImage"), file)) { //本地没有该文件
            if(!source.contains(".m4a")) {
                DownloadTask downloadTask = new DownloadTask(source);
                executor.execute(downloadTask);
            }
            else {
                SnapshotTask snapshotTask = new SnapshotTask(fileName);
                executor.execute(snapshotTask);
            }
        } else {//本地有缓存图片
            try {
                filePath = path;
                // Even a cached file is decoded and scaled on the pool thread, not on the caller's
                // thread.
                LocalImageTask localImageTask = new LocalImageTask(filePath);
                executor.execute(localImageTask);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same lookup as loadImage, but a cache hit decodes nothing; it only sends the broadcast
     * intent, if one was given.
     */
    void load() {
        String fileName;
        if(!source.contains(".m4a"))
            fileName = source.substring(source.lastIndexOf("fileName=") + "fileName=".length());
        else
            fileName = source;
        String path = "/storage/emulated/0/Android/data/at.obvenor/cache/chatImage/" + fileName;
        File file = new File(path);
        if (!file.exists() || !isInsideDir(new File("/storage/emulated/0/Android/data/at.obvenor/cache/chatImage"), file)) { //本地没有该文件
            if(!source.contains(".m4a")) {
                DownloadTask downloadTask = new DownloadTask(source);
                executor.execute(downloadTask);
            }
            else {
                SnapshotTask snapshotTask = new SnapshotTask(fileName);
                executor.execute(snapshotTask);
            }
        } else {//本地有缓存图片
            if(broadcastIntent != null)
                context.sendBroadcast(broadcastIntent);

        }
    }

//图片下载处理
    @SuppressLint("HandlerLeak")
    class ImageHandler extends Handler {
        /**
         * Runs on the Looper thread the handler was built on, so all ImageView changes happen
         * here. msg.obj may be null, and each show method checks for that.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://从本地缓存中加载的图片
                    showBitmap((Bitmap) msg.obj);
                    break;
                case 2://从网络下载的图片
                    showLocalBitmap((Bitmap) msg.obj);
                    break;
                case 3://快照缩略图
                    showSnapshotBitmap((Bitmap) msg.obj);
                    break;
            }
        }
    }

    class DownloadTask implements Runnable {
        private String url;

        private DownloadTask(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            Log.e(getClass().toString(),"图片下载开始");
            // Null on any failure; the null is still posted, so showLocalBitmap can show the
            // fallback background.
            Bitmap bitmap = downloadBitmap(url);
            Log.e(getClass().toString(),"图片下载完成");
            if(imageView != null)
                handler.sendMessage(Message.obtain(handler, 2, bitmap));
            if(broadcastIntent != null) {
                try {
                    // The broadcast goes out 400 ms after the task ends, from the pool thread,
                    // even when the download produced no bitmap.
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                context.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * 下载录音快照
     */
    class SnapshotTask implements Runnable{

        private String fileName;

        SnapshotTask(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void run() {
            // Null if the request fails or the server returns an empty list.
            Bitmap snapshot = fetchSnapshot(fileName);

            if(imageView != null)
                handler.sendMessage(Message.obtain(handler, 3, snapshot));
            if(broadcastIntent != null) {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                context.sendBroadcast(broadcastIntent);
            }
        }
    }

    /***
     * 加载聊天图片
     */
    class LocalImageTask implements Runnable {
        private String filePath;

        private LocalImageTask(String filePath) {
            this.filePath = filePath;
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            try {
                // decodeFile returns null for a missing or unreadable file; a failure while
                // scaling is caught and leaves the bitmap null.
                Bitmap srcBitmap = BitmapFactory.decodeFile(filePath);
                bitmap = BitmapScaler.scaleToAvatarSize(context,srcBitmap);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(getClass().toString(), "加载聊天图片的异步任务：图片不完整，加载失败");

            }
            // Video entries get a play overlay on top of the scaled frame.
            if(MediaFiles.isVideoFile(source))
                bitmap = ImageUtils.addPlayOverlay(bitmap, context);
            if(imageView != null)
                handler.sendMessage(Message.obtain(handler, 1, bitmap));
            if(broadcastIntent != null) {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                context.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Handles code 1 (cache hits); the bitmap was already scaled on the pool thread.
     */
    private void showBitmap(Bitmap bitmap) {
        if(imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
            if (params != null) {
                params.put("isDownload", null);
                params.put("file", bitmap);
            }
            if (callback != null) {
                callback.setFileBitmap(bitmap);
                callback.setDownloaded(false);
            }
        }
    }

    /**
     * 显示频道聊天图片
     *
     * @param bitmap 加载到的压缩图片
     */
    private void showLocalBitmap(Bitmap bitmap) {
        if(broadcastIntent == null) {
            if(bitmap != null) {
                if(imageView != null) {
                    try{
                        // Network results are scaled here on the handler thread, unlike cached
                        // ones.
                        bitmap = BitmapScaler.scaleToAvatarSize(context, bitmap);

                        if(MediaFiles.isVideoFile(source)) {
                            bitmap = ImageUtils.addPlayOverlay(bitmap, context);
                        }

                        imageView.setImageBitmap(bitmap);
                        if (params != null) {
                            params.put("isDownload", null);
                            params.put("file", bitmap);
                        }
                        if (callback != null) {
                            callback.setDownloaded(false);
                            callback.setFileBitmap(bitmap);
                        }
                    }catch (Exception e){
                        // 加载失败，删除缓存图片
                        e.printStackTrace();
                        Log.e(getClass().toString(), "下载的图片不完整，加载失败");
                        // Removes the cached file so that the next loadImage downloads it again
                        // instead of reusing an incomplete picture.
                        String path = "/storage/emulated/0/Android/data/at.obvenor/cache/chatImage/" + getFileName(source);
                        File file = new File(path);
                        if(file.exists() && isInsideDir(new File("/storage/emulated/0/Android/data/at.obvenor/cache/chatImage"), file)){
                            file.delete();
                        }

                    }

                }
            }
            else{
                // A null bitmap means the download failed, so a rounded background is shown
                // instead.
                if(imageView != null) {
                    imageView.setBackground(context.getDrawable(R.drawable.background_corners));
                }
            }
        }
        else {
            if(bitmap != null) {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                context.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * 下载图片
     *
     * @param imageUrl 图片的Http地址
     * @return Bitmap 返回图片对象
     */
    private Bitmap downloadBitmap(String imageUrl) {
        Bitmap bitmap = null;
        try {
            // The connect timeout is 6 s; no read timeout is set.
            HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
            conn.setConnectTimeout(6 * 1000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            InputStream inputStream = conn.getInputStream();
            //获得这个图片的名字
            String filePathName;
            // For "thumb_" URLs the name after the last "thumb_" is kept, and ".JPG" becomes
            // ".m4a", so ".../thumb_rec1.JPG" gives "rec1.m4a". The pattern is a regex, so its dot
            // matches any character.
            if(imageUrl.contains("thumb_"))
                filePathName = imageUrl.substring(imageUrl.lastIndexOf("thumb_") + "thumb_".length())
                        .replaceAll(".JPG", ".m4a");
            else
                filePathName = imageUrl.substring(imageUrl.lastIndexOf("fileName=") + "fileName=".length());
            //返回这个图片
            ensureCacheDir();
            File cacheDir = new File("/storage/emulated/0/Android/data/at.obvenor/cache/chatImage");
            File target = new File("/storage/emulated/0/Android/data/at.obvenor/cache/chatImage/" + filePathName);
            // Stops a name that resolves outside the cache, such as "../x", before anything is
            // written. The thrown exception is caught below and the method returns null.
            if (!isInsideDir(cacheDir, target)) {
                inputStream.close();
                throw new IOException("Invalid file name: " + filePathName);
            }
            // Writes the stream to the cache file, then decodes the bitmap from that file.
            bitmap = cacheStream(inputStream, target);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 判断文件是否位于指定目录内
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 确保目录存在
     */
    private void ensureCacheDir(){
        // mkdirs creates any missing parents too.
        File dir = new File("/storage/emulated/0/Android/data/at.obvenor/cache/chatImage");
        if (!dir.exists())
            dir.mkdirs();
    }

    /**
     * 将图片保存到本地
     */
    private void saveBitmap(Bitmap bitmap, String dir, String filePathName) throws IOException {

        // Uses single-level mkdir, so the parent cache directory is created first.
        File folder = new File(dir);
        if (!folder.exists()) {
            new File("/storage/emulated/0/Android/data/at.obvenor/cache").mkdir();
            folder.mkdir();
        }

        // A null bitmap writes nothing and raises no error.
        if(bitmap != null) {
            File file = new File(dir, filePathName);
            if (!isInsideDir(folder, file)) {
                throw new IOException("Invalid file name: " + filePathName);
            }

            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            // JPEG at quality 80 is stored under the given name, whatever the name's extension.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
            filePath = dir + "/" + filePathName;
        }
    }

    /**
     * 下载缩略图
     */
    private Bitmap fetchSnapshot(String fileName) {
        Bitmap thumb = null;
        // The name is appended to the query unencoded. The request is a POST with a 4 s connect
        // timeout.
        String snapshotUrl = at.obvenor.LCustomClass.ApiUrls.getMainUrl("getSnapshot") + "?fileName=" + fileName;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(snapshotUrl).openConnection();
            conn.setConnectTimeout(4 * 1000);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            InputStream is = conn.getInputStream();

            byte[] byteSnapshot = new byte[1024];
            int len = -1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads the whole body in 1 KB chunks before decoding it as UTF-8.
            while ((len = is.read(byteSnapshot)) != -1) {
                baos.write(byteSnapshot, 0, len);
            }
            String result = baos.toString("UTF-8");
            // The body must be a JSON array of objects. Only the first element's "erCode" is used,
            // to draw the thumbnail.
            List<Map<String, String>> meetings =  new Gson().fromJson(result, new TypeToken<List<Map>>(){}.getType());
            if(meetings.size() != 0){
                //下载二维码
                 thumb = VoiceRecordDialog.createThumbnail(meetings.get(0).get("erCode").toString(),context);

                // The thumbnail is cached under the recording's own name, so a later load finds it
                // there.
                saveBitmap(thumb, "/storage/emulated/0/Android/data/at.obvenor/cache/chatImage", fileName);
                return thumb;
            }


        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return thumb;
    }

    /**
     * 将文件量输入到内存中
     *
     * @param is   文件读取流
     * @param file 写入文件
     * @return 返回图片对象
     */
    private Bitmap cacheStream(InputStream is, File file) {
        if (!file.exists()) {
            //表示从内存中读取不到，在本地创建一个文件再存储本地中
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            //创建一个文件输出器
            OutputStream output = null;
            try {
                output = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            //定义一个存储长度
            byte[] temp = new byte[1024];
            int length = 0;
            //开始读入位流，向本地缓存中写入文件
            try {
                while ((length = is.read(temp, 0, temp.length)) != -1) {
                    if (output != null) {
                        output.write(temp, 0, length);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            //关闭
            try {
                if(output != null)
                    output.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //以指定文件的名称创建一个图片对象
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // Deleting an undecodable file keeps it from being taken as a cache hit later.
        if (bitmap == null) {
            //表示传递过来的文件不是一个类型的文件
            file.delete();
        }
        return bitmap;
    }

    /**
     * Handles code 3. It scales on the handler thread and sends any broadcast at once, whether or
     * not a bitmap arrived.
     */
    private void showSnapshotBitmap(Bitmap bitmap) {
        if(bitmap != null && imageView != null) {
            bitmap = BitmapScaler.scaleToAvatarSize(context, bitmap);
            imageView.setImageBitmap(bitmap);
            if (params != null) {
                params.put("isDownload", null);
                params.put("file", bitmap);
            }

            if(callback != null) {
                callback.setFileBitmap(bitmap);
                callback.setDownloaded(false);
            }
        }


        if(broadcastIntent != null) {

            context.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * For a special code, the resource image is drawn onto a white ARGB_8888 bitmap of the same
     * size, so its transparent areas come out white. Other codes encode the text as a QR image. A
     * WriterException returns null.
     */
    public static Bitmap buildQrBitmap(String text, String specialCode){
        Bitmap qrbitmap = null;
        try {
            if (ScanRecord.isSpecialCode(specialCode)) {
                Bitmap from = BitmapFactory.decodeResource(MyApplication.getContext().getResources(), R.drawable.mag_0041);
                qrbitmap = Bitmap.createBitmap(from.getWidth(), from.getHeight(), Bitmap.Config.ARGB_8888);
                qrbitmap.eraseColor(Color.WHITE);
                Canvas cv = new Canvas(qrbitmap);
                cv.drawBitmap(from, 0, 0, null);
            } else {
                qrbitmap = QrCodeEncoder.encodeQrBitmap(text);
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return qrbitmap;
    }
}
