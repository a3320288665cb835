/*
 * Watches touch events on a RecyclerView for two-finger pinches and reports at most one zoom step
 * per gesture to zoomChangeListener. Spreading the fingers more than 200 px from the starting
 * distance reports false, and pinching them closer by more than 200 px reports true. While two or
 * more fingers are down, scrolling is switched off if the layout manager is a MyGridLayoutManager.
 * ACTION_UP resets the state and turns scrolling back on. Every event is still passed to the
 * RecyclerView.
 */
package at.obvenor.LMyViewClass

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import at.obvenor.LCustomClass.DebugLog
import at.obvenor.Limagegroup.cloud.MyGridLayoutManager
import kotlin.math.pow
import kotlin.math.sqrt

class ZoomRecyclerView(context: Context, set: AttributeSet?) : RecyclerView(context, set) {

    /**
     * -1 means there is no baseline yet. The first multi-pointer event sets it.
     */
    private var startDistance = -1
    private var pointerDistance = 0
    var zoomChangeListener: ZoomChangeListener? = null
    private var zooming = false

    interface ZoomChangeListener {
        fun zoomChange(flag: Boolean)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.pointerCount>1){
            if (layoutManager is MyGridLayoutManager) {
                (layoutManager as MyGridLayoutManager).setScrollEnabled(false)
            }

            val startX = e.getX(0).toInt()
            val startY = e.getY(0).toInt()
            val endX = e.getX(1).toInt()
            val endY = e.getY(1).toInt()

            // The distance uses only the first two pointers and is truncated to whole pixels.
            pointerDistance = sqrt(((startY - endY).toDouble().pow(2) + (startX - endX).toDouble().pow(2))).toInt()

            if(startDistance == -1){
                startDistance = pointerDistance
            }

            // Example: a baseline of 300 with fingers now 520 apart gives 220 > 200, so false is
            // reported. zooming then blocks further reports until ACTION_UP.
            if (pointerDistance - startDistance > 200 && !zooming) {
                //放大
                DebugLog.logError("ZoomRecyclerView","放大")
                zoomChangeListener?.zoomChange(false)
                zooming = true
                startDistance = pointerDistance
            } else if (startDistance - pointerDistance > 200 && !zooming) {
                //缩小
                DebugLog.logError("ZoomRecyclerView","缩小")
                zoomChangeListener?.zoomChange(true)
                zooming = true
                startDistance = pointerDistance

            }
        }
        // ACTION_UP only arrives when the last finger lifts. Lifting one of two fingers keeps the
        // baseline and keeps scrolling disabled.
        if (e.action == MotionEvent.ACTION_UP){
            startDistance = -1
            zooming = false
            if (layoutManager is MyGridLayoutManager) {
                (layoutManager as MyGridLayoutManager).setScrollEnabled(true)
            }
        }

        return super.onTouchEvent(e)
    }

}
