/*
 * Passes each call to GoalPlanFragment.handleGptResponse with the held fragment and the argument
 * cast to GPTResponse. A null or wrongly typed argument makes the cast throw.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import com.dorsafen.goalswizard.GPT.GPTResponse

class GoalPlanFragmentExternalSyntheticLambda0(
    val fragment: GoalPlanFragment
) : Function1<Any?, Any?> {

    override fun invoke(obj: Any?): Any? {
        return GoalPlanFragment.handleGptResponse(fragment, obj as GPTResponse)
    }
}
