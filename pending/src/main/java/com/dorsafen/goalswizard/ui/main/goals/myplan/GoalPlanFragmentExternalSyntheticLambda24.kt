/*
 * No-argument function that calls GoalPlanFragment.goalAction24 with the fragment and goal fixed
 * at construction, returning its result.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalPlanFragmentExternalSyntheticLambda24(
    val fragment: GoalPlanFragment,
    val goal: Goal
) : Function0<Any?> {

    override fun invoke(): Any? {
        return GoalPlanFragment.goalAction24(fragment, goal)
    }
}
