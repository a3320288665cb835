package at.obvenor.LMyViewClass.fastscroller;

import android.view.View;

/**
 * Which view FastScrollHandler shows while the handle is held, and the point it grows from.
 */
public class FastScrollConfig {

    final View target;
    final float pivotX;
    final float pivotY;
    final long duration;

    private FastScrollConfig(Builder builder) {
        target = builder.target;
        pivotX = builder.pivotX;
        pivotY = builder.pivotY;
        duration = builder.duration;
    }

    public static class Builder {
        private final View target;
        private float pivotX = -1;
        private float pivotY = -1;
        private long duration = 100;

        public Builder(View target) {
            this.target = target;
        }

        /** Horizontal point (pixels from the view's left) that the view grows from. */
        public Builder withPivotX(float pivotX) {
            this.pivotX = pivotX;
            return this;
        }

        public FastScrollConfig build() {
            return new FastScrollConfig(this);
        }
    }
}
