package com.dorsafen.goalswizard.more

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.AppLauncher
import org.junit.Assert.assertNotNull

/** Finding and tapping what the screen shows, as a user does. */
object Views {

    fun withText(root: View, text: String): TextView? {
        if (root is TextView && root.text.toString() == text && root.isShown) return root
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) withText(root.getChildAt(i), text)?.let { return it }
        }
        return null
    }

    /** Finds [text], scrolling the lists on the way when it is not laid out yet. */
    fun find(root: View, text: String): TextView? {
        withText(root, text)?.let { return it }
        for (list in lists(root)) {
            for (position in 0 until (list.adapter?.itemCount ?: 0)) {
                list.scrollToPosition(position)
                AppLauncher.idle()
                withText(root, text)?.let { return it }
            }
        }
        return null
    }

    private fun lists(root: View): List<RecyclerView> = when (root) {
        is RecyclerView -> listOf(root)
        is ViewGroup -> (0 until root.childCount).flatMap { lists(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the row that shows [text]: the nearest view up from the text that reacts to a tap. */
    fun tap(root: View, text: String) {
        var view: View? = find(root, text)
        assertNotNull("shown: $text", view)
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        assertNotNull("tappable: $text", view)
        view!!.performClick()
        AppLauncher.idle()
    }
}
