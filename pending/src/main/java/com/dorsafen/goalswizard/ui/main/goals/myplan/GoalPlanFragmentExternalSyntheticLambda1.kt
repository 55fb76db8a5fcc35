/*
 * Forwards each invocation to GoalPlanFragment.handleString with the held fragment and the
 * argument cast to String.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

class GoalPlanFragmentExternalSyntheticLambda1(
    val fragment: GoalPlanFragment
) : Function1<Any?, Any?> {

    override fun invoke(obj: Any?): Any? {
        return GoalPlanFragment.handleString(fragment, obj as String)
    }
}
