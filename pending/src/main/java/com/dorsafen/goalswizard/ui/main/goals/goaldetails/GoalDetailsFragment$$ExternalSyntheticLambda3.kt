/*
 * Click listener bound to a fragment; every click forwards the fragment and the clicked View,
 * possibly null, to a static GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.view.View

class `GoalDetailsFragment$$ExternalSyntheticLambda3` (
    @JvmField val `f$0`: GoalDetailsFragment) : View.OnClickListener  {
    override fun onClick(view: View?) {
        GoalDetailsFragment.`$r8$lambda$ENA533bAEFpLtl4Y6d4yR1iP9pg`(`f$0`, view)
    }
}
