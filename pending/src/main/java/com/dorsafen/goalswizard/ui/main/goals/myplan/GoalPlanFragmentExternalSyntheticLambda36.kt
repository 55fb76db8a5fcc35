/*
 * Forwards the argument, cast to kotlin.Pair with unchecked element types, with the fragment to
 * GoalPlanFragment.handlePair36.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import kotlin.Pair

class GoalPlanFragmentExternalSyntheticLambda36(
    val fragment: GoalPlanFragment
) : Function1<Any?, Any?> {

    override fun invoke(obj: Any?): Any? {
        return GoalPlanFragment.handlePair36(fragment, obj as Pair<*, *>)
    }
}
