// Stand-in for PhotoView (com.github.chrisbanes.photoview, not served): told each time a pinch changes
// the scale, by the factor of that step about the focus point.
package com.github.chrisbanes.photoview;

public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
