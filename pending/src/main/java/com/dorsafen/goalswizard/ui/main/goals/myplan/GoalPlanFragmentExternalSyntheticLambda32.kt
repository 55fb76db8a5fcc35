/*
 * Forwards the argument, cast to List, together with the fragment to GoalPlanFragment.handleList32
 * and returns its result.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

class GoalPlanFragmentExternalSyntheticLambda32(
    val fragment: GoalPlanFragment
) : Function1<Any?, Any?> {

    override fun invoke(obj: Any?): Any? {
        return GoalPlanFragment.handleList32(fragment, obj as List<*>)
    }
}
