/*
 * Calls GoalPlanFragment.handleFragmentAction17 with the captured fragment and returns whatever it
 * yields.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

class GoalPlanFragmentExternalSyntheticLambda17(
    val fragment: GoalPlanFragment
) : Function0<Any?> {

    override fun invoke(): Any? {
        return GoalPlanFragment.handleFragmentAction17(fragment)
    }
}
