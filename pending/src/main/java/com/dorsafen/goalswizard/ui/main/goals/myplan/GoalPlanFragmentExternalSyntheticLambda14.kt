/*
 * No-argument function that calls GoalPlanFragment.handleGoalAction14 with the fragment and goal
 * fixed at construction, returning its result.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalPlanFragmentExternalSyntheticLambda14(
    val fragment: GoalPlanFragment,
    val goal: Goal
) : Function0<Any?> {

    override fun invoke(): Any? {
        return GoalPlanFragment.handleGoalAction14(fragment, goal)
    }
}
