/*
 * Downloads a list of named media files on one background thread and reports their local paths to
 * a listener on the thread that created the singleton. For each name, the owner prefix is compared
 * with the stored user name to choose between the user's own camera or recordings directory and a
 * per-type cache directory. Files already present are reused; others are streamed from the
 * viewSinglePicture endpoint, and their stored metadata is copied into the picture database. A
 * success message listing every path is posted only after the whole list is done; a failure stops
 * the batch and posts messageFailure instead.
 */
package at.obvenor.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.Limagegroup.HttpHelper;
import at.obvenor.MyApplication;
import at.obvenor.Ufrend.FileCodeDbHelper;
import at.obvenor.cleanup.PictureDbHelper;
import at.obvenor.json.JsonParser;
import at.obvenor.model.FileInfoRecord;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SinglePictureLoader {
    private final int messageSuccess = 1;
    private final int messageFailure = 2;
    private String userName = "";
    private Handler handler;
    private ExecutorService executor;
    private static SinglePictureLoader instance;
    private OnFinishListener listener;
    /**
     * Handler() binds to the Looper of the calling thread, so the first getInstance call must run
     * on a Looper thread, such as the main thread, for listener callbacks to arrive. The pool has
     * one thread, so batches run one after another in submission order.
     */
    SinglePictureLoader(){
        if (handler == null){
            handler = new ResultHandler();
            executor = Executors.newFixedThreadPool(1);
        }

        SharedPreferences userInfoSp = MyApplication.getContext().getSharedPreferences("at.obvenor", Context.MODE_PRIVATE);
        // Read once here, so a later change to the stored name is not seen by this singleton.
        userName = userInfoSp.getString("userName", "");
    }


    public static SinglePictureLoader getInstance(){
        if (instance == null){
            instance = new SinglePictureLoader();
        }

        return instance;
    }



    /**
     * 下载显示的图片
     */
    public void loadPictures(List<String> paths){
        // The endpoint url is resolved on the caller's thread, and the download runs on the
        // executor.
        final String url = ApiUrls.getMainUrl("viewSinglePicture");
        executor.execute(() -> {
            downloadPictures(paths, url);
        });
    }

    private void downloadPictures(List picList, String url) {
        String query;
        List<String> resultList = new ArrayList<>();
        for (int i = 0;i < picList.size(); i++){
            String name = (String) picList.get(i);
            query = "?fileName=" + name;

            // The owner prefix parsed from the name decides whether the file is treated as the
            // user's own.
            String uid = ShareUrlParser.parseTypePrefix(name);


            File cacheFile = null,file = null;
            if (MediaFiles.isVideoFile(name)){
                if (uid.equals(userName)){      // 如果是自己的视频
                    cacheFile = new File(MediaFiles.cameraDir);
                    // Own files are renamed to "AT" plus the text after the first underscore, e.g.
                    // "alice_123.mp4" becomes "AT123.mp4"; a name without an underscore keeps its
                    // whole name after "AT", because indexOf returns -1.
                    String simpleName = name.substring(name.indexOf("_") + 1);
                    file = new File(cacheFile,"AT" + simpleName);
                }else {                         // 自己的朋友的视频
                    cacheFile = AppPrefs.getCacheFile(MyApplication.getContext(), "videoMP4");
                    file = new File(cacheFile, name);
                }
            }else if (MediaFiles.isAudioFile(name)){
                if (uid.equals(userName)){      // 如果是自己的音频
                    cacheFile = new File(MediaFiles.recordingsDir);
                    String simpleName = name.substring(name.indexOf("_") + 1);
                    file = new File(cacheFile,"AT" + simpleName);
                }else {                         // 自己的朋友的音频
                    // Friends' audio shares the videoMP4 cache directory with friends' video.
                    cacheFile = AppPrefs.getCacheFile(MyApplication.getContext(), "videoMP4");
                    file = new File(cacheFile, name);
                }
            }else {
                if (uid.equals(userName)){      // 如果是自己的图片
                    cacheFile = new File(MediaFiles.cameraDir);
                    String simpleName = name.substring(name.indexOf("_") + 1);
                    file = new File(cacheFile,"AT" + simpleName);
                }else {                         // 自己的朋友的照片
                    cacheFile = AppPrefs.getCacheFile(MyApplication.getContext(), "cloudAlbumImageShowBig");
                    file = new File(cacheFile, name);
                }
            }

            // The canonical-path check rejects names that would resolve outside the chosen
            // directory, such as one containing "../". It ends the whole batch, so paths collected
            // so far are not delivered.
            if (!isWithin(cacheFile, file)) {
                handler.sendEmptyMessage(messageFailure);
                return;
            }

            if (! cacheFile.exists()) {
                cacheFile.mkdirs();
            }

            // An existing file counts as done, with no download and no database write.
            if (file.exists()){
                resultList.add(file.getPath());
                continue;
            }

            InputStream inStream = HttpHelper.openStream(url, query);

            // try-with-resources closes both streams even on error, and the loop copies 1024-byte
            // chunks until read returns -1.
            try (InputStream input = inStream;
                 FileOutputStream outStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024]; //定义缓冲区
                int len = 0;

                while( (len=inStream.read(buffer, 0, 1024)) != -1){
                    outStream.write(buffer, 0, len); //写入文件
                }
                outStream.flush();
                outStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                // A partial file is deleted, so the exists check below reports the failure instead
                // of keeping a truncated file.
                if (file.exists())
                    file.delete();
            }

            // The media scan runs before the exists check, so it also runs after a failed
            // download.
            ImageUtils.scanMediaFile(MyApplication.getContext(),file.getPath());
            if (file.exists()){
                resultList.add(file.getPath());
                // Metadata is copied only for files downloaded in this call.
                saveCodePicture(MyApplication.getContext(),name,userName);
            }else {
                // A failed download stops the loop here, and names after it are not attempted.
                handler.sendEmptyMessage(messageFailure);
                return;
            }
        }

        // An empty input list reaches this line at once and reports an empty list.
        Message msg = Message.obtain(handler,messageSuccess,resultList);
        handler.sendMessage(msg);
    }


    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Appending the separator keeps a sibling such as /data/cache2 from matching the base
            // /data/cache; the base directory itself also fails the test.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the base.
            return false;
        }
    }

    public static void saveCodePicture(Context context,String fileName, String userName) {
        // Only the first matching row is used; with no row, nothing is written.
        List<Map> listMap = new FileCodeDbHelper(context, "atimespace_codepic", null).findByFileName(fileName);
        if (listMap.size() != 0) {
            String suffix = ShareUrlParser.parseSuffix(fileName);
            // 解析json文件码信息
            String subtitle = listMap.get(0).get("subtitle").toString();
            String stringCodeContent = listMap.get(0).get("code_content").toString();
            String codeContent = ShareUrlParser.parseOther(stringCodeContent);
            String fileType = listMap.get(0).get("file_type").toString();
            String filePublic = listMap.get(0).get("file_public").toString();
            Map<String,Object> mapInfo = JsonParser.parseMap(listMap.get(0).get("file_security").toString(), new Gson());
            FileInfoRecord fileInfoRecord;
            // The location fields are copied only when all three are present; otherwise all three
            // are stored as empty strings.
            if (mapInfo.get("latitude") != null && mapInfo.get("longitude") != null && mapInfo.get("location") != null) {
                String latitude = mapInfo.get("latitude").toString();
                String longitude = mapInfo.get("longitude").toString();
                String location = mapInfo.get("location").toString();
                fileInfoRecord = new FileInfoRecord(fileName, userName, suffix, longitude, latitude, location);
            } else {
                String latitude = "";
                String longitude = "";
                String location = "";
                fileInfoRecord = new FileInfoRecord(fileName, userName, suffix, longitude, latitude, location);
            }
            fileInfoRecord.setSubtitle(subtitle);
            fileInfoRecord.setCodeContent(codeContent);
            fileInfoRecord.setSuffix(suffix);
            fileInfoRecord.setFileType(fileType);
            fileInfoRecord.setFilePublic(filePublic);
            PictureDbHelper codeDatabaseHelper = new PictureDbHelper(context);
            codeDatabaseHelper.addPicture(fileInfoRecord);
        }
    }


    /**
     * Replaces any earlier listener, so only the last one set is notified; returns the singleton
     * for chaining.
     */
    public SinglePictureLoader setListener(OnFinishListener listener) {
        this.listener = listener;
        return instance;
    }

    public interface OnFinishListener{
        void finish(List<String> pathList);
    }

    @SuppressLint("HandlerLeak")
    class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only success messages reach the listener; messageFailure arrives here but produces
            // no callback.
            if (msg.what == messageSuccess){
                if (listener != null){
                    listener.finish((List<String>) msg.obj);
                }
            }
        }
    }
}
