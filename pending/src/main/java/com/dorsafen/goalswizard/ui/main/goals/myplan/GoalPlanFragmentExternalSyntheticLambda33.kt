/*
 * Forwards the captured fragment and goal to GoalPlanFragment.handleFile33, with the argument cast
 * to the app's database File model, not java.io.File.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalPlanFragmentExternalSyntheticLambda33(
    val fragment: GoalPlanFragment,
    val goal: Goal
) : Function1<Any?, Any?> {

    override fun invoke(obj: Any?): Any? {
        return GoalPlanFragment.handleFile33(fragment, goal, obj as File)
    }
}
