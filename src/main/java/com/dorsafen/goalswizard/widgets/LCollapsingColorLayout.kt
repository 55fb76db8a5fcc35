/*
 * A vertical LinearLayout that inflates a header with two labels and a colored circle, and toggles
 * its own height inside a parent ConstraintLayout. It keeps no expanded flag; it reads the state
 * back from its current layout height. The stored circle color decides the circle's visibility,
 * the second label's hint and plus icon, and how the TransitionDrawable background behaves. After
 * each height transition, the label is refreshed to match the new state.
 */
package com.dorsafen.goalswizard.widgets

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.TransitionDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.transition.ChangeBounds
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.dorsafen.goalswizard.R

class LCollapsingColorLayout : LinearLayout {
    /**
     * Parent whose constraints are cloned and reapplied; while it is null, collapseWithTransition
     * does nothing.
     */
    var root: ConstraintLayout? = null
    /**
     * Header views are looked up by these tags, so the inflated header layout must carry the same
     * values.
     */
    private val headerLayoutTag = "layout_header"
    private val headerLabel1Tag = "tv_label_1"
    private val headerLabel2Tag = "tv_label_2"
    private val headerCircleViewTag = "view_circle_tag"

    private lateinit var circleView: Button
    private var color: Int? = null
    private lateinit var headerLabelTextView1: TextView
    private lateinit var headerLabelTextView2: TextView
    private val animationDuration = 300  // in milliseconds

    constructor(context: Context) : super(context) {}

    /**
     * Only this constructor inflates the header and reads attributes, and the header methods need
     * the lateinit views it assigns.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize()
        ensureAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Collapsed means layoutParams.height equals minimumHeight. With minimumHeight 120, a height
     * of 120 reads as collapsed, while WRAP_CONTENT (-2) reads as expanded. layoutParams must
     * already be set.
     */
    val isExpanded: Boolean
        get() = this.minimumHeight != this.layoutParams.height

    private fun ensureAttributes(context: Context, attrs: AttributeSet?) {
        val array = context.obtainStyledAttributes(
                attrs,
                R.styleable.LCollapsingLayout)
        val headerLabel1 = array.getString(R.styleable.LCollapsingLayout_header_label_1_text)
        array.recycle()
        setHeaderLabel1Text(headerLabel1)
    }

    private fun initialize() {
        // The header is inflated with attachToRoot false, so addView below is what attaches it.
        val view: View = LayoutInflater.from(context).inflate(R.layout.abc_collapsing_color_layout_header, this, false)

        headerLabelTextView1 = view.findViewWithTag(headerLabel1Tag)
        headerLabelTextView2 = view.findViewWithTag(headerLabel2Tag)
        circleView = view.findViewWithTag(headerCircleViewTag)

        addView(view)
    }

    fun setOnHeaderClickListener(l: (view: View) -> Unit) {
        // If no view carries the header tag, no listener is attached.
        findViewWithTag<View?>(headerLayoutTag)?.setOnClickListener {
            l.invoke(it)
        }
    }

    fun setHeaderLabel1Text(text: CharSequence?) {
        headerLabelTextView1.text = text
    }

    fun setHeaderCircleView(@ColorInt color: Int?) {
        if (color != null) {
            // SRC_ATOP tints the circle shape's drawn pixels with the given color.
            val colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            val drawable = ContextCompat.getDrawable(context, R.drawable.shape_circle)
            drawable?.let {
                drawable.colorFilter = colorFilter
                circleView.background = drawable
            }
        }
        // A null color keeps the old circle background, but invalidateLabel hides the circle.
        this.color = color
        invalidateLabel()
        invalidateBackground()
    }

    private fun invalidateLabel() {
        if (color != null) {
            circleView.visibility = View.VISIBLE
            headerLabelTextView2.hint = null
        } else {
            circleView.visibility = View.GONE
            // Without a color, the second label shows the done hint when expanded. When collapsed,
            // it shows a plus icon on its right, padded by 15 px.
            if (isExpanded) {
                headerLabelTextView2.hint = context.getString(R.string.done)
                headerLabelTextView2.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
            } else {
                headerLabelTextView2.hint = null
                headerLabelTextView2.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_plus_small,0)
                headerLabelTextView2.compoundDrawablePadding = 15
            }
        }
    }

    fun closeSection(animateBackground: Boolean = false) {
        if(isExpanded) collapseWithTransition(animateBackground)
    }

    /**
     * This toggles rather than only collapsing: an expanded section goes to minimumHeight and a
     * collapsed one goes to WRAP_CONTENT. The view's id must match its entry in root's
     * constraints.
     */
    fun collapseWithTransition(animateBackground: Boolean = false) {
        val constraintLayoutRoot = this.root ?: return

        val constraintSet = ConstraintSet()

        constraintSet.clone(constraintLayoutRoot)

        if (isExpanded) {
            constraintSet.constrainHeight(id, this.minimumHeight)
        } else {
            constraintSet.constrainHeight(id, ConstraintSet.WRAP_CONTENT)
        }

        // isExpanded still gives the pre-toggle state here, since the new height is applied only
        // at the end. Collapsing reverses the background transition and expanding starts it.
        if (animateBackground && color == null) {
            val transitionDrawable = background as? TransitionDrawable
            if (isExpanded) {
                transitionDrawable?.reverseTransition(animationDuration)
            } else {
                transitionDrawable?.startTransition(animationDuration)
            }
        }

        val changeBounds = ChangeBounds()
        changeBounds.duration = animationDuration.toLong()
        changeBounds.addListener(object : Transition.TransitionListener {
            override fun onTransitionStart(transition: Transition) {
            }

            // The label is refreshed only once applyTo has written the new height into
            // layoutParams, so isExpanded reports the state after the toggle.
            override fun onTransitionEnd(transition: Transition) {
                invalidateLabel()
            }

            override fun onTransitionCancel(transition: Transition) {
            }

            override fun onTransitionPause(transition: Transition) {
            }

            override fun onTransitionResume(transition: Transition) {
            }
        })

        // beginDelayedTransition must run before applyTo, so that ChangeBounds captures the old
        // bounds and animates to the new ones over 300 ms.
        TransitionManager.beginDelayedTransition(constraintLayoutRoot, changeBounds)
        constraintSet.applyTo(constraintLayoutRoot)
    }

    private fun invalidateBackground() {
        // When a color is set and the section is collapsed, the background jumps straight to its
        // transition end state with no animation.
        if (color != null && !isExpanded){
            val transitionDrawable = background as? TransitionDrawable
            transitionDrawable?.startTransition(0)
        }
    }

}
