/*
 * On each click, hands the clicked View, possibly null, and the fragment stored in f$0 to a static
 * GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.view.View

class `GoalDetailsFragment$$ExternalSyntheticLambda25` (
    @JvmField val `f$0`: GoalDetailsFragment) : View.OnClickListener  {
    override fun onClick(view: View?) {
        GoalDetailsFragment.`$r8$lambda$XGkp0w4Vv_wuawjCoYIhxvsImYQ`(`f$0`, view)
    }
}
