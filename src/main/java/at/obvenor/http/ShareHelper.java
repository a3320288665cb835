/*
 * Shares a group as a link card to WeChat, QQ or Weibo, reading the id (groupId, or id when that
 * gives 0), name, content and first picture from groupData.get(0), so an empty list throws. When
 * the thumbnail isn't cached, a public method loads it on the shared pool and then posts message 0
 * to a Handler made on the calling thread, whose callback sends the share, so callers need a
 * Looper thread. Each link carries the AesUtil-encrypted id and a type: 1 or 2 for WeChat chat or
 * timeline, 3 or 4 for QQ, 5 for Weibo.
 */
package at.obvenor.http;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import at.obvenor.LCustomClass.ApiUrls;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.HttpPoster;
import at.obvenor.LCustomClass.OrderedStringMap;
import at.obvenor.LCustomClass.dialog.VoiceRecordDialog;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.Limagegroup.HttpHelper;
import at.obvenor.Lvideo.CodeUtils;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.AesUtil;
import at.obvenor.Ufrend.MessageCodec;
import at.obvenor.graphics.BitmapUtil;
import at.obvenor.json.MapUtil;
import at.obvenor.util.CacheKeys;
import at.obvenor.util.ImageLoader2;
import at.obvenor.util.ImageUtils;
import at.obvenor.util.StreamWriter;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 分享到微信、微博、QQ帮助类
 */

public class ShareHelper {

    /**
     * Shared by all three share methods; beyond three background loads at once, the rest wait in
     * the pool's queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(3);

    //视频或照片存放目录
    private static String cacheDir  = Environment.getExternalStorageDirectory().getAbsolutePath() + "/share_cache/";

    /**
     * 分享到微信好友或朋友圈
     */
    public static boolean shareToWeChat(List<Map<String, Object>> groupData, boolean isSharedToTimeline) {
        int id = MapUtil.getInt(groupData.get(0), "groupId",0);
        if (id == 0){
            id = MapUtil.getInt(groupData.get(0), "id",0);
        }
        final String groupName = MapUtil.getString(groupData.get(0), "groupName", "");
        String groupContent = MapUtil.getString(groupData.get(0), "groupContent", "");
        if (groupContent.contains("%")){
            groupContent = MessageCodec.urlDecode(groupContent);
        }
        final String desc = groupContent;
        final String firstPic = MapUtil.getString(groupData.get(0), "firstPic", "");
        // A one-element array lets the background runnable store the loaded bitmap where the
        // handler callback later reads it, since anonymous classes can only capture effectively
        // final locals.
        final Bitmap bmp[] = {ImageLoader2.getInstance(MyApplication.getContext()).getCachedBitmap(firstPic, 100, 100)};
        final int groupId = id;
        // Bound to the calling thread's Looper, so sendWeChatWebpage runs on the caller's thread
        // after the background load posts message 0.
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        sendWeChatWebpage(groupId, groupName, desc, bmp[0], isSharedToTimeline);
                        break;
                }
                return false;
            }
        });
        // Loads in the background only when no bitmap is cached and a picture name is given;
        // otherwise it sends at once, with no thumbnail when bmp is null.
        if (bmp[0] == null && !firstPic.equals("")) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    bmp[0] = loadThumbnail(firstPic, 100, 100);
                    handler.sendEmptyMessage(0);
                }
            });
        }else {
            sendWeChatWebpage(groupId, groupName, desc, bmp[0], isSharedToTimeline);
        }
        // Returns true even when the send is left to the handler, so it doesn't report whether
        // WeChat accepted the request.
        return true;
    }

    /**
     * 发送微信链接消息
     */
    private static boolean sendWeChatWebpage(int groupId, String title, String content, Bitmap bmp, boolean isSharedToTimeline) {
        //构造一个WXWebpageObject对象，填写url
        WXWebpageObject webpageObject = new WXWebpageObject();
        // Type 2 marks a timeline share and 1 a chat share.
        webpageObject.webpageUrl = "https://share.example/details.html?groupId="+ AesUtil.encrypt(""+groupId,"REPLACE_WITH_KEY")+"&type="+(isSharedToTimeline?"2":"1");

        //构造一个WXMediaMessage对象，填写标题、描述
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = title;
        // Descriptions longer than 1024 characters are cut to their first 1024.
        msg.description = content.length()>1024?content.substring(0,1024):content;
        if (bmp != null) {
            msg.thumbData = BitmapUtil.toThumbData(bmp, true);
        }

        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is "webpage" followed by the current millisecond time, so two shares in
        // the same millisecond get the same id.
        req.transaction = makeUniqueId("webpage");
        req.message = msg;
        req.scene = isSharedToTimeline?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;

        //调用api接口，发送数据到微信
        return MyApplication.api.sendReq(req);
    }

    /**
     * 分享到QQ
     */
    public static void shareToQq(final Activity activity, List<Map<String, Object>> groupData, com.tencent.tauth.IUiListener mIUiListener, boolean isSharedToTimeline){
        int id = MapUtil.getInt(groupData.get(0), "groupId",0);
        if (id == 0){
            id = MapUtil.getInt(groupData.get(0), "id",0);
        }
        final String groupName = MapUtil.getString(groupData.get(0), "groupName", "");
        String groupContent = MapUtil.getString(groupData.get(0), "groupContent", "");
        if (groupContent.contains("%")){
            groupContent = MessageCodec.urlDecode(groupContent);
        }
        final String desc = groupContent;
        final String firstPic = MapUtil.getString(groupData.get(0), "firstPic", "");
        // A thumbnail file already at ImageLoader2's path is shared at once; otherwise one is
        // loaded and written under cacheDir.
        String destFile = ImageLoader2.getInstance(activity).thumbnailPath(firstPic);
        final File file = new File(destFile);
        final int groupId = id;
        // Checked once up front: the picture is written to and shared from cacheDir+firstPic only
        // when that path resolves inside cacheDir. For example "a.jpg" passes but "../a.jpg" does
        // not.
        final boolean inCacheDir = isInsideDir(new File(cacheDir), new File(cacheDir + firstPic));
        if (file.exists()) {
            sendQqMessage(activity, groupId, groupName, desc, destFile, mIUiListener, isSharedToTimeline);
            return;
        }else {
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what){
                        case 0:
                            // Outside cacheDir an empty path is passed instead of the cached file.
                            sendQqMessage(activity, groupId, groupName, desc, inCacheDir ? cacheDir+firstPic : "", mIUiListener, isSharedToTimeline);
                            break;
                    }
                    return false;
                }
            });
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Message 0 is sent whether or not the load or write worked, so the share
                    // always goes ahead; sendQqMessage attaches the image only if the file now
                    // exists.
                    Bitmap bitmap = loadThumbnail(firstPic, 100, 100);
                    File path = new File(cacheDir);
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    File f = new File(cacheDir + firstPic);
                    FileOutputStream fos = null;
                    if (inCacheDir && bitmap != null) {
                        try {
                            fos = new FileOutputStream(f);
                            // Written as JPEG at quality 100; an open failure is printed, and the
                            // stream is closed in finally either way.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            StreamWriter.closeQuietly(fos);
                        }
                    }
                    handler.sendEmptyMessage(0);
                }
            });
        }
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator keeps a sibling such as share_cache2/x from matching the
            // prefix. Canonical paths resolve .. segments and symbolic links, and an IOException
            // counts as outside.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private static void sendQqMessage(Activity activity, int groupId, String groupName, String groupContent, String destFile, com.tencent.tauth.IUiListener mIUiListener, boolean isSharedToTimeline) {
        Bundle bundle = new Bundle();
        // Type 4 when isSharedToTimeline is set, 3 otherwise.
        bundle.putString("targetUrl","https://share.example/details.html?groupId="+AesUtil.encrypt(""+groupId,"REPLACE_WITH_KEY")+"&type="+(isSharedToTimeline?"4":"3"));
        bundle.putString("title", groupName);
        // The local image key is set only when the file exists, so a failed load shares text only.
        if (new File(destFile).exists()) {
            bundle.putString("imageLocalUrl",destFile);
        }
        bundle.putString("summary",groupContent);
        bundle.putString("appName", activity.getString(R.string.app_name));
        bundle.putInt("req_type", 1);
        bundle.putInt("cflag", isSharedToTimeline?1:2);
        MyApplication.mTencent.shareToQQ(activity,bundle,mIUiListener);
    }

    /**
     * 分享到微博
     */
    public static void shareToWeibo(final WbShareHandler mShareHandler, List<Map<String, Object>> groupData) {
        int id = MapUtil.getInt(groupData.get(0), "groupId",0);
        if (id == 0){
            id = MapUtil.getInt(groupData.get(0), "id",0);
        }
        final String groupName = MapUtil.getString(groupData.get(0), "groupName", "");
        String groupContent = MapUtil.getString(groupData.get(0), "groupContent", "");
        if (groupContent.contains("%")){
            groupContent = MessageCodec.urlDecode(groupContent);
        }
        final String desc = groupContent;
        final String firstPic = MapUtil.getString(groupData.get(0), "firstPic", "");
        // Weibo uses its own cache file: the cloudAlbumImageShow cache directory plus "cache_" and
        // the CacheKeys key of firstPic.
        File file = new File(AppPrefs.getCacheFile(MyApplication.getContext(),"cloudAlbumImageShow").getPath(),"/cache_"+ CacheKeys.toCacheKey(firstPic));
        final Bitmap bmp[] = {ImageLoader2.getInstance(MyApplication.getContext()).getCachedBitmap(firstPic, 100, 100)};
        final int groupId = id;
        final File file1 = file;
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what){
                    case 0:
                        sendWeiboMessage(mShareHandler, groupId, groupName, desc, bmp[0], file1.getPath());
                        break;
                }
                return false;
            }
        });
        // Goes to the background when the bitmap isn't cached, even with no picture name, or when
        // the cache file is missing for a named picture. The task then both reloads the thumbnail
        // and downloads the file.
        if (bmp[0] == null || (!file.exists() && !firstPic.equals(""))) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    bmp[0] = loadThumbnail(firstPic, 100, 100);
                    downloadMedia(firstPic, file1.getPath());
                    handler.sendEmptyMessage(0);
                }
            });
        }else {
            // Reached only when the bitmap is cached and either the file exists or no picture is
            // named.
            sendWeiboMessage(mShareHandler, groupId, groupName, desc, bmp[0], file1.getPath());
        }
    }

    /**
     * 发送微博消息
     */
    private static void sendWeiboMessage(final WbShareHandler mShareHandler, int groupId, String title, String desc, Bitmap bmp, String filePath) {
        // Type 5 marks a Weibo share.
        String url = "https://share.example/details.html?groupId="+AesUtil.encrypt(""+groupId,"REPLACE_WITH_KEY")+"&type="+5;

        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();//初始化微博的分享消息

        ImageObject imageObject = new ImageObject();
        // The image path is set whether or not downloadMedia managed to write the file, and
        // setThumbImage gets bmp even when it is null.
        imageObject.imagePath = filePath;

        WebpageObject webpageObject = new WebpageObject();
        webpageObject.setThumbImage(bmp);
        webpageObject.actionUrl = url;
        webpageObject.description = desc;
        webpageObject.title = title;
        weiboMessage.mediaObject = webpageObject;
        weiboMessage.imageObject = imageObject;
        mShareHandler.shareMessage(weiboMessage, false);

    }

    /**
     * Create a unique transaction
     */
    private static String makeUniqueId(String type) {
        // Without a type, the id is the millisecond time alone.
        if (type == null) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return type + System.currentTimeMillis();
        }
    }

    private static void downloadMedia(String fileName, String targetFP) {
        // Names ending in .m4a (case-sensitive) get a rendered image instead of a download. The
        // code content comes from CodeUtils first, and only when that is empty from the
        // getSnapshot request, where a "networkError" reply leaves it empty.
        // VoiceRecordDialog.createThumbnail draws it, and the result is saved as JPEG at targetFP.
        if (fileName.endsWith(".m4a")) {
            String qrCodeContent = CodeUtils.loadCodeContent(MyApplication.getContext(), fileName);
            if (qrCodeContent.equals("")){
                String url = ApiUrls.getMainUrl("getSnapshot");
                OrderedStringMap params = new OrderedStringMap();
                params.putEntry("fileName", fileName);
                String content = new HttpPoster().post(url, params);
                if (!content.equals("networkError")) {
                    qrCodeContent = CodeUtils.extractErCode(content);
                }else {
                    qrCodeContent = "";
                }
            }
            Bitmap bmp = VoiceRecordDialog.createThumbnail(qrCodeContent, MyApplication.getContext());
            ImageUtils.saveJpeg(bmp, targetFP);
        }else {
            // Any other name is fetched from getCompressedPicture with fileName as the query; a
            // null stream leaves targetFP unwritten.
            InputStream stream = HttpHelper.openStream(ApiUrls.getMainUrl("getCompressedPicture"), "?fileName=" + fileName);
            if (stream != null) {
                StreamWriter.writeStreamToFile(stream, targetFP);
            }
        }
    }
    private static Bitmap loadThumbnail(String firstPic, int width, int height) {
        String urlpath = ApiUrls.getMainUrl("viewPicture");
        Bitmap bitmap = null;
        // Videos use a cover named by swapping the last four characters for .JPG, so "clip.mp4"
        // fetches "/thumb_clip.JPG", and they get a play icon. Images fetch "/thumb_" plus their
        // name, and any other name gives null.
        if (MediaFiles.isVideoFile(firstPic)) {
            String cover = "";
            try {
                cover = firstPic.substring(0, firstPic.length() - 4);
                cover = cover + ".JPG";
            }catch (Exception e){
                e.printStackTrace();
            }

            Bitmap video = HttpHelper.fetchBitmap(urlpath, "/thumb_"+cover);
            // OPTIONS_RECYCLE_INPUT recycles the fetched bitmap, leaving only the scaled
            // width-by-height copy.
            bitmap = ThumbnailUtils.extractThumbnail(video, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            bitmap = overlayPlayIcon(bitmap, true);
        }else if (MediaFiles.isImageFile(firstPic)) {
            Bitmap image = HttpHelper.fetchBitmap(urlpath, "/thumb_"+firstPic);
            bitmap = ThumbnailUtils.extractThumbnail(image, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return bitmap;
    }

    private static Bitmap overlayPlayIcon(Bitmap thumbnailBitmap, boolean isVideo) {
        Resources resources = MyApplication.getContext().getResources();
        Bitmap bitmap;
        if (isVideo) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.play);
        } else {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_audioplay);
        }
        // A null or recycled thumbnail or icon gives null.
        if (thumbnailBitmap == null || thumbnailBitmap.isRecycled() || bitmap == null || bitmap.isRecycled())
            return null;
        // A mutable ARGB_8888 copy is needed because Canvas only draws into a mutable bitmap; the
        // source is left as it is.
        Bitmap compoundBitmap = thumbnailBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(compoundBitmap);
        bitmap = Bitmap.createScaledBitmap(bitmap,35,35,false);
        // Centres the 35-by-35 icon: on a 100-by-100 thumbnail both offsets are 50 - 17 = 33,
        // using integer division.
        canvas.drawBitmap(bitmap, (canvas.getWidth() / 2) - (bitmap.getWidth() / 2), (canvas.getHeight() / 2) - (bitmap.getHeight() / 2), null);
        return compoundBitmap;
    }
}
