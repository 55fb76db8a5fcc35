/*
 * Click listener that passes the captured fragment and the clicked View, which may be null, to a
 * static GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.view.View

class `GoalDetailsFragment$$ExternalSyntheticLambda24` (
    @JvmField val `f$0`: GoalDetailsFragment) : View.OnClickListener  {
    override fun onClick(view: View?) {
        GoalDetailsFragment.`$r8$lambda$_T_JNZeyk6O1DkuvmXW7oZ4eCfc`(`f$0`, view)
    }
}
