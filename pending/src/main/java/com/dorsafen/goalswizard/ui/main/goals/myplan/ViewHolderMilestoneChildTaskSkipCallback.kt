/*
 * Serves as a (Boolean) -> Unit callback. It passes its Boolean and the adapter to
 * ViewHolderMilestoneChildTask.onSkipResult.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

class ViewHolderMilestoneChildTaskSkipCallback(val adapter: GoalPlanAdapter) :
    kotlin.jvm.functions.Function1<Boolean, Unit> {
    override fun invoke(isExpanded: Boolean) {
        GoalPlanAdapter.ViewHolderMilestoneChildTask.onSkipResult(
            adapter,
            isExpanded
        )
    }
}
