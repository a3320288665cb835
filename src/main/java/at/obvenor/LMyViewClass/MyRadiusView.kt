/*
 * Paints white over the part of the view that lies outside a quarter ellipse anchored at the
 * bottom-right. The top-left corner of whatever lies beneath therefore looks rounded. onLayout
 * records the size once, and onDraw builds the shape from that stored size.
 */
package at.obvenor.LMyViewClass

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Region
import android.util.AttributeSet
import android.view.View

class MyRadiusView(context: Context, set: AttributeSet?) : View(context, set) {
    var viewWidth = 0
    var viewHeight = 0
    var paint  : Paint = Paint()

    var radiusDirection = 0
        private set

    init {

        paint.setAntiAlias(true);
        paint.setColor(Color.RED)

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Only the first non-zero size is kept, so later resizes do not move the curve until the
        // view is recreated.
        if (width != 0 && viewWidth == 0){
            viewWidth = width
        }
        if (height != 0 && viewHeight == 0){
            viewHeight = height
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        var path = Path()
        // The oval is twice the view size with its centre at the bottom-right, so the 180°–270°
        // arc runs from (0, viewHeight) to (viewWidth, 0). A 100×50 view gives a 200×100 oval and
        // an arc from (0,50) to (100,0). The two lines then close the quarter ellipse through
        // (100,50) and back to (0,50).
        path.addArc(0f,0f,2*viewWidth.toFloat(),2*viewHeight.toFloat(),180f,90f)
        path.lineTo(viewWidth.toFloat(),viewHeight.toFloat())
        path.lineTo(0f,viewHeight.toFloat())
        // Subtracting the path from the full clip keeps only what lies outside the quarter ellipse. That is the
        // top-left corner, painted white so it looks rounded.
        canvas.clipPath(path,Region.Op.DIFFERENCE)
        canvas.drawColor(Color.WHITE)

    }

}
