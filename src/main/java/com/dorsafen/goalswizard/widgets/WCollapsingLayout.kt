/*
 * Collapses and expands a block of content by animating this layout's own height between two
 * values measured once, on the first layout pass. A click on the trigger child (or on the layout
 * itself when triggerId matches no view) flips isOpen and runs a ValueAnimator. When the animation
 * ends, the height goes back to WRAP_CONTENT, and onMeasure holds a closed layout at the collapsed
 * height.
 */
package com.dorsafen.goalswizard.widgets

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.dorsafen.goalswizard.R

class WCollapsingLayout : LinearLayout {

	private var triggerId = 0
	private var collapsingContainerId = 0
	private var isInitialized = false
	/**
	 * Set from the isOpen attribute; a layout declared closed is still measured at full height
	 * once, before the clamp applies.
	 */
	private var isOpen = true
	private var isAnimating = false
	private var containerMinHeight = 0
	private var containerMaxHeight = 0
	private var animationDuration = 200L
	private var onChangeListener: ((isOpen: Boolean) -> Unit)? = null

	constructor(context: Context) : super(context)

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		ensureAttributes(context, attrs)
	}

	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
		ensureAttributes(context, attrs)
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec)

		if (!isInitialized) {
			isInitialized = true

			initialize()
		}

		// Skipped while animating so the animator's per-frame height is not overridden.
		if (!isOpen && !isAnimating) {
			setMeasuredDimension(measuredWidth, containerMinHeight)
		}
	}

	private fun ensureAttributes(context: Context, attrs: AttributeSet?) {
		val typedArray = context.obtainStyledAttributes(attrs, R.styleable.WCollapsingLayout)

		triggerId = typedArray.getResourceId(R.styleable.WCollapsingLayout_triggerId, 0)
		collapsingContainerId = typedArray.getResourceId(R.styleable.WCollapsingLayout_collapsingContainerId, 0)
		isOpen = typedArray.getBoolean(R.styleable.WCollapsingLayout_isOpen, true)

		typedArray.recycle()
	}

	private fun initialize() {
		val triggerView = findViewById<View?>(triggerId) ?: this
		val container = findViewById<View>(collapsingContainerId)
		// Collapsed height is everything but the container, e.g. 300 px total with a 200 px
		// container gives 100.
		containerMinHeight = measuredHeight - container.measuredHeight
		containerMaxHeight = measuredHeight

		triggerView.setOnClickListener {
			collapse()
		}
	}

	private fun collapse() {
		isOpen = !isOpen
		val startHeight: Int
		val endHeight: Int

		// Direction comes from the current measured height, not from isOpen: full height shrinks,
		// anything else grows.
		if (measuredHeight == containerMaxHeight) {
			startHeight = containerMaxHeight
			endHeight = containerMinHeight
		}
		else {
			startHeight = containerMinHeight
			endHeight = containerMaxHeight
		}

		val heightAnimator = ValueAnimator.ofInt(startHeight, endHeight)
		heightAnimator.duration = animationDuration
		heightAnimator.addUpdateListener { animation ->
			val params = layoutParams
			params.height = animation.animatedValue as Int
			layoutParams = params
			requestLayout()
		}
		heightAnimator.addListener(object : Animator.AnimatorListener {
			override fun onAnimationEnd(animator: Animator) {
				isAnimating = false
				val params = layoutParams
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT
				layoutParams = params
				requestLayout()
			}

			override fun onAnimationCancel(animator: Animator) {}
			override fun onAnimationRepeat(animator: Animator) {}
			override fun onAnimationStart(animator: Animator) {}
		})
		isAnimating = true
		heightAnimator.start()

		// Fires as the animation starts, not when it ends.
		onChangeListener?.invoke(isOpen)
	}
}
