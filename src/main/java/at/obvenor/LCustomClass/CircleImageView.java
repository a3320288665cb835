/*
 * Clips the normal image drawing to a circle that is built anew on each draw from the current size
 * and padding, so size changes need no extra handling.
 */
package at.obvenor.LCustomClass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView drawn inside the largest circle that fits its content area (avatars).
 */
public class CircleImageView extends AppCompatImageView {
    private final Path circle = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        circle.reset();
        // Centred in the padded area with the shorter side as diameter: a 100 by 60 view without
        // padding gets centre (50, 30) and radius 30.
        circle.addCircle(getPaddingLeft() + w / 2, getPaddingTop() + h / 2, Math.min(w, h) / 2, Path.Direction.CW);
        // Save and restore keep the clip from reaching anything drawn after the image.
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();
    }
}
