/*
 * Forwards the held fragment and GoalPlanAdapter to GoalPlanFragment.handleGoalList3, together
 * with the argument cast to List.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

class GoalPlanFragmentExternalSyntheticLambda3(
    val fragment: GoalPlanFragment,
    val adapter: GoalPlanAdapter
) : Function1<Any?, Any?> {

    override fun invoke(obj: Any?): Any? {
        return GoalPlanFragment.handleGoalList3(fragment, adapter, obj as List<*>)
    }
}
