/*
 * A ConstraintLayout that passes its current width and height to layoutSucCallback after each
 * layout pass, so a caller can react to the measured size.
 */
package at.obvenor.LMyViewClass

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

class LMyConstraintLayout(context: Context, set: AttributeSet?) : ConstraintLayout(context, set) {
    val TAG = "MyConstraintLayout"
    var layoutSucCallback: LayoutSuccessCallback? = null

    interface LayoutSuccessCallback {
        fun layoutSuccess(width: Int, height: Int)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    var firstLayout = true
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // This runs on every pass, whether or not the bounds changed, so the callback can receive
        // the same size many times.
        layoutSucCallback?.layoutSuccess(width, height)
    }
}
