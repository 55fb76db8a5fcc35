/*
 * Builds a collapsible section whose header (inflated from a layout resource) holds two labels
 * found by tag. Its height is toggled inside a ConstraintLayout supplied through root. The
 * expanded state is not stored; it is read from whether the layout height differs from
 * minimumHeight. Because of that, root must be assigned and this view must carry an id before it
 * can collapse. After each height transition, the second label's hint and icon are refreshed.
 */
package com.dorsafen.goalswizard.widgets

import android.content.Context
import android.graphics.drawable.TransitionDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.transition.ChangeBounds
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.dorsafen.goalswizard.R

class LCollapsingLayout : LinearLayout {

	/**
	 * Parent whose constraints are cloned and rewritten on collapse; while it is null,
	 * collapseWithTransition returns without doing anything.
	 */
	var root: ConstraintLayout? = null

	private val headerLayoutTag = "layout_header"
	private val headerLabel1Tag = "tv_label_1"
	private val headerLabel2Tag = "tv_label_2"
	private lateinit var headerLabelTextView1: TextView
	private lateinit var headerLabelTextView2: TextView

	private val animationDuration = 300

	/**
	 * Collapsed means the layout height equals minimumHeight exactly, so WRAP_CONTENT or any other
	 * height counts as expanded.
	 */
	val isExpanded: Boolean
		get() = minimumHeight != layoutParams.height

	constructor(context: Context) : super(context)

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		// initialize must run first, since ensureAttributes writes into the label views it
		// assigns.
		initialize()
		ensureAttributes(context, attrs)
	}

	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

	private fun ensureAttributes(context: Context, attrs: AttributeSet?) {
		val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LCollapsingLayout)

		val labelText1 = typedArray.getString(R.styleable.LCollapsingLayout_header_label_1_text)
		val labelText2 = typedArray.getString(R.styleable.LCollapsingLayout_header_label_2_text)

		typedArray.recycle()

		labelText1.let {
			setHeaderLabel1Text(it)
		}

		// Set directly: layoutParams is not assigned yet, so isExpanded cannot be read here.
		labelText2?.let {
			headerLabelTextView2.text = it
			headerLabelTextView2.setTextColor(ContextCompat.getColor(context, R.color.darkGreyColor))
		}
	}

	private fun initialize() {
		// Inflated without attaching so the header view is returned, searched by tag, and only
		// then added as a child.
		val inflater = LayoutInflater.from(context)
			.inflate(R.layout.abc_collapsing_layout_header, this, false)

		headerLabelTextView1 = inflater.findViewWithTag(headerLabel1Tag)
		headerLabelTextView2 = inflater.findViewWithTag(headerLabel2Tag)

		addView(inflater)
	}

	fun setOnHeaderClickListener(listener: (View) -> Unit) {
		findViewWithTag<View>(headerLayoutTag)?.setOnClickListener {
			listener(it)
		}
	}

	fun setHeaderLabel1Text(text: CharSequence?) {
		headerLabelTextView1.text = text
	}

	fun setHeaderLabel2Text(text: CharSequence?) {
		headerLabelTextView2.text = text
		headerLabelTextView2.setTextColor(ContextCompat.getColor(context, R.color.darkGreyColor))
		// The text is set before both refreshes, since each one decides from the new text what to
		// show.
		invalidateLabel()
		invalidateBackground()
	}

	private fun invalidateLabel() {
		val text = headerLabelTextView2.text
		// Empty label: expanded shows a hint and no icon, collapsed shows a right-hand plus icon
		// with 15 px padding and no hint.
		if (text == null || text.isEmpty()) {
			if (isExpanded) {
				headerLabelTextView2.hint = context.getString(R.string.done)
				headerLabelTextView2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
			} else {
				headerLabelTextView2.hint = null
				headerLabelTextView2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_plus_small, 0)
				headerLabelTextView2.compoundDrawablePadding = 15
			}
		} else {
			headerLabelTextView2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
		}
	}

	fun closeSection(animateBackground: Boolean = false) {
		// Only ever collapses; collapseWithTransition on its own toggles in either direction.
		if (isExpanded)
			collapseWithTransition(animateBackground)
	}

	fun collapseWithTransition(animateBackground: Boolean = false) {
		val root = root ?: return
		val constraintSet = ConstraintSet()
		constraintSet.clone(root)

		// isExpanded is read before the constraint set is applied, so it still reports the old
		// state here.
		val targetHeight = if (isExpanded)
			minimumHeight
		else ViewGroup.LayoutParams.WRAP_CONTENT

		constraintSet.constrainHeight(id, targetHeight)

		val text = headerLabelTextView2.text
		// Only an empty second label animates the background: collapsing reverses the drawable and
		// expanding starts it.
		if (animateBackground && (text == null || text.isEmpty())) {
			val transitionDrawable = background as? TransitionDrawable
			if (isExpanded)
				transitionDrawable?.reverseTransition(animationDuration)
			else
				transitionDrawable?.startTransition(animationDuration)
		}

		val transition = ChangeBounds()
		transition.duration = animationDuration.toLong()
		transition.addListener(object : Transition.TransitionListener {
			override fun onTransitionEnd(transition: Transition) {
				// Runs after applyTo has changed the height, so isExpanded now reports the new
				// state.
				invalidateLabel()
			}

			override fun onTransitionCancel(transition: Transition) {}

			override fun onTransitionPause(transition: Transition) {}

			override fun onTransitionResume(transition: Transition) {}

			override fun onTransitionStart(transition: Transition) {}
		})

		// Must precede applyTo so the transition captures the bounds before the constraints
		// change.
		TransitionManager.beginDelayedTransition(root, transition)

		constraintSet.applyTo(root)
	}

	private fun invalidateBackground() {
		val text = headerLabelTextView2.text
		if (text != null && text.isNotEmpty() && !isExpanded) {
			(background as? TransitionDrawable)?.startTransition(0)
		}
	}
}
