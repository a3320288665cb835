/*
 * Overlay view that paints over the camera preview: it reads the framing rectangle from the
 * CameraManager and shifts it from screen coordinates into its own. It then darkens the four bands
 * around that rectangle, draws L-shaped corner marks, and moves a horizontal line a few pixels
 * down on each frame. onDraw schedules its own next redraw of the frame area, so the sweep keeps
 * running once a manager with a non-null rectangle is set. setContext refreshes the density that
 * sizes the marks and the step of the line.
 */
package zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import zxing.camera.CameraManager;

/**
 * Drawn over the camera preview of the scanner: dims everything outside the scan frame, marks the
 * frame's corners and sweeps a line down through it.
 */
public class ViewfinderView extends View {

    /**
     * Delay between sweep redraws in milliseconds; 16 ms gives roughly 60 frames per second.
     */
    private static final long FRAME_DELAY = 16L;
    /**
     * ARGB with alpha 0x99 (153 of 255), so the preview stays visible but dimmed outside the
     * frame.
     */
    private static final int MASK_COLOR = 0x99000000;
    private static final int CORNER_COLOR = 0xFFFA7426;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;
    private String scanType = "";
    /**
     * Pixels per dp; multiplies the corner length, thickness and sweep step so they keep their
     * physical size across screens.
     */
    private float density;
    /**
     * Distance in pixels from the frame's top to the sweep line; advanced by each onDraw and reset
     * to 0 at the frame's bottom or by clear.
     */
    private int lineOffset = 0;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    /** The scanning screen and its mode ("typeScan", "typeConnect", "typeConnectSelect"). */
    public void setContext(Context context, String scanType) {
        // A null mode is stored as the empty string, so the field is never null.
        this.scanType = scanType == null ? "" : scanType;
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        // Until a manager is set, onDraw draws nothing and posts no further frames, so this
        // invalidate is what starts the loop.
        invalidate();
    }

    /** Starts the sweep over from the top of the frame. */
    public void clear() {
        lineOffset = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Returning here also skips postInvalidateDelayed, so the animation stops until something
        // calls invalidate again.
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        if (frame == null) {
            return;
        }
        // The frame is in screen coordinates; this view may start lower on the screen.
        int[] location = new int[2];
        getLocationOnScreen(location);
        // The offset is applied to a copy, leaving the manager's rectangle untouched; a frame with
        // top 400 on screen and the view starting at y 100 gives f.top 300.
        Rect f = new Rect(frame);
        f.offset(-location[0], -location[1]);
        int width = getWidth();
        int height = getHeight();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // Full-width bands above and below, plus left and right strips level with the frame, so no
        // pixel is darkened twice.
        canvas.drawRect(0, 0, width, f.top, paint);
        canvas.drawRect(0, f.top, f.left, f.bottom, paint);
        canvas.drawRect(f.right, f.top, width, f.bottom, paint);
        canvas.drawRect(0, f.bottom, width, height, paint);

        paint.setColor(CORNER_COLOR);
        // At density 3, each corner arm is 48 px long and 9 px thick.
        int len = (int) (16 * density);
        int thick = (int) (3 * density);
        // Each corner is two rectangles, one horizontal arm and one vertical arm, meeting at the
        // frame's corner point.
        canvas.drawRect(f.left, f.top, f.left + len, f.top + thick, paint);
        canvas.drawRect(f.left, f.top, f.left + thick, f.top + len, paint);
        canvas.drawRect(f.right - len, f.top, f.right, f.top + thick, paint);
        canvas.drawRect(f.right - thick, f.top, f.right, f.top + len, paint);
        canvas.drawRect(f.left, f.bottom - thick, f.left + len, f.bottom, paint);
        canvas.drawRect(f.left, f.bottom - len, f.left + thick, f.bottom, paint);
        canvas.drawRect(f.right - len, f.bottom - thick, f.right, f.bottom, paint);
        canvas.drawRect(f.right - thick, f.bottom - len, f.right, f.bottom, paint);

        paint.setColor(Color.argb(200, 250, 116, 38));
        int y = f.top + lineOffset;
        // The line is inset by the corner thickness, and its height is half that thickness but at
        // least 1 px; at density 3 this gives 9 / 2 = 4 px.
        canvas.drawRect(f.left + thick, y, f.right - thick, y + Math.max(1, thick / 2), paint);
        // At density 3 the step is 6 px, so in a 600 px tall frame the line wraps after 100
        // frames.
        lineOffset += (int) (2 * density);
        if (f.top + lineOffset >= f.bottom) {
            lineOffset = 0;
        }
        // Only the frame rectangle is invalidated after FRAME_DELAY; this self-posted redraw is
        // what drives the animation loop.
        postInvalidateDelayed(FRAME_DELAY, f.left, f.top, f.right, f.bottom);
    }
}
