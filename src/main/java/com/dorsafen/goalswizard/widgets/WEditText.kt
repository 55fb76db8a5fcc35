/*
 * Wraps an inflated layout with a title label, an edit field and a unit label, and keeps its look
 * in step with whether the field holds text. The property setters push values into the child
 * views, and invalidateValues uses the text to decide three things: the trailing plus icon,
 * whether the unit shows, and the background transition. The focus listener handles an empty
 * field. Gaining focus removes the icon and plays the background transition forward. Losing focus
 * while still empty restores the icon and reverses the transition.
 */
package com.dorsafen.goalswizard.widgets

import android.content.Context
import android.graphics.drawable.TransitionDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dorsafen.goalswizard.R

class WEditText : FrameLayout {
    constructor(context: Context) : super(context) {
        // initialize must run before ensureAttributes, because the title, text and unit setters it
        // triggers write through child view references that stay null until inflation.
        initialize()
        ensureAttributes(context, null)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize()
        ensureAttributes(context, attrs)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        initialize()
        ensureAttributes(context, attrs)
    }

    private var tvTitle: TextView? = null
    private var etText: EditText? = null
    private var tvUnit: TextView? = null

    var title: CharSequence? = null
        set(value) {
            field = value
            tvTitle?.text = value
        }

    // Reads always come from the edit field; the backing field only keeps the last assigned value.
    var text: CharSequence? = null
        get() = etText?.text
        set(value) {
            // A null assignment is stored as an empty string, but invalidateValues gets the
            // original null and treats both the same as empty.
            field = value ?: ""
            invalidateValues(value)
        }

    var unit: CharSequence? = null
        set(value) {
            field = value
            // Passes the text read back from the edit field rather than the last assigned value,
            // so a unit set while the field is empty stays hidden.
            invalidateValues(text)
        }

    private fun ensureAttributes(context: Context, attrs: AttributeSet?) {
        context.obtainStyledAttributes(
            attrs,
            R.styleable.WEditText
        ).apply {
            title = getString(R.styleable.WEditText_title)
            // Each assignment here runs its setter, so invalidateValues fires once for text and
            // again for unit.
            text = getString(R.styleable.WEditText_text)
            unit = getString(R.styleable.WEditText_unit)
        }.recycle()

        // With no text, the plus icon shows. Otherwise the background transition starts with zero
        // duration instead of the 300 ms used on focus changes.
        if(text.isNullOrEmpty()){
            etText?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_plus_small, 0);
        }else{
            (background as? TransitionDrawable)?.startTransition(0)
        }
    }

    private fun initialize() {
        val rootView =
            LayoutInflater.from(context).inflate(R.layout.layout_w_edit_text, this, false)
        tvTitle = rootView.findViewById(R.id.tv_title_label)
        etText = rootView.findViewById(R.id.et_text)
        tvUnit = rootView.findViewById(R.id.tv_unit_label)

        etText?.setTextColor(ContextCompat.getColor(context, R.color.setting_mor_list_title))

        // focusChangeListener is a property initializer, and those run before any constructor
        // body, so it is already set when initialize attaches it here.
        etText?.onFocusChangeListener = focusChangeListener
        addView(rootView)
    }

    private val animationDuration = 300
    private val focusChangeListener: OnFocusChangeListener =
        OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                // The text comes from the live field through the getter. Gaining focus while the
                // field has content changes nothing.
                if (text.isNullOrEmpty()) {
                    etText?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    (background as? TransitionDrawable)?.apply {
                        startTransition(animationDuration)
                    }
                }
            } else {
                if (text.isNullOrEmpty()) {
                    etText?.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_plus_small,
                        0
                    );

                    (background as? TransitionDrawable)?.apply {
                        // Reverses the forward transition started when this empty field gained
                        // focus.
                        reverseTransition(animationDuration)
                    }
                } else {
                    // Leaving a field that now holds text only drops the icon; the background
                    // keeps its transitioned state.
                    etText?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
        }

    private fun invalidateValues(text: CharSequence?) {
        etText?.setText(text)
        tvUnit?.setText(unit)

        // Empty or null text hides the unit entirely, even when a unit string is set.
        if (text.isNullOrEmpty()) {
            etText?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_plus_small, 0);
            tvUnit?.visibility = View.GONE
        } else {
            etText?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            tvUnit?.visibility = View.VISIBLE
            (background as? TransitionDrawable)?.startTransition(0)
        }
    }
}
