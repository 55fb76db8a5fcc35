/*
 * Click listener that passes the captured fragment, then the goal and the clicked view, to
 * GoalPlanFragment.onClick35. The argument order differs from onClick23.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View
import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalPlanFragmentExternalSyntheticLambda35(
    val fragment: GoalPlanFragment,
    val goal: Goal
) : View.OnClickListener {

    override fun onClick(view: View) {
        GoalPlanFragment.onClick35(fragment, goal, view)
    }
}
