/*
 * Serves as a (Boolean) -> Unit callback. It passes its Boolean and the stored adapter to
 * ViewHolderTask.onRemoveResult.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

class ViewHolderTaskRemoveCallback(val adapter: GoalPlanAdapter) : kotlin.jvm.functions.Function1<Boolean, Unit> {
    override fun invoke(isExpanded: Boolean) {
        GoalPlanAdapter.ViewHolderTask.onRemoveResult(
            adapter,
            isExpanded
        )
    }
}
