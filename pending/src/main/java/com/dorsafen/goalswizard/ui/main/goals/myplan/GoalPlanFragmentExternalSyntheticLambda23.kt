/*
 * Click listener that passes the captured goal first, then the fragment and the clicked view, to
 * GoalPlanFragment.onClick23.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View
import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalPlanFragmentExternalSyntheticLambda23(
    val goal: Goal,
    val fragment: GoalPlanFragment
) : View.OnClickListener {

    override fun onClick(view: View) {
        GoalPlanFragment.onClick23(goal, fragment, view)
    }
}
