package com.dorsafen.goalswizard.more

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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

    /** Taps the row that shows [text]: the nearest view up from the text that reacts to a tap. */
    fun tap(root: View, text: String) {
        var view: View? = withText(root, text)
        assertNotNull("shown: $text", view)
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        assertNotNull("tappable: $text", view)
        view!!.performClick()
        AppLauncher.idle()
    }
}
