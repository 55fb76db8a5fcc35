package com.dorsafen.goalswizard.ui.main.coachmarks.configuration

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.doOnLayout
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.utility.dpToPx

/**
 * Shows marks one after another over the window: a dimmed layer with the mark's text under the view it points at,
 * no wider than the window less a margin each side.
 * A tap on the layer passes the mark (CoachMarkController counts it) and shows the next.
 */
class CoachMarkSequence(private val activity: Activity) {

    /** The layer on screen, if any. */
    val overlay = mutableListOf<View>()
    private var config: CoachMarkConfig? = null
    private val items = sortedMapOf<Int, Pair<View, String>>()
    private var root: ViewGroup? = null

    fun setSequenceConfig(config: CoachMarkConfig) {
        this.config = config
    }

    fun addItem(view: View, text: String, order: Int) {
        items[order] = view to text
    }

    fun start(root: ViewGroup) {
        this.root = root
        showNext()
    }

    private fun showNext() {
        val root = root ?: return
        if (items.isEmpty()) return
        val (view, text) = items.remove(items.firstKey()) ?: return
        val padding = activity.dpToPx(12).toInt()
        val textView = TextView(activity).apply {
            this.text = text
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.WHITE)
            setPadding(padding, padding, padding, padding)
            setTypeface(typeface, config?.infoTextTypeface?.style ?: 0)
            maxWidth = root.width - 2 * padding
            measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        }
        val place = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val layer = FrameLayout(activity).apply {
            setBackgroundColor(0x99000000.toInt())
            addView(textView, place)
        }
        layer.setOnClickListener {
            root.removeView(layer)
            overlay.remove(layer)
            CoachMarkController.changeItemPosition()
            showNext()
        }
        root.addView(layer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        overlay.add(layer)
        // The text lies under the view: from where it is now, and again once it is laid out.
        val placeUnderView = {
            val location = IntArray(2)
            view.getLocationInWindow(location)
            // Moved left as far as the text needs to stay inside the window.
            place.leftMargin = minOf(location[0], root.width - padding - textView.measuredWidth)
            place.topMargin = location[1] + view.height
            // Added or placed during a layout pass, the layer's request for a layout is dropped: ask again after it.
            layer.post { layer.requestLayout() }
        }
        placeUnderView()
        view.doOnLayout { placeUnderView() }
    }

    fun closeOverlay() {
        items.clear()
        overlay.forEach { root?.removeView(it) }
        overlay.clear()
    }
}
