/*
 * Image helpers for chat: a video thumbnail from a file path, a copy of a bitmap with a play icon
 * drawn at its centre, and saving a bitmap as a JPEG into DCIM/Camera on external storage. The
 * save step picks the file name, writes the file, passes the path to the media scan helper and
 * reports the outcome with a toast.
 */
package at.obvenor.Ufrend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.widget.Toast;

import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 有关图片处理的工具类
 */
public class ImageUtils {
    /**
     * 获取视频缩略图
     * @param path	文件路径
     * @return		bitmap
     */
    static Bitmap getVideoThumbnail(String path) {
        // ThumbnailUtils returns null when no frame can be read, so callers must handle null.
        return ThumbnailUtils.createVideoThumbnail(path, 2);
    }

    /**
     * Add a play icon overlay to a bitmap image.
     * @param bsrc      The bitmap to add "play" overlay
     * @param context   Context
     */
    public static Bitmap addPlayOverlay(Bitmap bsrc, Context context) {

        Bitmap bd = BitmapFactory.decodeResource(context.getResources(), R.drawable.play);
        if (bsrc != null && !bsrc.isRecycled() && bd != null && !bd.isRecycled()) {
            // The copy is mutable ARGB_8888 so a Canvas can draw on it; the caller's bitmap is
            // left unchanged.
            bsrc = bsrc.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bsrc);
            bd = Bitmap.createScaledBitmap(bd, 70, 70, false);
            // Integer halves centre the 70×70 icon; on a 140×100 image it lands at left 35, top
            // 15.
            canvas.drawBitmap(bd, canvas.getWidth() / 2 - bd.getWidth() / 2, canvas.getHeight() / 2 - bd.getHeight() / 2, null);
            return bsrc;
        }
        // Returns null when either bitmap is missing or recycled, which includes the case where
        // the play drawable cannot be decoded.
        return null;
    }

    /**
     * Save image to album
     *
     * @param context   Context
     * @param bmp       Bitmap of image to be saved
     * @param fileName  Name of file
     */
    static void saveImageToAlbum(Context context, Bitmap bmp, String fileName){
        if (bmp == null) {
            Toast.makeText(context, "保存的图片内容为空", Toast.LENGTH_SHORT).show();
            return;
        }

        try{
            // A null or empty name is replaced by a timestamped .JPG name.
            if (fileName == null || fileName.equals("")) {
                fileName = "atimespace_" + System.currentTimeMillis() + ".JPG";
            } else {
                //非图片/视频文件则重新命名并缩放
                if (!MediaFiles.isVideoFile(fileName) && !MediaFiles.isImageFile(fileName)) {
                    fileName = "atimespace_" + System.currentTimeMillis() + ".JPG";
                    bmp = Bitmap.createScaledBitmap(bmp, 400, 400, false);
                } else if (MediaFiles.isVideoFile(fileName)) {
                    fileName = fileName + ".JPG";
                }
            }
            //保存路径
            String dirPath = Environment.getExternalStorageDirectory()
                    + File.separator + Environment.DIRECTORY_DCIM
                    + File.separator + "Camera" + File.separator;
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dirPath + fileName);
            // Creates or overwrites the file; the finally block closes the stream even if compress
            // throws.
            FileOutputStream fos = new FileOutputStream(file);
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } finally {
                fos.close();
            }
            // Reached only after a successful write; any exception above goes straight to the
            // failure toast.
            at.obvenor.util.ImageUtils.scanMediaFile(context, file.getPath());
            Toast.makeText(context, "成功保存到相册", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, "保存图片失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

}
