/*
 * Static helpers that download an update package into the app's external cache, build an intent to
 * install it, and share local media files through a system chooser. downloadApk reports to the
 * caller's Handler in three ways: data messages with a percentage under "pro", then an empty
 * message 1 on success or 2 on failure. The share methods turn each path into a Uri through
 * getFileUri. From API 24 on, getFileUri first builds a FileProvider Uri to learn the file's MIME
 * type. It then swaps that Uri for a MediaStore content Uri, found by the file's absolute path or
 * created by inserting a row.
 */
package at.obvenor.usetting;

import at.obvenor.R;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import at.obvenor.Ufrend.ApiUrls;
import at.obvenor.util.StreamWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class FileShareUtil {

    // Download APK
    public static void downloadApk(Context context, Handler handler) {
        InputStream is = null;
        OutputStream os = null;
        HttpURLConnection conn = null;
        File vf;
        try {
            URL url = new URL(ApiUrls.apkDownloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Three minutes, given in milliseconds, and only for connecting; no read timeout is
            // set.
            conn.setConnectTimeout(3 * 60 * 1000);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            is = conn.getInputStream();
            // The file ends up at <external cache>/download/mydownload.apk, and any earlier copy
            // is deleted before writing.
            vf = new File(context.getExternalCacheDir(), "download");
            if (!vf.exists()) {
                vf.mkdirs();
            }
            vf = new File(vf, "mydownload.apk");
            if (vf.exists()) {
                vf.delete();
            }
            os = new FileOutputStream(vf);
            int current = 0;
            // This is -1 when the server sends no length, and the total > 0 check below then
            // suppresses every progress message.
            int total = conn.getContentLength();
            // 2 << 10 gives a 2048-byte buffer.
            byte[] buf = new byte[2 << 10];
            int length = -1;
            while ((length = is.read(buf)) != -1) {
                os.write(buf, 0, length);
                // Progress is measured from the file's length on disk after each write; e.g.
                // 512000 of 1024000 bytes gives 0.5 * 100 = 50 under "pro".
                current = (int) vf.length();
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putInt("pro", (int) (((float) current * 1.0f / (float) total) * 100));
                msg.setData(bundle);
                if (handler != null && total > 0) {
                    handler.sendMessage(msg);
                }
            }
            // The streams are closed before the success signal; the finally block closes them
            // again quietly, which covers the exception path.
            os.close();
            is.close();
            if (handler != null) {
                handler.sendEmptyMessage(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (handler != null) {
                handler.sendEmptyMessage(2);
            }
        } finally {
            StreamWriter.closeQuietly(os);
            StreamWriter.closeQuietly(is);
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Returns a view intent for the file with the package-archive MIME type, or null if building
     * it throws, for example when FileProvider rejects a file outside its configured paths.
     */
    public static Intent buildInstallIntent(Context context, File file) {
        Intent install = null;
        try {
            install = new Intent(Intent.ACTION_VIEW);
            Uri apkUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(context.getApplicationContext(),
                        "at.obvenor.fileprovider", file);
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                apkUri = Uri.fromFile(file);
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } catch (Exception e) {
            e.printStackTrace();
            install = null;
        }
        return install;
    }

    //Share
    public static void shareImages(Context context, ArrayList<String> shareFiles, String actionType, int mediaType, boolean isPengYouQuan) {

        // Each path becomes a Uri through getFileUri, and a null result is still added to the
        // list.
        ArrayList<Uri> uris = new ArrayList<>();

        for (int i = 0; i < shareFiles.size(); i++) {
            String filePath = shareFiles.get(i);
            File file = new File(filePath);
            Uri uri = getFileUri(context, file);
            uris.add(uri);
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // For three specific package names the intent is pinned to that package, and two of them
        // are also pinned to a fixed activity; isPengYouQuan picks between two activities for the
        // first. Any other string leaves the intent open to every matching app, and a null
        // actionType throws in the switch.
        switch (actionType) {
            case "com.tencent.mm":// WeChat
                if (!isPengYouQuan) {
                    shareIntent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
                } else {
                    shareIntent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
                }
                shareIntent.setPackage(actionType);
                break;
            case "com.tencent.mobileqq":// QQ
                shareIntent.setComponent(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"));
                shareIntent.setPackage(actionType);
                break;
            case "com.sina.weibo":// Sina weibo
                shareIntent.setPackage(actionType);
                break;
        }

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Here 0 means images, 1 mp4 video and 2 mpeg audio; any other value leaves the type
        // unset.
        if (mediaType == 0) {
            shareIntent.setType("image/*");
        } else if (mediaType == 1) {
            shareIntent.setType("video/mp4");
        } else if (mediaType == 2) {
            shareIntent.setType("audio/mpeg");
        }

        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_chooser_title)));
    }


    /**
     * Shares a single file with ACTION_SEND as mp4. The package is always set to actionType, so
     * only that app can receive it, and a component is pinned only for the first of the named
     * packages.
     */
    public static void shareVideo(Context context, String filePath, String actionType) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("video/mp4");
        if (actionType.equals("com.tencent.mm")) {// WeChat
            shareIntent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
        }
        shareIntent.setPackage(actionType);

        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, getFileUri(context, new File(filePath)));
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_chooser_title)));
    }

    public static Uri getFileUri(Context context, File file) {
        Uri uri = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
        } else {
            boolean exists = file.exists();
            String authority = "at.obvenor.fileprovider";
            uri = FileProvider.getUriForFile(context, authority, file);
            ContentResolver cR = context.getContentResolver();
            if (uri != null && !TextUtils.isEmpty(uri.toString())) {
                // FileProvider derives the type from the file extension; e.g. "clip.mp4" gives
                // "video/mp4" and is routed to getVideoUri.
                String type = cR.getType(uri);
                if (!TextUtils.isEmpty(type)) {
                    if (type.contains("video/")) {
                        uri = getVideoUri(context, file);
                    } else if (type.contains("image/")) {
                        uri = getImageUri(context, file);
                    } else if (type.contains("audio/")) {
                        uri = getAudioUri(context, file);
                    }
                }
            }
        }
        return uri;
    }

    //get a content URI from a file path
    public static Uri getImageUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                return Uri.withAppendedPath(baseUri, "" + id);
            } else if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Works the same way against the video table, building the Uri under the video base path.
     */
    public static Uri getVideoUri(Context context, File videoFile) {
        String filePath = videoFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=? ", new String[]{filePath}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/video/media");
                return Uri.withAppendedPath(baseUri, "" + id);
            } else if (videoFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Works the same way against the audio table, building the Uri under the audio base path.
     */
    public static Uri getAudioUri(Context context, File audioFile) {
        String filePath = audioFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=? ", new String[]{filePath}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/audio/media");
                return Uri.withAppendedPath(baseUri, "" + id);
            } else if (audioFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

}
