/*
 * Focus change listener that hands its captured fragment, the affected View and the hasFocus flag
 * to a static GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.view.View

class `GoalDetailsFragment$$ExternalSyntheticLambda31` (
    @JvmField val `f$0`: GoalDetailsFragment) : View.OnFocusChangeListener  {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        GoalDetailsFragment.`$r8$lambda$GIb_zglUbPyApb_I48ez2uBl550`(`f$0`, view, hasFocus)
    }
}
