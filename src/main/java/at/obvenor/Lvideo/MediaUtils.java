/*
 * Media helpers. They decode an image file at reduced resolution, shrink a bitmap until its JPEG
 * fits in 400 KB and save it to a share cache file, and read image or video dimensions as strings.
 */
package at.obvenor.Lvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.util.ImageUtils;

import java.io.ByteArrayOutputStream;

public class MediaUtils {
    /**
     * 将图形转换为合适大小的位图
     *
     * @param path 图形路径
     * @return 位图
     */
    public static Bitmap decodeSampledBitmap(String path) {
        final int maxsize = 1000;
        int inSampleSize = 1;

        // 缩放
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inJustDecodeBounds = true;
        // Bounds-only pass: no pixels are allocated; only outWidth and outHeight are filled.
        BitmapFactory.decodeFile(path, options);
        int height = options.outHeight;
        int width = options.outWidth;
        // The sample size is the smaller rounded ratio. 4000x3000 gives round(3.0)=3 and
        // round(4.0)=4, so 3, which the decoder rounds down to the power of two 2. 1200x1100
        // rounds both to 1 and decodes at full size.
        if (height > maxsize || width > maxsize) {
            int hs = Math.round((float) height / maxsize);
            int ws = Math.round((float) width / maxsize);
            inSampleSize = hs < ws ? hs : ws;
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);
    }

    public static String saveShareBitmap(Context context, Bitmap bitmap) {
        //分享图片的质量要在一定范围内
        //一次压缩后文件可能仍大于400kb，这时候就应该通过缩小尺寸重新压缩使之变小
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);

        // Size is measured in memory against 409600 bytes. Each pass shrinks both sides to 95% and
        // recompresses at quality 60, so a bitmap already under the limit keeps its dimensions.
        while (baos.toByteArray().length > 1024 * 400) { //循环判断压缩后图片是否大于400kb
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.95), (int) (bitmap.getHeight() * 0.95), false); //尺寸变小处理
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        }
        // The file is written at quality 60 even when the first quality-90 pass was already small
        // enough.
        ImageUtils.saveJpegWithQuality(bitmap, AppPrefs.getCacheFile(context, "wxShare").getPath() + "share.jpg", 60);

        return AppPrefs.getCacheFile(context, "wxShare").getPath() + "share.jpg";
    }



    //获取媒体文件的宽高
    public static String[] getMediaDimensions(String path) {
        if(MediaFiles.isImageFile(path))
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            return new String[]{
                    String.valueOf(options.outWidth),
                    String.valueOf(options.outHeight),
            };
        }
        else if(MediaFiles.isVideoFile(path))
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // An unreadable source throws here, and the finally block still releases the
                // retriever.
                retriever.setDataSource(path);
                // Either value can be null when the file has no such metadata.
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                return new String[]{
                        width,
                        height,
                };
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        else
        {
            // Files that are neither images nor videos get two empty strings.
            return new String[]{
                    "",
                    "",
            };
        }
    }
}
