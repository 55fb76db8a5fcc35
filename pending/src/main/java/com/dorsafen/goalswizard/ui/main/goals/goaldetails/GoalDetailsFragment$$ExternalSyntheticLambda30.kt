/*
 * On each focus change, the fragment held in f$0, the View and whether it now has focus go to a
 * static GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.view.View

class `GoalDetailsFragment$$ExternalSyntheticLambda30` (
    @JvmField val `f$0`: GoalDetailsFragment) : View.OnFocusChangeListener  {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        GoalDetailsFragment.`$r8$lambda$PbzZmMG4UcRTAssWEnp2aUVmca4`(`f$0`, view, hasFocus)
    }
}
