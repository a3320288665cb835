/*
 * Animates a screen-sized view between an on-screen rectangle and full size, and fades a black
 * backdrop behind it. computeScale gives the factor that fits the screen into the rectangle.
 * zoomIn and zoomOut take that factor and set a pivot from the same rectangle, then animate the
 * scale; zoomOut also animates translation back to zero. fadeBackground drives the two background
 * listeners, and every animation uses one fixed duration.
 */
package at.obvenor.Limagegroup.cloud

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.view.View

import at.obvenor.MyApplication
import at.obvenor.util.ImageUtils

class ZoomAnimations {

	companion object {

		/**
		 * Length in milliseconds for all animations here; nothing in the companion reassigns it.
		 */
		private var duration: Long = 300
			private set

		/**
		 * Compares widths when the rectangle is relatively wider than the screen, otherwise
		 * heights. E.g. a 540x300 rectangle on a 1080x1920 screen has ratio 1.8 ≥ 0.5625, so scale
		 * = 540/1080 = 0.5.
		 */
		@JvmStatic
		fun computeScale(context: Context, viewRect: Rect): Float {
			val width = viewRect.width()
			val height = viewRect.height()

			val vw = width.toFloat()
			val vh = height.toFloat()
			val sw = ImageUtils.getScreenWidth(context).toFloat()
			val sh = ImageUtils.getScreenHeight(context).toFloat()
			val scale: Float
			if (vw / vh >= sw / sh) {
				scale = vw * 1.0f / sw
			} else {
				scale = vh * 1.0f / sh
			}
			return scale
		}

		/**
		 * Grows target from scaleX to 1 on both axes. At the start scale, the pivot lines the view
		 * up with the rectangle on the fitting axis and centres it on the other axis.
		 */
		@JvmStatic
		fun zoomIn(target: View, scaleX: Float, viewRect: Rect, listener: Animator.AnimatorListener?) {
			val width = viewRect.width()
			val height = viewRect.height()
			val left = viewRect.left
			val top = viewRect.top

			val sw = ImageUtils.getScreenWidth(MyApplication.getContext()).toFloat()
			val sh = ImageUtils.getScreenHeight(MyApplication.getContext()).toFloat()
			val sv = sw / sh
			val vw = width.toFloat()
			val vh = height.toFloat()
			val vv = vw / vh
			var px: Float
			var py: Float
			// A scale of 1 would divide by zero below, so the rectangle's centre is used instead;
			// px holds Y and py holds X.
			if (scaleX == 1.0f) {
				px = vh / 2 + top
				py = vw / 2 + left
			} else {
				if (vv >= sv) {
					// Solves px·(1−s) = top − (sh·s − vh)/2. E.g. top 400, vh 300, sh 1920, s 0.5:
					// px = (960−300)/2 = 330, then (400−330)/0.5 = 140.
					px = (sh * scaleX - vh) / 2
					px = (top - px) / (1 - scaleX)
					py = left.toFloat() / (1 - scaleX)
				} else {
					py = (sw * scaleX - vw) / 2
					py = (left - py) / (1 - scaleX)
					px = top.toFloat() / (1 - scaleX)
				}
			}
			target.pivotX = py
			target.pivotY = px

			val objectAnimator = ObjectAnimator.ofFloat(target, View.SCALE_X, scaleX, 1f)
			val objectAnimator1 = ObjectAnimator.ofFloat(target, View.SCALE_Y, scaleX, 1f)
			val animatorSet = AnimatorSet()
			animatorSet.playTogether(objectAnimator, objectAnimator1)
			animatorSet.duration = getDuration()
			animatorSet.start()
			if (listener != null) animatorSet.addListener(listener)
		}

		/**
		 * Raises backdrop alpha from alpha to 1 on target; at the end the black background moves
		 * to childView.
		 */
		@JvmStatic
		fun fadeBackground(target: View, childView: View, alpha: Float) {
			val valueAnimator = ValueAnimator()
			valueAnimator.duration = getDuration()
			valueAnimator.setFloatValues(alpha, 1.0f)
			valueAnimator.addUpdateListener(BackgroundColorUpdateListener(target))
			valueAnimator.addListener(ResetBackgroundListener(childView, target))
			valueAnimator.start()
		}


		/**
		 * Shrinks target from its current scale to scaleX, using the same pivot formula as zoomIn.
		 */
		@JvmStatic
		fun zoomOut(target: View, scaleX: Float, viewRect: Rect, listener: Animator.AnimatorListener?) {
			val width = viewRect.width()
			val height = viewRect.height()
			val left = viewRect.left
			val top = viewRect.top
			val vw = width.toFloat()
			val vh = height.toFloat()
			val vb = vw / vh

			val sw = ImageUtils.getScreenWidth(MyApplication.getContext())
			val sh = ImageUtils.getScreenHeight(MyApplication.getContext())
			val sb = sw.toFloat() / sh.toFloat()

			var px: Float
			var py: Float
			if (scaleX == 1.0f) {
				px = vh / 2 + top
				py = vw / 2 + left
			} else {
				if (vb >= sb) {
					px = (sh * scaleX - vh) / 2
					px = (top - px) / (1 - scaleX)
					py = left.toFloat() / (1 - scaleX)
				} else {
					py = (sw * scaleX - vw) / 2
					py = (left - py) / (1 - scaleX)
					px = top.toFloat() / (1 - scaleX)
				}
			}
			target.pivotX = py
			target.pivotY = px

			val objectAnimator = ObjectAnimator.ofFloat(target, View.SCALE_X, target.scaleX, scaleX)
			val objectAnimator1 = ObjectAnimator.ofFloat(target, View.SCALE_Y, target.scaleY, scaleX)
			// The start value adds (sw/2 − pivot)·(1 − current scale), which keeps the image still
			// when the pivot moves off the screen centre, so the pivot must be set first. Because
			// sw is an Int, sw / 2 truncates.
			val objectAnimator2 = ObjectAnimator.ofFloat(target, View.TRANSLATION_X, target.translationX + (sw / 2 * (1 - target.scaleX) - target.pivotX * (1 - target.scaleX)), 0f)
			val objectAnimator3 = ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, target.translationY + (sh / 2 * (1 - target.scaleY) - target.pivotY * (1 - target.scaleY)), 0f)
			val animatorSet = AnimatorSet()
			animatorSet.playTogether(objectAnimator, objectAnimator1, objectAnimator2, objectAnimator3)
			animatorSet.duration = getDuration()
			animatorSet.start()
			if (listener != null) animatorSet.addListener(listener)
		}

		fun computeStartParams(context: Context, viewRect: Rect): Float = computeScale(context, viewRect)

		fun getDuration(): Long {
			return duration
		}

		/**
		 * Clamps to [0,1], truncates to 0–255 and builds black #AARRGGBB. E.g. 0.5 → 127 →
		 * "#7f000000", and 0.02 → 5 → padded "05".
		 */
		internal fun alphaToColorString(alpha: Float): String {
			var mAlpha = alpha
			if (mAlpha >= 1) {
				mAlpha = 1.0f
			}
			if (mAlpha <= 0) {
				mAlpha = 0.0f
			}
			val alphaHex = Integer.toHexString((255 * mAlpha).toInt())
			val a = if (alphaHex.length == 1) "0$alphaHex" else alphaHex
			return "#" + (if (a.isEmpty()) "00" else a) + "000000"
		}
	}
}
