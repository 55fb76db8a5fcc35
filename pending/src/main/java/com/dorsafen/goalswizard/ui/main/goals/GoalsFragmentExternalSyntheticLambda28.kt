/*
 * A key listener bound to a fragment that forwards the view, key code and event to GoalsFragment's
 * `lambda$toggleSearch$28`, returning its Boolean as the consumed flag.
 */
package com.dorsafen.goalswizard.ui.main.goals

import android.view.KeyEvent
import android.view.View

class GoalsFragmentExternalSyntheticLambda28(
    @JvmField val fragment: GoalsFragment
) : View.OnKeyListener {

    override fun onKey(view: View?, i: Int, keyEvent: KeyEvent?): Boolean { // android.view.View.OnKeyListener
        return GoalsFragment.`lambda$toggleSearch$28`(fragment, view, i, keyEvent)
    }
}
