// Stand-in for PhotoView (com.github.chrisbanes.photoview, not served): an ImageView that shows its
// picture fitted to the view and lets the user zoom it by pinching (up to the maximum scale) or by a
// double tap, and pan it while zoomed. Clicks and long clicks reach the listeners the app sets.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    private static final float MIN_SCALE = 1f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private float maximumScale = 3f;
    private OnScaleChangedListener scaleChangeListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // No fling is handled, so a zoomed picture stops when the finger lifts, whereas PhotoView
        // keeps it moving.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() > MIN_SCALE) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Switches between 1 and 2 (capped at the maximum); PhotoView instead steps
                // through its minimum, medium (1.75 by default) and maximum scale, animating each
                // change.
                float target = getScale() > MIN_SCALE ? MIN_SCALE : Math.min(2f, maximumScale);
                zoomBy(target / getScale(), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
    }

    /**
     * Stored without checks; PhotoView throws IllegalArgumentException when the maximum is not
     * above the medium scale.
     */
    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        scaleChangeListener = listener;
    }

    private float getScale() {
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        float target = Math.max(MIN_SCALE, Math.min(maximumScale, scale * factor));
        factor = target / scale;
        if (factor == 1f) {
            return;
        }
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
        if (scaleChangeListener != null) {
            scaleChangeListener.onScaleChange(factor, focusX, focusY);
        }
    }

    /** the picture fitted and centred in the view, as FIT_CENTER shows it */
    private void updateBaseMatrix() {
        if (baseMatrix == null) {
            return; // ImageView's constructor sets a drawable before these fields exist
        }
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        zoomMatrix.reset();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            baseMatrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /** keeps the zoomed picture over the view: no gap at an edge while it is larger than the view */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(zoomMatrix);
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            zoomMatrix.postTranslate(correction(rect.left, rect.right, viewWidth),
                    correction(rect.top, rect.bottom, viewHeight));
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
    }

    private static float correction(float start, float end, float size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // while zoomed the picture pans; a pager around it must not take the drag
        if (getParent() != null) {
            // Interception stays disallowed for the whole zoomed drag, even at an edge, where
            // PhotoView lets the parent take over.
            getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE || event.getPointerCount() > 1);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
