/*
 * Chooses the camera settings for scanning: the focus mode and the preview size whose shape is
 * closest to the screen's. initFromCameraParameters must run before setDesiredCameraParameters,
 * because it records the screen size and picks cameraResolution, which the second call then
 * applies; CameraManager.openDriver calls them in that order. CameraManager later reads both
 * stored points back, for the scan frame and for the size of each preview frame.
 */
package zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.util.List;

/**
 * Camera settings for scanning (android.hardware.Camera): the preview size closest to the screen's
 * shape, and the focus mode. CameraCaptureActivity also uses setFocus for its own preview.
 */
public class CameraConfigurationManager {

    private final Context context;
    private Point screenResolution;
    private Point cameraResolution;

    CameraConfigurationManager(Context context) {
        this.context = context;
    }

    /**
     * Picks the focus mode: continuous when allowed (disableContinuous false), otherwise
     * auto-focus when autoFocus is set, else whatever fixed mode the camera has. safeMode keeps to
     * auto-focus only.
     */
    public static void setFocus(Camera.Parameters parameters, boolean autoFocus, boolean disableContinuous, boolean safeMode) {
        // This list may be null; firstSupported then returns null for every request, so no focus
        // mode is set.
        List<String> supported = parameters.getSupportedFocusModes();
        String mode = null;
        if (autoFocus) {
            if (safeMode || disableContinuous) {
                mode = firstSupported(supported, Camera.Parameters.FOCUS_MODE_AUTO);
            } else {
                mode = firstSupported(supported, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
        // When no autofocus mode was chosen, macro or EDOF is tried instead. Safe mode skips this,
        // so safe mode with autoFocus false changes nothing.
        if (!safeMode && mode == null) {
            mode = firstSupported(supported, Camera.Parameters.FOCUS_MODE_MACRO, Camera.Parameters.FOCUS_MODE_EDOF);
        }
        if (mode != null && !mode.equals(parameters.getFocusMode())) {
            parameters.setFocusMode(mode);
        }
    }

    private static String firstSupported(List<String> supported, String... wanted) {
        if (supported == null) {
            return null;
        }
        // The order of wanted is the order of preference, and the first supported mode wins.
        for (String mode : wanted) {
            if (supported.contains(mode)) {
                return mode;
            }
        }
        return null;
    }

    void initFromCameraParameters(Camera camera) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
        cameraResolution = findBestPreviewSize(camera.getParameters(), screenResolution);
    }

    void setDesiredCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        // Asks for continuous focus, then auto, then macro or EDOF, whichever the camera supports
        // first.
        setFocus(parameters, true, false, false);
        // Null only when the camera lists no preview sizes and reports no current one; the camera
        // then keeps its own size.
        if (cameraResolution != null) {
            parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        }
        camera.setParameters(parameters);
        // The screen is portrait; the sensor is landscape.
        camera.setDisplayOrientation(90);
    }

    Point getScreenResolution() {
        return screenResolution;
    }

    Point getCameraResolution() {
        return cameraResolution;
    }

    /** The supported preview size whose landscape shape is closest to the (portrait) screen's. */
    private static Point findBestPreviewSize(Camera.Parameters parameters, Point screen) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size current = parameters.getPreviewSize();
        if (sizes == null || sizes.isEmpty()) {
            return current == null ? null : new Point(current.width, current.height);
        }
        // The ratio is the long side over the short side, so orientation does not matter:
        // 1080x1920 gives 1.778. Math.max(1, ...) avoids dividing by zero.
        float screenRatio = Math.max(screen.x, screen.y) / (float) Math.max(1, Math.min(screen.x, screen.y));
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float ratio = Math.max(size.width, size.height) / (float) Math.max(1, Math.min(size.width, size.height));
            float diff = Math.abs(ratio - screenRatio);
            // Differences within 0.01 count as a tie, and the larger area wins the tie. For a
            // 1.778 screen, 1920x1080 and 1280x720 tie, so 1920x1080 is kept, and 640x480 (1.333)
            // loses.
            if (best == null || diff < bestDiff - 0.01f
                    || (Math.abs(diff - bestDiff) <= 0.01f && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return new Point(best.width, best.height);
    }
}
