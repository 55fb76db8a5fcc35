/*
 * No-argument function that calls GoalPlanFragment.goalAction25 with the fragment and goal fixed
 * at construction, returning its result.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalPlanFragmentExternalSyntheticLambda25(
    val fragment: GoalPlanFragment,
    val goal: Goal
) : Function0<Any?> {

    override fun invoke(): Any? {
        return GoalPlanFragment.goalAction25(fragment, goal)
    }
}
