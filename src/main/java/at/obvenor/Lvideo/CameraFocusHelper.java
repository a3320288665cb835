/*
 * Static helpers for the android.hardware.Camera API. They compute pinch distance from a
 * two-finger touch and change zoom in steps. Tap-to-meter maps a touch point into the camera's
 * -1000..1000 area space and switches the camera to macro focus.
 */
package at.obvenor.Lvideo;

import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import at.obvenor.MyApplication;
import at.obvenor.events.FocusCallback;

import java.util.ArrayList;
import java.util.List;

/*该类用于相机的zoom和聚焦处理*/
public class CameraFocusHelper {
    private static String TAG = "param";

    /**
     * Needs at least two pointers in the event; returns their straight-line distance in view
     * pixels.
     */
    public static float getPinchDistance(MotionEvent event) {
        float xSum = event.getX(0) - event.getX(1);
        float ySum = event.getY(0) - event.getY(1);

        return (float) Math.sqrt(xSum * xSum + ySum * ySum);
    }

    /**
     * Steps zoom by 5 and clamps it to [0, maxZoom]. At 28 of 30, zooming in gives 30; at 3,
     * zooming out gives -2, which is clamped to 0.
     */
    public static void adjustZoom(boolean isPlusd, Camera camera) {


        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            int maxZoom = parameters.getMaxZoom();
            int zoom = parameters.getZoom();
            if (isPlusd) {
                zoom = zoom + 5;
            } else if (zoom > 0) {
                zoom = zoom - 5;
            }
            if (zoom > maxZoom) {
                zoom = maxZoom;
            }
            if (zoom < 0) {
                zoom = 0;
            }
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
        } else {
            Log.i(TAG, "zoom not supported");
        }
    }

    private static Rect calculateFocusArea(float x, float y, float areaMultiple,int viewWidth, int viewHeight) {
        // The area edge is 300 × areaMultiple in camera units, so 450 for the 1.5 used by
        // setTouchFocus. A touch in the middle of a 1080-wide view maps to centerX 0, giving left
        // -225 and right 225. A touch at x 0 maps to -1000, so left clamps to -1000 and right
        // becomes -775.
        int FOCUS_AREA_SIZE = Float.valueOf(300 * areaMultiple).intValue();
                int centerX = (int) (x / viewWidth * 2000 - 1000);
        int centerY = (int) (y / viewHeight * 2000 - 1000);
        int left = clamp(centerX - FOCUS_AREA_SIZE / 2, -1000, 1000);
        int top = clamp(centerY - FOCUS_AREA_SIZE / 2, -1000, 1000);
        int right = clamp(centerX + FOCUS_AREA_SIZE / 2, -1000, 1000);
        int bottom = clamp(centerY + FOCUS_AREA_SIZE / 2, -1000, 1000);
        RectF rectF = new RectF(left, top, right, bottom);
        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));

    }

    private static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    public static String setTouchFocus(MotionEvent event, Camera camera, GLSurfaceView parent, FocusCallback focusCallback) {
        int viewWidth = parent.getWidth();
        int viewHeight = parent.getHeight();
        // The mapping uses the parent view's size, matching the view-relative touch coordinates.
        Rect focusRect = calculateFocusArea(event.getX(), event.getY(), 1.5f, viewWidth, viewHeight);

        camera.cancelAutoFocus();
        Camera.Parameters parameters = camera.getParameters();
        int MAX_FOCUS_AREAS =parameters.getMaxNumMeteringAreas();
        // The area, with weight 800, is applied only when the device reports support for metering
        // areas; focus areas are not set.
        if (MAX_FOCUS_AREAS > 0) {
            List<Camera.Area> areas = new ArrayList<Camera.Area>();
            areas.add(new Camera.Area(focusRect, 800));
            parameters.setMeteringAreas(areas);
        } else {
            Log.i(TAG, "metering areas not supported");
        }
        // The mode read here, from before the switch to macro, is what the method returns.
        final String currentFocusMode = parameters.getFocusMode();
        //使自动聚焦模式变为微距聚焦
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        // Any exception from setParameters is swallowed, and the earlier focus mode is still
        // returned.
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
        }
        return currentFocusMode;
    }

}
