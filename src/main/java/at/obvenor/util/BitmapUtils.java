/*
 * Decodes media files into bitmaps bounded near a 1920-pixel long side, and rotates or blurs
 * existing bitmaps. loadBitmap and loadThumbnail first branch on the file type. Videos yield a
 * single frame, and images go through a two-pass BitmapFactory decode whose first pass only reads
 * the size. loadBitmap also covers audio and falls back to an image decode. calculateInSampleSize
 * expects Options already filled by such a bounds-only pass.
 */
package at.obvenor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.LCustomClass.dialog.VoiceRecordDialog;
import at.obvenor.Lvideo.CodeUtils;
import at.obvenor.MyApplication;

public class BitmapUtils {
    /**
     * The returned bitmap is sized to the rotated bounds, so turning 100x120 by 90 degrees gives
     * 120x100. A null input returns null.
     */
    public static Bitmap rotateBitmap(Bitmap originalBitmap, float degrees) {
        if (originalBitmap == null) {
            return null;
        }
        int w = originalBitmap.getWidth();
        int h = originalBitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, w, h, matrix, false);
        if (rotatedBitmap.equals(originalBitmap)) {
            return rotatedBitmap;
        }
        return rotatedBitmap;
    }

    /**
     * 加载图片（内存处理）
     */
    public static Bitmap loadBitmap(String photoPath,String name) {
        // Type checks run in the order video, image, audio, other, and the first match returns;
        // the final null is reached only when a step throws.
        Bitmap oldBmp = null;

        try {
            //判断是否视频  获取帧作为缩略图
            if(MediaFiles.isVideoFile(photoPath)){
                //操作视频
                oldBmp =  ImageUtils.loadVideoFrame(photoPath);
                return  oldBmp;
            }

            //判断是否图片
            if(MediaFiles.isImageFile(photoPath)){
                //加载图片
                oldBmp = decodeSampledFile(photoPath,false);
                return  oldBmp;
            }

            //判断音频
            if(MediaFiles.isAudioFile(photoPath)){
                // Audio has no picture to decode, so the bitmap comes from
                // VoiceRecordDialog.createThumbnail, fed with content loaded under a name built
                // from the path and name.
                String newName= ShareUrlParser.buildFileName(photoPath,name);
                String code = CodeUtils.loadCodeContent(MyApplication.getActivity().getApplicationContext(),newName);
                oldBmp = VoiceRecordDialog.createThumbnail(code,MyApplication.getActivity().getApplicationContext());
                return  oldBmp;
            }

            //其他文件
            oldBmp = decodeSampledFile(photoPath,false);
            return  oldBmp;

        } catch (Exception e) {
            e.printStackTrace();
        }


        return null;
    }

    private static Bitmap decodeSampledFile(String photoPath,boolean isjpg) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);

        // Determine how much to scale down the image
        int rel_w = options.outWidth;
        int rel_h = options.outHeight;

        // Fits the long side to 1920 and keeps the ratio; a square takes the else branch. Example:
        // 4000x3000 gives rat 1.333 and a 1920x1440 target.
        float rat = (rel_w/(float)rel_h);
        if(rel_w >rel_h){
            rel_h = (int)( 1920 / rat);
            rel_w =1920;
        }else {
            rel_w =(int)( 1920* rat);
            rel_h =1920;
        }



        options.inJustDecodeBounds = false;
        // outWidth/outHeight still hold the source size from the first pass. For 4000x3000 this
        // yields 2, decoding about 2000x1500; isjpg would raise it to 6.
        options.inSampleSize = calculateInSampleSize(rel_w, rel_h, options);

        if(isjpg){
            options.inSampleSize = options.inSampleSize*3;
        }

        // Decode bitmap with inSampleSize set

        return BitmapFactory.decodeFile(photoPath, options);
    }
    /**
     * Returns 1 when the source fits, else the smaller rounded ratio. Rounding, not flooring,
     * matters: 3000/1920 is 1.56 and gives 2, while 2500/1920 is 1.30 and gives 1, leaving the
     * size unchanged.
     */
    public static int calculateInSampleSize(int reqWidth, int reqHeight, BitmapFactory.Options options) {
        // Raw height and width of image
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;

        if (width > reqWidth || height > reqHeight) {
            inSampleSize = Math.min(Math.round((float)width / (float)reqWidth),
                    Math.round((float)height / (float)reqHeight));
        }
        return inSampleSize;
    }


   /**
    * Blurs image in place and returns that same object; the U8_4 element matches four-byte pixels
    * such as ARGB_8888. The blur intrinsic accepts a radius above 0 and up to 25.
    */
   public static Bitmap blurBitmap(Context context, Bitmap image, int radius) {
        Bitmap outputBitmap = null;

        RenderScript rs = RenderScript.create(context);
        final Allocation input = Allocation.createFromBitmap(rs, image);
        final Allocation output = Allocation.createTyped(rs, input.getType());
        final ScriptIntrinsicBlur script
                = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        script.setInput(input);
        script.setRadius(radius);
        script.forEach(output);
        output.copyTo(image);
        rs.destroy();
        outputBitmap=image;


        return outputBitmap;
    }
    /**
     * 获取图片缩略图
     */
    public static Bitmap loadThumbnail(String photoPath) {
        Bitmap result = null;
        // 如果是图片，就直接解码生成缩略图
        if (MediaFiles.isImageFile(photoPath)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoPath, options);

            int newSize = 1;
            // Find the correct scale value.
            if (options.outWidth > 1920 || options.outHeight > 1920) {
                // Unlike decodeSampledFile, both sides are compared to 1920 and the smaller
                // rounded ratio wins: 4000x3000 gives 2, but 5000x1000 gives min(3, 1) = 1, a
                // full-size decode.
                final float widthRatio = Math.round((float) options.outWidth / 1920f);
                final float heightRatio = Math.round((float) options.outHeight / 1920f);
                newSize = (int) Math.min(widthRatio, heightRatio);
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = newSize;

            result = BitmapFactory.decodeFile(photoPath, options);

        }
        // 如果是视频，就生成视频的缩略图
        else if (MediaFiles.isVideoFile(photoPath)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(photoPath);
                result = retriever.getFrameAtTime(0);
            } catch (Exception ex) {

            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        // Null for types that are neither image nor video, and for a video whose frame could not
        // be read, since the retriever's exceptions are swallowed.
        return result;
    }

}
