package zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The scanner's camera (android.hardware.Camera): opens it onto the preview surface, gives the
 * scan frame on screen, zooms with the two-finger gesture (moveCursor) and switches the torch.
 * In the "typeConnectSelect" mode the lower half of the screen holds the group list, so the frame
 * sits higher.
 */
public class CameraManager {

    /** Finger travel, in pixels, per zoom step. */
    private static final int PIXELS_PER_ZOOM_STEP = 10;

    private final Context context;
    private final String scanType;
    private final CameraConfigurationManager configManager;
    private Camera camera;
    private Rect framingRect;
    private int zoomTravel = 0;

    public CameraManager(Context context, String scanType) {
        this.context = context;
        this.scanType = scanType == null ? "" : scanType;
        configManager = new CameraConfigurationManager(context);
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera theCamera = camera;
        if (theCamera == null) {
            theCamera = Camera.open();
            if (theCamera == null) {
                throw new IOException("Camera.open() failed");
            }
            camera = theCamera;
        }
        theCamera.setPreviewDisplay(holder);
        configManager.initFromCameraParameters(theCamera);
        configManager.setDesiredCameraParameters(theCamera);
        theCamera.startPreview();
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            framingRect = null;
        }
    }

    public synchronized void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * Zooms by the change in finger spacing: spreading (positive) zooms in, pinching (negative)
     * zooms out.
     */
    public synchronized void moveCursor(int moveX) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) {
            return;
        }
        zoomTravel += moveX;
        int steps = zoomTravel / PIXELS_PER_ZOOM_STEP;
        if (steps == 0) {
            return;
        }
        zoomTravel -= steps * PIXELS_PER_ZOOM_STEP;
        int zoom = Math.max(0, Math.min(parameters.getMaxZoom(), parameters.getZoom() + steps));
        parameters.setZoom(zoom);
        camera.setParameters(parameters);
    }

    /** The scan frame on screen: a square of 5/8 of the screen width. */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            Point screen = configManager.getScreenResolution();
            if (screen == null) {
                screen = new Point(context.getResources().getDisplayMetrics().widthPixels,
                        context.getResources().getDisplayMetrics().heightPixels);
            }
            int size = screen.x * 5 / 8;
            int left = (screen.x - size) / 2;
            int top = scanType.equals("typeConnectSelect") ? (screen.y / 2 - size) / 2 : (screen.y - size) / 2;
            framingRect = new Rect(left, Math.max(0, top), left + size, Math.max(0, top) + size);
        }
        return framingRect;
    }

    /**
     * Hands the next preview frame to the handler as message {@code message}: the YUV data in obj,
     * the frame's width in arg1 and height in arg2 (landscape, as the sensor delivers it).
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        if (camera == null || handler == null) {
            return;
        }
        camera.setOneShotPreviewCallback((data, theCamera) -> {
            Point size = configManager.getCameraResolution();
            if (size == null) {
                Camera.Size preview = theCamera.getParameters().getPreviewSize();
                size = new Point(preview.width, preview.height);
            }
            handler.obtainMessage(message, size.x, size.y, data).sendToTarget();
        });
    }

    /**
     * The scan frame in the coordinates of an upright preview frame of the given size, scaled from
     * the screen; null while the screen size is not known.
     */
    public synchronized Rect getFramingRectInPreview(int previewWidth, int previewHeight) {
        Rect frame = getFramingRect();
        Point screen = configManager.getScreenResolution();
        if (frame == null || screen == null || screen.x == 0 || screen.y == 0) {
            return null;
        }
        Rect rect = new Rect(frame.left * previewWidth / screen.x, frame.top * previewHeight / screen.y,
                frame.right * previewWidth / screen.x, frame.bottom * previewHeight / screen.y);
        if (!rect.intersect(0, 0, previewWidth, previewHeight)) {
            return null;
        }
        return rect;
    }
}
