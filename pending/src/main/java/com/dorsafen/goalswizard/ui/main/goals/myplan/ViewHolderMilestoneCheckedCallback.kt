/*
 * Serves as a (Boolean) -> Unit callback. It passes its argument, named isExpanded, and the stored
 * adapter to ViewHolderMilestone.onChecked.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

class ViewHolderMilestoneCheckedCallback(val adapter: GoalPlanAdapter) : kotlin.jvm.functions.Function1<Boolean, Unit> {
    override fun invoke(isExpanded: Boolean) {
        GoalPlanAdapter.ViewHolderMilestone.onChecked(
            adapter,
            isExpanded
        )
    }
}
