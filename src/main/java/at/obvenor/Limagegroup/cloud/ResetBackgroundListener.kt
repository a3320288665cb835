/*
 * When the background fade ends, paints childView solid black and sets target back to transparent,
 * replacing whatever colour the last frame left.
 */
package at.obvenor.Limagegroup.cloud

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Color
import android.view.View

internal class ResetBackgroundListener(private val childView: View, private val target: View) : AnimatorListenerAdapter() {

	override fun onAnimationEnd(animation: Animator?) {
		super.onAnimationEnd(animation)
		childView.setBackgroundColor(Color.BLACK)
		target.setBackgroundColor(Color.TRANSPARENT)
	}
}
