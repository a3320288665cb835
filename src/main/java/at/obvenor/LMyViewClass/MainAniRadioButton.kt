/*
 * Draws a radio button as a vector icon with animated discs and a ring, painted entirely in onDraw
 * from shared fields rather than from the normal button graphics. onLayout fixes a start point
 * near the top and an end point near the centre, then builds the icon paths. buildCameraPaths
 * turns the shared scale, clickScale and density values into three pixel paths. animateSelection,
 * switchVideoMode and playClickAnimation change those fields, directly or through ValueAnimator
 * callbacks, and call invalidate so onDraw repaints the current state. Selecting runs three
 * animators in strict sequence, each started from the previous one's end callback.
 */
package at.obvenor.LMyViewClass

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.RadioButton
import at.obvenor.R

/**
 * @功能：自定义动画效果的RadioButton
 */
class MainAniRadioButton : RadioButton {

    var viewWidth = 0
    var viewHeight = 0
    /**
     * start* is the icon centre while unselected, 18.5dp below the top; end* is 1.7dp below the
     * view centre; onLayout sets both.
     */
    var startX = 0f
    var startY = 0f
    var endX = 0f
    var endY = 0f
    /**
     * Progress of the move from start to end, 1 at start and 0 at end; the icon also grows by (1 -
     * scale) / 6, so 0 gives 7/6 size.
     */
    var scale = 0f
    val redColor = 0xffe60012.toInt()
    val recordColor = 0xfff97427.toInt()

    var cameraPaint: Paint
    var circlePaint = Paint()
    /**
     * bgCirPaint fills the main disc, bgCirShaderPaint the gradient disc behind it, and
     * bgCirInnerPaint both the white inner disc and the bar drawn outside video mode.
     */
    var bgCirPaint = Paint()
    var bgCirShaderPaint = Paint()
    var bgCirInnerPaint = Paint()

    /**
     * Set to 0 while unselected and -3dp after selection, in record mode or after the first
     * layout.
     */
    var centerOffset = 0f //录制按钮整体偏移量
    /**
     * 1 at rest, down to 0.85 during playClickAnimation; multiplies every disc, ring and path
     * size.
     */
    var clickScale = 1f
    /**
     * Radius factor of the white inner disc; -1 makes onDraw skip all three discs, and 0 leaves
     * the coloured disc uncovered.
     */
    var bgScale = 0f
    var bgRadius = 20
    /**
     * Fraction of the ring drawn: 1 is a full circle, 0 draws nothing.
     */
    var arcScale = 1f
    /**
     * Kept in fields so deselecting or record mode can cancel them.
     */
    var startAni: ValueAnimator? = null
    var bgAni: ValueAnimator? = null
    var transAni: ValueAnimator? = null
    var firstInit = true
    var video = true //是否是视频模式
    var density = 0f

    var cameraRect = RectF()
    /**
     * cameraPath is open segments for STROKE, cameraPathFocus a closed shape for FILL, and curPath
     * points at whichever of these or recordPath onDraw paints.
     */
    var cameraPath = Path()
    var cameraPathFocus = Path()
    var curPath = Path()
    var recordPath = Path()

    /**
     * context must be non-null, as the !! throws otherwise; stroke widths of 1dp become pixels
     * through density.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        val resources = context!!.resources
        density = resources.displayMetrics.density

        cameraPaint = Paint()
        cameraPaint.color = 0xffffffff.toInt()
        cameraPaint.style = Paint.Style.FILL_AND_STROKE
        cameraPaint.strokeWidth = 1f * density
        cameraPaint.isAntiAlias = true

        circlePaint.color = redColor
        circlePaint.style = Paint.Style.STROKE
        circlePaint.strokeWidth = 1f * density
        circlePaint.isAntiAlias = true

        bgCirPaint.color = redColor
        bgCirPaint.style = Paint.Style.FILL
        bgCirPaint.isAntiAlias = true
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        bgCirShaderPaint.style = Paint.Style.FILL
        bgCirShaderPaint.isAntiAlias = true

        bgCirInnerPaint.color = Color.WHITE
        bgCirInnerPaint.style = Paint.Style.FILL
        bgCirInnerPaint.isAntiAlias = true
    }

    /**
     * Start and end points are recomputed on every layout, but only the first layout builds paths
     * and gradient: a filled icon raised 3dp on an uncovered red disc, with the ring at the end
     * point.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        viewWidth = width
        viewHeight = height
        startX = viewWidth / 2f
        startY = 18.5f * density
        endX = viewWidth / 2f
        endY = viewHeight / 2f + 1.7f * density

        if (firstInit) {
            centerOffset = -3 * density
            buildCameraPaths(endX, endY - 3 * density)
            val shaderColor = 0xff960000.toInt()
            // Colours without positions are spread evenly, so the disc stays dark red to two
            // thirds of the 20dp radius and then fades to white; CLAMP keeps white beyond it.
            bgCirShaderPaint.shader = RadialGradient(endX, endY, 20f * density,
                    intArrayOf(shaderColor, shaderColor, shaderColor, 0xFFFFFFFF.toInt()), null, Shader.TileMode.CLAMP)
            curPath = cameraPathFocus
            firstInit = false
        }
    }

    /**
     * All sizes are dp times density around (x, y). The camera paths use a factor rising from 1 to
     * 7/6 as scale falls, times clickScale, while recordPath uses clickScale alone. Example:
     * density 2, scale 0, clickScale 1 makes the body 20 * 2 * 7/6 ≈ 46.7px wide. The local scale
     * shadows the field.
     */
    private fun buildCameraPaths(x: Float, y: Float) {
        val scale = (1 + (1 - scale) / 6) * clickScale
        cameraPath.reset()
        cameraPath.moveTo(x - 5.5f * density * scale, y - 7.5f * density * scale)
        cameraPath.lineTo(x - 4.2f * density * scale, y - 10.1f * density * scale)
        cameraPath.lineTo(x + 4.2f * density * scale, y - 10.1f * density * scale)
        cameraPath.lineTo(x + 5.5f * density * scale, y - 7.5f * density * scale)
        cameraPath.lineTo(x + 8.5f * density * scale, y - 7.5f * density * scale)
        // Each corner is a separate 90-degree arc, with moveTo between pieces, so the outline is a
        // set of open strokes, not one closed shape.
        cameraPath.addArc(RectF(x + 7f * density * scale, y - 7.5f * density * scale, x + 10f * density * scale, y - 4.5f * density * scale), 270f, 90f)
        cameraPath.moveTo(x + 10f * density * scale, y - 6f * density * scale)
        cameraPath.lineTo(x + 10f * density * scale, y + 6f * density * scale)
        cameraPath.addArc(RectF(x + 7f * density * scale, y + 4.5f * density * scale, x + 10f * density * scale, y + 7.5f * density * scale), 0f, 90f)
        cameraPath.moveTo(x + 8.5f * density * scale, y + 7.5f * density * scale)
        cameraPath.lineTo(x - 8.5f * density * scale, y + 7.5f * density * scale)
        cameraPath.addArc(RectF(x - 10f * density * scale, y + 4.5f * density * scale, x - 7f * density * scale, y + 7.5f * density * scale), 90f, 90f)
        cameraPath.moveTo(x - 10f * density * scale, y + 6f * density * scale)
        cameraPath.lineTo(x - 10f * density * scale, y - 6f * density * scale)
        cameraPath.addArc(RectF(x - 10f * density * scale, y - 7.5f * density * scale, x - 7f * density * scale, y - 4.5f * density * scale), 180f, 90f)
        cameraPath.moveTo(x - 8.5f * density * scale, y - 7.5f * density * scale)
        cameraPath.lineTo(x - 5.5f * density * scale, y - 7.5f * density * scale)

        cameraPathFocus.reset()
        cameraPathFocus.moveTo(x - 5.5f * density * scale, y - 7.5f * density * scale)
        cameraPathFocus.lineTo(x - 4.2f * density * scale, y - 10.1f * density * scale)
        cameraPathFocus.lineTo(x + 4.2f * density * scale, y - 10.1f * density * scale)
        cameraPathFocus.lineTo(x + 5.5f * density * scale, y - 7.5f * density * scale)
        cameraPathFocus.addRoundRect(RectF(x - 10f * density * scale, y - 7.5f * density * scale, x + 10f * density * scale, y + 7.5f * density * scale),
                1.5f * density * scale, 1.5f * density * scale, Path.Direction.CW)

        recordPath.reset()
        // Two sides 14dp apart joined by the lower half of an oval (0 to 180 degrees runs
        // clockwise through the bottom), then a 3dp stem and an 11dp base line.
        recordPath.moveTo(x - 7f * density * clickScale, y - 3f * density * clickScale)
        recordPath.lineTo(x - 7f * density * clickScale, y + 3f * density * clickScale)
        recordPath.addArc(x - 7f * density * clickScale, y - 6.5f * density * clickScale, x + 7f * density * clickScale,
                y + 8.5f * density * clickScale, 0f, 180f)
        recordPath.moveTo(x + 7f * density * clickScale, y + 3f * density * clickScale)
        recordPath.lineTo(x + 7f * density * clickScale, y - 3f * density * clickScale)
        recordPath.moveTo(x, y + 8.5f * density * clickScale)
        recordPath.lineTo(x, y + 11.5f * density * clickScale)
        recordPath.moveTo(x - 5.5f * density * clickScale, y + 11.5f * density * clickScale)
        recordPath.lineTo(x + 5.5f * density * clickScale, y + 11.5f * density * clickScale)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Main disc centre is the view centre plus centerOffset; the gradient disc sits 4.7dp
        // lower and ignores the offset.
        if (bgScale != -1f) {
            canvas!!.drawCircle(endX - 0f, endY + 3f * density, bgRadius * density * clickScale, bgCirShaderPaint)
            canvas.drawCircle(endX - 0f, endY - 1.7f * density + centerOffset, bgRadius * density * clickScale, bgCirPaint)
            // With bgScale 0.5 the white disc has radius 10dp, half the coloured disc.
            canvas.drawCircle(endX, endY - 1.7f * density + centerOffset, bgRadius * density * bgScale, bgCirInnerPaint)
        }

        canvas!!.drawPath(curPath, cameraPaint)

        // Local scale sizes the ring, while this.scale, the field, places it. At this.scale 0.5
        // the centre is midway from start to end and the radius 4.5dp * (1 + 0.5 / 6) ≈ 4.875dp.
        val scale = 1 + (1 - scale) / 6
        canvas.drawArc((startX + (endX - startX) * (1 - this.scale) - 4.5f * density * scale * clickScale),
                (startY + (endY - startY) * (1 - this.scale) + centerOffset - 4.5f * density * scale * clickScale),
                (startX + (endX - startX) * (1 - this.scale) + 4.5f * density * scale * clickScale),
                (startY + (endY - startY) * (1 - this.scale) + centerOffset + 4.5f * density * scale * clickScale),
                90f + 180f * arcScale, -360f * arcScale, false, circlePaint)

        if (!video) {
            // The white bar is 10dp wide and runs from 16dp above endY to 3dp below it at
            // clickScale 1; its 5dp corner radius does not scale.
            canvas.drawRoundRect(endX - 5f * density * clickScale, endY - 3.5f * density - 12.5f * density * clickScale,
                    endX + 5f * density * clickScale, endY - 3.5f * density + 6.5f * density * clickScale,
                    5 * density, 5 * density, bgCirInnerPaint)
        }
    }

    /**
     * Selecting sets the red filled look at once, then runs startAni (100ms), bgAni (200ms) and
     * transAni (100ms), each created in the previous one's onAnimationEnd. Deselecting cancels
     * them and restores the gray outline at the start point.
     */
    fun animateSelection(selected: Boolean) {
        if (selected) {
            cameraPaint.color = redColor
            cameraPaint.style = Paint.Style.FILL_AND_STROKE
            circlePaint.color = Color.WHITE
            bgCirPaint.color = redColor
            curPath = cameraPathFocus
            setTextColor(redColor)

            invalidate()

            startAni = ValueAnimator.ofFloat(1f, 0f)
            startAni!!.duration = 100
            startAni!!.interpolator = LinearInterpolator()
            startAni!!.addUpdateListener { animation ->
                scale = animation.animatedValue as Float
                // text alpha follows the animation progress, rgb stays the red color
                val textColor = (0xff000000 and (scale * 0xff000000).toLong()) or 0xe60012L
                // Multiplying by 0xff000000 and masking keeps only the top byte: scale 0.5 gives
                // 0x7f800000, alpha 0x7f, so the label fades from opaque red to transparent.
                setTextColor(textColor.toInt())
                // Rebuilds the icon along the straight line from start to end as scale goes from 1
                // to 0.
                buildCameraPaths(startX + (endX - startX) * (1 - scale),
                        startY + (endY - startY) * (1 - scale))
                invalidate()
            }
            startAni!!.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)

                    bgAni = ValueAnimator.ofFloat(1f, 0f)
                    bgAni!!.duration = 200
                    bgAni!!.interpolator = LinearInterpolator()
                    bgAni!!.addUpdateListener { animation ->
                        bgScale = animation.animatedValue as Float * 0.5f + 0.5f
                        val color = 1 - animation.animatedValue as Float
                        cameraPaint.color = Color.rgb((230 + 25 * color).toInt(), (255 * color).toInt(), (18 + 237 * color).toInt())
                        invalidate()
                    }
                    bgAni!!.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            super.onAnimationEnd(animation)
                            // Raises disc, ring and icon from 0 to -3dp while the red ring grows
                            // to a full circle; the field scale is 0 here, so the icon keeps its
                            // 7/6 size.
                            transAni = ValueAnimator.ofFloat(0f, 1f)
                            transAni!!.duration = 100
                            transAni!!.interpolator = LinearInterpolator()
                            transAni!!.addUpdateListener { animation ->
                                val scale = animation.animatedValue as Float
                                centerOffset = -3 * density * scale
                                buildCameraPaths(endX, endY - 3 * density * scale)
                                circlePaint.color = redColor
                                arcScale = scale
                                invalidate()
                            }
                            transAni!!.start()
                        }
                    })
                    bgAni!!.start()
                }
            })
            startAni!!.start()
        } else {
            // Cancelled in the order the chain starts them, before the fields below are reset.
            if (startAni != null) {
                startAni!!.pause()
                startAni!!.cancel()
            }
            if (bgAni != null) {
                bgAni!!.pause()
                bgAni!!.cancel()
            }
            if (transAni != null) {
                transAni!!.pause()
                transAni!!.cancel()
            }

            cameraPaint.color = Color.GRAY
            cameraPaint.style = Paint.Style.STROKE
            circlePaint.color = Color.GRAY
            curPath = cameraPath
            centerOffset = 0f
            setTextColor(resources.getColor(R.color.text_color_dark))
            // Ring and icon return to the start point at normal size, the discs are hidden, and
            // video mode is restored.
            scale = 1f
            bgScale = -1f
            arcScale = 1f
            video = true
            val shaderColor = 0xff960000.toInt()
            bgCirShaderPaint.shader = RadialGradient(endX, endY, 20f * density,
                    intArrayOf(shaderColor, shaderColor, shaderColor, 0xFFFFFFFF.toInt()), null, Shader.TileMode.CLAMP)
            buildCameraPaths(startX, startY)
            invalidate()
        }
    }

    /**
     * Video mode only restores colours, path, ring and gradient, keeping positions and bgScale.
     * Record mode cancels the selection animators, hides the ring and white disc, uses the orange
     * colour and rebuilds paths at the raised centre.
     */
    fun switchVideoMode(isVideo: Boolean) {
        video = isVideo
        if (isVideo) {
            bgCirPaint.color = redColor
            curPath = cameraPathFocus
            arcScale = 1f
            cameraPaint.style = Paint.Style.FILL_AND_STROKE
            val shaderColor = 0xff960000.toInt()
            bgCirShaderPaint.shader = RadialGradient(endX, endY, 20f * density,
                    intArrayOf(shaderColor, shaderColor, shaderColor, 0xFFFFFFFF.toInt()), null, Shader.TileMode.CLAMP)
        } else {
            if (startAni != null) {
                startAni!!.pause()
                startAni!!.cancel()
            }
            if (bgAni != null) {
                bgAni!!.pause()
                bgAni!!.cancel()
            }
            if (transAni != null) {
                transAni!!.pause()
                transAni!!.cancel()
            }
            bgCirPaint.color = recordColor
            curPath = recordPath
            arcScale = 0f
            bgScale = 0f
            centerOffset = -3 * density
            cameraPaint.style = Paint.Style.STROKE
            cameraPaint.color = 0xffffffff.toInt()
            bgCirShaderPaint.shader = RadialGradient(endX, endY, 20f * density,
                    intArrayOf(recordColor, recordColor, recordColor, 0xFFFFFFFF.toInt()), null, Shader.TileMode.CLAMP)
            buildCameraPaths(endX, endY - 3 * density)
        }
        invalidate()
    }

    /**
     * Each call starts a new animator not stored in a field, so the other methods do not cancel
     * it. It runs 1, 0, 1 over 300ms with the default interpolator, so clickScale dips to 0.85
     * midway and returns to 1. Every frame rebuilds paths and gradient at the raised centre and
     * forces bgScale to 0, but leaves centerOffset unchanged.
     */
    fun playClickAnimation() {
        val clickAni = ValueAnimator.ofFloat(1f, 0f, 1f)
        clickAni.duration = 300
        clickAni.addUpdateListener { animation ->
            clickScale = animation.animatedValue as Float * 0.15f + 0.85f
            buildCameraPaths(endX, endY - 3 * density)
            if (video) {
                curPath = cameraPathFocus
                val shaderColor = 0xff960000.toInt()
                bgCirShaderPaint.shader = RadialGradient(endX, endY, 20f * density * clickScale,
                        intArrayOf(shaderColor, shaderColor, shaderColor, 0xFFFFFFFF.toInt()), null, Shader.TileMode.CLAMP)
            } else {
                curPath = recordPath
                bgCirShaderPaint.shader = RadialGradient(endX, endY, 20f * density * clickScale,
                        intArrayOf(recordColor, recordColor, recordColor, 0xFFFFFFFF.toInt()), null, Shader.TileMode.CLAMP)
            }
            bgScale = 0f
            invalidate()
        }
        clickAni.start()
    }
}
