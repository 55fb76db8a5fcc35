/*
 * Calls GoalPlanFragment.fragmentAction28 with the captured fragment and returns whatever it
 * yields.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

class GoalPlanFragmentExternalSyntheticLambda28(
    val fragment: GoalPlanFragment
) : Function0<Any?> {

    override fun invoke(): Any? {
        return GoalPlanFragment.fragmentAction28(fragment)
    }
}
