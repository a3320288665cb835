package at.obvenor;

import android.view.MotionEvent;
import android.view.View;

import at.obvenor.Lvideo.CameraFocusHelper;

/**
 * Two-finger pinch on the preview scales the renderer's zoom (1x to 4x). One-finger touches are
 * not consumed, so they go on to CameraCaptureActivity.onTouchEvent (tap focus).
 */
public class TouchZoomListener implements View.OnTouchListener {
    private final CameraRenderer renderer;
    private float zoom = 1.0f;
    private float startZoom = 1.0f;
    private float startDistance = 0;

    public TouchZoomListener(CameraRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = CameraFocusHelper.getPinchDistance(event);
                startZoom = zoom;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startDistance > 0) {
                    zoom = Math.max(1.0f, Math.min(4.0f, startZoom * CameraFocusHelper.getPinchDistance(event) / startDistance));
                    renderer.setZoom(zoom);
                }
                break;
        }
        return true;
    }
}
