/*
 * On each animation frame, turns the animator's current float into a black background of that
 * alpha on target, using ZoomAnimations.alphaToColorString.
 */
package at.obvenor.Limagegroup.cloud

import android.animation.ValueAnimator
import android.graphics.Color
import android.view.View

internal class BackgroundColorUpdateListener(private val target: View) : ValueAnimator.AnimatorUpdateListener {
	override fun onAnimationUpdate(animation: ValueAnimator) {
		val alpha = animation.animatedValue as Float
		target.setBackgroundColor(Color.parseColor(ZoomAnimations.alphaToColorString(alpha)))
	}
}
