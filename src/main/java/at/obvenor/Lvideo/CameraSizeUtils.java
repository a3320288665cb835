/*
 * Picks camera preview and picture sizes from the device's supported lists and writes them into
 * the given Camera.Parameters. The caller must still apply these parameters to the camera. Also
 * reports whether any square picture size exists.
 */
package at.obvenor.Lvideo;

import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CameraSizeUtils {
    /**
     * An exact size match wins at once. Otherwise candidates are sizes at most 500 px over the
     * expected width and height, with a width/height ratio within 0.15 of the expected one, and
     * the widest is chosen. With none, the preferred preview size for video is used, and without
     * one the preview size is left as it is. For 1280x720,
     * 1920x1080 is excluded because 1920 > 1780.
     */
    public static void chooseBestPreviewSize(Camera.Parameters parameters, int expectWidth, int expectHeight) {


        // May be null; it is used only as the last resort when no candidate fits.
        Camera.Size preSize = parameters.getPreferredPreviewSizeForVideo();
        if (preSize != null) {
            Log.d("main", "Camera preferred preview size for video is " +
                    preSize.width + "x" + preSize.height);
        }
        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();

        List<Camera.Size> bigEnough = new ArrayList<Camera.Size>();

        for (Camera.Size s : sizeList) {
            if (s.width == expectWidth && s.height == expectHeight) {
                // Returns from inside the loop, so sizes after an exact match are never examined.
                parameters.setPreviewSize(expectWidth, expectHeight);
                return;
            }
            if (s.width > (expectWidth + 500) || s.height > (expectHeight + 500)) {

            } else {
                bigEnough.add(s);
            }
        }
        // Float division, so 1280/720 gives about 1.778 rather than the integer 1.
        float ratio = Float.valueOf(expectWidth) / expectHeight;

        boolean isSupport = false;
        List<Camera.Size> suitSizeList = new ArrayList<Camera.Size>();
        for (Camera.Size s : bigEnough) {
            isSupport = (Math.abs((float) s.width / s.height - ratio) < 0.15);
            if (isSupport) {
                suitSizeList.add(s);
            }
        }

        if (suitSizeList.size() == 0) {
            if (preSize != null) {
                parameters.setPreviewSize(preSize.width, preSize.height);
            }
            return;
        }
        int bestindex = 0;


        // Holds the largest width seen so far, and a tie keeps the earlier size. For 1280x720 when
        // that exact size is missing, 960x540 and 1600x900 both qualify, and 1600x900 wins.
        int minDistance = suitSizeList.get(0).width;

        for (int i = 1; i < suitSizeList.size(); i++) {
            if (suitSizeList.get(i).width > minDistance) {
                minDistance = suitSizeList.get(i).width;
                bestindex = i;
            }
        }

        int width = suitSizeList.get(bestindex).width;
        int height = suitSizeList.get(bestindex).height;
        parameters.setPreviewSize(width, height);

    }

    /**
     * 选择宽高比与期望接近、宽度与期望最接近的拍照尺寸
     */
    public static void chooseBestPictureSize(Camera.Parameters parameters, int expectWidth, int expectHeight) {
        int width;
        int height;
        int format = 256;
        parameters.setPictureFormat(format);
        List<Camera.Size> pictureSizes = new ArrayList();
        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
        List<Camera.Size> suitSizeList = new ArrayList();
        // Uses the same ratio filter as preview, but with no size limit. For 1920x1080 (about
        // 1.778), 4:3 sizes such as 4000x3000 (1.333) are dropped.
        float expectRatio = ((float) expectWidth) / expectHeight;
        for (Camera.Size s : supportedPictureSizes) {
            boolean isSupport = Math.abs(((float) s.width) / ((float) s.height) - expectRatio) < 0.15;
            if (isSupport) {
                suitSizeList.add(s);
            }
        }
        int bestindex = 0;
        int min = 0;
        int i = 0;
        // Keeps the first size with the smallest width difference. With 2560x1440 (640 off) and
        // 1920x1080 (0 off), 1920x1080 is chosen.
        for (Camera.Size s3 : suitSizeList) {
            if (i == 0) {
                min = Math.abs(s3.width - expectWidth);
            } else if (Math.abs(s3.width - expectWidth) < min) {
                min = Math.abs(s3.width - expectWidth);
                bestindex = i;
            }
            i++;
        }
        // With no ratio match the picture size is left unchanged, although the format has already
        // been set.
        if (suitSizeList.size() != 0) {
            width = ((Camera.Size) suitSizeList.get(bestindex)).width;
            height = ((Camera.Size) suitSizeList.get(bestindex)).height;
            parameters.setPictureSize(width, height);
        }
    }

    public static boolean isSquarePictureSizeSupported(Camera.Parameters params) {
        for (Camera.Size size : params.getSupportedPictureSizes()) {
            // Only sizes whose width/height is exactly 1 in float, such as 1080x1080, count.
            if (((float) size.width) / ((float) size.height) == 1f) {
                return true;
            }
        }
        return false;
    }
}
