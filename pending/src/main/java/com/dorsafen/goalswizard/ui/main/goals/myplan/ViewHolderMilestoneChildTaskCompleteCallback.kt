/*
 * Serves as a (Boolean) -> Unit callback. It hands its Boolean and the stored adapter to
 * ViewHolderMilestoneChildTask.onCompleteResult.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

class ViewHolderMilestoneChildTaskCompleteCallback(val adapter: GoalPlanAdapter) :
    kotlin.jvm.functions.Function1<Boolean, Unit> {
    override fun invoke(isExpanded: Boolean) {
        GoalPlanAdapter.ViewHolderMilestoneChildTask.onCompleteResult(
            adapter,
            isExpanded
        )
    }
}
