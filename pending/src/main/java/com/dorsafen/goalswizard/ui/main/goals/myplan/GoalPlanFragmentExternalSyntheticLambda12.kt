/*
 * Click listener that hands the held fragment and the clicked view to
 * GoalPlanFragment.onViewClick12.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View

class GoalPlanFragmentExternalSyntheticLambda12(
    val fragment: GoalPlanFragment
) : View.OnClickListener {

    override fun onClick(view: View) {
        GoalPlanFragment.onViewClick12(fragment, view)
    }
}
