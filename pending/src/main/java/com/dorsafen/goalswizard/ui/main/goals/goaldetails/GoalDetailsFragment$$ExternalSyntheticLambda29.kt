/*
 * Whenever a View gains or loses focus, passes the captured fragment, that View and hasFocus to a
 * static GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.view.View

class `GoalDetailsFragment$$ExternalSyntheticLambda29` (
    @JvmField val `f$0`: GoalDetailsFragment) : View.OnFocusChangeListener  {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        GoalDetailsFragment.`$r8$lambda$m0ciNZrOM0tIqKnfoOGeIWNj_W8`(`f$0`, view, hasFocus)
    }
}
