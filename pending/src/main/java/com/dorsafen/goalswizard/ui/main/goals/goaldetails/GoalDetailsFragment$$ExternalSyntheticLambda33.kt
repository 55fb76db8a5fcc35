/*
 * Focus listener tied to one fragment; gaining or losing focus sends the fragment, View and
 * hasFocus flag to a static GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.view.View

class `GoalDetailsFragment$$ExternalSyntheticLambda33` (
    @JvmField val `f$0`: GoalDetailsFragment) : View.OnFocusChangeListener  {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        GoalDetailsFragment.`$r8$lambda$FtR4Yg3kotNXbgWMoGkrHZECIk4`(`f$0`, view, hasFocus)
    }
}
