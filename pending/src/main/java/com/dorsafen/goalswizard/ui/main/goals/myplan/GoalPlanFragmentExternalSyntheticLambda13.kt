/*
 * No-argument function that calls GoalPlanFragment.handleGoalAction13 with the fragment and goal
 * fixed at construction, returning its result.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalPlanFragmentExternalSyntheticLambda13(
    val fragment: GoalPlanFragment,
    val goal: Goal
) : Function0<Any?> {

    override fun invoke(): Any? {
        return GoalPlanFragment.handleGoalAction13(fragment, goal)
    }
}
