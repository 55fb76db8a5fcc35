/*
 * Forwards each call to GoalPlanFragment.handleGoal2 with the held fragment and the argument cast
 * to Goal. Any other type makes the cast throw.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalPlanFragmentExternalSyntheticLambda2(
    val fragment: GoalPlanFragment
) : Function1<Any?, Any?> {

    override fun invoke(obj: Any?): Any? {
        return GoalPlanFragment.handleGoal2(fragment, obj as Goal)
    }
}
