/*
 * Forwards a click to ViewHolderMilestoneChildTask.onItemClick. Because task is typed Any, any
 * object stored here is passed through unchanged.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View

class ViewHolderMilestoneChildTaskItemClickListener(val adapter: GoalPlanAdapter, val task: Any) :
    View.OnClickListener {
    override fun onClick(v: View) {
        GoalPlanAdapter.ViewHolderMilestoneChildTask.onItemClick(
            adapter,
            task,
            v
        )
    }
}
