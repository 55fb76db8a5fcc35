/*
 * Focus listener bound to a fragment; each focus gain or loss forwards the fragment, the View and
 * the hasFocus flag to a static GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.view.View

class `GoalDetailsFragment$$ExternalSyntheticLambda28` (
    @JvmField val `f$0`: GoalDetailsFragment) : View.OnFocusChangeListener  {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        GoalDetailsFragment.`$r8$lambda$0bSZg64kKLEz42EKhpaKiLTFGBk`(`f$0`, view, hasFocus)
    }
}
