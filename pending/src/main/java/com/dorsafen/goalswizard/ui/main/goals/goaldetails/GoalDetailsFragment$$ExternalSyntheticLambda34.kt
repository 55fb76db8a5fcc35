/*
 * When focus changes on a View, passes the stored fragment, that View and hasFocus to a static
 * GoalDetailsFragment method for handling.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.view.View

class `GoalDetailsFragment$$ExternalSyntheticLambda34` (
    @JvmField val `f$0`: GoalDetailsFragment) : View.OnFocusChangeListener  {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        GoalDetailsFragment.`$r8$lambda$COJEwDNQjjPpCzk1_DCYIsLtOkE`(`f$0`, view, hasFocus)
    }
}
