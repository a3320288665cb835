/*
 * Produces JPEG thumbnail bytes for a media URL from a cached bitmap, or else from the local file
 * via loadBitmap. The bitmap is center-cropped to a size tied to the screen width, videos get a
 * play icon drawn in the middle, and JPEG quality is lowered until the bytes fit the given limit.
 */
package at.obvenor.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;

import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.LCustomClass.dialog.VoiceRecordDialog;
import at.obvenor.Lvideo.CodeUtils;
import at.obvenor.MyApplication;
import at.obvenor.R;
import at.obvenor.Ufrend.UiTool;
import at.obvenor.util.CacheKeys;
import at.obvenor.util.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ThumbnailLoader {
    public static ThumbnailLoader create() {
        return new ThumbnailLoader();
    }

    public static byte[] loadCompressedBytes(String url, boolean recycleOriginal, long thumbnailMaxBytes) {
        // Cached bitmaps live under cache_ plus the URL's key in the cloudAlbumImageShow cache
        // directory.
        File cacheFile = AppPrefs.getCacheFile(MyApplication.getContext(), "cloudAlbumImageShow");
        String name = new StringBuilder().append("cache_").append(CacheKeys.toKey(url)).toString();
        Bitmap src;
        if (!new File(cacheFile, name).exists()) {
            src = create().loadBitmap(url);
        } else {
            src = BitmapFactory.decodeFile(new File(cacheFile, name).getPath());
        }
        Bitmap bmp = src;
        // Stays empty when no bitmap was obtained, so callers get a zero-length array, not null.
        byte[] bytes = new byte[0];
        if (bmp != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            double sw = (double) UiTool.screenWidth(MyApplication.getContext());
            // On a 1080-pixel-wide screen the crop is 641 by 506 pixels after truncation.
            Bitmap result = ThumbnailUtils.extractThumbnail(bmp, (int) (0.5937499999999999d * sw), (int) (0.46875d * sw));
            if (MediaFiles.isVideoFile(url)) {
                result = drawPlayIcon(result, 150, 150);
            }
            result.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            // Quality falls from 100 in steps of 5 while the output exceeds thumbnailMaxBytes;
            // after the attempt at 5 the loop stops even if the bytes are still over the limit.
            int b = 95;
            while (baos.toByteArray().length > thumbnailMaxBytes) {
                baos.reset();
                result.compress(Bitmap.CompressFormat.JPEG, b, baos);
                if (b <= 5) {
                    break;
                } else {
                    b -= 5;
                }
            }
            if (recycleOriginal) {
                result.recycle();
            }
            bytes = baos.toByteArray();
            try {
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    public static Bitmap drawPlayIcon(Bitmap result, int size1, int size2) {
        Bitmap iconSrc = BitmapFactory.decodeResource(MyApplication.getContext().getResources(), R.drawable.play);
        if (result == null || result.isRecycled()) {
            return null;
        }
        if (iconSrc == null || iconSrc.isRecycled()) {
            return null;
        }
        // Canvas needs a mutable bitmap, so the icon is painted onto an ARGB_8888 copy.
        Bitmap bitmap = result.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Bitmap playBtn = Bitmap.createScaledBitmap(iconSrc, size1, size2, false);
        // Integer halves center the icon: a 150-pixel icon on a 641 by 506 bitmap starts at 245,
        // 178.
        canvas.drawBitmap(playBtn, (float) ((canvas.getWidth() / 2) - (playBtn.getWidth() / 2)), (float) ((canvas.getHeight() / 2) - (playBtn.getHeight() / 2)), null);

        return bitmap;
    }

    /**
     * Picks a decoder by file type: a frame for videos, a plain decode for images, and otherwise a
     * thumbnail from content loaded under a name built from the path and the access user. A
     * missing file or any exception gives null.
     */
    public Bitmap loadBitmap(String url) {
        String accessUser = MyApplication.getAccessUser();
        File f = ShareUrlParser.getLocalFile(url);
        if (f.exists()) {
            String path = f.getPath();
            try {
                if (MediaFiles.isVideoFile(path)) {
                    return ImageUtils.loadVideoFrame(path);
                }
                if (MediaFiles.isImageFile(path)) {
                    return BitmapFactory.decodeFile(path);
                }
                String name = ShareUrlParser.buildFileName(path, accessUser);

                String buf = CodeUtils.loadCodeContent(MyApplication.getContext(), name);
                return VoiceRecordDialog.createThumbnail(buf, MyApplication.getContext());
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
