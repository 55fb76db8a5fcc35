/*
 * Click listener that hands the held fragment and the clicked view to
 * GoalPlanFragment.onViewClick10.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View

class GoalPlanFragmentExternalSyntheticLambda10(
    val fragment: GoalPlanFragment
) : View.OnClickListener {

    override fun onClick(view: View) {
        GoalPlanFragment.onViewClick10(fragment, view)
    }
}
