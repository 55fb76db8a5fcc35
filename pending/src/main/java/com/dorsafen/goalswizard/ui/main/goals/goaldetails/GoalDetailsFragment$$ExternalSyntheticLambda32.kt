/*
 * Forwards each focus change, meaning the View and whether it gained focus, together with the
 * captured fragment to a static GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.view.View

class `GoalDetailsFragment$$ExternalSyntheticLambda32` (
    @JvmField val `f$0`: GoalDetailsFragment) : View.OnFocusChangeListener  {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        GoalDetailsFragment.`$r8$lambda$SsJxitiOcKbkmMXtl60x5eIkhkY`(`f$0`, view, hasFocus)
    }
}
